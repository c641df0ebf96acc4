/*
 * Drives the content-update screen. The constructor binds HashDownloadService and shows a progress
 * dialog that the user can't cancel. onBoundService receives the binder, starts a loop that polls
 * the service every 250 ms and copies the counts for currentKey into the dialog, and schedules a
 * cleanup of old content. When nothing is pending, failed downloads are retried; once retries run
 * out, onDownloadExecuted either shows an error dialog or forwards the Updatable. restartCheck
 * clears the old loop and reruns onBoundService, while stopService sets currentKey to -1, which
 * ends the loop.
 */
package luek.yins.updater.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import luek.yins.updater.R;
import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.model.FailedReasonInfo;
import luek.yins.updater.model.JsonInfo;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.support.YF;

public class UpdaterServiceMain implements Updater {
    private static final String TAG = "DownloadShop";
    protected JsonInfo jsonInfo = null;
    private IBinder iBinder;
    private String baseUrl;
    /**
     * Key that the progress loop polls. -2 means wait and re-post, -1 stops the loop, and 0 or
     * above is the download key whose counts are shown.
     */
    private long currentKey;
    private Handler barHandler;
    private boolean downloadingDone = false;
    private Updatable context;
    private ProgressDialog contentUpdateProgressDialog;
    /**
     * Retries left for failed downloads over the whole life of this object. restartCheck doesn't
     * reset it, so after two retries any later failure is reported at once.
     */
    private int retryCount = 2;
    private ContextHelper contextHelper;
    private int theme;
    private HashDownloadService hashDownloadService;

    /**
     * The Updatable must also be an Activity and a Context, as the casts here and elsewhere in the
     * class assume.
     */
    public UpdaterServiceMain(Updatable context, ServiceConnection updaterServiceConnection,
                              ContextHelper contextHelper, int theme) {
        this.context = context;
        this.contextHelper = contextHelper;
        this.theme = theme;

        Intent service = new Intent((Activity) context, HashDownloadService.class);
        context.bindService(service, updaterServiceConnection, Context.BIND_AUTO_CREATE);

        // The dialog shows at once with an empty message. onBoundService fills in the message, and
        // the polling loop sets max and progress.
        contentUpdateProgressDialog = new ProgressDialog(new ContextThemeWrapper
                ((Context) context, theme));
        contentUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        contentUpdateProgressDialog.setMessage("");
        contentUpdateProgressDialog.setCancelable(false);
        contentUpdateProgressDialog.show();
    }

    /**
     * The binder must be the local HashDownloadService.LocalBinder from the bind made in the
     * constructor. Calling this again, as restartCheck does, starts a new loop and schedules
     * another cleanup.
     */
    @Override
    public void onBoundService(IBinder iBinder, String baseUrl) {
        this.baseUrl = baseUrl;
        this.iBinder = iBinder;
        HashDownloadService.LocalBinder localBinder = (HashDownloadService.LocalBinder) this.iBinder;
        hashDownloadService = localBinder.getService();
        hashDownloadService.setBaseUrl(baseUrl);
        // -2 keeps the progress bar runnable waiting until setup is done
        currentKey = -2;
        setupBarRunnable();
        setupContentDeletionRunnable();
        // Message choice: no connection wins over everything. Otherwise the message is online if
        // contextHelper says to run online, and offline if not.
        int loadingMessage = R.string.loadingDataOffline;

        if (!contextHelper.hasInternetConnection((Activity) this.context)) {
            loadingMessage = R.string.noConnection;
        } else if (contextHelper.shouldRunOnline((Activity) this.context)) {
            loadingMessage = R.string.loadingDataOnline;
        }
        contentUpdateProgressDialog.setMessage(context.getText(loadingMessage));
        // Releases the waiting loop, which polls key 0 from its next tick on.
        currentKey = 0;
    }

    /**
     * Calls cleanupOldContent once, one second later, on the Looper of the thread that calls this.
     */
    private void setupContentDeletionRunnable() {
        Runnable cleanupRunnable = new Runnable() {
            public void run() {
                context.cleanupOldContent();
            }
        };

        Handler cleanupHandler = new Handler();
        cleanupHandler.postDelayed(cleanupRunnable, 1000);
    }

    /**
     * Queues the directory index at localPath under key 0, the key the progress loop polls. The
     * service is asked to check the index and its subfiles, with depth passed on.
     */
    @Override
    public void queueTaskInfoDownloads(long currentKey, String localPath, int depth) {
        long downKey = 0;
        hashDownloadService.addResourceToCheck(
                downKey, localPath, null, PathEntry.PathEntryType.DIRINDEX,
                PathEntry.PathEntryRecurseType.DIRINDEX_AND_SUBFILES, depth);
    }

    /**
     * On each tick, once nothing is pending, the loop either retries or reports. Example with
     * failures that persist: the first time pending reaches 0, retryCount goes from 2 to 1; the
     * second time, it goes to 0; the third time, the loop calls onDownloadExecuted.
     */
    private void setupBarRunnable() {
        Runnable updateBarRunnable = new Runnable() {
            public void run() {
                // A key of -1, set by stopService, matches neither branch, so the runnable isn't
                // posted again and the loop ends.
                if (currentKey == -2) {
                    barHandler.postDelayed(this, 250);
                } else if (currentKey >= 0) {
                    // Kept in a local because currentKey becomes -2 before onDownloadExecuted is
                    // given the key.
                    long key = currentKey;
                    long countPending = hashDownloadService.getCountPending(key);
                    // The service counts are narrowed with intValue because the dialog takes int
                    // values.
                    contentUpdateProgressDialog.setMax(hashDownloadService.getCountTotal(key).intValue());
                    contentUpdateProgressDialog.setProgress(hashDownloadService.getCountDone(key).intValue());
                    if (countPending == 0) {
                        if (hashDownloadService.getCountFailed(key) > 0 && retryCount > 0) {
                            retryCount--;
                            hashDownloadService.retryFailedDownloads();
                        } else {
                            // Setting -2 before reporting stops further reports for this key while
                            // the loop keeps running, until restartCheck replaces it with a new loop
                            // that polls key 0 again.
                            currentKey = -2;
                            onDownloadExecuted(key);
                        }
                    }
                    barHandler.postDelayed(this, 250);
                }
            }
        };

        // Each call creates a new Handler. restartCheck removes the old handler's callbacks first,
        // so two loops never poll at the same time.
        barHandler = new Handler();
        barHandler.postDelayed(updateBarRunnable, 250);
    }

    /**
     * With failures, every reason of every failed entry is collected into a log, and the path
     * chosen depends on the online switch. Without failures, the Updatable is forwarded, with a
     * warning dialog first if the in-app inventory wasn't restored.
     */
    public void onDownloadExecuted(final long downKey) {
        // Returns without action once stopService has dropped the service.
        if (hashDownloadService == null) {
            return;
        }
        if (hashDownloadService.getCountFailed(downKey) > 0) {
            StringBuilder logFailed = new StringBuilder();
            // Only the first reason found becomes the dialog text, so HashMap iteration order
            // decides which entry supplies it.
            String failedReason = "";
            HashMap<Long, LinkedList<PathEntry>> entries = hashDownloadService.getFailedPathEntries();
            Iterator<Long> it = entries.keySet().iterator();
            while (it.hasNext()) {
                LinkedList<PathEntry> pathEntries = entries.get(it.next());
                for (PathEntry pathEntry : pathEntries) {
                    for (FailedReasonInfo reason : pathEntry.getFailedReasons()) {
                        if (failedReason.isEmpty()) {
                            failedReason = reason.failedReason;
                        }
                        // Each log line reads: reason - md5 - info.
                        logFailed.append(reason.failedReason + " - " + pathEntry.getMd5()
                                         + " - " + reason.getInfo() + "\n");
                    }
                }
            }
            // Offline mode: the dialog offers to go online. Pressing forward turns the switch on
            // and reruns the whole check.
            if (!contextHelper.getOnlineSwitch()) {
                contentUpdateProgressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper((Context) context, theme));
                builder.setCancelable(false);
                builder.setTitle("Download erforderlich");
                builder.setMessage(failedReason);
                builder.setPositiveButton(context.getString(R.string.forward), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        contextHelper.setOnlineSwitch(true);
                        restartCheck();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
                // Saves the failure log as an error report while the dialog stays up.
                YF.sendOrPostError(logFailed.toString(), baseUrl);
            } else if (!this.context.forwardIfExpired()) {
                // Already online and forwardIfExpired returned false: the only button finishes the
                // activity. If it returned true, nothing more happens here.
                contentUpdateProgressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper((Context) context, theme));
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.error));
                builder.setMessage(failedReason);
                builder.setNegativeButton(context.getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.finish();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
                YF.sendOrPostError(logFailed.toString(), baseUrl);
            }
        } else {
            // No failures: forwards directly, or after the user confirms the restore-failure
            // dialog.
            if (!this.context.isInAppInventoryRestored()) {
                contentUpdateProgressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper((Context) context, theme));
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.iab_restore_failure_title));
                builder.setMessage(context.getString(R.string.iab_restore_failure));
                builder.setPositiveButton(context.getString(R.string.forward), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.forwardToNextActivityIfPossible();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            } else {
                this.context.forwardToNextActivityIfPossible();
            }
        }
    }

    /**
     * Order matters. The old loop's callbacks are removed before onBoundService creates a new
     * loop, and failed downloads are queued again before currentKey is reset.
     */
    @Override
    public void restartCheck() {
        contentUpdateProgressDialog.show();
        barHandler.removeCallbacksAndMessages(null);
        hashDownloadService.retryFailedDownloads();
        onBoundService(iBinder, baseUrl);
    }

    /**
     * Does nothing once stopService has cleared the service.
     */
    @Override
    public void failPending(int statusCode) {
        if (hashDownloadService != null) {
            hashDownloadService.failPending(statusCode);
        }
    }

    /**
     * Dropping the service makes later failPending, onDownloadExecuted and hasHashDownloadService
     * calls see it as gone.
     */
    @Override
    public void stopService(int statusCode) {
        currentKey = -1;
        if (hashDownloadService != null) {
            hashDownloadService.stopAll(statusCode);
            hashDownloadService = null;
        }
        if (contentUpdateProgressDialog.isShowing()) {
            contentUpdateProgressDialog.dismiss();
        }
    }

    @Override
    public boolean isDownloadingDone() {
        return downloadingDone;
    }

    @Override
    public boolean hasHashDownloadService() {
        return (hashDownloadService != null);
    }

    /**
     * True when processSubFoldersForNonSane, called with false, returns an empty collection. The
     * service must still be set.
     */
    @Override
    public boolean isNextFolderSane(PathEntry folder) {
        return hashDownloadService.processSubFoldersForNonSane(folder, false).isEmpty();
    }

    /**
     * Unlike dismiss, hide keeps the dialog, so restartCheck can show it again.
     */
    @Override
    public void disableContentUpdateProgressDialog() {
        contentUpdateProgressDialog.hide();
    }
}
