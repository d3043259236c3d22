/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.UUID;

/** A session with the Cast device of one media route; its media client is the device player. */
public class CastSession {
    final String routeId;
    final String sessionId = UUID.randomUUID().toString();
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private double volume = 1.0;

    CastSession(String routeId) {
        this.routeId = routeId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /** The device volume, 0 to 1. */
    public void setVolume(double volume) throws IOException {
        this.volume = volume;
    }
}
