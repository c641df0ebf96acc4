/*
 * Robolectric end-to-end tests that drive the app through Host and check behaviour spanning
 * several parts. An uncaught exception on a plain thread must leave one report file, which the
 * next start deletes and which then arrives in target/error-reports. An info.json with an early
 * validTill must lead MainActivity to ExpiredActivity showing the version. The download shop must
 * show a loading screen whose drum plays a sound and whose progress bar ends full. Each test
 * builds its own Host, and tearDown stops it.
 */
package com.obnolio.luek.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnolio.luek.Host;
import com.obnolio.luek.activity.DownloadShopActivity;
import com.obnolio.luek.activity.ExpiredActivity;
import com.obnolio.luek.activity.ListMenuActivity;
import com.obnolio.luek.appw.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import luek.yins.updater.support.Config;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinsTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void crashLeavesAReportThatTheNextStartSendsAndDeletes() throws Exception {
        host = new Host(new File("stubs/content"));
        // nanoTime makes the message unique, so the later search matches only this run's report
        // and not files left from earlier runs.
        String marker = "crash-" + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        crashing.start();
        // join returns only after the thread has ended, which is after its uncaught-exception
        // handling ran, so the report folder can be listed safely.
        crashing.join();
        File[] reports = new File(Config.STORAGE_ROOT + Config.savingPostingExceptionLocalPath).listFiles();
        assertEquals(1, reports.length);
        assertTrue(Files.readString(reports[0].toPath()).contains("NAME: 3.1.35000"));

        // The start is expected to send the pending report and delete it before returning, while
        // its arrival at the server is checked by polling below.
        host.startToMainMenu();
        assertFalse(reports[0].exists());
        boolean received = false;
        // Polls up to 50 times at 100 ms, about 5 seconds in all, stopping at the first file that
        // contains the marker.
        for (int i = 0; i < 50 && !received; i++) {
            Thread.sleep(100);
            // The stream holds an open directory handle, so try-with-resources closes it on every
            // round.
            try (Stream<Path> sent = Files.list(new File("target/error-reports").toPath())) {
                received = sent.anyMatch(p -> read(p).contains(marker));
            }
        }
        assertTrue(received);
    }

    @Test
    public void expiredContentOpensTheExpiryScreenWithTheVersion() throws Exception {
        // Works on a copy so that the shared stubs/content stays unchanged for the other tests.
        File content = Host.copyOfContent(temporaryFolder.newFolder("content"));
        Files.writeString(new File(content, "info.json").toPath(), "{\"title\":\"Lernspiele\",\"validTill\":1000}");
        host = new Host(content);
        host.launch(com.obnolio.luek.activity.MainActivity.class, new Intent(host.app, com.obnolio.luek.activity.MainActivity.class));
        // Returns null if ExpiredActivity is not reached within the limit, which the next
        // assertion catches.
        ExpiredActivity expired = host.runUntil(ExpiredActivity.class, 60000);
        assertNotNull(expired);
        ViewGroup layout = (ViewGroup) expired.findViewById(R.id.expiredRelativelayout);
        // The version text is expected in the WebView that is the layout's last child, so
        // reordering that layout breaks this lookup.
        WebView text = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(shadowOf(text).getLastLoadData().data.contains("3.1.35000"));
    }

    @Test
    public void shopShowsTheLoadingScreenWithProgressAndDrumsWhileFetching() throws Exception {
        host = new Host(new File("stubs/content"));
        // A normal start runs first and its menu is finished, so the shop is then launched on its
        // own with the package folder as its path extra.
        host.startToMainMenu().finish();
        DownloadShopActivity shop = host.launch(DownloadShopActivity.class,
                new Intent(host.app, DownloadShopActivity.class).putExtra("path", "paket1/"));
        // While fetching, the shop's own view stays GONE and only the loading screen shows.
        assertEquals(View.GONE, shop.findViewById(R.id.shop).getVisibility());
        View drum = shop.findViewById(R.id.image_percussion_01);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at (1,1) with downTime and eventTime both now, enough for the drum's touch
        // handling.
        drum.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Reaches the private SoundPool through the fields loadingScreenFragment, soundPoolPlayer
        // and soundPool; renaming any of them breaks this line.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(shop, "loadingScreenFragment"), "soundPoolPlayer"), "soundPool"));
        // Reports the sound as loaded, after which the test expects the touch to have played it.
        pool.notifyResourceLoaded(R.raw.load1, true);
        assertTrue(pool.wasResourcePlayed(R.raw.load1));
        luek.yins.updater.view.TextProgressBar progress =
                (luek.yins.updater.view.TextProgressBar) shop.findViewById(R.id.loading_screen_progressbar);
        // progress was looked up before waiting, so it still refers to the loading screen's bar
        // after the package menu opens.
        assertNotNull(host.runUntil(ListMenuActivity.class, 60000));
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
    }

    /**
     * Any read failure gives "", so a file that cannot be read simply fails the marker match and
     * the poll goes on.
     */
    private static String read(Path path) {
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
