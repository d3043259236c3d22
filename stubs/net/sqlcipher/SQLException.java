/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (its native library does not load
 * on a JVM). The stand-in database in net.sqlcipher.database stores WITHOUT ENCRYPTION: it hands on
 * to android.database.sqlite and turns its SQL errors into this type.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
