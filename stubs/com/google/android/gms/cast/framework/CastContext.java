/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

/** The process-wide Cast entry point. Call it on the main thread, as MediaRouter needs. */
public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager;

    private CastContext(Context context) {
        sessionManager = new SessionManager(context);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
