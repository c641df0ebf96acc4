/*
 * Each caller key has its own counters, pending list, failed list and generation number, all
 * guarded by the service's monitor. Entries go to a single worker thread; for a directory entry,
 * checkFolder fetches and parses the index, records it in the database and submits the listed
 * files and sub-folders, so totals grow while a check runs. Downloads run outside the monitor, so
 * progress can be read or a key stopped meanwhile. stopAll and failPending raise the key's
 * generation, and older-generation tasks then record nothing.
 */
package luek.yins.updater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import luek.yins.updater.R;
import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.model.DownloadInfo;
import luek.yins.updater.model.FailedReasonInfo;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.support.Config;
import luek.yins.updater.support.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that checks content folders against their directory indexes and fetches what is
 * missing by md5, one entry after the other on a worker thread. Directory indexes list sub-folders
 * under "d" and files under "f", each as {"n": name, "m": md5}; the root index has no known md5 and
 * is fetched under Config.fakeIndexHash. Progress is counted per caller key.
 */
public class HashDownloadService extends Service {

    private static final String TAG = "HashDownloadService";

    public class LocalBinder extends Binder {
        public HashDownloadService getService() {
            return HashDownloadService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * One thread, so queued entries are checked one after another in the order submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Per key {total, done, failed}; pending is derived as total minus done minus failed.
     */
    private final HashMap<Long, long[]> counts = new HashMap<Long, long[]>();
    private final HashMap<Long, String> lastDone = new HashMap<Long, String>();
    /**
     * Raised by stopAll and failPending; each task compares the value it was queued with to drop
     * stale work.
     */
    private final HashMap<Long, Integer> generations = new HashMap<Long, Integer>();
    /**
     * Entries submitted but not yet finished, in submission order.
     */
    private final HashMap<Long, LinkedList<PathEntry>> pendingPathEntries = new HashMap<Long, LinkedList<PathEntry>>();
    private final HashMap<Long, LinkedList<PathEntry>> failedPathEntries = new HashMap<Long, LinkedList<PathEntry>>();
    private ContextHelper helper;
    private HashDownloadingRestAdapter restAdapter;
    private String baseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new ContextHelper(this);
        restAdapter = new HashDownloadingRestAdapter(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the one running.
        worker.shutdownNow();
        helper.onDestroy();
        super.onDestroy();
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Queues a check of one content entry. For a directory index, depth says how many sub-folder
     * levels below it are checked too; PathEntryRecurseType.DIRINDEX fetches only the indexes, ALL
     * every level whatever the depth. A null md5 is looked up from the entries already known.
     */
    public void addResourceToCheck(long key, String localPath, String md5, PathEntry.PathEntryType type,
                                   PathEntry.PathEntryRecurseType recurseType, int depth) {
        // Counted in the total at once, before the worker reaches it.
        submit(key, new PathEntry(md5, helper.sanitizePathEntryPath(localPath), type, recurseType, depth));
    }

    public synchronized Long getCountTotal(long key) {
        return count(key)[0];
    }

    public synchronized Long getCountDone(long key) {
        return count(key)[1];
    }

    public synchronized Long getCountFailed(long key) {
        return count(key)[2];
    }

    public synchronized Long getCountPending(long key) {
        long[] c = count(key);
        // For example, 10 submitted, 6 done and 1 failed leave 3 pending.
        return c[0] - c[1] - c[2];
    }

    public synchronized String getLastDone(long key) {
        String last = lastDone.get(key);
        // Empty when no entry has succeeded for the key yet or its state was cleared.
        return last == null ? "" : last;
    }

    public synchronized HashMap<Long, LinkedList<PathEntry>> getFailedPathEntries() {
        // Lists are copied so the caller can iterate while the worker adds failures; the entries
        // inside are the same objects.
        HashMap<Long, LinkedList<PathEntry>> copy = new HashMap<Long, LinkedList<PathEntry>>();
        for (Long key : failedPathEntries.keySet()) {
            copy.put(key, new LinkedList<PathEntry>(failedPathEntries.get(key)));
        }
        return copy;
    }

    /**
     * Queues every failed entry of every key again, in the order in which they failed.
     */
    public synchronized void retryFailedDownloads() {
        for (Long key : new ArrayList<Long>(failedPathEntries.keySet())) {
            LinkedList<PathEntry> failed = failedPathEntries.remove(key);
            // Both counters are lowered because submit counts each entry in the total again: total
            // 10 with 2 failed becomes 8 and 0, then goes back to 10 with 2 pending.
            count(key)[2] -= failed.size();
            count(key)[0] -= failed.size();
            for (PathEntry entry : failed) {
                // Old reasons are cleared so a new failure lists only its own.
                entry.setFailedReasons(new ArrayList<FailedReasonInfo>());
                submit(key, entry);
            }
        }
    }

    /**
     * Drops everything queued for the key and forgets its counters.
     */
    public synchronized void stopAll(long key) {
        // Queued and running tasks for the key hold the old generation, so they end without
        // touching the fresh state.
        generations.put(key, generation(key) + 1);
        counts.remove(key);
        lastDone.remove(key);
        pendingPathEntries.remove(key);
        failedPathEntries.remove(key);
    }

    /**
     * Lets everything still queued for the key fail, as downloads are no longer allowed.
     */
    public synchronized void failPending(long key) {
        generations.put(key, generation(key) + 1);
        // Each pending entry is counted as failed with the disabled reason, so the counters add up
        // without waiting for the worker; the running task and queued ones skip recording because
        // their generation is stale.
        LinkedList<PathEntry> pending = pendingPathEntries.remove(key);
        if (pending != null) {
            for (PathEntry entry : pending) {
                entry.addFailedReasons(new FailedReasonInfo(getString(R.string.DOWNLOAD_DISABLED), entry.getLocalPath()));
                finished(key, entry, false);
            }
        }
    }

    /**
     * Lists what under the folder, as deep as its depth reaches, is not stored yet: the folder
     * itself when its index is missing, else its missing files (unless onlyDirIndexes) and
     * sub-folders.
     */
    public List<PathEntry> processSubFoldersForNonSane(PathEntry folder, boolean onlyDirIndexes) {
        List<PathEntry> nonSane = new ArrayList<PathEntry>();
        // An entry without md5 is reported as missing without a database lookup.
        PathEntry stored = folder.getMd5() == null ? null : helper.entryForLocalPath(folder.getLocalPath());
        // The folder counts as present only if its row holds an index and the index file itself is
        // stored.
        if (stored == null || stored.getJsonInfo() == null || !isStored(folder.getMd5())) {
            nonSane.add(folder);
            return nonSane;
        }
        try {
            JSONObject index = new JSONObject(stored.getJsonInfo());
            for (PathEntry file : onlyDirIndexes ? new ArrayList<PathEntry>() : listed(folder, index, false)) {
                if (!isStored(file.getMd5())) {
                    nonSane.add(file);
                }
            }
            // With recurse type ALL this descends every level, otherwise only while depth stays
            // above zero.
            if (reachesSubFolders(folder)) {
                for (PathEntry dir : listed(folder, index, true)) {
                    nonSane.addAll(processSubFoldersForNonSane(dir, onlyDirIndexes));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "broken index for " + folder.getLocalPath(), e);
            // Missing files found before the parse error stay in the list.
            nonSane.add(folder);
        }
        return nonSane;
    }

    private long[] count(long key) {
        long[] c = counts.get(key);
        if (c == null) {
            // Created lazily, so reading the counters of an unknown key starts it at zeros.
            c = new long[3];
            counts.put(key, c);
        }
        return c;
    }

    private int generation(long key) {
        Integer g = generations.get(key);
        return g == null ? 0 : g;
    }

    private synchronized void submit(final long key, final PathEntry entry) {
        // Captured under the monitor so the task can later tell whether the key was stopped in
        // between.
        final int generation = generation(key);
        count(key)[0]++;
        LinkedList<PathEntry> pending = pendingPathEntries.get(key);
        if (pending == null) {
            pending = new LinkedList<PathEntry>();
            pendingPathEntries.put(key, pending);
        }
        pending.add(entry);
        worker.execute(new Runnable() {
            public void run() {
                synchronized (HashDownloadService.this) {
                    // Skipped tasks leave the counters alone, since stopAll cleared them or
                    // failPending already counted the entry.
                    if (generation != generation(key)) {
                        return;
                    }
                }
                // Runs without the monitor held so progress queries and stop calls are not blocked
                // by a download.
                boolean ok = entry.getType() == PathEntry.PathEntryType.DIRINDEX
                        ? checkFolder(key, generation, entry) : fetch(entry, false);
                synchronized (HashDownloadService.this) {
                    if (generation == generation(key)) {
                        // A matching generation means neither stopAll nor failPending ran since
                        // submit, so the pending list still exists.
                        pendingPathEntries.get(key).remove(entry);
                        finished(key, entry, ok);
                    }
                }
            }
        });
    }

    /**
     * Callers hold the monitor; lastDone keeps the path of the most recent success.
     */
    private void finished(long key, PathEntry entry, boolean ok) {
        if (ok) {
            count(key)[1]++;
            lastDone.put(key, entry.getLocalPath());
        } else {
            count(key)[2]++;
            LinkedList<PathEntry> failed = failedPathEntries.get(key);
            if (failed == null) {
                failed = new LinkedList<PathEntry>();
                failedPathEntries.put(key, failed);
            }
            failed.add(entry);
        }
    }

    private boolean checkFolder(long key, int generation, PathEntry folder) {
        boolean isRoot = folder.getLocalPath().isEmpty();
        if (folder.getMd5() == null) {
            // A non-root folder without md5 takes the one recorded for its path; an unknown folder
            // fails at once.
            PathEntry known = isRoot ? null : helper.entryForLocalPath(folder.getLocalPath());
            if (isRoot) {
                folder.setMd5(Config.fakeIndexHash);
            } else if (known != null && known.getMd5() != null) {
                folder.setMd5(known.getMd5());
            } else {
                folder.addFailedReasons(new FailedReasonInfo(getString(R.string.FILE_NOT_DOWNLOADED), "unknown folder " + folder.getLocalPath()));
                return false;
            }
        }
        // the root index has no hash of its own, so it is fetched anew whenever downloads are allowed
        boolean refresh = isRoot && mayDownload(null) && isStored(folder.getMd5());
        // If the forced refresh of the root fails, the copy already on disk is used instead.
        if (!fetch(folder, refresh) && !(refresh && isStored(folder.getMd5()))) {
            return false;
        }
        JSONObject parsed = new JsonReader(new File(Config.STORAGE_ROOT + folder.getMd5())).getJson();
        if (parsed == null) {
            // A file that yields no JSON is removed so isStored does not count it as present on
            // the next check.
            new File(Config.STORAGE_ROOT + folder.getMd5()).delete();
            folder.addFailedReasons(new FailedReasonInfo(getString(R.string.DOWNLOAD_FAILED), "no index in " + folder.getMd5()));
            return false;
        }
        // Reasons left by a failed refresh are cleared, since a usable index was found.
        folder.setFailedReasons(new ArrayList<FailedReasonInfo>());
        try {
            PathEntry row = new PathEntry(folder.getMd5(), folder.getLocalPath(), PathEntry.PathEntryType.DIRINDEX,
                    folder.getRecurseType(), folder.getDepth());
            row.setJsonInfo(parsed.toString());
            helper.getDatabaseHelper().getPathEntryDao().createOrUpdate(row);
            for (PathEntry file : listed(folder, parsed, false)) {
                remember(file);
                // With recurse type DIRINDEX only the rows of files are written; their content is
                // not fetched.
                if (folder.getRecurseType() != PathEntry.PathEntryRecurseType.DIRINDEX && !isStored(file.getMd5())) {
                    submitChild(key, generation, file);
                }
            }
            for (PathEntry dir : listed(folder, parsed, true)) {
                remember(dir);
                // For example, a folder at depth 1 queues its sub-folders at depth 0, and these
                // queue none of their own unless the recurse type is ALL.
                if (reachesSubFolders(folder)) {
                    submitChild(key, generation, dir);
                }
            }
        } catch (JSONException e) {
            folder.addFailedReasons(new FailedReasonInfo(getString(R.string.DOWNLOAD_FAILED), e.getMessage()));
            return false;
        } catch (SQLException e) {
            folder.addFailedReasons(new FailedReasonInfo(getString(R.string.STORE_CLEANUP_FAILED), e.getMessage()));
            return false;
        }
        return true;
    }

    private synchronized void submitChild(long key, int generation, PathEntry entry) {
        // Checked under the monitor so children of a stopped run are not counted into the key's
        // new state.
        if (generation == generation(key)) {
            submit(key, entry);
        }
    }

    /**
     * Stores the row for a listed entry; a row that already has this md5 keeps its stored index.
     */
    private void remember(PathEntry entry) throws SQLException {
        PathEntry known = helper.entryForLocalPath(entry.getLocalPath());
        if (known == null || !entry.getMd5().equals(known.getMd5())) {
            helper.getDatabaseHelper().getPathEntryDao().createOrUpdate(entry);
        }
    }

    /**
     * Downloads the entry's file unless it is stored already (or always, with force).
     */
    private boolean fetch(PathEntry entry, boolean force) {
        if (!force && isStored(entry.getMd5())) {
            return true;
        }
        if (!mayDownload(entry)) {
            return false;
        }
        // The adapter answers with a list of lists; index 1 holds the failed downloads, whose
        // reasons are copied onto the entry.
        List<DownloadInfo> failed = restAdapter.downloadHashedFile(entry, false, baseUrl).get(1);
        for (DownloadInfo info : failed) {
            for (FailedReasonInfo reason : info.getFailedReasonInfos()) {
                entry.addFailedReasons(reason);
            }
        }
        // Success only when no download failed.
        return failed.isEmpty();
    }

    private boolean mayDownload(PathEntry entry) {
        int reason = 0;
        // A null switch counts as off, and the disabled reason takes precedence over a missing
        // connection.
        if (!Boolean.TRUE.equals(helper.getOnlineSwitch())) {
            reason = R.string.DOWNLOAD_DISABLED;
        } else if (!Config.hasInternetConnection(this)) {
            reason = R.string.INTERNETCONNECTION_NOT_EXIST;
        }
        // With no entry, as in the root refresh check, the answer is given without recording a
        // reason.
        if (reason != 0 && entry != null) {
            entry.addFailedReasons(new FailedReasonInfo(getString(reason), entry.getLocalPath()));
        }
        return reason == 0;
    }

    private boolean isStored(String md5) {
        // Stored means a regular file named by the md5 exists under the storage root.
        return md5 != null && new File(Config.STORAGE_ROOT + md5).isFile();
    }

    /**
     * The sub-folders ("d", one level less deep) or the files ("f") that a folder's index lists.
     */
    private List<PathEntry> listed(PathEntry folder, JSONObject index, boolean subFolders) throws JSONException {
        List<PathEntry> entries = new ArrayList<PathEntry>();
        // A missing array lists nothing, but a child without "n" or "m" throws and aborts the
        // whole listing.
        JSONArray children = index.optJSONArray(subFolders ? "d" : "f");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            // Children of the root "" get their bare name, all others "parent/name".
            String path = folder.getLocalPath().isEmpty() ? child.getString("n") : folder.getLocalPath() + "/" + child.getString("n");
            entries.add(subFolders
                    ? new PathEntry(child.getString("m"), path, PathEntry.PathEntryType.DIRINDEX, folder.getRecurseType(), folder.getDepth() - 1)
                    : new PathEntry(child.getString("m"), path, PathEntry.PathEntryType.FILE, PathEntry.PathEntryRecurseType.ALL, 0));
        }
        return entries;
    }

    private boolean reachesSubFolders(PathEntry folder) {
        return folder.getDepth() > 0 || folder.getRecurseType() == PathEntry.PathEntryRecurseType.ALL;
    }
}
