package com.obnolio.luek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.obnolio.luek.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app under Robolectric as Android would start its launcher activity, with
 * the content stand-in, for -Dstart.seconds (default 30). Writes a PNG of each screen it reaches to
 * target/screens/ and prints each activity's name and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host(new File(System.getProperty("content.dir", "stubs/content")));
        System.out.println("content stand-in at " + host.server.getBaseUrl());
        host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        Object shown = null;
        int screen = 0;
        // start.seconds is in seconds and each pass runs 500 ms of looper time, so the default of
        // 30 makes 60 passes.
        for (long t = 0; t < Long.getLong("start.seconds", 30) * 1000; t += 500) {
            host.run(500);
            Activity activity = host.current();
            Dialog dialog = Host.dialog();
            Object now = dialog != null ? dialog : activity;
            // A dialog counts as a new screen even when the activity under it has not changed.
            if (now != null && now != shown) {
                shown = now;
                // When a dialog shows, the activity under it is written first and the dialog
                // second, each as its own numbered screen.
                screen = show(activity, activity.getWindow().getDecorView(), screen);
                if (dialog != null) {
                    screen = show("dialog over " + activity.getClass().getSimpleName(), dialog.getWindow().getDecorView(), screen);
                }
            }
        }
        host.stop();
    }

    private static int show(Object shown, View view, int screen) throws Exception {
        // Activities are named by their simple class name. A dialog is named by its label, whose
        // spaces become underscores in the file name, e.g. "2-dialog_over_MainActivity.png".
        String name = shown instanceof Activity ? shown.getClass().getSimpleName() : shown.toString();
        System.out.println("== " + name + ": " + Host.texts(view));
        Host.screenshot(view, new File("target/screens/" + (screen + 1) + "-" + name.replace(' ', '_') + ".png"));
        return screen + 1;
    }
}
