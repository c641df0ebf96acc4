package com.obnolio.luek.billing.v3;

/**
 * Store details of a product; the price is the store's formatted price text.
 */
public class SkuDetails {

	String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}
	/**
	 * Text for display, not a number to compute with.
	 */
	public String getPrice() {
		return mPrice;
	}
}
