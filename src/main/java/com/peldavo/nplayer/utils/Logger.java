/*
 * Logging entry points with empty bodies, so every message passed in is discarded.
 */
package com.peldavo.nplayer.utils;

public class Logger {
    public static void logInfo(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }
}
