/*
 * Hands out one helper per application context through getHelper and counts how many users took
 * it. Only when close brings that count to zero are the connection source and database really
 * closed. Tables for the three entity classes are created on first open, and DAOs come from
 * ORMLite's DaoManager on the helper's shared connection source.
 */
package luek.yins.updater.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import luek.yins.updater.model.PathEntry;
import luek.yins.updater.model.SystemSetting;
import luek.yins.updater.model.TaskPackage;

/**
 * SQLite helper for the updater's path entries, system settings and task packages, all keyed by a
 * string. One instance is shared by the whole application and closed with its last user.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "updater.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance = null;
    /**
     * Number of getHelper calls not yet matched by close on the current instance.
     */
    private static int users = 0;

    private final Context applicationContext;
    private final AndroidConnectionSource connectionSource;

    private DatabaseHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.applicationContext = applicationContext;
        this.connectionSource = new AndroidConnectionSource(this);
    }

    public static synchronized DatabaseHelper getHelper(Context context) {
        // A different application context replaces the instance and restarts the count; close on
        // the replaced instance then does nothing, since it is no longer the current one.
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
            users = 0;
        }
        users++;
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Tables are created through the database handed to onCreate, not through the helper's own
        // connection source.
        AndroidConnectionSource source = new AndroidConnectionSource(database);
        try {
            TableUtils.createTable(source, PathEntry.class);
            TableUtils.createTable(source, SystemSetting.class);
            TableUtils.createTable(source, TaskPackage.class);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // only one version so far
    }

    public <T> Dao<T, String> getDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(connectionSource, clazz);
    }

    public Dao<PathEntry, String> getPathEntryDao() throws SQLException {
        return getDao(PathEntry.class);
    }

    @Override
    public void close() {
        synchronized (DatabaseHelper.class) {
            // Two getHelper calls give users 2: the first close lowers it to 1 and returns, and
            // the second lowers it to 0 and closes for real.
            if (this != instance || --users > 0) {
                return;
            }
            instance = null;
            DaoManager.clearCache();
            connectionSource.close();
            super.close();
        }
    }
}
