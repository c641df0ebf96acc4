/*
 * Sets up process-wide state when the app starts. It picks a storage root, records the version
 * name, installs a crash handler and forces the UI locale from Appconfig.CURRENT_LOCALE. onCreate
 * fills the shared static fields in Config, Appconfig and YF, which other code reads.
 * onConfigurationChanged and changeLocale then reapply the stored language, so a system
 * configuration change does not switch the app back to the device language.
 */
package com.obnolio.luek.appw;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;

import com.obnolio.luek.support.Appconfig;

import java.io.File;
import java.util.Locale;

import luek.yins.updater.support.Config;
import luek.yins.updater.support.SavingPostingUncaughtExceptionHandler;
import luek.yins.updater.support.YF;

public class ApplicationBase extends android.app.Application {
//    Render the activities in expected locale.
//    Controlled by com.obnolio.luek.support.Appconfig.CURRENT_LOCALE

    private static final String TAG = "Application";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        propagateAppLocale(newConfig, Appconfig.CURRENT_LOCALE);
    }

    /**
     * Acts only when the requested locale differs from the current one. It copies the
     * configuration so the caller's object stays unchanged, then updates both the JVM default
     * locale and the base context resources.
     */
    private void propagateAppLocale(Configuration config, String language) {
        Locale locale = new Locale(language);
        if (!config.locale.equals(locale)) {
            config = new Configuration(config);
            config.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    public void changeLocale(String language) {
        // The language is stored before it is applied, so later configuration changes reapply the
        // new value.
        Appconfig.CURRENT_LOCALE = language;
        propagateAppLocale(getBaseContext().getResources().getConfiguration(), Appconfig.CURRENT_LOCALE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        File storageRoot;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // If external storage is available, place everything in external storage.
            storageRoot = getExternalFilesDir(null);
        } else {
            // Otherwise, use internal storage.
            storageRoot = getFilesDir();
            Config.isUsingExternalStorage = false;
        }
        // The trailing slash lets callers append bare names, as cleanupOldContent does with
        // ".wlk".
        Config.STORAGE_ROOT = storageRoot.getAbsolutePath() + "/";

        // This is reset on every process start, so a language set through changeLocale does not
        // survive a restart.
        Appconfig.CURRENT_LOCALE = "en_US";

        // Update Appconfig with versionName info.
        try {
            Appconfig.VERSION_NAME = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        YF.VERSION_NAME = Appconfig.VERSION_NAME;
        // The handler is installed only after the version names are set.
        Thread.setDefaultUncaughtExceptionHandler(new SavingPostingUncaughtExceptionHandler(Appconfig.getBaseUrl()));

        // Apply application locale to the whole application
        propagateAppLocale(getBaseContext().getResources().getConfiguration(), Appconfig.CURRENT_LOCALE);

    }

    public void cleanupOldContent(){
        //Delete the ".wlk" folder from the app storage root and from the external storage root.
        YF.deleteFile(new File(Config.STORAGE_ROOT + ".wlk"));
        YF.deleteFile(new File(Environment.getExternalStorageDirectory() + "/.wlk"));
    }

}
