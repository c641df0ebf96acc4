package com.obnolio.luek.billing.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store answered to an inventory query: the owned purchases and the details of the
 * products that were asked for and are known to the store.
 */
public class Inventory {

	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Returns null for a product the store does not know.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
	public List<String> getAllOwnedSkus() {
		// A copy of the keys; changing the list leaves the inventory unchanged.
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
	void addSkuDetails(String sku, SkuDetails d) {
		mSkuMap.put(sku, d);
	}
	void addPurchase(Purchase p) {
		// Keyed by sku, so a later purchase of the same sku replaces the earlier one.
		mPurchaseMap.put(p.getSku(), p);
	}
}
