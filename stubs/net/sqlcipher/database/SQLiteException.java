/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException. The stand-in
 * database stores WITHOUT ENCRYPTION (see SQLiteDatabase); android.database.sqlite errors are
 * handed back as this type.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
