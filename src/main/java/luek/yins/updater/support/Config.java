/*
 * Shared constants for storage and server paths, file names and setting keys, plus two static
 * connectivity checks that ask ConnectivityManager about Wi-Fi and mobile networks.
 */
package luek.yins.updater.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Config {
    public static final String tasksDir = "tasks/";
    public static final String partSuffix = ".part";
    public static final String dirInfoFile = "info.json";
    public static final String dirHeaderFile = "header.png";
    public static final String questionTileFileNamePrefix = "o";
    public static final String answerTileFileNamePrefix = "b";
    public static final String baseUrlHashPath = "md5s/";
    public static final String restScript = ".yins/";
    public static final String SETTING_CHECK_ONLINE_MODE = "onlineMode";
    public static final String SETTING_RESTORED_TRANSACTIONS = "transactionsRestored";

    public static final String fakeIndexHash = "0018154711890l8c0841d74522945347";
    public static final String savingPostingExceptionLocalPath = "errorReports/";
    /**
     * Not set here. The error report and heap dump paths are built by appending directly to it, so
     * it must be assigned, ending in a separator, before either file is written.
     */
    public static String STORAGE_ROOT;

    public static boolean isUsingExternalStorage = true;

    /**
     * Checks Wi-Fi first, then mobile. Any other network type counts as no connection.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileNetworkConnected = mobileNetwork != null && mobileNetwork.isConnected();
        if (isMobileNetworkConnected) {
            return true;
        }

        return false;
    }

    /**
     * The same test as the Wi-Fi half of hasInternetConnection.
     */
    public static boolean hasWifiConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        return false;
    }
}
