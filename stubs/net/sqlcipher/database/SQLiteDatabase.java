/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, whose native library
 * does not load on a JVM. It STORES WITHOUT ENCRYPTION: every call is handed on to
 * android.database.sqlite, the key passed to openDatabase is received and not used, and SQL errors
 * come back as net.sqlcipher exceptions, as the real library throws them. Only the members the app
 * calls are here.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    /** Type of the factory argument; the app passes null. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The key is not used: the file is opened as a plain SQLite database. */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    static SQLException convert(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteException)
            return new SQLiteException(e.getMessage(), e);
        return new SQLException(e.getMessage(), e);
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    /** Runs any statement, a SELECT too, and drops its result. */
    public void rawExecSQL(String sql) {
        try {
            Cursor cursor = db.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    /** Like SQLCipher's, returns -1 when the row cannot be inserted. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        try {
            db.setVersion(version);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public void close() {
        db.close();
    }
}
