package com.obnolio.luek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.luek.activity.ImageListActivity;
import com.obnolio.luek.activity.MainActivity;
import com.obnolio.luek.menu.MenuItem;

import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import luek.yins.updater.service.HashDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part under Robolectric: runs the content stand-in, registers the app's own
 * HashDownloadService for bindService, runs the main looper and starts each activity the app asks
 * for, as Android would.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ContentServer server;
    public final HashDownloadService service;
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> unfocused = new ArrayList<>();

    public Host(File contentDir) throws IOException {
        server = new ContentServer(contentDir, 0, new File("target/error-reports"));
        server.start();
        // Set before any activity is launched, so code that reads luek.baseUrl gets this server's
        // address.
        System.setProperty("luek.baseUrl", server.getBaseUrl());
        // Every media source reports a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        service = Robolectric.buildService(HashDownloadService.class).create().get();
        // bindService for HashDownloadService is answered with this one service's binder, so every
        // binding shares the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HashDownloadService.class), service.onBind(null));
    }

    public void stop() {
        server.stop();
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible in one go. Window
        // focus is given separately by giveFocus.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        live.add(controller);
        unfocused.add(controller);
        giveFocus();
        return controller.get();
    }

    /** Gives a shown activity's window the focus once it is attached, as Android does; one that finished at once never shows. */
    private void giveFocus() {
        // Iterates over a copy because focused controllers are removed from the list inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(unfocused)) {
            // A controller whose window is not attached yet stays in the list and is retried after
            // the next looper step.
            if (!controller.get().isFinishing() && controller.get().getWindow().getDecorView().getViewRootImpl() != null) {
                unfocused.remove(controller);
                controller.windowFocusChanged(true);
            }
        }
    }

    /** The newest activity that is not finishing, or null. */
    public Activity current() {
        // live is in launch order, so walking it backwards finds the newest activity first.
        for (int i = live.size() - 1; i >= 0; i--) {
            if (!live.get(i).get().isFinishing()) {
                return live.get(i).get();
            }
        }
        return null;
    }

    /** Runs the main looper for the given time, starting what the app asks for and ending what it finished. */
    public void run(long millis) {
        // Looper time advances in 50 ms steps; run(500) makes 10 steps. Started activities and
        // finished ones are handled after each step.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            // Drains every intent queued during the step, including ones queued while a launched
            // activity was being set up.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                try {
                    // Works only for explicit intents; an intent without a component fails here
                    // with a NullPointerException.
                    launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            giveFocus();
            // Iterates over a copy because finished controllers are removed inside the loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(live)) {
                if (controller.get().isFinishing()) {
                    live.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            try {
                // Looper time passes instantly, so this short real sleep gives background threads
                // time between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs until an activity of the type is current, for at most the given (real) time. */
    public <T extends Activity> T runUntil(Class<T> type, long maxMillis) {
        // background downloads take real time, so the bound is real time too
        for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end && !type.isInstance(current()); ) {
            run(50);
        }
        // Returns null if the time ran out before such an activity became current.
        return type.isInstance(current()) ? type.cast(current()) : null;
    }

    /** Copies the stand-in's content into the folder, for a test that changes it. */
    public static File copyOfContent(File folder) throws IOException {
        // Always copies stubs/content, whatever folder the Host itself was given.
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = folder.toPath().resolve(from.relativize(path).toString());
                // Files.walk yields a directory before its contents, so each parent exists before
                // its files are copied. The root maps to the folder itself.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Fails if the file already exists, so the folder should start empty.
                    Files.copy(path, target);
                }
            }
        }
        return folder;
    }

    /** Starts the app as its launcher does and runs it until the main menu shows. */
    public ImageListActivity startToMainMenu() {
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        ImageListActivity menu = runUntil(ImageListActivity.class, 60000);
        // One more second after the menu is current, so its list can be filled and laid out.
        run(1000);
        return menu;
    }

    /** Clicks the row of a list whose menu item has the title. */
    public static void click(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle())) {
                // The row view is built fresh for the click, and the position doubles as the row
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no list item " + title);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is checked; once it is dismissed this returns null even if an
        // older one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a view tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A subtree that is not VISIBLE adds nothing. Texts come in depth-first order and empty
        // texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void screenshot(View view, File file) throws IOException {
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // writes no file.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screens (or any other parent) on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
