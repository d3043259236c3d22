/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player of the session's Cast device. It keeps the loaded media, the player state and the
 * position, which runs on with the clock while playing. Loading, it fetches the media from its
 * URL as a device does; the load fails when the URL gives no media. Every change is reported to the listeners
 * on the main thread, and each progress listener hears position and duration every period.
 */
public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<ProgressListener, Runnable> progressTickers = new HashMap<>();

    private MediaInfo mediaInfo;
    private long[] activeTrackIds = new long[0];
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /** Position in ms at positionTime (elapsed realtime). */
    private long positionMs;
    private long positionTime;

    public RemoteMediaClient() {
    }

    /**
     * Takes the media from its start: buffering while the device reads the start of the media
     * from its URL, then playing with autoplay, else paused. The result comes once it is read.
     */
    public PendingResult<MediaChannelResult> load(final MediaInfo mediaInfo, final boolean autoplay) {
        this.mediaInfo = mediaInfo;
        activeTrackIds = new long[0];
        setPosition(0);
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        final PendingResult<MediaChannelResult> result = new PendingResult<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Status fetched = fetch(mediaInfo.getContentId());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Status status = fetched;
                        if (RemoteMediaClient.this.mediaInfo != mediaInfo) {
                            // stopped, or another load came meanwhile
                            status = new Status(CastStatusCodes.REPLACED);
                        } else if (status.isSuccess()) {
                            setPosition(0);
                            setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                                    MediaStatus.IDLE_REASON_NONE);
                        } else {
                            RemoteMediaClient.this.mediaInfo = null;
                            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
                        }
                        result.setResult(channelResult(status));
                    }
                });
            }
        }, "CastDevice").start();
        return result;
    }

    /** Reads the start of the media at url, as the device's player buffers it. */
    private static Status fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return new Status(CastStatusCodes.FAILED, "HTTP " + code);
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[16384];
                int total = 0;
                for (int n; total < 65536 && (n = in.read(buffer)) != -1; ) {
                    total += n;
                }
                if (total == 0) {
                    return new Status(CastStatusCodes.FAILED, "no media");
                }
                return new Status(CastStatusCodes.SUCCESS);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return new Status(CastStatusCodes.FAILED, String.valueOf(e.getMessage()));
        }
    }

    private static MediaChannelResult channelResult(final Status status) {
        return new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    /** The media loaded, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void play() {
        if (mediaInfo == null) {
            return;
        }
        setPosition(getApproximateStreamPosition());
        setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() {
        if (mediaInfo == null) {
            return;
        }
        setPosition(getApproximateStreamPosition());
        setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    /** Stops playing and drops the media. */
    public void stop() {
        if (mediaInfo == null) {
            return;
        }
        setPosition(getApproximateStreamPosition());
        mediaInfo = null;
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    /** Moves to position ms, keeping the player state. */
    public void seek(long position) {
        if (mediaInfo == null) {
            return;
        }
        setPosition(position);
        notifyStatusUpdated();
    }

    /** The ids of the media tracks (subtitles) to show; all others are hidden. */
    public void setActiveMediaTracks(long[] trackIds) {
        if (mediaInfo == null) {
            return;
        }
        activeTrackIds = trackIds.clone();
        notifyStatusUpdated();
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    /** The loaded media's duration in ms, 0 when unknown or nothing is loaded. */
    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    /** The position in ms, advanced by the time played since the last change. */
    public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs;
        }
        long position = positionMs + (SystemClock.elapsedRealtime() - positionTime);
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** From now on, every periodMs while media is loaded, listener hears position and duration. */
    public void addProgressListener(final ProgressListener listener, final long periodMs) {
        removeProgressListener(listener);
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                }
                handler.postDelayed(this, periodMs);
            }
        };
        progressTickers.put(listener, ticker);
        handler.postDelayed(ticker, periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable ticker = progressTickers.remove(listener);
        if (ticker != null) {
            handler.removeCallbacks(ticker);
        }
    }

    private void setPosition(long position) {
        positionMs = position;
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int state, int reason) {
        playerState = state;
        idleReason = reason;
        notifyStatusUpdated();
    }

    private void notifyStatusUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onStatusUpdated();
                }
            }
        });
    }
}
