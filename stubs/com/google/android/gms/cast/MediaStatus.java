/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_ERROR = 4;

    private MediaStatus() {
    }
}
