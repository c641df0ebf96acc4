/*
 * Start screen that shows the welcome background and app version, restores in-app purchases once,
 * and queues info downloads for each configured start folder through UpdaterServiceMain under key
 * 0. The restore state is kept in the "transactionsRestored" system setting and mirrored in
 * inAppInventoryRestored. forwardToNextActivityIfPossible first checks the root info.json for
 * expiry. It then opens the menu controller for the root path or, in the school version,
 * DownloadShopActivity for the school level path.
 */
package com.obnolio.luek.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.luek.appw.ApplicationBase;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.billing.v3.IabResult;
import com.obnolio.luek.billing.v3.Inventory;
import com.obnolio.luek.billing.v3.Purchase;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.support.Appconfig;
import com.obnolio.luek.support.CrashlyticsHelper;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.service.Updatable;
import luek.yins.updater.service.Updater;
import luek.yins.updater.service.UpdaterServiceMain;
import luek.yins.updater.support.Config;

public class MainActivity extends V3BillingActivity implements Updatable {

    private static final String TAG = "MainActivity";
    private Updater updaterService;
    /**
     * Replaced in onCreate by the stored setting, or by isSchulversion when nothing is stored yet.
     */
    private Boolean inAppInventoryRestored=false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            updaterService.onBoundService(service, Appconfig.getBaseUrl());
            // Each entry must be a pair of a String folder and an Integer depth, or the casts
            // throw.
            for(Object[] folderDepth : Appconfig.foldersToEnsureAtStart) {
                String folder = (String)folderDepth[0];
                Integer depth = (Integer)folderDepth[1];
                updaterService.queueTaskInfoDownloads(0, folder, depth);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            updaterService.stopService(0);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The "temporaryNoticed" flag is reset to false on every launch; commit writes it
        // synchronously.
        sharedPrefForInfoPopup = getSharedPreferences("IDvalue", MODE_PRIVATE);
        sharedPrefForInfoPopup.edit().putBoolean("temporaryNoticed", false).commit();

        inAppInventoryRestored = helper.getBooleanSystemSetting("transactionsRestored");
        // A null setting means no restore was ever stored, so the school version counts as already
        // restored and never queries the inventory.
        if(inAppInventoryRestored == null){
            inAppInventoryRestored = isSchulversion;
        }
        // The online switch defaults to on the first time the app runs.
        if(helper.getOnlineSwitch() == null) {
            helper.setOnlineSwitch(true);
        }
        overridePendingTransition(R.anim.in_scalefade, R.anim.hold);
        setContentView(R.layout.welcome);

        ((ImageView)findViewById(R.id.mainBg)).setImageBitmap(BitmapHelper.decodeBitmapWithReasonableOptions(R.drawable.bg_welcome, getResources()));

        Log.i(TAG, "DEVID: " + getSomeDeviceId());

        // initialize billing
        setupBilling();

        TextView v = (TextView)findViewById(R.id.version);
        PackageInfo pInfo;

        try {

            // If the package lookup fails, the version view keeps its layout text.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v.setText(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        helper = new ContextHelper(this);

        // Created after billing setup; onServiceConnected then queues the start folders under key
        // 0.
        updaterService = new UpdaterServiceMain(this, serviceConnection, helper, android.R.style.Theme_Holo);

        Log.d(TAG, "Source dir: " + getApplicationContext().getApplicationInfo().sourceDir);

        setAnimationDurationScale();

        CrashlyticsHelper.sendUnsentReports();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        updaterService.stopService(0);
        if(serviceConnection != null) {unbindService(serviceConnection);}
        super.onDestroy();
    }

    @Override
    protected void onBillingAvail(boolean subscriptionSupport) {

        if(subscriptionSupport) {

            Log.w(TAG, "billing supported, restoring transactions");

            // The inventory is queried at most until one query succeeds. Fake-buy devices skip the
            // query and set the flag at once.
            if(!inAppInventoryRestored) {

                if (!Appconfig.canFakeBuy(getSomeDeviceId())) {

                    iabHelper.queryInventoryAsync(inventoryListener);

                } else {

                    helper.setSystemSetting("transactionsRestored", true);
                    inAppInventoryRestored = true;

                }

            }

        }

    }

    @Override
    protected void onInventoryAvail(Inventory inventory) {

        // A null inventory leaves the flag false, so the next onBillingAvail tries again.
        if (inventory != null) {

            // mark all in-app products as bought
            for (String sku : inventory.getAllOwnedSkus()) {

                helper.setBought(sku, true);
                Log.w(TAG, "bought state changed to true for " + sku);

            }

            // if successful at least one time, flag here is set to true
            Log.w(TAG, "completed inventory request, setting all bought fake entry in db");
            helper.setSystemSetting("transactionsRestored", true);
            inAppInventoryRestored = true;

        } else {

            // inventory currently unavailable, skip

            Log.w(TAG, "inventory currently unavailable!");

        }

    }

    @Override
    public void cleanupOldContent() {
        ((ApplicationBase)getApplication()).cleanupOldContent();
    }
    @Override
    public boolean forwardIfExpired() {
        // validTill is compared to the current time in seconds; Long.MAX_VALUE means no expiry.
        // With validTill 1700000000 and a current time of 1700000001 s, the expired screen opens
        // and this one finishes.
        Info json = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath("info.json"));

        if(json.getValidTill() < Long.MAX_VALUE) {

            long date = json.getValidTill();

            if(System.currentTimeMillis() / 1000L > date) {

                Intent switchActivityIntent = new Intent(MainActivity.this, ExpiredActivity.class);
                startActivity(switchActivityIntent);
                finish();
                return true;

            }

        }

        return false;
    }

    @Override
    public void forwardToNextActivityIfPossible() {
        // An expired install stops here, so no menu is opened.
        if(forwardIfExpired()) {return;}

        if(isSchulversion) {
            forwardToNextActivitySchulversion();
        }
        else{
            forwardToNextActivityDefault();
        }


    }

    private void forwardToNextActivityDefault(){
        // An empty path stands for the root menu; ActivityHelper chooses the controller class for
        // it.
        Class<?> classController = ActivityHelper.getMenuControllerClass("",helper);

        Intent intent = new Intent(MainActivity.this, classController);

        Bundle bundle = new Bundle();
        bundle.putString("path", "");

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void forwardToNextActivitySchulversion(){
        if(forwardIfExpired()) {return;}

        // unlocked in schulversion, switch to shop activity
        Intent intent = new Intent(MainActivity.this, DownloadShopActivity.class);

        Bundle bundle = new Bundle();
        // The path is the school level string resource plus a trailing "/".
        bundle.putString("path", getString(R.string.schulebene) + "/");

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /* unused overriden methods from Base Activity */

    @Override
    protected void onPurchaseDone(IabResult result, Purchase bought, String sku, String developerPayload) {
        // this activity only does inventory
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public Boolean isInAppInventoryRestored() {
        return inAppInventoryRestored;
    }
}
