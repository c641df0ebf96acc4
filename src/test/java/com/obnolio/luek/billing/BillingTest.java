/*
 * Drives the purchase flow for a paid package through the app's real activities on a Robolectric
 * host, with a billing helper whose products and purchase outcome are held in static state. Each
 * test reaches the shop, the package menu or the settings drawer as a user would. It then checks
 * what the screen shows against the stored purchase flags and whether the package's files reached
 * local storage. Every wait goes through host.run or host.runUntil.
 */
package com.obnolio.luek.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnolio.luek.Host;
import com.obnolio.luek.activity.DownloadShopActivity;
import com.obnolio.luek.activity.ImageListActivity;
import com.obnolio.luek.activity.ListMenuActivity;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.billing.v3.IabHelper;
import com.obnolio.luek.menu.MenuItem;

import java.io.File;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.service.HashDownloadService;
import luek.yins.updater.support.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {

    private static final String SKU = "com.obnolio.luek.appw.paket2";
    private Host host;
    private ContextHelper helper;

    @Before
    public void setUp() throws Exception {
        // The billing helper's products and outcome are static, so they are cleared here and again
        // in tearDown; without this, one test's product or purchase result would carry into the
        // next.
        IabHelper.reset();
        host = new Host(new File("stubs/content"));
        helper = new ContextHelper(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
        IabHelper.reset();
    }

    /**
     * True only when the path maps to a hash and a file of that name exists under the storage
     * root; a path with no hash counts as not stored.
     */
    private boolean stored(String path) {
        String md5 = helper.hashForLocalPath(path);
        return md5 != null && new File(Config.STORAGE_ROOT + md5).isFile();
    }

    /**
     * Tapping the paid package's entry in the main menu leads to its shop, which is awaited for up
     * to five seconds.
     */
    private DownloadShopActivity openPaidPackage() {
        ImageListActivity menu = host.startToMainMenu();
        Host.click((ListView) menu.findViewById(R.id.image_list_view), "Zahlen bis 6");
        return host.runUntil(DownloadShopActivity.class, 5000);
    }

    @Test
    public void startRestoresPurchasesAndPaidShopCanNotBuyOrFetch() {
        DownloadShopActivity shop = openPaidPackage();
        // Reaching the shop has already run a restore of past purchases, and that restore finds
        // none for this SKU.
        assertTrue(helper.getBooleanSystemSetting(Config.SETTING_RESTORED_TRANSACTIONS));
        assertFalse(helper.isBought(SKU, false));

        // With no product registered the price lookup fails, so after three seconds an error
        // dialog is up, the buy button is gone and the shop stays open without fetching any of the
        // package.
        host.run(3000);
        Dialog dialog = Host.dialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(shop.getString(R.string.errFailedToRetrievePrice)));
        assertEquals(View.GONE, shop.findViewById(R.id.shopBuyButton).getVisibility());
        assertTrue(host.current() == shop);
        assertFalse(stored("tasks/paket2/1_zahlen/info.json"));

        // The header shows the package's picture, decoded once however often the focus comes back.
        ImageView header = (ImageView) shop.findViewById(R.id.header_background_image_view);
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        // assertSame compares identity, so a second decode after the focus change would fail even
        // if its pixels were equal.
        ShadowViewRootImpl root = Shadow.extract(shop.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(false);
        host.run(100);
        root.callWindowFocusChanged(true);
        host.run(100);
        assertSame(shown, ((BitmapDrawable) header.getDrawable()).getBitmap());
    }

    @Test
    public void purchaseThatGoesThroughBuysAndFetchesThePackage() {
        // The registered price appears in the buy button's label, and a purchase that succeeds
        // ends in the package's menu, which is awaited for up to a minute before the bought flag
        // and the stored file are checked.
        IabHelper.addProduct(SKU, "1,99 €");
        IabHelper.setPurchaseSucceeds(true);
        DownloadShopActivity shop = openPaidPackage();
        host.run(500);
        Button buy = (Button) shop.findViewById(R.id.shopBuyButton);
        assertEquals("Kaufen für 1,99 €", buy.getText().toString());

        buy.performClick();
        assertNotNull(host.runUntil(ListMenuActivity.class, 60000));
        assertTrue(helper.isBought(SKU, false));
        assertTrue(stored("tasks/paket2/1_zahlen/info.json"));
    }

    @Test
    public void storedButUnboughtPackageListsItsTasksLockedAndLeadsToTheShop() {
        // The main menu is closed, and the package's files are then queued straight with the
        // download service, with no purchase made.
        host.startToMainMenu().finish();
        HashDownloadService service = host.service;
        service.addResourceToCheck(5, "tasks/paket2", null, PathEntry.PathEntryType.DIRINDEX,
                PathEntry.PathEntryRecurseType.DIRINDEX_AND_SUBFILES, 2);
        // Polls in 50 ms steps while that queue still has work pending, giving up after 400 steps,
        // about 20 seconds.
        for (int i = 0; i < 400 && service.getCountPending(5) > 0; i++) {
            host.run(50);
        }
        ListMenuActivity menu = host.launch(ListMenuActivity.class,
                new Intent(host.app, ListMenuActivity.class).putExtra("path", "paket2/"));
        host.run(1000);
        ListView list = (ListView) menu.findViewById(R.id.menuList);
        MenuItem task = null;
        // Keeps the last MenuItem in the adapter and skips entries of other types; with none, task
        // stays null and the next assert throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof MenuItem) {
                task = (MenuItem) list.getAdapter().getItem(i);
            }
        }
        // A stored task of an unbought package carries the not-bought subtitle, and tapping it
        // leads to the shop.
        assertEquals(menu.getString(R.string.not_bough_sub_title), task.getSubTitle());
        Host.click(list, task.getTitle());
        assertNotNull(host.runUntil(DownloadShopActivity.class, 5000));
    }

    @Test
    public void restoreButtonInTheSettingsDrawerRestoresAndTellsSo() {
        ImageListActivity menu = host.startToMainMenu();
        View restore = menu.findViewById(R.id.restore_button);
        long now = SystemClock.uptimeMillis();
        // Down and up go straight to the button at its own point (1, 1) with the same timestamp,
        // so the button sees a plain tap without the touch passing through the window.
        restore.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        restore.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(500);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(menu.getString(R.string.iab_restore_successful_title)));
    }
}
