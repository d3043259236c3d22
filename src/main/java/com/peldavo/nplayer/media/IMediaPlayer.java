/*
 * Contract between the MediaPlayer facade and a playback engine. The facade registers its own
 * listeners on the engine through the setOn...Listener methods, turns the engine events into its
 * own callbacks, and forwards most playback, track, audio and subtitle calls straight to the
 * engine. The system engine (MediaPlayer.SystemPlayer) answers with null, false or 0 for features
 * it lacks instead of throwing.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A playback engine behind the player facade MediaPlayer: the system player for decoders 0 and 1,
 * a network renderer (UPnPMediaPlayer, CastMediaPlayer) for the others. Positions and durations
 * are in milliseconds; events go to the listeners with the engine itself as source.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * Returning true marks the error as handled; the facade passes back whatever its own error
         * listener returns, or false without one.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        /**
         * Carries the platform's info codes as well as the facade's own INFO_ codes, which engines
         * raise through the same listener.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    interface OnSubtitleTrackSelectedListener {
        /**
         * Unlike the other listeners it carries no engine; enabled is false when the subtitle
         * track was deselected.
         */
        void onSubtitleTrackSelected(int index, boolean enabled);
    }

    interface OnAudioStreamChangedListener {
        void onAudioStreamChanged(IMediaPlayer mp, int index);
    }

    interface OnVideoStreamChangedListener {
        void onVideoStreamChanged(IMediaPlayer mp, int index);
    }

    interface OnVideoDecoderChangedListener {
        /**
         * The system engine discards this listener, so it only fires from other engines.
         */
        void onVideoDecoderChanged(IMediaPlayer mp, boolean hardwareDecoding);
    }

    interface OnFontCacheUpdateListener {
        /**
         * The facade turns this into info code INFO_FONT_CACHE_UPDATE with extra 1 when started is
         * true and 0 otherwise.
         */
        void onFontCacheUpdate(IMediaPlayer mp, boolean started);
    }

    int getTrackCount();

    Subtitle getEmbeddedSubtitle();

    boolean isSPDIFOutput();

    void setSPDIFOutput(boolean enabled);

    Bitmap getSnapshot();

    void setEnabledEmbeddedSubtitleFonts(boolean fontsEnabled);

    void setHardwareVideoDecodingEnabled(boolean hardwareEnabled);

    boolean isHardwareVideoDecodingEnabled();

    void setNetworkCacheSize(int cacheSize);

    double getDuration();

    double getPlayTime();

    /**
     * Media time rather than wall time: in the system engine 10000 ms spent playing at rate 1.5
     * gives 15000.
     */
    double getRealPlayTime();

    void setPlaybackRate(double rate);

    double getPlaybackRate();

    double getVolume();

    void setVolume(double volume);

    double getAudioBoost();

    void setAudioBoost(double boost);

    double getAudioDelayTime();

    void setAudioDelayTime(double delay);

    String getLyrics();

    int getSelectedVideoStreamIndex();

    int getSelectedAudioStreamIndex();

    /**
     * Indexes taken by deselectTrack, selectTrack and selectSubtitleTrack are positions in
     * getTrackInfo, while selectAudioTrack and selectVideoTrack count only tracks of their own
     * type.
     */
    void deselectTrack(int index);

    void selectAudioTrack(int index);

    void setSurface(Surface surface);

    /**
     * The system engine ignores width and height and just sets the surface.
     */
    void setSurfaceChanged(Surface surface, int width, int height);

    boolean isPlaying();

    void pause();

    void start();

    void stop();

    String getDecoderName();

    /**
     * Synchronous open; prepareAsync reports its result through the prepared or error listener
     * instead.
     */
    void prepare() throws IllegalStateException, IOException;

    void prepareAsync();

    void release();

    void reset();

    /**
     * The system engine holds a failing source here instead of throwing, so prepareAsync must
     * still be called for the failure to reach the error listener.
     */
    void setDataSource(String dataSource) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

    void setDisplay(SurfaceHolder sh);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    int getFrameWidth();

    int getFrameHeight();

    void setLooping(boolean flag);

    boolean isLooping();

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void surfaceCreated(SurfaceHolder holder);

    void surfaceDestroyed(SurfaceHolder holder);

    double getCurrentPosition();

    void seekTo(double position);

    /**
     * The ranges allow landing away from position to seek faster; with both 0 the system engine
     * asks the platform for an exact seek from API 26 on.
     */
    void seekTo(double position, double fastForwardRange, double fastBackwardRange);

    int getVideoWidth();

    int getVideoHeight();

    void selectSubtitleTrack(int index, boolean subtitleEnabled);

    void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener);

    void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener);

    void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener);

    void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener);

    void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener);

    void setStreamVolume(double volume);

    void addSubtitle(Subtitle subtitle);

    void removeSubtitle(Subtitle subtitle);

    Bitmap getAttachedPicture();

    /**
     * The system engine seeks with ranges of 1 here, taking the plain, faster seek rather than the
     * exact one.
     */
    void scrubToTime(double time);

    void startScrubbing();

    boolean isScrubbing();

    void stopScrubbing();

    HashMap<String, Object> getB2BServiceSettings();

    boolean isFullyStyledAss();

    void setFullyStyledAss(boolean fullyStyledAss);

    String getLastError();

    /**
     * codecName uses the settings' names such as "hevc"; when no choice is stored the system
     * engine answers whether the device has a hardware decoder for it.
     */
    void setHardwareCodecEnabled(String codecName, boolean enabled);

    boolean getHardwareCodecEnabled(String codecName);

    void setUserAgent(String userAgent);

    double getNetworkBufferTime();

    void setNetworkBufferTime(double bufferTime);

    boolean isHardwareVideoDecodingAvailable();

    String getFileHash();

    int getMediaType();

    void onPause();

    void onResume();

    ArrayList<TrackInfo> getTrackInfo();

    List<Subtitle> getSubtitles();

    /**
     * After a successful select the system engine tells the listener matching the track's kind:
     * audio, video or subtitle.
     */
    void selectTrack(int index);

    void selectVideoTrack(int index);

    int getCurrentVideoStreamIndex();

    int getCurrentAudioStreamIndex();
}
