/*
 * Wraps the ORMLite database helper to read and write persisted records: path entries keyed by
 * sanitized local path, typed name/value system settings, and per-package purchase and lock flags.
 * Every query goes through the helper obtained in the constructor, so onDestroy, which closes and
 * nulls it, must be the last call. SQL failures are logged and become null, false or a skipped
 * write instead of being thrown. Writes to the online-mode setting are broadcast to listeners kept
 * in a static list shared by all instances.
 */
package luek.yins.updater.helper;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import luek.yins.updater.db.DatabaseHelper;
import luek.yins.updater.model.JsonInfo;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.model.SystemSetting;
import luek.yins.updater.model.TaskPackage;
import luek.yins.updater.support.Config;

public class ContextHelper {

    private static final String TAG = "ContextHelper";
    private DatabaseHelper databaseHelper = null;
    /**
     * Static, so a listener added through any instance hears changes made through every other
     * instance; duplicates are allowed and each registration is called once per change.
     */
    private static List<OnlineSwitchListener> onlineSwitchListenerList = new ArrayList<OnlineSwitchListener>();

    public interface OnlineSwitchListener {

        public void onlineSwitchChanged(boolean newState);

    }

    public ContextHelper(Context context) {
        super();
        this.databaseHelper = DatabaseHelper.getHelper(context);
    }

    /**
     * Returns null, not false, when the setting was never written; shouldRunOnline maps that case
     * to false.
     */
    public Boolean getOnlineSwitch() {
        return getBooleanSystemSetting(Config.SETTING_CHECK_ONLINE_MODE);
    }

    /**
     * Persists before notifying, so listeners that read the setting inside the callback see the
     * new value.
     */
    public void setOnlineSwitch(boolean onlineMode) {
        setSystemSetting(Config.SETTING_CHECK_ONLINE_MODE, onlineMode);

        for (OnlineSwitchListener l : onlineSwitchListenerList) {
            if (!l.equals(this)) {
                l.onlineSwitchChanged(onlineMode);
            }
        }
    }

    public void addOnlineSwitchListener(OnlineSwitchListener l) {
        onlineSwitchListenerList.add(l);
    }

    /**
     * Removes one registration only, so a listener added twice stays registered once.
     */
    public void removeOnlineSwitchListener(OnlineSwitchListener l) {
        if (onlineSwitchListenerList.contains(l)) {
            onlineSwitchListenerList.remove(l);
        }
    }

    /**
     * Afterwards databaseHelper is null, so later queries on this instance dereference null; only
     * entryForLocalPath catches that.
     */
    public void onDestroy() {
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
    }

    /**
     * Deletes every row whose md5 matches and, when the entry has a local path, whose localPath
     * matches too; with no local path, all entries sharing the hash go.
     */
    public void deletePathEntryByHashPath(PathEntry p) {
        if (p.getMd5() == null) {
            return;
        }


        try {
            final Dao<PathEntry, String> dao = databaseHelper.getPathEntryDao();
            HashMap<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put("md5", p.getMd5());
            if (p.getLocalPath() != null) {
                fieldValues.put("localPath", p.getLocalPath());
            }
            final List<PathEntry> results = dao.queryForFieldValues(fieldValues);
            if (results != null && results.size() > 0) {
                for (PathEntry pathEntry : results) {
                    dao.delete(pathEntry);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Database exception", e);
        }
    }

    /**
     * Returns the first entry with this hash, narrowed to localPath when one is given. If nothing
     * matches at that path but another path holds the same hash, creates a FILE entry with ALL
     * recursion and depth 0 at localPath, carrying over that entry's JSON text. Returns null for a
     * null hash, no match, or a database error.
     */
    public PathEntry ensuredPathEntryByHashPath(String md5, String localPath) {
        if (md5 == null) {
            return null;
        }


        try {
            final Dao<PathEntry, String> dao = databaseHelper.getPathEntryDao();
            HashMap<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put("md5", md5);
            if (localPath != null) {
                fieldValues.put("localPath", localPath);
            }
            final List<PathEntry> results = dao.queryForFieldValues(fieldValues);
            if (results != null && results.size() > 0) {
                PathEntry p = results.iterator().next();
                return p;

            } else {

                if (localPath != null) {
                    // no entry at this path yet: copy the json info of another entry with the same hash
                    fieldValues.remove("localPath");
                    final List<PathEntry> results2 = dao.queryForFieldValues(fieldValues);
                    if (results2 != null && results2.size() > 0) {
                        PathEntry old = results2.iterator().next();
                        PathEntry p = new PathEntry(md5, localPath, PathEntry.PathEntryType.FILE, PathEntry.PathEntryRecurseType.ALL, 0);
                        p.setJsonInfo(old.getJsonInfo());
                        dao.create(p);
                        Log.w(TAG, "duplicate hash created, new " + localPath + ", old " + old.getLocalPath());
                        return p;
                    }
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, "Database exception", e);
        }
        return null;
    }

    /**
     * The path is sanitized because localPath is the id column, so "/tasks/a/" is looked up as
     * "tasks/a".
     */
    public String jsonForLocalPath(String localPath) {
        if (localPath == null) {
            return null;
        }
        localPath = sanitizePathEntryPath(localPath);
        try {
            PathEntry p = databaseHelper.getPathEntryDao().queryForId(localPath);
            if (p != null) {
                return p.getJsonInfo();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Database exception", e);
        }
        return null;
    }

    /**
     * Falls back once to the same path with every ".png" turned into ".jpg", so "img/a.png" also
     * finds an entry stored as "img/a.jpg".
     */
    public String hashForLocalPath(String localPath) {

        PathEntry p = entryForLocalPath(localPath);
        if (p == null) {
            p = entryForLocalPath(localPath.replace(".png", ".jpg"));
        }
        if (p == null) {
            Log.e(TAG, "couldnt find PathEntry for path " + localPath);
            return null;
        }
        return p.getMd5();
    }

    /**
     * Drops one trailing slash and one leading slash, then collapses double slashes: "/tasks//a/"
     * becomes "/tasks//a", then "tasks//a", then "tasks/a".
     */
    public String sanitizePathEntryPath(String localPath) {
        if (localPath.length() > 0 && localPath.endsWith("/")) {
            localPath = localPath.substring(0, localPath.length() - 1);
        }
        if (localPath.length() > 0 && localPath.startsWith("/")) {
            localPath = localPath.substring(1);
        }
        localPath = localPath.replaceAll("//", "/");
        return localPath;
    }

    public PathEntry entryForLocalPath(String localPath) {
        if (localPath == null) {
            return null;
        }
        localPath = sanitizePathEntryPath(localPath);
        try {
            PathEntry p = databaseHelper.getPathEntryDao().queryForId(localPath);
            if (p != null) {
                return p;
            }
        } catch (SQLException e) {
            Log.e(TAG, "Database exception", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException exception", e);
        }
        return null;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public SystemSetting getSystemSetting(String name) {
        try {
            final SystemSetting ts = databaseHelper.getDao(SystemSetting.class).queryForId(name);
            if (ts != null) {
                return ts;
            }
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Also null when the setting was last stored as a Long or String, because setSystemSetting
     * clears the other typed columns.
     */
    public Boolean getBooleanSystemSetting(String name) {
        final SystemSetting ts = getSystemSetting(name);
        if (ts != null) {
            return ts.getValueBoolean();
        }
        return null;
    }

    public boolean shouldRunOnline(Context context) {
        Boolean toReturn = getBooleanSystemSetting(Config.SETTING_CHECK_ONLINE_MODE);
        if (toReturn == null) {
            toReturn = false;
        }
        // The non-short-circuit & runs the connection check even when the setting is false.
        return Config.hasInternetConnection(context) & toReturn;
    }

    public boolean hasInternetConnection(Context context) {
        return Config.hasInternetConnection(context);
    }

    /**
     * Writes the value into one typed column: Boolean to valueBoolean, Long to valueLong, anything
     * else to valueString via toString, so an Integer 5 is stored as "5". An existing row has all
     * three columns cleared first, so a setting that changes type keeps no stale value.
     */
    public void setSystemSetting(String systemName, Object value) {
        try {
            final Dao<SystemSetting, String> dao = databaseHelper.getDao(SystemSetting.class);
            SystemSetting ts = dao.queryForId(systemName);
            if (ts == null) {
                ts = new SystemSetting();
                ts.setSysName(systemName);
            } else {
                ts.setValueBoolean(null);
                ts.setValueLong(null);
                ts.setValueString(null);
            }
            if (value instanceof Boolean) {
                ts.setValueBoolean((Boolean) value);
            } else if (value instanceof Long) {
                ts.setValueLong((Long) value);
            } else {
                ts.setValueString(value.toString());
            }
            dao.createOrUpdate(ts);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Creates the row on first use; "free" never gets a row.
     */
    public void setLocked(String virtualPath, boolean val) {
        if (virtualPath.equals("free")) {
            return;
        }
        try {
            final Dao<TaskPackage, String> dao = databaseHelper.getDao(TaskPackage.class);
            TaskPackage ts = dao.queryForId(virtualPath);
            if (ts == null) {
                ts = new TaskPackage();
                ts.setVirtualPath(virtualPath);
            }
            ts.setLocked(val);
            dao.createOrUpdate(ts);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Stores the current epoch time in milliseconds to mark a purchase and null to clear it;
     * isBought only checks for non-null.
     */
    public void setBought(String virtualPath, boolean val) {
        if (virtualPath.equals("free")) {
            return;
        }
        try {
            final Dao<TaskPackage, String> dao = databaseHelper.getDao(TaskPackage.class);
            TaskPackage ts = dao.queryForId(virtualPath);
            if (ts == null) {
                ts = new TaskPackage();
                ts.setVirtualPath(virtualPath);
            }
            if (val) {
                ts.setBoughtAt(new Date().getTime());
            } else {
                ts.setBoughtAt(null);
            }
            dao.createOrUpdate(ts);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The info.json file is stored under the storage root by its hash: for path "abc" the entry
     * "tasks/abc/info.json" is looked up and its md5 is appended to Config.STORAGE_ROOT.
     */
    public ArrayList<String> getSKUListForPath(String path) {
        return new JsonInfo(Config.STORAGE_ROOT + hashForLocalPath("tasks/" + path + "/info.json")).
                getAndroidIdentifierList();
    }

    /**
     * True if any SKU counts as bought; an empty list gives false.
     */
    public boolean isBought(List<String> skuList, boolean testingMode) {
        for (String sku : skuList) {
            if (isBought(sku, testingMode) == true) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocked(List<String> skuList) {
        for (String sku : skuList) {
            if (isLocked(sku) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * "free" and testing mode return true without a query; otherwise a query failure counts as not
     * bought.
     */
    public boolean isBought(String virtualPath, boolean testingMode) {
        if (virtualPath.equals("free")) {
            return true;
        }
        if (testingMode) {
            return true;
        }
        try {
            TaskPackage ts = databaseHelper.getDao(TaskPackage.class).queryForId(virtualPath);
            if (ts != null && ts.getBoughtAt() != null) {
                return true;
            }
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return false;
    }


    /**
     * Only a row with locked explicitly true counts; a missing row, a null flag or a query failure
     * count as unlocked.
     */
    public boolean isLocked(String virtualPath) {
        try {
            TaskPackage ts = databaseHelper.getDao(TaskPackage.class).queryForId(virtualPath);
            if (ts != null && ts.getLocked() != null && ts.getLocked() == true) {
                return true;
            }
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return false;
    }
}
