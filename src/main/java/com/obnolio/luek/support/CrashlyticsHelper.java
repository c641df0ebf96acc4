/*
 * Walks the report folder once. It sends the text of each file ending in ".report" and deletes the
 * file after sendErrorToServer returns; other files are left alone.
 */
package com.obnolio.luek.support;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import luek.yins.updater.support.Config;
import luek.yins.updater.support.YF;

/**
 * Hands the error reports saved under Config.savingPostingExceptionLocalPath to the server and
 * removes each one that was handed on.
 */
public class CrashlyticsHelper {

    private static final String TAG = "CrashlyticsHelper";
    private static final String REPORT_SUFFIX = ".report";

    public static void sendUnsentReports() {
        File[] reports = new File(Config.STORAGE_ROOT + Config.savingPostingExceptionLocalPath).listFiles();
        // listFiles gives null when the folder is missing or cannot be listed, so there is nothing
        // to send.
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            if (!report.getName().endsWith(REPORT_SUFFIX)) {
                continue;
            }
            try {
                YF.sendErrorToServer(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8),
                        Appconfig.getBaseUrl());
                report.delete();
            } catch (IOException e) {
                // A report that cannot be read stays on disk, so a later call tries it again.
                Log.e(TAG, "could not read error report " + report, e);
            }
        }
    }
}
