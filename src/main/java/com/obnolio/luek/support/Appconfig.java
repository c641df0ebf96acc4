package com.obnolio.luek.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collections;
import java.util.Set;

/**
 * App-wide settings: locale, version, content server and the graphics tuning of the task screens.
 */
public class Appconfig {

    public static String CURRENT_LOCALE = "en_US";

    /**
     * Empty until something assigns it.
     */
    public static String VERSION_NAME = "";

    /**
     * Content folders fetched at start as {path, depth}; depth is the number of sub-folder levels
     * below the path that are fetched too (0 = the folder's own index and files only).
     */
    public static final Object[][] foldersToEnsureAtStart = {
            {"", 0},
            {"graphics", 9},
            {"sounds", 9},
            {"tasks", 1}
    };

    /**
     * Device ids that may fake a purchase. This build lists none.
     */
    private static final Set<String> fakeBuyDeviceIds = Collections.emptySet();

    /**
     * Options for decoding the content images: full colour with alpha, no density scaling.
     */
    public static final BitmapFactory.Options reasonableBitmapOptions = new BitmapFactory.Options();

    static {
        // Set once in this static block; the object is shared, so changing a field here changes
        // every decode that uses it.
        reasonableBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        reasonableBitmapOptions.inScaled = false;
    }

    /**
     * Every n-th frame of the solved and revise animations is loaded; 0 or less loads stills only.
     */
    public static int animateGraphicsSubSample = 1;

    /**
     * Words shown on the solution tiles, one table per tile count 6, 9, 12, 16 and 20. Each
     * character names graphics/solutiontiles/&lt;character&gt;.png; "_" is a blank tile. Every
     * string has one character per solution tile: 16, or 20 in the table for 20 tiles.
     */
    public static final String[][] solutionTranslations = {
            {"KLASSE__________", "SPITZE__________"},
            {"WUNDERBAR_______", "SUPERTOLL_______"},
            {"HERVORRAGEND____", "SUPERGEMACHT____"},
            {"ALLESRICHTIGTOLL", "TOLLGEMACHTSUPER"},
            {"ALLESRICHTIGGEMACHT_", "TOLLGEMACHTSUPER____"}
    };

    /**
     * Physical screen width in inches above which the menu fonts are scaled down.
     */
    public static float bigDeviceFontDownscaleStartsAtInchWidth = 4.0f;

    public static String getBaseUrl() {
        // Read on each call, so a system property set later takes effect; without it the loopback
        // default is used.
        return System.getProperty("luek.baseUrl", "http://127.0.0.1:8731/");
    }

    public static boolean canFakeBuy(String deviceId) {
        // Null never matches; with the empty set above this is always false.
        return deviceId != null && fakeBuyDeviceIds.contains(deviceId);
    }
}
