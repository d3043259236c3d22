package com.peldavo.nplayer.net;

import com.peldavo.nplayer.media.TrackInfo;

import java.util.ArrayList;

/**
 * Stand-in for the native player engine's HLS session (not shipped with the sources): the engine
 * remuxes a source into HLS, served by HttpServer, for a Cast device that cannot play it as it is.
 * The engine is absent here, so HttpServer.createHLSSession makes none; this holds the members the
 * app calls.
 */
public abstract class HLSSession {
    /** The source's video tracks, then its audio tracks, as the engine read them. */
    public abstract ArrayList<TrackInfo> getVideoTracks();

    public abstract ArrayList<TrackInfo> getAudioTracks();

    /** True when the device can take the source as it is, without HLS. */
    public abstract boolean canPassthru();

    /** The URL of the session's HLS playlist on HttpServer. */
    public abstract String getIndexUrl();

    public abstract void start();

    public abstract void stop();
}
