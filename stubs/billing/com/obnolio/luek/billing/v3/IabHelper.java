// Stand-in for the bridge to the app store's billing service, which can't be had here: it answers unpaid (nothing owned, no product known, a purchase is refused) unless a test's own call sets otherwise.
package com.obnolio.luek.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// store state, changed only by the test hooks below and by purchases a test let through
	static Map<String, String> sProducts = new HashMap<String, String>();
	static Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	static boolean sPurchaseSucceeds = false;

	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx) {
	}

	/**
	 * Billing is available; the listener is called on the main thread.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * Owned purchases, and if querySkuDetails the details of the owned and the given products the
	 * store knows. An unknown product has no details.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		for (Purchase p : sOwned.values()) {
			inv.addPurchase(p);
		}
		if (querySkuDetails) {
			for (String sku : inv.getAllOwnedSkus()) {
				addDetails(inv, sku);
			}
			if (moreSkus != null) {
				for (String sku : moreSkus) {
					addDetails(inv, sku);
				}
			}
		}
		return inv;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(true, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * No store can take a payment here, so the purchase ends as cancelled, unless a test let it
	 * through or set the product owned.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		post(new Runnable() {
			public void run() {
				if (sOwned.containsKey(sku)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
							"Item already owned."), null);
				} else if (sPurchaseSucceeds) {
					Purchase p = new Purchase(sku, extraData);
					sOwned.put(sku, p);
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), p);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
							"Purchase not completed: no store to pay at."), null);
				}
			}
		});
	}

	/**
	 * No store screen is ever started, so no activity result is ours.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Drops pending answers; nothing is called after this.
	 */
	public void dispose() {
		mDisposed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	void post(Runnable r) {
		if (!mDisposed) {
			mHandler.post(r);
		}
	}

	static void addDetails(Inventory inv, String sku) {
		String price = sProducts.get(sku);
		if (price != null) {
			inv.addSkuDetails(sku, new SkuDetails(price));
		}
	}

	/* ### TEST HOOKS: for tests only, nothing in the app calls them ### */

	/** For tests only: the store knows this product at this price text. */
	public static void addProduct(String sku, String price) {
		sProducts.put(sku, price);
	}

	/** For tests only: whether a launched purchase goes through (default false: refused). */
	public static void setPurchaseSucceeds(boolean succeeds) {
		sPurchaseSucceeds = succeeds;
	}

	/** For tests only: the product counts as already bought. */
	public static void setOwned(String sku) {
		sOwned.put(sku, new Purchase(sku, ""));
	}

	/** For tests only: back to unpaid, no product known, purchases refused. */
	public static void reset() {
		sProducts.clear();
		sOwned.clear();
		sPurchaseSucceeds = false;
	}
}
