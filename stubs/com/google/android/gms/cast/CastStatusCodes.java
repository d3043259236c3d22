/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Status codes of Cast requests. */
public final class CastStatusCodes extends CommonStatusCodes {
    /** The request failed (the receiver could not load the media). */
    public static final int FAILED = 2100;
    /** A later request took the place of this one. */
    public static final int REPLACED = 2103;

    private CastStatusCodes() {
    }
}
