package com.obnolio.luek.billing.v3;

/**
 * A product the store reports as bought, with the developer payload given when it was bought.
 */
public class Purchase {

	String mSku;
	String mDeveloperPayload;

	/**
	 * Both values are kept exactly as passed; neither is checked here.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}
	public String getSku() {
		return mSku;
	}
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
