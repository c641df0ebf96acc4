/*
 * Shows a purchasable task package for the path passed in the "path" extra and fills the title,
 * subtitle and description from that package's info.json in local storage. If storage, the extras
 * or the JSON are missing, it opens an error screen and finishes instead. onCreate starts billing
 * and creates an UpdaterService that talks to serviceConnection; once bound, info downloads for
 * menuPath are queued under key 9. The billing callbacks toggle the buy button and hint text and
 * mark SKUs bought through helper. forwardToNextActivityIfPossible opens the menu only when the
 * service is bound, the package is unlocked and downloads are done. Header bitmaps are decoded on
 * a window focus change, sized from the main layout's measured size, and recycled in onDestroy.
 */
package com.obnolio.luek.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.billing.v3.IabResult;
import com.obnolio.luek.billing.v3.Inventory;
import com.obnolio.luek.billing.v3.Purchase;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.support.Appconfig;

import java.util.ArrayList;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.service.Updatable;
import luek.yins.updater.service.Updater;
import luek.yins.updater.service.UpdaterService;
import luek.yins.updater.support.Config;

// TODO: this code is neither readable nor well designed. Heavy refactoring
public class LoadingScreenActivity extends V3BillingActivity implements ContextHelper.OnlineSwitchListener, Updatable {

    private static final String TAG = "DownloadShopActivity";

    /**
     * Hidden at start and shown only by onBillingAvail when the package is not yet unlocked.
     */
    private Button buyButton = null;
    /**
     * buyInfoText carries the status hint; buyInfoDebug is shown only on fake-buy devices after a
     * purchase result arrives.
     */
    private TextView buyInfoText = null, buyInfoDebug = null;
    /**
     * Set in onCreate and read again by the single-image header for its title and subtitle.
     */
    protected Info jsonInfo = null;
    private long currentKey = -2;
    private String menuPath = null;
    /**
     * Created as the last step of onCreate, so it stays null when onCreate returns early;
     * onDestroy relies on that to skip stopping and unbinding.
     */
    private Updater updaterService;
    /**
     * Collects every header bitmap that decodes successfully so onDestroy can recycle it. Its
     * emptiness is also the "header not built" test, so if every decode returns null the header is
     * tried again on each focus change.
     */
    private ArrayList<Bitmap> bitmapArrayList;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder and base URL are handed to the updater before any download is queued on
            // it.
            updaterService.onBoundService(service, Appconfig.getBaseUrl());

            // order info downloads for the menu path, unlimited depth in schulversion
            updaterService.queueTaskInfoDownloads(9L, menuPath, isSchulversion ? Integer.MAX_VALUE : 2);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Uses the same key 9 that the queued downloads, onDestroy and onlineSwitchChanged
            // use.
            updaterService.stopService(9);

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before any early return, so the recycle loop in onDestroy never meets a null
        // list.
        bitmapArrayList = new ArrayList<Bitmap>();

        // use full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String state = Environment.getExternalStorageState();

        // Only matters when the config uses external storage; then only a mounted or read-only
        // mounted card lets the screen continue.
        if(Config.isUsingExternalStorage && !(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {

            // Each failure path shows an error screen, finishes and returns, so no layout or
            // billing is set up afterwards.
            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_sd, this.getClass().getName() + "\n");
            finish();
            return;

        }

        Bundle extras = getIntent().getExtras();

        if(extras == null) {

            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparammissing, this.getClass().getName() + "\n");
            finish();
            return;

        }

        if(!extras.containsKey("path")) {

            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparammissing, this.getClass().getName() + "\n");
            finish();
            return;

        }

        // The path extra becomes "tasks/<path>/info.json", which is hashed to a local file under
        // STORAGE_ROOT; for path "abc" the key is "tasks/abc/info.json". Here helper is the
        // instance inherited from the base class, before it is replaced further down.
        jsonInfo = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + extras.getString("path") + "/" + "info.json"));

        // An empty Info leads to the JSON error screen, with the requested path appended to the
        // message.
        if(jsonInfo.isEmpty()) {

            ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_json, this.getClass().getName() + "\n" + extras.getString("path"));
            finish();
            return;

        }

        // Assigned only after every check has passed, so all later uses see a path whose info.json
        // loaded.
        menuPath = extras.getString("path");
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        setContentView(R.layout.shop);

        buyButton = (Button)findViewById(R.id.shopBuyButton);
        buyButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPackage();
            }
        });

        buyInfoText = (TextView)findViewById(luek.yins.updater.R.id.storeBuyHint);
        buyInfoDebug = (TextView)findViewById(R.id.storeBuyDebug);

        ((ImageView)findViewById(luek.yins.updater.R.id.shopBg)).setImageBitmap(BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/backgrounds/store.png")));

        setTitle(jsonInfo.getTitle());
        ((TextView)findViewById(R.id.storeTitle)).setText(jsonInfo.getTitle());
        ((TextView)findViewById(R.id.storeSubtitle)).setText(jsonInfo.getSubTitle());
        ((TextView)findViewById(R.id.storeDescription)).setText(jsonInfo.getDescription());

        ((TextView)findViewById(luek.yins.updater.R.id.storeTaskListTitle)).setText(getString(R.string.packageTasks));
        ((TextView)findViewById(R.id.storeTaskList)).setText(R.string.packageTasksBeingLoaded);
        
        // Logs the device id that canFakeBuy checks below and in the billing callbacks.
        Log.e(TAG, "DEVID:" + getSomeDeviceId());

        // info has nothing to say yet
        buyInfoDebug.setVisibility(TextView.GONE);

        // Hidden until billing confirms that buying is possible and needed.
        buyButton.setVisibility(Button.GONE);

        // special fake sku provided by google is used only when DEVID allows fake buying
        if(Appconfig.canFakeBuy(getSomeDeviceId())) {
            // On fake-buy devices this notice stays visible even after onBillingAvail shows the
            // buy button.
            buyInfoText.setVisibility(TextView.VISIBLE);
            buyInfoText.setText(getString(R.string.fakeBuy));
            Log.wtf(TAG, getString(R.string.fakeBuy));

        } else {
            buyInfoText.setVisibility(TextView.VISIBLE);
            // Stays visible when billing never reports support, because onBillingAvail changes the
            // hint only when subscriptions are supported.
            buyInfoText.setText(R.string.buyImpossible);
        }

        // initialize billing
        setupBilling();

        // Replaces the inherited helper after billing setup; every later helper call, including
        // the one in onDestroy, uses this instance.
        helper = new ContextHelper(this);

        // Building the updater with serviceConnection leads to onServiceConnected, which queues
        // the downloads for menuPath.
        updaterService = new UpdaterService(this, serviceConnection, helper);
    }

    @Override
    public void onDestroy() {
        helper.removeOnlineSwitchListener(this);
        super.onDestroy();

        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        // Null only when onCreate left early, and then there is no binding to release.
        if(updaterService != null) {
            updaterService.stopService(9);
            unbindService(serviceConnection);
        }

        // cleanup bitmaps
        for(Bitmap b : bitmapArrayList) {
            b.recycle();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The header images are decoded once, on the first focus change that finds none loaded.
        if(bitmapArrayList.isEmpty()) {
            initializeHeader();
        }

    }

    /**
     * The layout is chosen by whether hashForLocalPath returns null for background.png. menuPath
     * is joined without a separator, so a path such as "abc/" gives "tasks/abc/background.png".
     */
    private void initializeHeader(){

        // If there is no background.png, a single header image is used.
        if (helper.hashForLocalPath("tasks/"+menuPath+"background.png") == null){
            initializeSingleImageHeader();
        } else {
            initializeMultipleImageHeader();
        }
    }

    /**
     * Scales header.png to the main layout's width, then places the title and subtitle text over
     * it. If the bitmap fails to decode, only a null image is set and no text is placed.
     */
    private void initializeSingleImageHeader() {

        LinearLayout mainLayout = (LinearLayout) findViewById(luek.yins.updater.R.id.shopLayout);
        ImageView headerBackground = (ImageView) findViewById(R.id.header_background_image_view);
        Bitmap headerBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath +  "header.png"));
        headerBackground.setImageBitmap(headerBitmap);
        if (headerBitmap != null){
            bitmapArrayList.add(headerBitmap);

            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();
            // Dividing as a double keeps the fraction; a 1080-wide layout and a 540x200 bitmap
            // give factor 2.0 and a 1080x400 header.
            double scaleFactor = mainLayout.getWidth() / (double) headerBitmap.getWidth();


            rl.width = ((int) (headerBitmap.getWidth() * scaleFactor));
            rl.height = ((int) (headerBitmap.getHeight() * scaleFactor));
            
            //
            // text output
            //

            // Write category title in the picture
            TextView textview_title = (TextView) findViewById(androidx.loader.R.id.title);
            textview_title.setText(jsonInfo.getTitle());

            ViewGroup.LayoutParams layoutParamsTitle = textview_title.getLayoutParams();
            // The title box is 80% of the display width and 4% of its height. The top margin of
            // 76% of the scaled header height puts it near the header's bottom, for example 304 px
            // for a 400 px header.
            layoutParamsTitle.width = (int) (displayWidth * 0.8);
            layoutParamsTitle.height = (int) (displayHeight * 0.04);
            RelativeLayout.LayoutParams rlTitle = (RelativeLayout.LayoutParams) textview_title.getLayoutParams();
            rlTitle.setMargins(
                    (int) (displayWidth * 0.03),
                    (int) (rl.height * 0.76),
                    (int) (displayWidth * 0.2),
                    0);

            textview_title.setPadding(0, 0, 0, (int) (-displayHeight * 0.01));

            // Subtitle
            TextView subtitle = (TextView)findViewById(R.id.subTitle);
            subtitle.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParamsSubTitle = subtitle.getLayoutParams();
            layoutParamsSubTitle.height = (int) (displayHeight * 0.04);

            subtitle.setText(jsonInfo.getSubTitle());


            // The 3% horizontal padding matches the title's 3% left margin, so both lines start at
            // the same x.
            subtitle.setPadding((int) (displayWidth * 0.03), 0, (int) (displayWidth * 0.03), (int) (-displayHeight * 0.01));

        }
    }

    /**
     * Initializes Header for Listpage.
     *
     * (e.g. Backgroundcolor (red) for child pages like Level 1-6,
     * ABC Color, Lists Color)
     */
    private void initializeMultipleImageHeader() {

        // 1 header
        // 1.1 Header background color
        LinearLayout mainLayout = (LinearLayout) findViewById(luek.yins.updater.R.id.shopLayout);
        // Builds a three-layer header: a background stretched across the layout, the kind.png
        // image and the titel.png text image. Each layer is sized only if its bitmap decodes.
        ImageView headerBackground = (ImageView) findViewById(R.id.header_background_image_view);
        Bitmap headerBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath +  "background.png"));
        headerBackground.setImageBitmap(headerBitmap);
        if (headerBitmap != null){
            bitmapArrayList.add(headerBitmap);

            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)headerBackground.getLayoutParams();
            // The background fills the full layout width and 20% of its height; a 1080x1920 layout
            // gives 1080x384.
            rl.height = (int) (mainLayout.getHeight() * 0.2);
            rl.width = mainLayout.getWidth();

            // Save scaled header height
            headerBackground.setLayoutParams(rl);
        }

        // 1.2 Header child color image
        ImageView headerChild = (ImageView) findViewById(R.id.child_image_view);
        // kind.png is drawn at 20% of the layout height with its width scaled to match. A 300x600
        // image in a 1920-high layout becomes 192x384, with a right margin of 192/5 = 38.
        Bitmap kindBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath +  "kind.png"));
        headerChild.setImageBitmap(kindBitmap);
        if (kindBitmap != null){
            bitmapArrayList.add(kindBitmap);

            RelativeLayout.LayoutParams rl_fg = (RelativeLayout.LayoutParams) headerChild.getLayoutParams();
            rl_fg.height = (int) (mainLayout.getHeight() * 0.2);

            // Width keeps the aspect ratio of the child image at 20% of the layout height
            rl_fg.width = (int) (kindBitmap.getWidth() * ((mainLayout.getHeight()*0.2) / kindBitmap.getHeight()));

            rl_fg.setMargins(0,0,rl_fg.width/5,0);

            // Save scaled slider height
            headerChild.setLayoutParams(rl_fg);
        }

        // 1.3 Add category title of submenu pages (e.g. zählen, waage, plusminus oder abc)
        ImageView headerTitle = (ImageView) findViewById(R.id.title_image_view);
        // titel.png is sized to 5% of the layout height, 96 px for 1920, and its width is scaled
        // the same way. Its left and bottom margins are a third of that height, 32 px.
        Bitmap categoryBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath +  "titel.png"));
        headerTitle.setImageBitmap(categoryBitmap);
        if (categoryBitmap != null){
            bitmapArrayList.add(categoryBitmap);

            RelativeLayout.LayoutParams rl_ti = (RelativeLayout.LayoutParams) headerTitle.getLayoutParams();
            rl_ti.height = (int)(mainLayout.getHeight() * 0.05);

            rl_ti.width = (int) (categoryBitmap.getWidth() * ((mainLayout.getHeight() * 0.05) / categoryBitmap.getHeight()));

            rl_ti.setMargins(rl_ti.height / 3, 0, 0, rl_ti.height / 3);

            // Save scaled slider height
            headerTitle.setLayoutParams(rl_ti);
        }
    }

    /**
     * Normally the first SKU of the path is both the product and the developer payload. On
     * fake-buy devices the test SKU is bought with the real SKU as payload, so onPurchaseDone can
     * map the result back to the package.
     */
    private void buyPackage() {

        if(Appconfig.canFakeBuy(getSomeDeviceId())) {

            Log.wtf(TAG, getString(R.string.fakeBuy));
            requestPurchase("android.test.purchased", (String) helper.getSKUListForPath(menuPath).get(0));

        } else {

            requestPurchase((String) helper.getSKUListForPath(menuPath).get(0), (String) helper.getSKUListForPath(menuPath).get(0));

        }

        Log.w(TAG, "buying ... " + helper.getSKUListForPath(menuPath));

    }

    /**
     * Acts only when subscriptions are supported. The button is shown only outside the school
     * version, and only if neither the path's SKU list nor the path itself is marked bought;
     * otherwise the hint reads done.
     */
    @Override
    protected void onBillingAvail(boolean subscriptionSupport) {

        if(subscriptionSupport) {

            Log.w(TAG, "billing supported");

            // Only allow buying if package was not yet bought
            if(!isSchulversion && !helper.isBought(helper.getSKUListForPath(menuPath), false) && !helper.isBought(menuPath, false)) {

                Log.w(TAG, "package not yet bought: " + menuPath);
                buyButton.setVisibility(Button.VISIBLE);

                if(!Appconfig.canFakeBuy(getSomeDeviceId())) {

                    // Fake-buy devices keep their fake-buy notice next to the button.
                    buyInfoText.setVisibility(TextView.GONE);

                }

            } else {

                buyInfoText.setVisibility(TextView.VISIBLE);
                buyInfoText.setText(R.string.buyDone);

            }

        }

    }

    /**
     * Values from the returned Purchase override the sku and payload arguments. On fake-buy
     * devices a test SKU is swapped for the payload, so "android.test.purchased" with payload
     * "pkgA" is recorded as "pkgA".
     */
    @Override
    protected void onPurchaseDone(IabResult result, Purchase bought, String sku, String developerPayload) {

        Log.d(TAG, "sku " + sku + " payload " + developerPayload + "iab failure " + result.isFailure() + " iab response " + result.getResponse());

        if(bought != null) {

            sku = bought.getSku();
            developerPayload = bought.getDeveloperPayload();

        }

        if(Appconfig.canFakeBuy(getSomeDeviceId())) {

            if(sku.contains("android.test")) {

                sku = developerPayload;

            }

            buyInfoDebug.setVisibility(TextView.VISIBLE);
            buyInfoDebug.setText("DEBUG: @S" + sku + ",@OF" + sku + ",@W" + menuPath + ",@P" + developerPayload);

        }

        boolean state = false;

        // purchase ok (0) or already owned (7) now marked
        state = state || result.getResponse() == 0;
        // Either accepted response code makes state true; any other code, or a null sku, shows the
        // cancelled hint.
        state = state || result.getResponse() == 7;

        if(state && sku != null) {

            // set bought to true when a valid package is returned
            Log.w(TAG, "bought state changed to bought, sku " + sku + ", response code " + result.getResponse());
            // The SKU is marked bought before checking that it belongs to menuPath, so a
            // mismatching SKU is still stored as bought but the screen is not updated.
            helper.setBought(sku, true);

            if (!helper.getSKUListForPath(menuPath).contains(sku)) {
                Log.e(TAG, "received SKU " + sku + " while buying " + menuPath);
                // wrong package bought, user should probably send us some logs
            } else {
                // update GUI
                buyButton.setVisibility(Button.GONE);
                buyInfoText.setVisibility(TextView.VISIBLE);
                buyInfoText.setText(R.string.buyDone);

                // After a matching purchase, leaves this screen only if the download and binding
                // checks in forwardToNextActivityIfPossible also pass.
                forwardToNextActivityIfPossible();

            }

        } else {

            buyInfoText.setVisibility(TextView.VISIBLE);
            buyInfoText.setText(R.string.buyCancelled);

        }

    }

    // return to menu
    @Override
    public void onBackPressed() {
        // Opens the menu for the current path with the back flag set, then finishes this screen.
        ActivityHelper.fireMenuIntent(menuPath, this, true, helper, isSchulversion);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onlineSwitchChanged(boolean pictureLoadingFlag) {
        // Turning online on restarts the update check; turning it off fails the pending work
        // queued under key 9.
        if(pictureLoadingFlag) {
            updaterService.restartCheck();
        } else {
            updaterService.failPending(9);
        }
    }

    /**
     * Three guards run in order: a bound hash download service, an unlock (school version, bought
     * SKU or bought path) and finished downloads. Any failure logs and returns without changing
     * screens.
     */
    @Override
    public void forwardToNextActivityIfPossible() {

        if(!updaterService.hasHashDownloadService()) {

            Log.d(TAG, "could not forward to next activity, bound service is null");
            return;

        }

        // allow direct forwarding when isSchulversion is true
        // or package is bought
        // or child page is bought
        if(!(isSchulversion || helper.isBought(helper.getSKUListForPath(menuPath), false) || helper.isBought(menuPath, false))) {

            Log.d(TAG, "could not forward to next activity, sku " + helper.getSKUListForPath(menuPath).toString() + "from menuPath " + menuPath + " is not bought");
            return;

        }

        if(!updaterService.isDownloadingDone()) {

            Log.d(TAG, "could not forward to next activity, download is not done");
            return;

        }

        // Unlike onBackPressed, the menu intent here passes false and no school-version flag.
        ActivityHelper.fireMenuIntent(menuPath, this, false, helper);
        finish();

    }

    /* unused overriden methods from Base Activity */

    @Override
    protected void onInventoryAvail(Inventory inventory) {}

    /**
     * Fixed answers for this screen: inventory is never treated as restored, old content is not
     * cleaned and expiry never redirects.
     */
    @Override
    public Boolean isInAppInventoryRestored(){return false;}

    @Override
    public void cleanupOldContent() {}

    @Override
    public boolean forwardIfExpired() { return false; }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }
}
