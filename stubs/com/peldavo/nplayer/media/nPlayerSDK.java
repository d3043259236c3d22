package com.peldavo.nplayer.media;

import android.content.Context;

/**
 * Stand-in for the native player engine's SDK entry (the maker's native library, not shipped with
 * the sources). The engine is absent here, so only the embedded (system) player is supported and
 * decoder 1 falls back to decoder 0 through the app's own check.
 */
public class nPlayerSDK {
    private static Context context;

    public static void init(Context context) {
        nPlayerSDK.context = context.getApplicationContext();
    }

    public static boolean isOnlyEmbeddedPlayerSupported() {
        return true;
    }
}
