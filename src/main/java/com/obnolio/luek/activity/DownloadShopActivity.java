/*
 * Shows the store page for one task package, named by the "path" intent extra, and starts its
 * download once the package is owned or no purchase is needed. onCreate checks storage and the
 * extras, loads the package's info.json for the texts, hides the buy controls and calls
 * setupBilling. The billing callback onBillingAvail and the purchase callback onPurchaseDone then
 * either offer a priced buy button or call startUpdaterService. Binding that service queues the
 * downloads, and its callbacks drive the progress bars, the loading screen and the move on to the
 * menu. Header images are decoded on the first window focus change, and onDestroy recycles them.
 */
package com.obnolio.luek.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import com.obnolio.luek.fragment.LoadingScreenFragment;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.support.Appconfig;

import java.util.ArrayList;
import java.util.Arrays;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.service.Updatable;
import luek.yins.updater.service.Updater;
import luek.yins.updater.service.UpdaterService;
import luek.yins.updater.support.Config;
import luek.yins.updater.view.TextProgressBar;

/**
 * Also receives the updater's progress, hint and forwarding callbacks and the online/offline
 * switch, so the download flow reports back into this screen.
 */
public class DownloadShopActivity extends V3BillingActivity implements
    ContextHelper.OnlineSwitchListener, Updatable, UpdaterService.ProgressListener {
  private static final String TAG = "DownloadShopActivity";

  private Button buyButton = null;
  private TextView buyInfoText = null;
  private TextView buyInfoDebug = null;
  /**
   * Read in onCreate from the hashed local copy of tasks/<path>/info.json, and the title, subtitle
   * and description texts come from it.
   */
  protected Info jsonInfo = null;
  /**
   * Stays null until startUpdaterService runs, and onDestroy only stops and unbinds when it has
   * been set.
   */
  private Updater updaterService;
  private LoadingScreenFragment loadingScreenFragment;
  private TextProgressBar textProgressBar;
  private TextView textViewStoreTaskListTitle;
  private TextView textViewStoreTaskList;

  private long currentKey = -2;
  /**
   * The "path" extra, assigned only after its info.json proved non-empty. It builds the asset
   * paths, picks the SKUs and is handed to the menu intent.
   */
  private String menuPath = null;
  /**
   * Set by showLoadingScreen and cleared by onHint, and it decides which progress bar onProgress
   * updates.
   */
  private boolean loadingScreenIsEnabled = false;

  /**
   * Every decoded header bitmap is kept here so onDestroy can recycle it, and onWindowFocusChanged
   * reads an empty list as a header not yet built.
   */
  private ArrayList<Bitmap> bitmapArrayList;

  /**
   * When the bind completes, the binder and base URL go to the updater, and the task info
   * downloads for menuPath are queued under key 9. The last argument is Integer.MAX_VALUE for the
   * school version and 2 otherwise. The same key 9 is used by stopService and failPending
   * elsewhere.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
          updaterService.onBoundService(service, Appconfig.getBaseUrl());
          updaterService.queueTaskInfoDownloads(9L, menuPath,
              isSchulversion ? Integer.MAX_VALUE : 2);
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
          updaterService.stopService(9);
      }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      bitmapArrayList = new ArrayList<Bitmap>();

      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

      // checking if we are in a save environment
      String state = Environment.getExternalStorageState();
      // External storage is only required when the config says it is in use, and both mounted and
      // read-only count as usable. Each failed check in onCreate opens the error screen, finishes
      // and returns, so no layout is built.
      if (Config.isUsingExternalStorage
          && !Environment.MEDIA_MOUNTED.equals(state)
          && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          ActivityHelper.fireErrorIntent(this, R.string.err_title,
              R.string.err_sd, this.getClass().getName() + "\n");
          finish();
          return;
      }

      // They didn't hand us any data! A layout shouldn't be displayed then.
      Bundle intentExtras = getIntent().getExtras();
      if (intentExtras == null) {
          ActivityHelper.fireErrorIntent(this, R.string.err_title,
              R.string.err_callparammissing,
              this.getClass().getName() + "\n");
          finish();
          return;
      }

      // path of the json file provided
      if (!intentExtras.containsKey("path")) {
          ActivityHelper.fireErrorIntent(this, R.string.err_title,
              R.string.err_callparammissing,
              this.getClass().getName() + "\n");
          finish();
          return;
      } else {// just checking if the file can be read
          // The file is found under STORAGE_ROOT by hashing its relative path, and an empty Info
          // counts as unreadable, so the path is appended to the error text.
          jsonInfo = new Info(Config.STORAGE_ROOT
              + helper.hashForLocalPath("tasks/"
              + intentExtras.getString("path") + "/info.json"));
          if (jsonInfo.isEmpty()) {
              ActivityHelper.fireErrorIntent(this, R.string.err_title,
                  R.string.err_json, this.getClass().getName() + "\n"
                  + intentExtras.getString("path"));
              finish();
              return;
          }

          menuPath = intentExtras.getString("path");
      }

      // The slide-in pair here is matched by the reverse pair in onDestroy.
      overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

      setContentView(R.layout.shop);

      buyButton = (Button) findViewById(R.id.shopBuyButton);
      buyButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              buyPackage();
          }
      });
      buyInfoText = (TextView) findViewById(R.id.storeBuyHint);
      buyInfoDebug = (TextView) findViewById(R.id.storeBuyDebug);

      ImageView shopBg = (ImageView) findViewById(R.id.shopBg);
      Bitmap shopBgBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
      + helper.hashForLocalPath("graphics/backgrounds/store.png"));
      shopBg.setImageBitmap(shopBgBitmap);

      TextView txtTitle = (TextView) findViewById(R.id.storeTitle);
      this.setTitle(jsonInfo.getTitle());
      txtTitle.setText(this.jsonInfo.getTitle());

      TextView txtSubTitle = (TextView) findViewById(R.id.storeSubtitle);
      txtSubTitle.setText(this.jsonInfo.getSubTitle());

      TextView txtDescription = (TextView) findViewById(R.id.storeDescription);
      txtDescription.setText(this.jsonInfo.getDescription());

      TextView txtTaskListTitle = (TextView) findViewById(R.id.storeTaskListTitle);
      txtTaskListTitle.setText(getString(R.string.packageTasks));

      TextView txtTaskList = (TextView) findViewById(R.id.storeTaskList);
      txtTaskList.setText(R.string.packageTasksBeingLoaded);

      Log.e(TAG, "DEVID:" + getSomeDeviceId());

      // The debug line and buy button start hidden, and only the billing and purchase callbacks
      // show them. The hint shows the fake-buy notice or the buy-impossible text until
      // onBillingAvail replaces it.
      buyInfoDebug.setVisibility(View.GONE);

      buyButton.setVisibility(View.GONE);
      if (Appconfig.canFakeBuy(getSomeDeviceId())) {
          buyInfoText.setVisibility(View.VISIBLE);
          buyInfoText.setText(getString(R.string.fakeBuy));
          Log.wtf(TAG, getString(R.string.fakeBuy));
      } else {
          buyInfoText.setVisibility(View.VISIBLE);
          buyInfoText.setText(R.string.buyImpossible);
      }

      // Billing results arrive later through onBillingAvail, which decides between the buy button
      // and startUpdaterService.
      setupBilling();

      helper = new ContextHelper(this);
      textViewStoreTaskListTitle = (TextView) findViewById(R.id.storeTaskListTitle);
      textViewStoreTaskList = (TextView) findViewById(R.id.storeTaskList);
      textProgressBar = (TextProgressBar) findViewById(R.id.progressBarShop);
      // Task list and progress bar stay hidden until startUpdaterService reveals them.
      textViewStoreTaskListTitle.setVisibility(View.GONE);
      textViewStoreTaskList.setVisibility(View.GONE);
      textProgressBar.setVisibility(View.GONE);

      // The fragment is only attached later by showLoadingScreen. Once its view exists the shop
      // layout is hidden, and onHint shows it again.
      loadingScreenFragment = new LoadingScreenFragment();
      loadingScreenFragment.setOnViewCreatedListener(new LoadingScreenFragment.OnViewCreatedListener() {
          @Override
          public void onViewCreated() {
              findViewById(R.id.shop).setVisibility(View.GONE);
          }
      });
  }

  @Override
  public void onDestroy() {
      // Downloads under key 9 are stopped and the service unbound only if startUpdaterService ran.
      // The tracked header bitmaps are then recycled.
      helper.removeOnlineSwitchListener(this);
      super.onDestroy();
      overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

      if (updaterService != null) {
          updaterService.stopService(9);
          unbindService(serviceConnection);
      }

      for (Bitmap bmp : bitmapArrayList) {
          bmp.recycle();
      }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // The header images are decoded once, on the first focus change that finds none loaded.
      if (bitmapArrayList.isEmpty()) {
          initializeHeader();
      }
  }

  private void initializeHeader() {
      // A null hash for background.png selects the single header.png layout, and any other result
      // selects the layered background, child and title images.
      if (helper.hashForLocalPath("tasks/" + menuPath + "background.png") == null) {
          // single image
          initializeSingleImageHeader();
      } else {
          // multiple image
          initializeMultipleImageHeader();
      }
  }

  /**
   * Reached on three routes: an owned package when billing works, the school version without
   * billing, and a successful purchase. Building UpdaterService with serviceConnection leads to
   * onServiceConnected, which queues the downloads. The loading screen is shown first, so progress
   * goes to its bar.
   */
  private void startUpdaterService() {
      textViewStoreTaskListTitle.setVisibility(View.VISIBLE);
      textViewStoreTaskList.setVisibility(View.VISIBLE);
      textProgressBar.setVisibility(View.VISIBLE);
      showLoadingScreen();
      updaterService = new UpdaterService(this, serviceConnection, helper, this);
  }

  /**
   * Scales header.png to the layout width while keeping its aspect ratio, then places the title
   * and subtitle over it. Runs from the focus change, after the layout has sizes to read. Example:
   * a 1080 px wide layout and a 540×200 bitmap give a factor of 2.0, a 1080×400 view and a title
   * top margin of 304 (76% of 400). When the bitmap is null only the empty image is set.
   */
  private void initializeSingleImageHeader() {
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.shopLayout);
      ImageView imageView = (ImageView) findViewById(R.id.header_background_image_view);
      Bitmap backgroundBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
              + helper.hashForLocalPath("tasks/" + menuPath + "header.png"));
      imageView.setImageBitmap(backgroundBitmap);
      if (backgroundBitmap != null) {
          bitmapArrayList.add(backgroundBitmap);
          RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) imageView
                  .getLayoutParams();
          double heightScale = (linearLayout.getWidth() / (double) backgroundBitmap.getWidth());
          backgroundParams.width = (int) (backgroundBitmap.getWidth() * heightScale);
          backgroundParams.height = (int) (backgroundBitmap.getHeight() * heightScale);

          TextView titleTextView = (TextView) findViewById(R.id.title);
          titleTextView.setText(jsonInfo.getTitle());
          // Title and subtitle sizes and margins are fractions of displayWidth and displayHeight,
          // and the negative bottom padding pulls the text down by 1% of the display height.
          titleTextView.getLayoutParams().width = (int) (displayWidth * 0.8);
          titleTextView.getLayoutParams().height = (int) (displayHeight * 0.04);
          RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleTextView
                  .getLayoutParams();
          titleParams.setMargins((int) (displayWidth * 0.03),
                  (int) (backgroundParams.height * 0.76), (int) (displayWidth * 0.2), 0);
          titleTextView.setPadding(0, 0, 0, (int) (-displayHeight * 0.01));

          TextView subTitleTextView = (TextView) findViewById(R.id.subTitle);
          subTitleTextView.setVisibility(View.VISIBLE);
          subTitleTextView.getLayoutParams().height = (int) (displayHeight * 0.04);
          subTitleTextView.setText(jsonInfo.getSubTitle());
          subTitleTextView.setPadding((int) (displayWidth * 0.03), 0,
                  (int) (displayWidth * 0.03), (int) (-displayHeight * 0.01));
      }
  }

  /**
   * The background is stretched to the full layout width and 20% of its height, without keeping
   * its ratio. The child and title images keep their ratio at 20% and 5% of the layout height.
   * Example: with a layout 1000 px high, a 300×400 kind.png becomes 150×200 with a 30 px right
   * margin. The title image becomes 50 px high with 16 px left and bottom margins. Each image that
   * decodes is tracked for recycling.
   */
  private void initializeMultipleImageHeader() {
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.shopLayout);
      ImageView imageView = (ImageView) findViewById(R.id.header_background_image_view);
      Bitmap backgroundBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
              + helper.hashForLocalPath("tasks/" + menuPath + "background.png"));
      imageView.setImageBitmap(backgroundBitmap);
      if (backgroundBitmap != null) {
          bitmapArrayList.add(backgroundBitmap);
          RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) imageView
                  .getLayoutParams();
          backgroundParams.height = (int) (linearLayout.getHeight() * 0.2);
          backgroundParams.width = linearLayout.getWidth();
          imageView.setLayoutParams(backgroundParams);
      }

      imageView = (ImageView) findViewById(R.id.child_image_view);
      Bitmap childBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
              + helper.hashForLocalPath("tasks/" + menuPath + "kind.png"));
      imageView.setImageBitmap(childBitmap);
      if (childBitmap != null) {
          bitmapArrayList.add(childBitmap);
          RelativeLayout.LayoutParams childImageViewParams = (RelativeLayout.LayoutParams) imageView
                  .getLayoutParams();
          double layoutHeight = linearLayout.getHeight();
          double bitmapHeight = childBitmap.getHeight();
          childImageViewParams.height = (int) (linearLayout.getHeight() * 0.2);
          childImageViewParams.width = (int) (childBitmap.getWidth() * ((layoutHeight * 0.2) / bitmapHeight));
          childImageViewParams.setMargins(0, 0, childImageViewParams.width / 5, 0);
          imageView.setLayoutParams(childImageViewParams);
      }

      imageView = (ImageView) findViewById(R.id.title_image_view);
      Bitmap titleImageBitmap = BitmapHelper
              .decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                      + helper.hashForLocalPath("tasks/" + menuPath + "titel.png"));
      imageView.setImageBitmap(titleImageBitmap);
      if (titleImageBitmap != null) {
          bitmapArrayList.add(titleImageBitmap);
          RelativeLayout.LayoutParams titleImageParams = (RelativeLayout.LayoutParams) imageView
                  .getLayoutParams();
          double layoutHeight = linearLayout.getHeight();
          double bitmapHeight = titleImageBitmap.getHeight();
          titleImageParams.height = (int) (linearLayout.getHeight() * 0.05);
          titleImageParams.width = (int) (titleImageBitmap.getWidth() * ((layoutHeight * 0.05) / bitmapHeight));
          titleImageParams.setMargins(titleImageParams.height / 3, 0, 0, titleImageParams.height / 3);
          imageView.setLayoutParams(titleImageParams);
      }
  }

  /**
   * The first SKU for the package is sent as both SKU and payload. In fake-buy mode,
   * onPurchaseDone uses that payload to map a test SKU back to the real one.
   */
  private void buyPackage() {
      requestPurchase(helper.getSKUListForPath(menuPath).get(0), helper.getSKUListForPath(menuPath).get(0));
      Log.w(TAG, "buying ... " + helper.getSKUListForPath(menuPath));
  }

  @Override
  protected void onBillingAvail(boolean avail) {
      // Only a non-school user who owns neither the package's SKUs nor its path gets a price query
      // and the buy button. Otherwise billing leads straight to the download. Without billing,
      // only the school version proceeds, and everyone else keeps the hint set in onCreate.
      if (avail) {
          Log.w(TAG, "billing supported");
          if (!isSchulversion && !helper.isBought(helper.getSKUListForPath(menuPath), false)
                  && !helper.isBought(menuPath, false)) {
              final String androidSku = helper.getSKUListForPath(menuPath).get(0);
              try {
                  // The inventory for the single SKU is queried in place, and any exception,
                  // including a missing price, ends in the error dialog with the button left
                  // hidden.
                  Inventory inventory = iabHelper
                          .queryInventory(true, Arrays.asList(androidSku));
                  String price = inventory.getSkuDetails(androidSku).getPrice();
                  buyButton.setText("Kaufen für " + price);
                  buyButton.setVisibility(View.VISIBLE);
              } catch (Exception e) {
                  Log.e(TAG, "Failed to query price for sku " + androidSku, e);
                  new AlertDialog.Builder(DownloadShopActivity.this)
                          .setTitle(R.string.error)
                          .setMessage(R.string.errFailedToRetrievePrice)
                          .setPositiveButton(android.R.string.yes,
                                  new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface arg0, int arg1) {

                              }
                          }).setIcon(android.R.drawable.ic_dialog_alert)
                          .show();
              }

              // Outside fake-buy mode the hint is hidden once billing works. In fake-buy mode the
              // notice stays visible.
              if (!Appconfig.canFakeBuy(getSomeDeviceId())) {
                  buyInfoText.setVisibility(View.GONE);
              }
          } else {
              buyInfoText.setVisibility(View.VISIBLE);
              buyInfoText.setText(R.string.buyDone);
              startUpdaterService();
          }
      } else {
          if (isSchulversion) {
              buyInfoText.setVisibility(View.VISIBLE);
              buyInfoText.setText(R.string.buyDone);
              startUpdaterService();
          }
      }
  }

  @Override
  protected void onInventoryAvail(final Inventory inventory) {
      Log.i(TAG, "onInventoryAvail");
  }

  /**
   * Attaches the loading fragment into stub_layout and routes later progress to the fragment's
   * bar.
   */
  private void showLoadingScreen() {
      setFragment(loadingScreenFragment, R.id.stub_layout, false);
      loadingScreenIsEnabled = true;
  }

  @Override
  protected void onPurchaseDone(IabResult result, Purchase info, String sku,
                                String payload) {
      Log.d(TAG, "sku " + sku + " payload " + payload + "iab failure " + result.isFailure() + " iab response " + result
          .getResponse());

      // SKU and payload from the purchase response take precedence over the values passed back
      // from buyPackage.
      if (info != null) {
          //optionally override sku from our side with the sku from the response
          sku = info.getSku();
          payload = info.getDeveloperPayload();
      }
      if (Appconfig.canFakeBuy(getSomeDeviceId())) {
          // Test SKUs are swapped for the payload, which buyPackage set to the real SKU, so the
          // checks below match the package.
          if (sku != null && sku.contains("android.test")) {
              sku = payload;
          }

          buyInfoDebug.setVisibility(View.VISIBLE);
          buyInfoDebug.setText("DEBUG: @S" + sku + ",@OF" + sku + ",@W" + menuPath + ",@P"
              + payload);
      }

      // 0 = purchase ok, 7 = item already owned
      final boolean won = result.getResponse() == 0;
      final boolean alright = result.getResponse() == 7;

      // A response of 7 takes the same route as 0. Any returned SKU is marked bought, but only one
      // from this package's list hides the button and starts the download. A null SKU or any other
      // response shows the cancelled text.
      if ((won || alright) && sku != null) {
          Log.w(TAG, "bought state changed to bought, sku " + sku + ", response code " + result.getResponse
              ());
          helper.setBought(sku, true);

          if (!helper.getSKUListForPath(menuPath).contains(sku)) {
              Log.e(TAG, "received SKU " + sku + " while buying " + menuPath);
          } else {
              buyButton.setVisibility(View.GONE);
              buyInfoText.setVisibility(View.VISIBLE);
              buyInfoText.setText(R.string.buyDone);
              startUpdaterService();
          }
      } else {
          buyInfoText.setVisibility(View.VISIBLE);
          buyInfoText.setText(R.string.buyCancelled);
      }
  }

  @Override
  public Boolean isInAppInventoryRestored() {
      return false;
  }

  @Override
  public void onBackPressed() {
      // Back goes to this package's menu, with true as the third argument, and the finish keeps
      // the shop off the back stack.
      ActivityHelper.fireMenuIntent(menuPath, this, true, helper, isSchulversion);
      finish();
      super.onBackPressed();
  }

  @Override
  public void onProgress(int maxProgress, int currentProgress, String message) {
    // The loading-screen bar shows an integer percentage, and the inline bar shows the updater's
    // message. Example: 30 of 120 gives 3000 / 120, shown as "25%".
    if (loadingScreenIsEnabled) {
      TextProgressBar loadingScreenProgressBar = (TextProgressBar) loadingScreenFragment.getView()
          .findViewById(R.id.loading_screen_progressbar);

      loadingScreenProgressBar.setTextSize(18);
      loadingScreenProgressBar.setMax(maxProgress);
      loadingScreenProgressBar.setProgress(currentProgress);
      loadingScreenProgressBar.setText((currentProgress * 100) / maxProgress + "%");
    } else {
      textProgressBar.setTextSize(18);
      textProgressBar.setMax(maxProgress);
      textProgressBar.setProgress(currentProgress);
      textProgressBar.setText(message);
    }
  }

  @Override
  public void cleanupOldContent() {
      // do nothing yet
  }

  @Override
  public void onHint(String txt) {
      // A failed download: the loading screen gives way to the shop, which shows the hint.
      if (loadingScreenIsEnabled) {
          // Removing the fragment and clearing the flag makes later progress go to the inline bar.
          // The shop layout, hidden by the fragment's view listener, is shown again.
          getSupportFragmentManager().beginTransaction().remove(loadingScreenFragment).commit();
          loadingScreenIsEnabled = false;
          findViewById(R.id.shop).setVisibility(View.VISIBLE);
      }
  }

  @Override
  public void forwardToNextActivityIfPossible() {
      // Moves on only when the hash download service exists, the package is free or owned, and
      // downloading is done. The menu intent then gets false as its third argument, and this
      // screen finishes. Each case that does not move on logs why.
      if (updaterService.hasHashDownloadService()) {
          if (isSchulversion || helper.isBought(helper.getSKUListForPath(menuPath), false)
              || helper.isBought(menuPath, false)) {
              if (updaterService.isDownloadingDone()) {
                  ActivityHelper.fireMenuIntent(menuPath, this, false, helper);
                  finish();
              } else {
                  Log.d(TAG, "could not forward to next activity, download is not done");
              }
          } else {
              Log.d(TAG, "could not forward to next activity, sku " + helper.getSKUListForPath(menuPath)
                  .toString() + "from menuPath " + menuPath + " is not bought");
          }
      } else {
          Log.d(TAG, "could not forward to next activity, bound service is null");
      }
  }

  @Override
  public void onlineSwitchChanged(boolean onlineMode) {
      // Going online restarts the updater's check, and going offline fails the pending work under
      // key 9.
      if (onlineMode) {
          updaterService.restartCheck();
      } else {
          updaterService.failPending(9);
      }
  }

  @Override
  public boolean forwardIfExpired() {
      return false;
  }

  @Override
  public View findViewById(int id) {
      return super.findViewById(id);
  }
}
