/*
 * Opens the app's database through SQLCipher, keyed with the value from
 * InstallationId.getInstallationId, and builds and migrates its schema. onCreate and onUpgrade
 * call the private create methods, and each of those issues one CREATE TABLE. Work that needs
 * DatabaseController is posted to a handler, so it runs after the current open returns.
 * getReadDatabase and getWriteDatabase each cache one handle; when opening throws, they convert
 * the file with exportToEncrypted and try once more. migrateRecentPlayList copies rows from the
 * old recent list table into its V2 table during the last upgrade step.
 */
package com.peldavo.nplayer.data2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.InstallationId;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "e";

    /**
     * Schema version stored in the file. When the file holds a lower one, SQLiteOpenHelper calls
     * onUpgrade with it as oldVersion, so raising this value needs a matching step there.
     */
    private static final int VERSION = 34;

    /**
     * Key for every open and for exportToEncrypted, read once at construction.
     */
    private String deviceUuid;
    private Context context;
    /**
     * Cached handles stay null until the first successful get call, and are then returned as they
     * are; finalize closes and clears both.
     */
    private SQLiteDatabase writableDb = null;
    private SQLiteDatabase readableDb = null;
    /**
     * Bound to the looper of the thread that builds this helper. Runnables posted in onCreate and
     * onUpgrade run there in posting order, after the current open has returned.
     */
    private android.os.Handler handler = new Handler();

    public DatabaseHelper(Context context) {
        super(context, "nplayer", null, VERSION);
        this.deviceUuid = InstallationId.getInstallationId( context );
        this.context = context;
    }

    public static void warmUp(Context context) {

    }
    private void createScanServerTable(SQLiteDatabase db) {
        String query = "CREATE TABLE ADD_SCAN_SERVER_INFO" +
            " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
            ",info VARCHAR(2048));";
        db.execSQL(query);
    }
    private void createAppInfoTable(SQLiteDatabase db) {
        try {
            String query = "CREATE TABLE APP_INFO" +
                    " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ",info VARCHAR(4096)" +
                    ", etc VARCHAR(256)" +
                    ");";
            db.execSQL(query);
        } catch (SQLException e) {
            // failure is logged and ignored
            e.printStackTrace();
        }
    }
    private void createBookmarkTable(SQLiteDatabase db) {
        String query = "CREATE TABLE BOOKMARK_INFO" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL "+
                ",title VARTCHAR(2048) " +
                ",type VARTCHAR(2048) " +
                ",info VARCHAR(2048) " +
                ");";
        db.execSQL(query);
    }
    private void createBrowserBookmarkTable(SQLiteDatabase db) {
        String query = "CREATE TABLE BROWSER_BOOKMARK_INFO" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL "+
                ",title VARCHAR(1024) " +
                ",url VARCHAR(2048) NOT NULL" +
                ");";
        db.execSQL(query);

    }

    private void createDirectUrlTable(SQLiteDatabase db) {
        String query = "CREATE TABLE DIRECT_URL" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                ",info VARCHAR(2048) );";
        db.execSQL(query);

    }

    private void createDownloadListTable(SQLiteDatabase db) {
        String query = "CREATE TABLE DOWNLOAD_LIST_INFO" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                ",info VARCHAR(2048) " +
                ",state INTEGER " +
                ",errorCode INTEGER " +
                ");";
        db.execSQL(query);
    }
    /**
     * Adds an index on path so lookups by path avoid a full scan. Failures are printed and
     * rethrown, so onCreate or onUpgrade stops.
     */
    private void createFolderPathTable(SQLiteDatabase db) {
        try {
            String query = "CREATE TABLE FOLDER_PATH_INFO" +
                    " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ",path VARCHAR(1024) NOT NULL "+
                    ",info VARCHAR(2048) " +
                    ");";
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        try {
            String query = "CREATE INDEX folderPathInfoIndex ON FOLDER_PATH_INFO (path);";
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Keyed by path instead of an idx column, so each path has at most one row, and inserting an
     * existing path violates the primary key.
     */
    private void createLocalFileTable(SQLiteDatabase db) {
        try {
            String query = "CREATE TABLE LOCAL_FILE_INFO" +
                    " (path VARCHAR(1024) PRIMARY KEY NOT NULL "+
                    ",isRead INTEGER " +
                    ",modifiedDate INTEGER" +
                    ");";
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }
    private void createLocalPathTable(SQLiteDatabase db) {
        String query = "CREATE TABLE LOCAL_PATH_INFO" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                ",path VARCHAR(1024) NOT NULL);";
        db.execSQL(query);
    }

    /**
     * Like LOCAL_FILE_INFO and METADATA_INFO, this table is keyed by path, so it holds one info
     * row per path.
     */
    private void createMediaTable(SQLiteDatabase db) {
        String query = "CREATE TABLE MEDIA_INFO" +
                " (path VARCHAR(1024) PRIMARY KEY NOT NULL "+
                ",info VARCHAR(2048) " +
                ");";
        db.execSQL(query);

    }

    private void createMetadataTable(SQLiteDatabase db) {
        try
        {
            String query = "CREATE TABLE METADATA_INFO" +
                                    " (path VARCHAR(1024) PRIMARY KEY NOT NULL "+
                                    ",info VARCHAR(2048) " +
                                    ");";
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Successor of RECENT_PLAY_LIST_INFO with a separate path column; migrateRecentPlayList fills
     * it from the old table.
     */
    private void createRecentPlayListV2Table(SQLiteDatabase db) {
        String query = "CREATE TABLE RECENT_PLAY_LIST_INFO_V2" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                ",path VARCHAR(1024) NOT NULL "+
                ",info VARCHAR(2048) " +
                ");";
        db.execSQL(query);
    }
    private void createRecentlyVisitedTable(SQLiteDatabase db) {
        String query = "CREATE TABLE RECENTLY_VISITIED" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                ",info VARCHAR(2048));";
        db.execSQL(query);
    }
    private void createServerInfoTable(SQLiteDatabase db) {
        String query = "CREATE TABLE SERVER_INFO" +
                " (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
                ",info VARCHAR(2048) );";
        db.execSQL(query);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database starts with an empty data directory: everything under it is deleted and
        // the directory is recreated before the tables are made.
        final String directoryPath = AppSettings2.getDataDirectoryPath(context);
        File path = new File( directoryPath );
        Util.deleteRecursive( path );
        path.mkdirs();

        // Every table is created here in its current form, so a fresh file never goes through
        // onUpgrade.
        createAppInfoTable(db);
        createServerInfoTable(db);
        createBookmarkTable(db);
        createRecentPlayListV2Table(db);
        createMediaTable(db);
        createDownloadListTable(db);
        createScanServerTable(db);
        createLocalPathTable(db);
        createDirectUrlTable(db);
        createLocalFileTable(db);
        createFolderPathTable(db);
        createRecentlyVisitedTable(db);
        createMetadataTable(db);
        createBrowserBookmarkTable(db);

        // Seeding goes through DatabaseController, so it is posted to run after this open finishes
        // rather than inside onCreate. It refreshes the local paths and adds the default bookmark,
        // titled with the favorites string.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DatabaseController.getInstance(context).refreshLocalPaths(context);
                DatabaseController.getInstance(context).insertEmptyBookmark(context.getString(R.string.favorites), "bookmark");
            }
        });
    }

    /**
     * Each step runs for every older version, so a database from any version gets the tables it
     * lacks. Steps run in the listed order, not version order; for example the < 32 step runs
     * before the < 19 step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 file gets the bookmark table here. The < 14 and < 19 steps later drop
        // BOOKMARK_INFO and create it again.
        if(oldVersion == 1) {
            createBookmarkTable(db);
        }
        if(oldVersion < 3) {
            createScanServerTable(db);
        }
        if(oldVersion < 4) {
            createLocalPathTable(db);
            // The two default paths under external storage are inserted after the upgrade ends.
            // Because the < 30 step also applies, LOCAL_PATH_INFO has already been dropped and
            // recreated when these inserts run, and they run before the refresh posted by that
            // step.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseController.getInstance(context).insertLocalPath(Environment.getExternalStorageDirectory().toString()+"/download");
                    DatabaseController.getInstance(context).insertLocalPath(Environment.getExternalStorageDirectory().toString()+"/DCIM/Camera");
                }
            });
        }
        if(oldVersion < 5) {
            createDirectUrlTable(db);
        }
        if(oldVersion < 7) {
            createLocalFileTable(db);
        }
        if(oldVersion < 10) {
            // A DROP TABLE without IF EXISTS needs the table to exist; otherwise the SQLException
            // ends the upgrade.
            db.execSQL("DROP TABLE DOWNLOAD_LIST_INFO");
            createDownloadListTable(db);
        }
        if(oldVersion < 11) {
            createFolderPathTable(db);
        }
        // Dropping the table also drops folderPathInfoIndex, so recreating the index does not
        // clash. Example: oldVersion 8 creates FOLDER_PATH_INFO in the < 11 step, then this step
        // drops it and creates it again.
        if(oldVersion < 25) {
            db.execSQL("DROP TABLE FOLDER_PATH_INFO");
            createFolderPathTable(db);
        }
        if(oldVersion < 14) {
            db.execSQL("DROP TABLE BOOKMARK_INFO");
            createBookmarkTable(db);
        }
        if(oldVersion < 15) {
            createRecentlyVisitedTable(db);
        }
        if(oldVersion < 18) {
            createAppInfoTable(db);
        }
        if(oldVersion < 32) {
            createMetadataTable(db);
        }
        // The bookmark table is emptied by dropping and recreating it. The default favorites
        // bookmark is added once the upgrade has returned.
        if(oldVersion < 19) {

            db.execSQL("DROP TABLE BOOKMARK_INFO");
            createBookmarkTable(db);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseController.getInstance(context).insertEmptyBookmark(context.getString(R.string.favorites), "bookmark");
                }
            });
        }
        if(oldVersion < 27) {
            // Unlike the other drops, a failure here is printed and skipped, and the upgrade goes
            // on. For oldVersion below 18, the table was just created by the < 18 step.
            try {
                db.execSQL("DROP TABLE APP_INFO");
                createAppInfoTable(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(oldVersion < 30) {
            db.execSQL("DROP TABLE LOCAL_PATH_INFO");
            createLocalPathTable(db);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseController.getInstance(context).refreshLocalPaths(context);
                }
            });
        }
        if(oldVersion < 31) {
            // This step makes no schema change. The single HDMI Dolby passthrough flag is copied
            // into both the AC3 and EAC3 flags, and the same is done for Chromecast, so the split
            // settings start from the earlier choice.
            boolean dolbyPassthroughHDMIEnabled = SettingManager.getDolbyPassthroughHDMIEnabled(context);
            SettingManager.setDolbyAC3PassthroughHDMIEnable(context, dolbyPassthroughHDMIEnabled);
            SettingManager.setDolbyEAC3PassthroughHDMIEnable(context, dolbyPassthroughHDMIEnabled);

            boolean dolbyPassthroughChromecastEnabled = SettingManager.getDolbyPassthroughChromecastEnabled(context);
            SettingManager.setKeyDolbyAC3PassthroughChromecastEnable(context, dolbyPassthroughChromecastEnabled);
            SettingManager.setKeyDolbyEAC3PassthroughChromecastEnable(context, dolbyPassthroughChromecastEnabled);
        }
        if(oldVersion < 33) {
            createBrowserBookmarkTable(db);
        }
        if(oldVersion < 34) {
            // The V2 table must exist before migration, since migrateRecentPlayList inserts into
            // it.
            createRecentPlayListV2Table(db);
            migrateRecentPlayList(db);
        }

    }

    @Override
    protected void finalize() {
        // Closes any cached handle when the helper is finalized.
        if(writableDb != null) {
            writableDb.close();
            writableDb = null;
        }
        if(readableDb != null) {
            readableDb.close();
            readableDb = null;
        }
    }

    /**
     * Opens and caches the read handle if needed and reports whether that worked. Unlike
     * getReadDatabase, it does not try exportToEncrypted when the open throws.
     */
    public boolean ensureReadable() {
        try{
            if(readableDb == null) {
                readableDb = getReadableDatabase(deviceUuid);
            }
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Returns the cached read handle or opens it with the key. If the first open throws,
     * exportToEncrypted converts the file and the open is tried again; an exception from that
     * second open reaches the caller. An IOException from the export is only printed, and the
     * retry still happens.
     */
    public SQLiteDatabase getReadDatabase() {
        if(readableDb != null)
            return readableDb;

        try {
            readableDb = getReadableDatabase(deviceUuid);
        } catch (SQLException e) {
            // encrypt the existing database file, then open it again
            try {
                exportToEncrypted(context, "nplayer", deviceUuid);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            readableDb = getReadableDatabase(deviceUuid);
        }
        return readableDb;
    }

    /**
     * Follows the same open, convert and retry sequence as getReadDatabase, for the writable
     * handle, which is cached separately.
     */
    public SQLiteDatabase getWriteDatabase() {
        if(writableDb != null)
            return writableDb;

        try {
            writableDb = getWritableDatabase(deviceUuid);
        } catch (SQLException e) {
            // encrypt the existing database file, then open it again
            try {
                exportToEncrypted(context, "nplayer", deviceUuid);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            writableDb = getWritableDatabase(deviceUuid);
        }

        return writableDb;
    }

    /**
     * Returns true when exportToEncrypted finishes without an IOException. That includes the case
     * where no database file exists and nothing is done.
     */
    public boolean encryptDatabase() {
        try {
            exportToEncrypted(context, "nplayer", deviceUuid);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Exports the database opened without a key into a copy encrypted with encryptKey and replaces the original file with it.
    public static void exportToEncrypted(Context context, String dbName, String encryptKey) throws IOException {
        File originalFile = context.getDatabasePath(dbName);
        if (originalFile.exists()) {
            // The encrypted copy is built in a temporary file in the cache directory and replaces
            // the original only once it is complete.
            File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(),"", null, SQLiteDatabase.OPEN_READWRITE);

            // The temporary file is attached under the given key, and sqlcipher_export copies the
            // schema and data of the main database into it.
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(), encryptKey));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            // The schema version is read from the original before it is closed and written into
            // the new file, so SQLiteOpenHelper sees the same version after the swap.
            db.rawExecSQL("DETACH DATABASE encrypted;");          int version = db.getVersion();            db.close();
            db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), encryptKey, null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            // Deleting the original first frees its name, so the temporary file can be renamed
            // into its place.
            originalFile.delete();            newFile.renameTo(originalFile);
        }
    }

    /**
     * Copies each row of RECENT_PLAY_LIST_INFO, in ascending idx order, into
     * RECENT_PLAY_LIST_INFO_V2, with the entry's url as path and its string form as info. The V2
     * table assigns new idx values in insert order, so the relative order is kept. The old table
     * is left as it is.
     */
    private void migrateRecentPlayList(SQLiteDatabase db) {
        try {

            ArrayList<FolderEntry> recentEntries = new ArrayList<FolderEntry>();
            String table = "RECENT_PLAY_LIST_INFO";
            String[] columns = new String[] {"idx", "info"};
            String whereClause = null;
            String [] whereArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = "idx ASC";
            String limit = null;

            Cursor cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
            // An empty old table ends the migration with nothing inserted.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            do {
                final int index = cursor.getInt(0);
                final String json = cursor.getString(1);
                try {
                    FolderEntry entry = new FolderEntry(index, json);

                    Logger.logDebug(TAG, "json : " + entry.toString());
                    recentEntries.add(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();

            if(recentEntries.size() > 0) {
                for (FolderEntry entry : recentEntries) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("path", entry.getUrl());
                    contentValues.put("info", entry.toString());

                    db.insert("RECENT_PLAY_LIST_INFO_V2", null, contentValues);
                    contentValues.clear();
                }
            }
        } catch (SQLiteException e) {
            // A SQLiteException from the query or the inserts is printed and swallowed, so
            // onUpgrade continues.
            e.printStackTrace();
        }
    }
}
