/*
 * Drives the task-content download for a screen and shows its progress. The constructor binds
 * HashDownloadService, and once it is bound onBoundService stores it and starts a Handler poll
 * every 250 ms that reads the counts for currentKey. queueTaskInfoDownloads hands a task folder to
 * the service and sets currentKey, after which the poll updates a ProgressListener or the progress
 * bar. When nothing is pending, the poll returns currentKey to the waiting value -2, and
 * onDownloadExecuted lists the task titles and forwards, or shows and reports the failures.
 * restartCheck and stopService cancel downloads, and the key -1 ends the poll.
 */
package luek.yins.updater.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import luek.yins.updater.R;
import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.model.FailedReasonInfo;
import luek.yins.updater.model.JsonInfo;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.support.Config;
import luek.yins.updater.support.JsonReader;
import luek.yins.updater.support.YF;
import luek.yins.updater.view.TextProgressBar;

import org.json.JSONException;

public class UpdaterService implements Updater {
    private static final String TAG = "DownloadShop";
    /**
     * Holds the info of the last task read by getTaskDescriptions.
     */
    protected JsonInfo jsonInfo = null;
    boolean deletion;
    ContextHelper helper;
    String baseUrl;
    private Updatable context;
    /**
     * Set true only when session 9 finishes without failures, and never reset.
     */
    private boolean downloadingDone = false;
    private HashDownloadService hashDownloadService;
    private Handler barHandler;
    private String menuPath;
    private TextView downloadInfoText = null;
    private ProgressListener progressListener;
    /**
     * -2 means waiting for a queued key, -1 stops the poll, and values from 0 up name the download
     * session being tracked.
     */
    private long currentKey;
    private IBinder iBinder;

    public UpdaterService(Updatable context, ServiceConnection sc, ContextHelper helper) {
        this(context, sc, helper, null);
    }

    /**
     * The host must be an Activity, since it is cast to one for the service Intent; the hint view
     * is looked up once here, so it must already be in the host's layout.
     */
    public UpdaterService(Updatable context, ServiceConnection sc, ContextHelper helper, ProgressListener progressListener) {
        this.context = context;
        this.helper = helper;
        this.progressListener = progressListener;
        Intent downloadServiceIntent = new Intent((Activity) context, HashDownloadService.class);
        context.bindService(downloadServiceIntent, sc, Context.BIND_AUTO_CREATE);
        downloadInfoText = (TextView) context.findViewById(R.id.storeDownloadHint);
    }

    /**
     * Must run on a thread with a Looper, since new Handler() attaches to the calling thread;
     * restartCheck calls it again after removing the old poll.
     */
    @Override
    public void onBoundService(IBinder iBinder, String baseUrl) {
        this.baseUrl = baseUrl;
        this.iBinder = iBinder;
        // Starts in the waiting state, so the poll keeps rescheduling without querying until
        // queueTaskInfoDownloads sets a key.
        this.currentKey = -2;
        HashDownloadService.LocalBinder binder = (HashDownloadService.LocalBinder) iBinder;
        hashDownloadService = binder.getService();
        hashDownloadService.setBaseUrl(baseUrl);

        final Runnable updater = new Runnable() {
            public void run() {
                // Any other key, such as -1 from stopService, matches neither branch and does not
                // reschedule, which ends the poll.
                if (currentKey == -2) {
                    barHandler.postDelayed(this, 250);
                } else if (currentKey >= 0) {
                    long countPending = hashDownloadService.getCountPending(currentKey);

                    // A listener replaces the built-in progress bar entirely.
                    if (progressListener != null) {
                        progressListener.onProgress(
                                hashDownloadService.getCountTotal(currentKey).intValue(),
                                hashDownloadService.getCountDone(currentKey).intValue(),
                                hashDownloadService.getLastDone(currentKey)
                        );
                    } else {
                        TextProgressBar barDownloads = (TextProgressBar) context.findViewById(R.id.progressBarShop);
                        barDownloads.setMax(hashDownloadService.getCountTotal(currentKey).intValue());
                        barDownloads.setProgress(hashDownloadService.getCountDone(currentKey).intValue());
                        barDownloads.setText(hashDownloadService.getLastDone(currentKey));
                        barDownloads.setTextSize(18);
                    }

                    // The key is reset before onDownloadExecuted so the next run waits instead of
                    // reporting the same session twice.
                    if (countPending == 0) {
                        long messageKey = currentKey; // keep the finished key before resetting it
                        currentKey = -2;// back to waiting state

                        onDownloadExecuted(messageKey);
                    }

                    barHandler.postDelayed(this, 250);
                }
            }
        };
        barHandler = new Handler();
        barHandler.postDelayed(updater, 250);
    }

    /**
     * Expects menuPath to end with a separator: for "a/b/" the folder "tasks/a/b" is queued with
     * the local hash of "tasks/a/b/". The poll starts tracking once currentKey is set after
     * queueing.
     */
    @Override
    public void queueTaskInfoDownloads(long currentKey, String menuPath, int priority) {
        this.menuPath = menuPath;
        String taskpath = menuPath.substring(0, menuPath.length() - 1);

        String taskSum = helper.hashForLocalPath("tasks/" + menuPath);
        hashDownloadService.addResourceToCheck(currentKey, "tasks/" + taskpath, taskSum, PathEntry.PathEntryType.DIRINDEX, PathEntry.PathEntryRecurseType.DIRINDEX_AND_SUBFILES, priority);
        this.currentKey = currentKey;
    }

    /**
     * Only session 9 leads to a result on screen; other finished keys are ignored here.
     */
    private void onDownloadExecuted(long finishedKey) {
        if (finishedKey == 9) {
            // done

            if (hashDownloadService != null && hashDownloadService.getCountFailed(finishedKey).equals(0L)) {
                //no failed elements

                TextView description = (TextView) context.findViewById(R.id.storeTaskList);
                // Reached only when the service reports zero failed entries for the session.
                String taskDescriptions = getTaskDescriptions();
                description.setText(taskDescriptions);
                downloadingDone = true;
                context.forwardToNextActivityIfPossible();
            } else {
                // there were failed elements
                StringBuilder sb = new StringBuilder();
                // toShow keeps only the first reason for the screen, while sb gathers every reason
                // with its hash and detail for the error report.
                String toShow = "";
                HashMap<Long, LinkedList<PathEntry>> failedPathEntries = hashDownloadService.getFailedPathEntries();
                for (Long downloadSession : failedPathEntries.keySet()) {
                    LinkedList<PathEntry> pathEntries = failedPathEntries.get(downloadSession);
                    for (PathEntry pathEntry : pathEntries) {
                        List<FailedReasonInfo> failedReasons = pathEntry.getFailedReasons();
                        for (FailedReasonInfo failedReason : failedReasons) {
                            if (toShow.isEmpty()) {
                                toShow = failedReason.failedReason + " - " + pathEntry.getMd5();
                            }
                            sb.append(failedReason.failedReason + " - " + pathEntry.getMd5() + " - " + failedReason.getInfo() + "\n");
                        }
                    }
                }

                downloadInfoText.setTextColor(context.getResources().getColor(R.color.redish));
                downloadInfoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                downloadInfoText.setVisibility(View.VISIBLE);
                downloadInfoText.setText(toShow);
                if (progressListener != null) {
                    progressListener.onHint(toShow);
                }

                String error = sb.toString();
                // The full text is passed to YF.sendOrPostError together with the base URL.
                YF.sendOrPostError(error, baseUrl);
            }
        }
    }

    /**
     * Reads the "d" array from the task folder's local JSON, sorts it, and loads each task's
     * info.json by local hash to build a numbered list such as "1. First\n2. Second\n". A
     * JSONException ends the loop and returns the lines built so far.
     */
    private String getTaskDescriptions() {
        String taskDescriptions = "";

        try {
            JsonReader tasksJsonReader = new JsonReader(helper.jsonForLocalPath("tasks/" + menuPath));
            int n = 1;
            String tasks[] = tasksJsonReader.getStringArray("d");
            Arrays.sort(tasks);
            for (String task : tasks) {
                jsonInfo = new JsonInfo(Config.STORAGE_ROOT + helper.hashForLocalPath("tasks/" + menuPath + task + "/" + "info.json"));
                taskDescriptions = taskDescriptions + n + ". " + jsonInfo.getTitle() + "\n";
                n = n + 1;
            }
        } catch (JSONException e) {
            Log.wtf(TAG, e.getMessage(), e);
        }
        return taskDescriptions;
    }

    /**
     * Resets the hint and the progress bar, removes every pending poll, stops all downloads with
     * 9, and rebinds to the same binder and base URL, which starts a fresh poll in the waiting
     * state.
     */
    public void restartCheck() {
        TextProgressBar barDownloads = (TextProgressBar) context.findViewById(R.id.progressBarShop);
        downloadInfoText.setTextColor(context.getResources().getColor(R.color.blackish));
        downloadInfoText.setVisibility(View.GONE);
        barDownloads.setVisibility(View.VISIBLE);
        barHandler.removeCallbacksAndMessages(null);
        hashDownloadService.stopAll(9);
        onBoundService(iBinder, baseUrl);
    }

    @Override
    public void failPending(int resId) {
        if (hashDownloadService != null) {
            hashDownloadService.failPending(resId);
        }
    }

    /**
     * Setting -1 ends the poll on its next run; dropping the service reference makes
     * hasHashDownloadService return false and failPending do nothing.
     */
    @Override
    public void stopService(int resId) {
        this.currentKey = -1;
        if (hashDownloadService != null) {
            hashDownloadService.stopAll(resId);
            hashDownloadService = null;
        }
    }

    @Override
    public boolean isDownloadingDone() {
        return downloadingDone;
    }

    @Override
    public boolean hasHashDownloadService() {
        return hashDownloadService != null;
    }

    @Override
    public void disableContentUpdateProgressDialog() {
        // nothing to do
    }

    /**
     * True when the service finds no non-sane subfolders for the entry; this needs the service
     * reference, which stopService clears.
     */
    @Override
    public boolean isNextFolderSane(PathEntry pathEntry) {
        List<PathEntry> toVerify = hashDownloadService.processSubFoldersForNonSane(pathEntry, false);
        return toVerify.isEmpty();
    }

    /**
     * When supplied, receives the progress counts and last finished item in place of the built-in
     * bar, and the first failure text through onHint.
     */
    public interface ProgressListener {
        void onProgress(int max, int progress, String text);

        void onHint(String s);
    }

}
