/*
 * Each renderer command goes through send, which queues a blocking device call and then, on the
 * listeners' thread, applies the state change that follows from its success, so playing, position
 * and loaded change only after the renderer answered; stop is the exception and clears them at
 * once. The position is kept as a value plus the uptime it was taken at, and is extrapolated while
 * playing. Each poll replaces it with the renderer's own figure and schedules the next poll, until
 * a pause, stop, failure or the end of the media. setDataSource has to come before prepareAsync,
 * whose success raises the prepared listener; start, pause, seekTo and stop follow, and release
 * comes last. At the end of the media the engine either seeks to zero and plays again when
 * looping, or tells the completion listener.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.net.UPnPDevice;
import com.peldavo.nplayer.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine for a UPnP media renderer (decoder 2). The renderer fetches the media itself, from
 * the app's proxy (HttpServer), and plays it; the engine drives it over AVTransport and follows
 * its position by asking it every second while playing. Renderer calls run in order on one
 * thread; listeners hear on the thread that made the engine. A failed call is reported as an
 * error.
 */
class UPnPMediaPlayer implements IMediaPlayer {
    /**
     * The renderer every call goes to; getDecoderName also reports its friendly name.
     */
    private final UPnPDevice device;
    /**
     * One thread runs the device calls one at a time, in the order they were sent, so a seek
     * queued before a play reaches the renderer first.
     */
    private final ExecutorService calls = Executors.newSingleThreadExecutor();
    /**
     * Bound to the constructing thread's looper, or to the main looper when that thread has none;
     * every report, poll and listener call runs on it.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    private final ArrayList<Subtitle> subtitles = new ArrayList<Subtitle>();
    /**
     * prepareAsync turns this into the proxy URL and the title, so it has to be set before that
     * call.
     */
    private String dataSource;
    /**
     * Message of the last failed device call, kept for getLastError; nothing clears it.
     */
    private String lastError;
    /**
     * Set by release after its stop is queued; send drops new calls and queued reports check it,
     * so no listener hears from the engine after release. It is volatile so that a read on another
     * thread sees the write.
     */
    private volatile boolean released = false;
    /**
     * True once the renderer accepted the URI; stop sends the device stop only while it is set.
     */
    private boolean loaded = false;
    /**
     * Set only after the renderer confirmed play; while it is true, getCurrentPosition
     * extrapolates and poll results are applied.
     */
    private boolean playing = false;
    private boolean looping = false;
    private boolean scrubbing = false;
    /**
     * Last time given by scrubToTime during a scrub; startScrubbing leaves it as it was.
     */
    private double scrubTime;
    private boolean fullyStyledAss = false;
    /** Position in ms at positionTime (uptime), running on while playing. */
    private double position = 0;
    /**
     * SystemClock.uptimeMillis at the moment position was last set; it does not count deep sleep.
     */
    private long positionTime;
    /**
     * The length as the renderer last reported it, 0 while unknown; only a value above zero caps
     * the extrapolated position.
     */
    private double duration = 0;
    /**
     * Written on the renderer thread and read in the posted report, which hands them to onPolled
     * on the handler thread.
     */
    private long[] polledPosition;
    private String polledState;

    /**
     * A device call that may throw IOException; send turns that failure into an error report.
     */
    private interface Call {
        void run() throws IOException;
    }

    /**
     * One poll asks the renderer for its position and transport state, then applies both in
     * onPolled, which posts the next poll a second later.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            send(new Call() {
                @Override
                public void run() throws IOException {
                    polledPosition = device.getPositionInfo();
                    polledState = device.getTransportState();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    onPolled(polledPosition, polledState);
                }
            });
        }
    };

    UPnPMediaPlayer(UPnPDevice device) {
        this.device = device;
    }

    /**
     * Runs call on the renderer thread, then done on the listeners' thread; when the call fails
     * the error listener hears of it instead. Nothing is reported after release.
     */
    private void send(final Call call, final Runnable done) {
        if (released)
            return;
        calls.execute(new Runnable() {
            @Override
            public void run() {
                // The report defaults to done; a failed call swaps in the error report, so done
                // never runs after a failure.
                Runnable result = done;
                try {
                    call.run();
                } catch (final IOException e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            lastError = e.getMessage();
                            // A failure clears playing and ends the poll chain, so no further
                            // polls go out until start succeeds again.
                            playing = false;
                            handler.removeCallbacks(poll);
                            if (errorListener != null)
                                errorListener.onError(UPnPMediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        }
                    };
                }
                // Calls with nothing to report, such as stop, end here without posting anything.
                if (result == null)
                    return;
                final Runnable report = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the handler thread, because release may come between
                        // the call finishing and the report running.
                        if (!released)
                            report.run();
                    }
                });
            }
        });
    }

    /**
     * extra is always 0 here; what is one of MediaPlayer's INFO codes.
     */
    private void info(int what) {
        if (infoListener != null)
            infoListener.onInfo(this, what, 0);
    }

    /**
     * The renderer's answer while playing: its position and length, and whether it has come to
     * the end (stopped by itself).
     */
    private void onPolled(long[] positionInfo, String state) {
        // A reply that arrives after a pause, stop or failure is dropped, and because no new poll
        // is posted, the chain ends here.
        if (!playing)
            return;
        // The first entry is the position and the second the length; a negative position keeps the
        // extrapolated value.
        if (positionInfo[0] >= 0) {
            position = positionInfo[0];
            positionTime = SystemClock.uptimeMillis();
        }
        // A length of 0 or less leaves the last known duration in place.
        if (positionInfo[1] > 0)
            duration = positionInfo[1];
        // Either state means the renderer left playback by itself, which counts as the end of the
        // media.
        if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
            playing = false;
            if (looping) {
                // seekTo and start are queued in that order on the single renderer thread, so the
                // seek reaches the device before play; playing turns true again only once play
                // succeeds.
                seekTo(0);
                start();
            } else if (completionListener != null) {
                completionListener.onCompletion(this);
            }
            return;
        }
        // Still playing, so the next poll goes out in one second.
        handler.postDelayed(poll, 1000);
    }

    @Override
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void prepare() {
        // There is no blocking form: prepare returns at once and the prepared listener fires
        // later, just as with prepareAsync.
        prepareAsync();
    }

    /**
     * Hands the renderer the proxy's URL of the source; it is prepared once the renderer took it.
     */
    @Override
    public void prepareAsync() {
        final String url = HttpServer.sharedServer().getProxyUrl(dataSource);
        // The title is the file name taken from the source after UTF-8 URL decoding.
        final String title = Util.getFileName(Util.urlDecoding(dataSource, "UTF-8"));
        send(new Call() {
            @Override
            public void run() throws IOException {
                device.setAVTransportURI(url, title);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Marks the media as loaded, so that stop will send the device stop, and resets
                // the position to 0.
                loaded = true;
                position = 0;
                positionTime = SystemClock.uptimeMillis();
                // INFO_OPENED is sent before onPrepared.
                info(MediaPlayer.INFO_OPENED);
                if (preparedListener != null)
                    preparedListener.onPrepared(UPnPMediaPlayer.this);
            }
        });
    }

    @Override
    public void start() {
        send(new Call() {
            @Override
            public void run() throws IOException {
                device.play();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Extrapolation restarts from the stored position at this moment, so the time
                // spent waiting for the renderer does not count.
                playing = true;
                positionTime = SystemClock.uptimeMillis();
                info(MediaPlayer.INFO_PLAYING);
                // The pending poll is removed first, so a second start does not leave two poll
                // chains running.
                handler.removeCallbacks(poll);
                handler.postDelayed(poll, 1000);
            }
        });
    }

    @Override
    public void pause() {
        send(new Call() {
            @Override
            public void run() throws IOException {
                device.pause();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // This is taken while playing is still true, so it freezes the extrapolated time.
                // For example, 10000 ms stored at uptime 5000 with the reply at uptime 7500 gives
                // 12500 ms, which then holds.
                position = getCurrentPosition();
                positionTime = SystemClock.uptimeMillis();
                playing = false;
                handler.removeCallbacks(poll);
                info(MediaPlayer.INFO_PAUSED);
            }
        });
    }

    @Override
    public void seekTo(final double position) {
        send(new Call() {
            @Override
            public void run() throws IOException {
                // The fraction is dropped, so 1234.9 becomes 1234.
                device.seek((long) position);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The field, not the parameter of the same name, takes the sought time, and only
                // after the renderer accepted the seek.
                UPnPMediaPlayer.this.position = position;
                positionTime = SystemClock.uptimeMillis();
            }
        });
    }

    @Override
    public void seekTo(double position, double fastForwardRange, double fastBackwardRange) {
        // Both ranges are ignored and the renderer gets a plain seek.
        seekTo(position);
    }

    /**
     * Stops the renderer when it was given the media.
     */
    @Override
    public void stop() {
        // Polling and playing stop at once, without waiting for the renderer, so later poll
        // replies are dropped.
        handler.removeCallbacks(poll);
        playing = false;
        // Nothing was handed to the renderer, so reset or release before prepare sends no call.
        if (!loaded)
            return;
        // Cleared before sending, so a second stop sends nothing; the call has no success report,
        // and only a failure reaches the error listener.
        loaded = false;
        send(new Call() {
            @Override
            public void run() throws IOException {
                device.stop();
            }
        }, null);
    }

    @Override
    public void release() {
        // stop runs while released is still false, so its device call is still queued.
        stop();
        released = true;
        // Drops polls and reports already posted to the handler.
        handler.removeCallbacksAndMessages(null);
        // shutdown still runs the calls already queued, including that stop; send accepts no new
        // ones from here on.
        calls.shutdown();
    }

    @Override
    public void reset() {
        // reset only stops: the source, listeners, subtitles and looping stay, so prepareAsync can
        // be called again.
        stop();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public double getCurrentPosition() {
        // When paused or stopped, the stored position is returned as it is.
        if (!playing)
            return position;
        // For example, 10000 ms stored at uptime 5000 with the clock now at 7500 gives 12500 ms;
        // with a duration of 12000, the result is capped to 12000.
        double current = position + (SystemClock.uptimeMillis() - positionTime);
        return duration > 0 ? Math.min(current, duration) : current;
    }

    @Override
    public double getDuration() {
        return duration;
    }

    @Override
    public String getDecoderName() {
        // The renderer's friendly name stands in for a decoder name.
        return device.getFriendlyName();
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public void setLooping(boolean flag) {
        // Read when the renderer stops by itself: looping seeks to 0 and plays again instead of
        // reporting completion.
        looping = flag;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    /**
     * Only records the time while scrubbing; the single seek happens in stopScrubbing.
     */
    @Override
    public void scrubToTime(double time) {
        // Outside a scrub the time is dropped.
        if (scrubbing)
            scrubTime = time;
    }

    @Override
    public void startScrubbing() {
        scrubbing = true;
    }

    @Override
    public boolean isScrubbing() {
        return scrubbing;
    }

    @Override
    public void stopScrubbing() {
        if (scrubbing) {
            // A single seek to the last recorded time; playing is left as it was.
            seekTo(scrubTime);
            scrubbing = false;
        }
    }

    @Override
    public void addSubtitle(Subtitle subtitle) {
        // Subtitles are only kept in this list; the renderer is not told of them.
        subtitles.add(subtitle);
    }

    @Override
    public void removeSubtitle(Subtitle subtitle) {
        subtitles.remove(subtitle);
    }

    @Override
    public List<Subtitle> getSubtitles() {
        // Returns the live list, so changes made through it show in later calls.
        return subtitles;
    }

    @Override
    public ArrayList<TrackInfo> getTrackInfo() {
        // A new empty list on each call, in line with a track count of 0.
        return new ArrayList<TrackInfo>();
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public boolean isFullyStyledAss() {
        // Stored and returned; nothing else here reads it.
        return fullyStyledAss;
    }

    @Override
    public void setFullyStyledAss(boolean fullyStyledAss) {
        this.fullyStyledAss = fullyStyledAss;
    }

    // The renderer decodes and shows the media itself: nothing below applies to it.

    @Override
    public Subtitle getEmbeddedSubtitle() {
        return null;
    }

    @Override
    public boolean isSPDIFOutput() {
        return false;
    }

    @Override
    public void setSPDIFOutput(boolean enabled) {
    }

    @Override
    public Bitmap getSnapshot() {
        return null;
    }

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean fontsEnabled) {
    }

    @Override
    public void setHardwareVideoDecodingEnabled(boolean hardwareEnabled) {
    }

    @Override
    public boolean isHardwareVideoDecodingEnabled() {
        return false;
    }

    @Override
    public void setNetworkCacheSize(int cacheSize) {
    }

    @Override
    public double getPlayTime() {
        return 0;
    }

    @Override
    public double getRealPlayTime() {
        return 0;
    }

    @Override
    public void setPlaybackRate(double rate) {
    }

    /**
     * Reports the normal rate, since setPlaybackRate stores nothing.
     */
    @Override
    public double getPlaybackRate() {
        return 1.0;
    }

    /**
     * Reports full volume, since setVolume stores nothing.
     */
    @Override
    public double getVolume() {
        return 1.0;
    }

    @Override
    public void setVolume(double volume) {
    }

    @Override
    public double getAudioBoost() {
        return 1.0;
    }

    @Override
    public void setAudioBoost(double boost) {
    }

    @Override
    public double getAudioDelayTime() {
        return 0;
    }

    @Override
    public void setAudioDelayTime(double delay) {
    }

    @Override
    public String getLyrics() {
        return null;
    }

    @Override
    public int getSelectedVideoStreamIndex() {
        return -1;
    }

    @Override
    public int getSelectedAudioStreamIndex() {
        return -1;
    }

    @Override
    public void deselectTrack(int index) {
    }

    @Override
    public void selectAudioTrack(int index) {
    }

    @Override
    public void selectTrack(int index) {
    }

    @Override
    public void selectVideoTrack(int index) {
    }

    @Override
    public void selectSubtitleTrack(int index, boolean subtitleEnabled) {
    }

    @Override
    public int getCurrentVideoStreamIndex() {
        return 0;
    }

    @Override
    public int getCurrentAudioStreamIndex() {
        return 0;
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setSurfaceChanged(Surface surface, int width, int height) {
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public int getFrameWidth() {
        return 0;
    }

    @Override
    public int getFrameHeight() {
        return 0;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    @Override
    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
    }

    @Override
    public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {
    }

    @Override
    public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {
    }

    @Override
    public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener) {
    }

    @Override
    public void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener) {
    }

    @Override
    public void setStreamVolume(double volume) {
    }

    @Override
    public Bitmap getAttachedPicture() {
        return null;
    }

    @Override
    public HashMap<String, Object> getB2BServiceSettings() {
        return null;
    }

    @Override
    public void setHardwareCodecEnabled(String codecName, boolean enabled) {
    }

    @Override
    public boolean getHardwareCodecEnabled(String codecName) {
        return false;
    }

    @Override
    public void setUserAgent(String userAgent) {
    }

    @Override
    public double getNetworkBufferTime() {
        return 0;
    }

    @Override
    public void setNetworkBufferTime(double bufferTime) {
    }

    @Override
    public boolean isHardwareVideoDecodingAvailable() {
        return false;
    }

    @Override
    public String getFileHash() {
        return null;
    }

    @Override
    public int getMediaType() {
        return 0;
    }

    /**
     * Nothing on the renderer is paused or resumed with the app.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
