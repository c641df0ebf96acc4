/*
 * Bridges an activity to the in-app billing helper: setupBilling creates the helper and reports
 * through onBillingAvail whether billing works, requestPurchase starts a purchase whose outcome
 * returns in onPurchaseDone, and inventoryListener forwards query results to onInventoryAvail. The
 * purchase screen's answer comes back through onActivityResult, where the helper gets the first
 * chance to consume it. Only setupBilling creates the helper, so it has to run before
 * requestPurchase; onDestroy disposes it.
 */
package com.obnolio.luek.activity;

import android.content.Intent;
import android.util.Log;

import com.obnolio.luek.billing.v3.IabHelper;
import com.obnolio.luek.billing.v3.IabResult;
import com.obnolio.luek.billing.v3.Inventory;
import com.obnolio.luek.billing.v3.Purchase;

/**
 * Base activity for in-app billing: sets up the store bridge and hands its answers to the
 * subclass as onBillingAvail, onInventoryAvail and onPurchaseDone.
 */
public abstract class V3BillingActivity extends BaseActivity {
    private static final String TAG = "V3BillingActivity";
    /**
     * Request code handed to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * purchase screen's result.
     */
    private static final int PURCHASE_REQUEST = 10001;

    protected IabHelper iabHelper;

    // a failed query passes null, which subclasses read as "inventory unavailable"
    protected IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                onInventoryAvail(null);
            } else {
                onInventoryAvail(inv);
            }
        }
    };

    protected abstract void onBillingAvail(boolean avail);

    protected abstract void onInventoryAvail(Inventory inventory);

    protected abstract void onPurchaseDone(IabResult result, Purchase bought, String sku, String developerPayload);

    protected void setupBilling() {
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                }
                // Called on success and failure alike, so the subclass learns the outcome of every
                // setup.
                onBillingAvail(result.isSuccess());
            }
        });
    }

    protected void requestPurchase(final String sku, final String developerPayload) {
        iabHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // The sku and payload given to requestPurchase are passed back alongside whatever
                // result and purchase the helper reports.
                onPurchaseDone(result, info, sku, developerPayload);
            }
        }, developerPayload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before setup, or for results the helper does not claim, the activity's normal handling
        // runs.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroy();
    }
}
