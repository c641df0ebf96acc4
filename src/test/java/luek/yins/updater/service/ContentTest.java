/*
 * Robolectric tests of the updater's content fetching, each starting from a Host over
 * stubs/content. The first test runs a first start with a progress dialog and checks which files
 * are stored; a second start must request only the root index. Other tests cover a start with
 * downloads switched off, a stalled download that is retried against a raw loopback socket, a
 * start that ends in the error dialog, and a free package fetched through the shop. A last test
 * covers the shop failing for a package whose files were deleted from a copy of the content.
 * stored() checks local storage by the md5 that ContextHelper records for a content path.
 */
package luek.yins.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.luek.Host;
import com.obnolio.luek.activity.DownloadShopActivity;
import com.obnolio.luek.activity.ImageListActivity;
import com.obnolio.luek.activity.ListMenuActivity;
import com.obnolio.luek.activity.MainActivity;
import com.obnolio.luek.appw.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.model.DownloadInfo;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.support.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Made in setUp for every test; the tests that need other content stop it and replace it.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(new File("stubs/content"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A null md5 means the path was never recorded, giving false; otherwise the file must exist
     * under Config.STORAGE_ROOT named by that md5.
     */
    private boolean stored(String path) {
        String md5 = new ContextHelper(host.app).hashForLocalPath(path);
        return md5 != null && new File(Config.STORAGE_ROOT + md5).isFile();
    }

    @Test
    public void startShowsProgressWhileFetchingThenMainMenuAndSecondStartFetchesOnlyTheRootIndex() {
        host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        // Checked right after launch, before the loop is run, so the dialog must appear
        // synchronously during start.
        assertTrue(Host.dialog() instanceof ProgressDialog);
        assertNotNull(host.runUntil(ImageListActivity.class, 60000));
        assertTrue(stored("info.json"));
        assertTrue(stored("tasks/paket1/info.json"));
        assertTrue(stored("graphics/icons/locked.png"));
        // The first start stores the package's info.json but not the files of its task folders,
        // which come only through the shop.
        assertTrue(!stored("tasks/paket1/1_zuordnen/info.json"));

        // Counts the hashes served so far, so that only the second start's requests are compared
        // below.
        int servedBefore = host.server.getServed().size();
        host.current().finish();
        host.startToMainMenu();
        List<String> servedAgain = host.server.getServed().subList(servedBefore, host.server.getServed().size());
        // The second start must request the root index and nothing else, so content below it is
        // not fetched again.
        assertEquals(Collections.singletonList(Config.fakeIndexHash), servedAgain);
    }

    @Test
    public void withDownloadsSwitchedOffTheStartAsksAndThenFetchesOnline() {
        new ContextHelper(host.app).setOnlineSwitch(false);
        host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        // Runs the loop long enough for the confirmation dialog to appear.
        host.run(2000);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Download erforderlich"));
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(host.app.getString(R.string.DOWNLOAD_DISABLED)));

        // Confirming switches downloads back on and starts the fetch; the progress dialog must
        // then show after a short run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertTrue(Host.dialog() instanceof ProgressDialog);
        assertNotNull(host.runUntil(ImageListActivity.class, 60000));
        assertTrue(new ContextHelper(host.app).getOnlineSwitch());
    }

    @Test
    public void aDownloadThatStallsTimesOutAndTheNextTryFetchesIt() throws Exception {
        // Port 0 picks a free port on loopback only; setSoTimeout(30000) makes accept throw after
        // 30 s instead of blocking the test forever.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(30000);
            // md5 of "hello"
            PathEntry entry = new PathEntry("5d41402abc4b2a76b9719d911017c592", "hello.txt", PathEntry.PathEntryType.FILE,
                    PathEntry.PathEntryRecurseType.ALL, 0);
            // The adapter runs in a FutureTask on its own thread, because this thread must accept
            // the connections meanwhile.
            FutureTask<List<List<DownloadInfo>>> download = new FutureTask<>(() -> new HashDownloadingRestAdapter(host.service)
                    .downloadHashedFile(entry, false, "http://127.0.0.1:" + server.getLocalPort() + "/"));
            new Thread(download).start();
            // The first connection is accepted and never answered, so the adapter must time out
            // and connect again; the second connection gets the reply.
            try (Socket stalled = server.accept(); Socket answered = server.accept()) {
                // A minimal response whose 5-byte body is "hello", matching the md5 in entry.
                answered.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello"
                        .getBytes(StandardCharsets.US_ASCII));
                // get(30, SECONDS) bounds the wait; the first list of the result must hold exactly
                // one DownloadInfo.
                assertEquals(1, download.get(30, TimeUnit.SECONDS).get(0).size());
            }
        }
    }

    @Test
    public void firstStartWithoutServerEndsInTheErrorDialog() {
        // The Host is stopped before launch, and the start is expected to fall back to the error
        // dialog.
        host.stop();
        host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        // Advances the loop in 1000 ms steps while the progress dialog is still shown, for at most
        // 120 s of wall-clock time.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end && Host.dialog() instanceof ProgressDialog; ) {
            host.run(1000);
        }
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(host.app.getString(R.string.error)));
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(host.app.getString(R.string.INTERNET_BROKEN)));
        // The negative button closes the app, so no current activity is left afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(500);
        assertNull(host.current());
    }

    @Test
    public void freePackageIsFetchedThroughTheShopAndOpensItsMenu() {
        ImageListActivity menu = host.startToMainMenu();
        Host.click((ListView) menu.findViewById(R.id.image_list_view), "Erste Schritte");
        // Checked before the loop runs, so the click itself must be what starts
        // DownloadShopActivity.
        assertEquals(DownloadShopActivity.class.getName(),
                shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        ListMenuActivity packageMenu = host.runUntil(ListMenuActivity.class, 60000);
        assertNotNull(packageMenu);
        assertTrue(stored("tasks/paket1/1_zuordnen/info.json"));
        assertTrue(stored("tasks/paket1/5_vokabeln/aufgabe.png"));
    }

    @Test
    public void freePackageThatCanNotBeFetchedShowsTheShopWithTheFailure() throws Exception {
        File content = Host.copyOfContent(temp.newFolder("content"));
        // Removes four of the package's task folders from the copy; reverse order deletes files
        // before their folders, since File.delete fails on a non-empty directory.
        for (String task : new String[] {"2_auswaehlen", "3_laufband", "4_countdown", "5_vokabeln"}) {
            try (Stream<Path> files = Files.walk(new File(content, "tasks/paket1/" + task).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        host.stop();
        host = new Host(content);
        ImageListActivity menu = host.startToMainMenu();
        // Stopped after the menu is reached and before the click, so the shop's fetch runs without
        // this Host.
        host.stop();
        Host.click((ListView) menu.findViewById(R.id.image_list_view), "Erste Schritte");
        DownloadShopActivity shop = host.runUntil(DownloadShopActivity.class, 5000);
        TextView hint = (TextView) shop.findViewById(luek.yins.updater.R.id.storeDownloadHint);
        // Waits up to 60 s of wall-clock time for any hint text, then runs once more so that its
        // visibility settles.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && hint.length() == 0; ) {
            host.run(500);
        }
        host.run(500);
        // The hint text is the assertion message, so a failure shows what the shop wrote.
        assertTrue(hint.getText().toString(), hint.isShown());
        // No progress bar in the shop's views means the loading screen is no longer shown.
        assertNull(shop.findViewById(R.id.loading_screen_progressbar));
    }
}
