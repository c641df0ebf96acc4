/*
 * Operations a screen calls on its updater: binding the download service, queueing task downloads,
 * restarting or stopping them and querying their state.
 */
package luek.yins.updater.service;

import android.os.IBinder;

import luek.yins.updater.model.PathEntry;

public interface Updater {

    void onBoundService(IBinder iBinder, String baseUrl);

    void queueTaskInfoDownloads(long currentKey, String menuPath, int priority);

    void restartCheck();

    void failPending(int resId);

    void stopService(int resId);

    boolean isDownloadingDone();

    boolean hasHashDownloadService();

    void disableContentUpdateProgressDialog();

    boolean isNextFolderSane(PathEntry entry);

}
