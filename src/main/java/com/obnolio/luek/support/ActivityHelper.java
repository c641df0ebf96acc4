package com.obnolio.luek.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnolio.luek.activity.ErrorActivity;
import com.obnolio.luek.activity.ImageListActivity;
import com.obnolio.luek.activity.ListMenuActivity;
import com.obnolio.luek.model.Info;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.support.Config;

/**
 * Starts the error screen and the menu screens for a path below "tasks/".
 */
public class ActivityHelper {

    /**
     * Opens the error screen. Title and text are string resource ids; text is shown as the
     * additional line (caller and path).
     */
    public static void fireErrorIntent(Activity activity, int titleRes, int textRes, String text) {
        Bundle bundle = new Bundle();
        bundle.putInt("errorTitle", titleRes);
        bundle.putInt("errorText", textRes);
        // The additional text travels under the key "path".
        bundle.putString("path", text);

        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void fireMenuIntent(String path, Activity activity, boolean fromBack, ContextHelper helper) {
        fireMenuIntent(path, activity, fromBack, helper, false);
    }

    /**
     * Opens the menu for path, or with fromBack the menu above it: "pkg/task/" goes back to
     * "pkg/", "pkg/" to the main menu "". Going back from the main menu opens nothing, so the app
     * is left.
     */
    public static void fireMenuIntent(String path, Activity activity, boolean fromBack, ContextHelper helper,
                                      boolean isSchulversion) {
        // A null path means the main menu.
        String menuPath = path == null ? "" : path;

        if (fromBack) {
            // Trailing slashes go first, so "pkg/task/" and "pkg/task" both step up to "pkg/".
            String trimmed = menuPath.replaceAll("/+$", "");
            if (trimmed.length() == 0) {
                // Back from the main menu starts no screen at all.
                return;
            }
            // Without a slash lastIndexOf gives -1, so "pkg" becomes "", the main menu.
            menuPath = trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
        }

        Bundle bundle = new Bundle();
        bundle.putString("path", menuPath);
        bundle.putBoolean("fromBack", fromBack);

        // The target class is chosen from the path after stepping back, not from the caller's
        // path.
        Intent intent = new Intent(activity, getMenuControllerClass(menuPath, helper));
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * The folder's info.json decides: controller type 3 is an image list, anything else a list
     * menu.
     */
    public static Class<?> getMenuControllerClass(String path, ContextHelper helper) {
        Info info = new Info(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + path + "/info.json"));
        if (info.getControllerType() == 3) {
            return ImageListActivity.class;
        }
        return ListMenuActivity.class;
    }
}
