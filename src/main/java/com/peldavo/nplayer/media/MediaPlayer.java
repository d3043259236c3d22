/*
 * Wraps one playback engine per instance, chosen in the constructor and never replaced, and keeps
 * the state engines do not: the open state, subtitle delay and visibility, scrubbing, A-B repeat
 * and text-to-speech. Engine events reach callers in two steps: the engine calls the listeners
 * attachEngine registers, and those update the open state and forward to the facade's own
 * listeners. The nested SystemPlayer wraps android.media.MediaPlayer and calls back into the
 * facade for timed text, the subtitle charset and subtitle readiness. Both classes post work to
 * the looper of the creating thread, or the main looper when it has none.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.net.CastRoute;
import com.peldavo.nplayer.net.NetworkDevice;
import com.peldavo.nplayer.net.UPnPDevice;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's player facade. It plays through an engine (IMediaPlayer): the system player for
 * decoders 0 and 1, a UPnP renderer (UPnPMediaPlayer) or a Cast device (CastMediaPlayer) for a
 * NetworkDevice. Positions and durations are in milliseconds. Besides the engine's own events it
 * reports its state as info codes: 0x10000001 opening, 0x10000002 opened, 0x10000003 open failed,
 * 0x10000011 playing, 0x10000012 paused, 0x10000013 stopped, 0x10000020/21/22 rate, audio delay
 * and boost changed, 0x20000001 subtitle delay changed.
 */
public class MediaPlayer {
    /**
     * Package-private so code in this package, such as SystemPlayer, can raise these codes through
     * the info listener next to the platform's own codes.
     */
    static final int INFO_OPENING = 0x10000001;
    static final int INFO_OPENED = 0x10000002;
    static final int INFO_OPEN_FAILED = 0x10000003;
    static final int INFO_PLAYING = 0x10000011;
    static final int INFO_PAUSED = 0x10000012;
    static final int INFO_STOPPED = 0x10000013;
    static final int INFO_RATE_CHANGED = 0x10000020;
    static final int INFO_AUDIO_DELAY_CHANGED = 0x10000021;
    static final int INFO_AUDIO_BOOST_CHANGED = 0x10000022;
    static final int INFO_SUBTITLE_DELAY_CHANGED = 0x20000001;
    /**
     * Raised with extra 1 when the engine reports a font cache update started, 0 otherwise.
     */
    static final int INFO_FONT_CACHE_UPDATE = 0x20000020;

    /**
     * Static, so a setter call changes the value for every facade instance at once, not for one
     * player.
     */
    private static String defaultAudioRenderer = "AudioTrack";
    private static boolean audioOutputStereoDownmix = false;

    /**
     * Thrown by setDataSource when the engine's service refuses the user.
     */
    public static class NewinAuthException extends Exception {
        public NewinAuthException(String message) {
            super(message);
        }
    }

    /**
     * The A and B positions of an A-B repeat, in milliseconds.
     */
    public static class ABRepeatInfo {
        /**
         * Both positions are in milliseconds; getCurABRepeatInfo builds an instance only when both
         * are set (not negative).
         */
        private final double startPosition;
        private final double endPosition;

        public ABRepeatInfo(double startPosition, double endPosition) {
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnTimedTextListener {
        void onTimedText(MediaPlayer mp, String text);
    }

    public interface OnTimedBitmapListener {
        void onTimedBitmap(MediaPlayer mp, Bitmap bitmap);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnSubtitleDownloadListener {
        void onSubtitleDownloadComplete();
    }

    public interface OnVideoDecoderChangedListener {
        void onVideoDecoderChanged(MediaPlayer mp, boolean hardwareDecoding);
    }

    public interface OnAudioStreamChangedListener {
        void onAudioStreamChanged(MediaPlayer mp, int index);
    }

    public interface OnVideoStreamChangedListener {
        void onVideoStreamChanged(MediaPlayer mp, int index);
    }

    public interface OnSubtitleTrackSelectedListener {
        void onTrackSelected(MediaPlayer mp, int index, boolean embedded);
    }

    /**
     * Told each time playback reaches B and jumps back to A.
     */
    public interface OnABRepeatListener {
        void onABRepeat(MediaPlayer mp, ABRepeatInfo info);
    }

    private final Context context;
    /**
     * 0 or 1 from the first constructor (1 may have been lowered to 0), 2 or 3 from the device
     * constructor.
     */
    private final int decoderType;
    /**
     * Final: one engine for the facade's whole life, so another decoder or device needs a new
     * facade.
     */
    private final IMediaPlayer engine;
    /**
     * Looper.myLooper() is null on a thread without a looper; the main looper then runs the posted
     * A-B checks.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnPreparedListener onPreparedListener;
    private OnTimedTextListener onTimedTextListener;
    private OnTimedBitmapListener onTimedBitmapListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnSubtitleDownloadListener onSubtitleDownloadListener;
    private OnVideoDecoderChangedListener onVideoDecoderChangedListener;
    private OnAudioStreamChangedListener onAudioStreamChangedListener;
    private OnVideoStreamChangedListener onVideoStreamChangedListener;
    private OnSubtitleTrackSelectedListener onSubtitleTrackSelectedListener;
    private OnABRepeatListener onABRepeatListener;

    /**
     * 0 until the first prepareAsync; then INFO_OPENING, and later INFO_OPENED or INFO_OPEN_FAILED
     * as the engine reports.
     */
    private int openState = 0;
    /**
     * Only gates addTimedTextSource; subtitle files already added stay.
     */
    private boolean externalSubtitleEnabled = true;
    /**
     * Only stops delivery in notifyTimedText; the engine still produces the text.
     */
    private boolean showSubtitle = true;
    private String timedTextCharset;
    /**
     * Milliseconds; each Subtitle receives it in seconds.
     */
    private double subtitleDelay = 0;
    private boolean scrubbing = false;
    /**
     * Captured when scrubbing starts and read when it stops, to decide whether to resume.
     */
    private boolean playingBeforeScrub = false;
    /**
     * Any non-zero value turns the repeat on.
     */
    private int abRepeatMode = 0;
    /**
     * -1 means unset, for both A and B.
     */
    private double abRepeatStart = -1;
    private double abRepeatEnd = -1;
    private boolean ttsEnabled = false;
    private TextToSpeech textToSpeech;

    /**
     * While A-B repeat is on, checks the position every 100 ms and jumps back to A at B.
     */
    private final Runnable abRepeatTask = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop once the mode is 0; setABRepeatMode also
            // removes a pending run.
            if (abRepeatMode == 0)
                return;
            // Needs both points set with B after A. With A=10000 and B=15000, a check at position
            // 15040 seeks to 10000; with B at or before A it only keeps polling.
            if (abRepeatStart >= 0 && abRepeatEnd > abRepeatStart && getCurrentPosition() >= abRepeatEnd) {
                seekTo(abRepeatStart);
                if (onABRepeatListener != null)
                    onABRepeatListener.onABRepeat(MediaPlayer.this, getCurABRepeatInfo());
            }
            // Reposts itself, so polling continues every 100 ms until the mode turns 0, or stop or
            // release removes the task.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Decoder 0 is the system player. Decoder 1 is the native engine; where only the embedded
     * player is supported it plays through the system player as well.
     */
    public MediaPlayer(Context context, int decoderType) {
        // Only 0 and 1 are accepted here; decoders 2 and 3 come only from the device constructor.
        if (decoderType != 0 && decoderType != 1)
            throw new IllegalArgumentException("decoder " + decoderType);
        // Lowered before decoderType is stored, so getDecoderType then reports 0.
        if (decoderType == 1 && nPlayerSDK.isOnlyEmbeddedPlayerSupported())
            decoderType = 0;
        this.context = context;
        this.decoderType = decoderType;
        // Decoders 0 and 1 both get the same SystemPlayer engine; the stored decoderType is the
        // only difference.
        this.engine = new SystemPlayer(context, this);
        // Runs last because it registers on the engine assigned just above.
        attachEngine();
    }

    /**
     * Plays on a network renderer: decoder 2 for a UPnP renderer, 3 for a Cast device. The
     * device fetches the media itself, through the app's proxy (HttpServer).
     */
    public MediaPlayer(Context context, NetworkDevice device) {
        this.context = context;
        if (device instanceof UPnPDevice) {
            decoderType = 2;
            engine = new UPnPMediaPlayer((UPnPDevice) device);
        } else if (device instanceof CastRoute) {
            decoderType = 3;
            engine = new CastMediaPlayer(context, device);
        } else {
            // Any other device class, or null, fails here; the null case is guarded so the message
            // can still be built.
            throw new IllegalArgumentException("no renderer for device " + (device == null ? null : device.getFriendlyName()));
        }
        attachEngine();
    }

    /**
     * Registers one forwarding listener per engine event. The facade's listener fields are read
     * when an event fires, not here, so callers may set them before or after construction.
     */
    private void attachEngine() {
        engine.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Set before the caller's onPrepared runs, so getOpenState already reads
                // INFO_OPENED inside it.
                openState = INFO_OPENED;
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared(MediaPlayer.this);
            }
        });
        engine.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // End of media is first reported as INFO_STOPPED, then to the completion listener;
                // openState is left as it was.
                notifyInfo(INFO_STOPPED, 0);
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion(MediaPlayer.this);
            }
        });
        engine.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // An error before the media opened is an open failure: openState becomes
                // INFO_OPEN_FAILED and the info listener gets the error's what as extra. After a
                // successful open, errors go only to the error listener.
                if (openState != INFO_OPENED) {
                    openState = INFO_OPEN_FAILED;
                    notifyInfo(INFO_OPEN_FAILED, what);
                }
                if (onErrorListener != null)
                    return onErrorListener.onError(MediaPlayer.this, what, extra);
                // Without an error listener the error is reported as unhandled.
                return false;
            }
        });
        engine.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // An engine may announce the open through info as well as onPrepared; either path
                // sets INFO_OPENED, and the info is still forwarded.
                if (what == INFO_OPENED)
                    openState = INFO_OPENED;
                return notifyInfo(what, extra);
            }
        });
        engine.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                if (onVideoSizeChangedListener != null)
                    onVideoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, width, height);
            }
        });
        engine.setOnSubtitleTrackSelectedListener(new IMediaPlayer.OnSubtitleTrackSelectedListener() {
            @Override
            public void onSubtitleTrackSelected(int index, boolean enabled) {
                if (onSubtitleTrackSelectedListener != null)
                    onSubtitleTrackSelectedListener.onTrackSelected(MediaPlayer.this, index, enabled);
            }
        });
        engine.setOnAudioStreamChangedListener(new IMediaPlayer.OnAudioStreamChangedListener() {
            @Override
            public void onAudioStreamChanged(IMediaPlayer mp, int index) {
                if (onAudioStreamChangedListener != null)
                    onAudioStreamChangedListener.onAudioStreamChanged(MediaPlayer.this, index);
            }
        });
        engine.setOnVideoStreamChangedListener(new IMediaPlayer.OnVideoStreamChangedListener() {
            @Override
            public void onVideoStreamChanged(IMediaPlayer mp, int index) {
                if (onVideoStreamChangedListener != null)
                    onVideoStreamChangedListener.onVideoStreamChanged(MediaPlayer.this, index);
            }
        });
        engine.setOnVideoDecoderChangedListener(new IMediaPlayer.OnVideoDecoderChangedListener() {
            @Override
            public void onVideoDecoderChanged(IMediaPlayer mp, boolean hardwareDecoding) {
                if (onVideoDecoderChangedListener != null)
                    onVideoDecoderChangedListener.onVideoDecoderChanged(MediaPlayer.this, hardwareDecoding);
            }
        });
        engine.setOnFontCacheUpdateListener(new IMediaPlayer.OnFontCacheUpdateListener() {
            @Override
            public void onFontCacheUpdate(IMediaPlayer mp, boolean started) {
                notifyInfo(INFO_FONT_CACHE_UPDATE, started ? 1 : 0);
            }
        });
    }

    /**
     * Package-private so engines in this package can raise facade info codes; returns the
     * listener's handled flag, or false without one.
     */
    boolean notifyInfo(int what, int extra) {
        if (onInfoListener != null)
            return onInfoListener.onInfo(this, what, extra);
        return false;
    }

    void notifyTimedText(String text) {
        // Hidden subtitles are neither delivered nor spoken.
        if (!showSubtitle)
            return;
        if (onTimedTextListener != null)
            onTimedTextListener.onTimedText(this, text);
        // Empty text, sent to clear the shown line, is not spoken; QUEUE_FLUSH cuts off a line
        // still being read so speech follows the current subtitle.
        if (ttsEnabled && textToSpeech != null && text != null && text.length() > 0) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    // ---- static settings ----

    /**
     * The audio output the native engine uses ("OpenSLES" or "AudioTrack"); the system player
     * picks its own.
     */
    public static void setDefaultAudioRenderer(String name) {
        defaultAudioRenderer = name;
    }

    public static void setAudioOutputStereoDownmix(boolean enabled) {
        audioOutputStereoDownmix = enabled;
    }

    /**
     * The MIME type of a subtitle file from its extension (query ignored), or null when the
     * extension is not a known subtitle format.
     */
    public static String getSubtitleMimeType(String path) {
        if (path == null)
            return null;
        // The query is cut first, so "a.srt?x=1" still maps by its "srt" extension.
        int query = path.indexOf('?');
        String ext = Util.getFileExtenstion(query == -1 ? path : path.substring(0, query));
        if (ext == null)
            return null;
        // Locale.ENGLISH keeps case folding independent of the device language; in a Turkish
        // locale "SMI" would not lower to "smi".
        switch (ext.toLowerCase(Locale.ENGLISH)) {
            case "srt":
                // Of these types, only SubRip is later loaded by SystemPlayer; files of the other
                // types are skipped there.
                return android.media.MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP;
            case "vtt":
                return "text/vtt";
            case "smi":
            case "sami":
                return "application/x-sami";
            case "ass":
            case "ssa":
                return "text/x-ssa";
            case "ttml":
            case "dfxp":
                return "application/ttml+xml";
            default:
                return null;
        }
    }

    /**
     * Whether the device has a hardware decoder for the codec named as in the settings ("hevc",
     * "h.264", "vp9", ...). Codecs without a platform MIME type have none.
     */
    public static boolean isHardwareCodecAvailableNative(String codec) {
        String mime = codecMimeType(codec);
        if (mime == null)
            return false;
        // ALL_CODECS lists every codec on the device, not only those meant for regular playback.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder())
                continue;
            // From API 29 software decoders are skipped through isHardwareAccelerated; below that
            // any decoder listing the type counts, software ones included.
            if (Build.VERSION.SDK_INT >= 29 && !info.isHardwareAccelerated())
                continue;
            for (String type : info.getSupportedTypes()) {
                // Case-insensitive, so "hevc" maps to the HEVC video type and the first
                // non-encoder listing it returns true.
                if (type.equalsIgnoreCase(mime))
                    return true;
            }
        }
        return false;
    }

    private static String codecMimeType(String codec) {
        if (codec == null)
            return null;
        switch (codec.toLowerCase(Locale.ENGLISH)) {
            case "hevc":
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "h.264":
            // The Hi10P name shares the AVC type; the match is on type alone and the profile is
            // not checked.
            case "h.264(hi10p)":
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "h.263":
                return MediaFormat.MIMETYPE_VIDEO_H263;
            case "mpeg4":
            case "mp43":
            case "mp42":
            case "mpg4":
                return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "mpeg2":
            // MPEG-1 is looked up under the MPEG-2 type.
            case "mpeg1":
                return MediaFormat.MIMETYPE_VIDEO_MPEG2;
            case "vp9":
                return MediaFormat.MIMETYPE_VIDEO_VP9;
            case "vp8":
                return MediaFormat.MIMETYPE_VIDEO_VP8;
            default:
                return null;
        }
    }

    // ---- lifecycle and IO ----

    public void setDataSource(String path) throws NewinAuthException, IOException {
        // For the system engine a bad source does not throw here: the failure is held and reported
        // through onError after prepareAsync, which also marks the open as failed.
        engine.setDataSource(path);
    }

    public void prepareAsync() {
        // The state and INFO_OPENING are set before the engine starts, so prepared or error events
        // from the engine always land after them.
        openState = INFO_OPENING;
        notifyInfo(INFO_OPENING, 0);
        engine.prepareAsync();
        // a renderer reads the media itself: no subtitle is downloaded here, they are ready now
        if (!(engine instanceof SystemPlayer))
            notifySubtitleDownloadComplete();
    }

    public void start() {
        engine.start();
    }

    public void pause() {
        engine.pause();
    }

    public void stop() {
        // Ends A-B polling but leaves abRepeatMode set; polling restarts only through
        // setABRepeatMode.
        handler.removeCallbacks(abRepeatTask);
        engine.stop();
    }

    public void release() {
        // Drops every pending task on this handler, A-B polling included; the engine clears its
        // own handler in its release.
        handler.removeCallbacksAndMessages(null);
        engine.release();
        if (textToSpeech != null) {
            // Nulling the reference lets a later setTTSEnabled(true) build a new speech engine,
            // and makes a late onInit skip setting the language.
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public void onPause() {
        engine.onPause();
    }

    public void onResume() {
        engine.onResume();
    }

    public void setDisplay(SurfaceHolder holder) {
        engine.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        engine.setSurface(surface);
    }

    public void setSurfaceChanged(Surface surface, int width, int height) {
        engine.setSurfaceChanged(surface, width, height);
    }

    // ---- position ----

    public double getCurrentPosition() {
        return engine.getCurrentPosition();
    }

    public double getDuration() {
        return engine.getDuration();
    }

    public void seekTo(double position) {
        engine.seekTo(position);
    }

    /**
     * The ranges say how far from the target the engine may land to seek fast: on the side the
     * seek moves toward (0 means an exact seek).
     */
    public void seekTo(double position, double fastForwardRange, double fastBackwardRange) {
        engine.seekTo(position, fastForwardRange, fastBackwardRange);
    }

    /**
     * Seeks to the start of the next subtitle of the loaded subtitles and returns it, or -1.0
     * when there is none.
     */
    public double seekToNextSubtitlePos() {
        double next = -1.0;
        for (Subtitle subtitle : getSubtitleList()) {
            double time = subtitle.getNextTime();
            // Takes the earliest next time across all subtitles, since each only knows its own
            // cues: next times 12000 and 9500 give 9500. Negative values mean none.
            if (time >= 0 && (next < 0 || time < next))
                next = time;
        }
        if (next >= 0)
            seekTo(next);
        return next;
    }

    public double seekToPreviousSubtitlePos() {
        // The mirror of the search above: the latest previous time wins, and -1.0 is returned when
        // no subtitle has one.
        double previous = -1.0;
        for (Subtitle subtitle : getSubtitleList()) {
            double time = subtitle.getPreviousTime();
            if (time >= 0 && time > previous)
                previous = time;
        }
        if (previous >= 0)
            seekTo(previous);
        return previous;
    }

    /**
     * Scrubbing pauses playback; each scrubToTime seeks, and stopScrubbing resumes what was
     * playing.
     */
    public void startScrubbing(boolean fastBackward) {
        // Repeated calls are ignored, so playingBeforeScrub keeps the state from the first call.
        if (scrubbing)
            return;
        scrubbing = true;
        // Read before pausing; afterwards it would always be false.
        playingBeforeScrub = engine.isPlaying();
        engine.startScrubbing();
        if (playingBeforeScrub)
            engine.pause();
    }

    public void scrubToTime(double time) {
        // Outside a scrub this is a plain seek.
        if (scrubbing)
            engine.scrubToTime(time);
        else
            engine.seekTo(time);
    }

    public void stopScrubbing() {
        if (!scrubbing)
            return;
        scrubbing = false;
        engine.stopScrubbing();
        // Resumes only if playback was on when scrubbing began.
        if (playingBeforeScrub)
            engine.start();
    }

    public boolean isScrubbing() {
        return scrubbing;
    }

    public double getPlayTime() {
        return engine.getPlayTime();
    }

    public double getRealPlayTime() {
        return engine.getRealPlayTime();
    }

    // ---- info ----

    public int getDecoderType() {
        return decoderType;
    }

    /**
     * 1 for video, 2 for audio, 0 while unknown.
     */
    public int getMediaType() {
        return engine.getMediaType();
    }

    public int getOpenState() {
        return openState;
    }

    public int getVideoWidth() {
        return engine.getVideoWidth();
    }

    public int getVideoHeight() {
        return engine.getVideoHeight();
    }

    public String getFileHash() {
        return engine.getFileHash();
    }

    public String getDecoderName() {
        return engine.getDecoderName();
    }

    public String getLastError() {
        return engine.getLastError();
    }

    public String getLyrics() {
        return engine.getLyrics();
    }

    public Bitmap getAttachedPicture() {
        return engine.getAttachedPicture();
    }

    public double getVolume() {
        return engine.getVolume();
    }

    public double getNetworkBufferTime() {
        return engine.getNetworkBufferTime();
    }

    public void setNetworkBufferTime(double time) {
        engine.setNetworkBufferTime(time);
    }

    // ---- tracks ----

    public ArrayList<TrackInfo> getTrackInfo() {
        return engine.getTrackInfo();
    }

    /**
     * Returns a new list each call. Its positions differ from getTrackInfo indexes once another
     * track comes first: with [video, audio, subtitle] the subtitle is at 0 here but index 2
     * there.
     */
    public ArrayList<TrackInfo> getSubtitleTrackInfos() {
        ArrayList<TrackInfo> subtitles = new ArrayList<TrackInfo>();
        ArrayList<TrackInfo> tracks = engine.getTrackInfo();
        if (tracks != null) {
            for (TrackInfo track : tracks) {
                if (track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                    subtitles.add(track);
            }
        }
        return subtitles;
    }

    public int getSelectedAudioStreamIndex() {
        return engine.getSelectedAudioStreamIndex();
    }

    /**
     * The index in getTrackInfo of the selected track of a type (TrackInfo.MEDIA_TRACK_TYPE_*), or
     * -1.
     */
    public int getSelectedTrack(int trackType) {
        // The system engine answers for audio, video and subtitle; other engines answer for audio
        // and video only and give -1 for the rest.
        if (engine instanceof SystemPlayer)
            return ((SystemPlayer) engine).getSelectedTrack(trackType);
        if (trackType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            return engine.getSelectedAudioStreamIndex();
        return trackType == TrackInfo.MEDIA_TRACK_TYPE_VIDEO ? engine.getSelectedVideoStreamIndex() : -1;
    }

    public int getCurrentVideoStreamIndex() {
        return engine.getCurrentVideoStreamIndex();
    }

    public int getCurrentAudioStreamIndex() {
        return engine.getCurrentAudioStreamIndex();
    }

    public void selectAudioTrack(int index) {
        engine.selectAudioTrack(index);
    }

    public void selectVideoTrack(int index) {
        engine.selectVideoTrack(index);
    }

    public void selectTrack(int index) {
        engine.selectTrack(index);
    }

    public void deselectTrack(int index) {
        engine.deselectTrack(index);
    }

    public void selectSubtitleTrack(int index, boolean enabled) {
        engine.selectSubtitleTrack(index, enabled);
    }

    // ---- subtitles ----

    /**
     * Adds an external subtitle file for the media opened next. Ignored while external subtitles
     * are turned off.
     */
    public void addTimedTextSource(String subtitleFile, String language, String mimeType) {
        if (!externalSubtitleEnabled || subtitleFile == null)
            return;
        // An unknown extension leaves mimeType null, and the system engine later skips such a
        // source.
        if (mimeType == null)
            mimeType = getSubtitleMimeType(subtitleFile);
        // Other engines ignore external files given this way.
        if (engine instanceof SystemPlayer)
            ((SystemPlayer) engine).addTimedTextSource(subtitleFile, language, mimeType);
    }

    public void removeTimedTextSource(String fileName) {
        // Iterates over a copy because removeSubtitle changes the engine's list, which for
        // SystemPlayer is the very list getSubtitleList returns.
        for (Subtitle subtitle : new ArrayList<Subtitle>(getSubtitleList())) {
            // Matches on URL, path or file name, so a bare file name removes every loaded subtitle
            // with that name.
            if (fileName != null && (fileName.equals(subtitle.getUrl()) || fileName.equals(subtitle.getPath()) || fileName.equals(subtitle.getFileName())))
                engine.removeSubtitle(subtitle);
        }
        if (engine instanceof SystemPlayer)
            ((SystemPlayer) engine).removeTimedTextSource(fileName);
    }

    public List<Subtitle> getSubtitleList() {
        List<Subtitle> subtitles = engine.getSubtitles();
        // Never null; when the engine has no list the empty list returned is new, so adding to it
        // reaches nothing.
        return subtitles != null ? subtitles : new ArrayList<Subtitle>();
    }

    public void setTimedTextCharset(String charset) {
        timedTextCharset = charset;
    }

    String getTimedTextCharset() {
        return timedTextCharset;
    }

    public void setExternalSubtitleEnabled(boolean enabled) {
        externalSubtitleEnabled = enabled;
    }

    public void setSubtitleDelay(double delay) {
        // An unchanged value neither touches the subtitles nor raises info.
        if (delay == subtitleDelay)
            return;
        subtitleDelay = delay;
        // Milliseconds to seconds: a delay of 250 becomes 0.25 on each loaded subtitle.
        for (Subtitle subtitle : getSubtitleList())
            subtitle.setDelay(delay / 1000.0);
        notifyInfo(INFO_SUBTITLE_DELAY_CHANGED, 0);
    }

    public double getSubtitleDelay() {
        return subtitleDelay;
    }

    public void showSubtitle(boolean show) {
        showSubtitle = show;
    }

    public void setEnabledEmbeddedSubtitleFonts(boolean enabled) {
        engine.setEnabledEmbeddedSubtitleFonts(enabled);
    }

    // ---- audio and rate ----

    public void setPlaybackRate(double rate) {
        engine.setPlaybackRate(rate);
    }

    public double getPlaybackRate() {
        return engine.getPlaybackRate();
    }

    public void setAudioDelayTime(double delay) {
        engine.setAudioDelayTime(delay);
    }

    public double getAudioDelayTime() {
        return engine.getAudioDelayTime();
    }

    public void setAudioBoost(double boost) {
        engine.setAudioBoost(boost);
    }

    public double getAudioBoost() {
        return engine.getAudioBoost();
    }

    public void setStreamVolume(double volume) {
        engine.setStreamVolume(volume);
    }

    public void setSPDIFOutput(boolean enabled) {
        engine.setSPDIFOutput(enabled);
    }

    public boolean isSPDIFOutput() {
        return engine.isSPDIFOutput();
    }

    /**
     * Reads each subtitle line aloud while on, at the stored rate and, once the engine is bound,
     * in the stored language (the engine's default when none is stored).
     */
    public void setTTSEnabled(boolean enabled) {
        ttsEnabled = enabled;
        // The speech engine is built once and kept when turned off, so turning it back on reuses
        // it with the same rate and language.
        if (enabled && textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit runs later, after construction; the null check covers a release in
                    // between, which clears textToSpeech.
                    String language = AppSettings.getTextToSpeechLanguage(context);
                    String country = AppSettings.getTextToSpeechCountry(context);
                    // Without a stored language the engine keeps its default; a missing country
                    // gives a language-only locale.
                    if (status == TextToSpeech.SUCCESS && textToSpeech != null && language != null)
                        textToSpeech.setLanguage(new Locale(language, country == null ? "" : country));
                }
            });
            // Set right after construction, not in onInit; the stored rate is divided by 100, so
            // 150 gives 1.5, where 1.0 is normal speed.
            textToSpeech.setSpeechRate(AppSettings.getTextToSpeechRate(context) / 100f);
        }
        // Turning off stops the line being spoken; notifyTimedText already skips new lines.
        if (!enabled && textToSpeech != null)
            textToSpeech.stop();
    }

    public boolean getTTSEnabled() {
        return ttsEnabled;
    }

    public void setLooping(boolean looping) {
        engine.setLooping(looping);
    }

    public boolean isLooping() {
        return engine.isLooping();
    }

    // ---- hardware decoding ----

    public void setHardwareVideoDecodingEnabled(boolean enabled) {
        engine.setHardwareVideoDecodingEnabled(enabled);
    }

    public boolean isHardwareVideoDecodingEnabled() {
        return engine.isHardwareVideoDecodingEnabled();
    }

    public boolean isHardwareVideoDecodingAvailable() {
        return engine.isHardwareVideoDecodingAvailable();
    }

    public boolean getHardwareCodecEnabled(String codec) {
        return engine.getHardwareCodecEnabled(codec);
    }

    public void setHardwareCodecEnabled(String codec, boolean enabled) {
        engine.setHardwareCodecEnabled(codec, enabled);
    }

    // ---- A-B repeat ----

    /**
     * 1 turns the repeat between the A and B positions on, 0 off.
     */
    public void setABRepeatMode(int mode) {
        abRepeatMode = mode;
        // Removes a pending run first, so repeated calls never leave two loops polling.
        handler.removeCallbacks(abRepeatTask);
        // The first check runs on the next turn of the looper, then every 100 ms.
        if (mode != 0)
            handler.post(abRepeatTask);
    }

    public void setABRepeatStartPosition(double position) {
        abRepeatStart = position;
    }

    public void setABRepeatEndPosition(double position) {
        abRepeatEnd = position;
    }

    public double getABRepeatStartPosition() {
        return abRepeatStart;
    }

    public double getABRepeatEndPosition() {
        return abRepeatEnd;
    }

    public boolean isABRepeatMode() {
        return abRepeatMode != 0;
    }

    public ABRepeatInfo getCurABRepeatInfo() {
        // Null until both A and B are set; abRepeatTask only reports with both set, so its
        // listener gets a non-null value.
        if (abRepeatStart < 0 || abRepeatEnd < 0)
            return null;
        return new ABRepeatInfo(abRepeatStart, abRepeatEnd);
    }

    // ---- listeners ----

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedTextListener = listener;
    }

    public void setOnTimedBitmapListener(OnTimedBitmapListener listener) {
        onTimedBitmapListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnSubtitleDownloadListener(OnSubtitleDownloadListener listener) {
        onSubtitleDownloadListener = listener;
    }

    /**
     * The media's subtitles are ready; a Cast engine loads the media on this notification.
     */
    void notifySubtitleDownloadComplete() {
        // Broadcast under the name onSubtitleDownloadComplete with no payload, then given to the
        // direct listener. The system engine calls this after prepared; the facade calls it for
        // other engines right after prepareAsync starts.
        NotificationCenter.defaultCenter().postNotification("onSubtitleDownloadComplete", null);
        if (onSubtitleDownloadListener != null)
            onSubtitleDownloadListener.onSubtitleDownloadComplete();
    }

    public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener) {
        onVideoDecoderChangedListener = listener;
    }

    public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {
        onAudioStreamChangedListener = listener;
    }

    public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {
        onVideoStreamChangedListener = listener;
    }

    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
        onSubtitleTrackSelectedListener = listener;
    }

    public void setOnABRepeatListener(OnABRepeatListener listener) {
        onABRepeatListener = listener;
    }

    /**
     * The engine of decoders 0 and 1: the system android.media.MediaPlayer. Errors while opening
     * a source are reported through onError after prepareAsync, as a decoder reports a file it
     * cannot open.
     */
    static class SystemPlayer implements IMediaPlayer {
        private final Context context;
        private final MediaPlayer facade;
        /**
         * Created with the engine and released in release(); later calls are guarded by released
         * or canControl before touching it.
         */
        private final android.media.MediaPlayer player = new android.media.MediaPlayer();
        /**
         * Used for the deferred open error, on the same looper choice as the facade's handler.
         */
        private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

        private IMediaPlayer.OnPreparedListener preparedListener;
        private IMediaPlayer.OnCompletionListener completionListener;
        private IMediaPlayer.OnErrorListener errorListener;
        private IMediaPlayer.OnInfoListener infoListener;
        private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
        private IMediaPlayer.OnSubtitleTrackSelectedListener subtitleTrackSelectedListener;
        private IMediaPlayer.OnAudioStreamChangedListener audioStreamChangedListener;
        private IMediaPlayer.OnVideoStreamChangedListener videoStreamChangedListener;

        private String dataSource;
        /**
         * Holds the exception from setDataSource until prepareAsync reports it.
         */
        private Exception openError;
        private String lastError;
        /**
         * Set in onPrepared or prepare, cleared by stop, reset and release; together with released
         * it makes canControl.
         */
        private boolean prepared = false;
        private boolean released = false;
        private boolean started = false;
        /**
         * 0 until prepared, then 1 for video or 2 for audio; a later video size event can turn it
         * to 1.
         */
        private int mediaType = 0;
        private double rate = 1.0;
        private double volume = 1.0;
        private double audioBoost = 1.0;
        private double audioDelay = 0;
        private double networkBufferTime = 0;
        private boolean fullyStyledAss = false;
        private boolean embeddedSubtitleFonts = true;
        /**
         * Per-codec choices; a codec without one falls back to the device check.
         */
        private final HashMap<String, Boolean> hardwareCodecs = new HashMap<String, Boolean>();
        /**
         * Each entry holds path, language and MIME type, queued until the player is prepared.
         */
        private final ArrayList<String[]> timedTextSources = new ArrayList<String[]>();
        /** The track each added subtitle file became, by its path. */
        private final HashMap<String, Integer> timedTextTracks = new HashMap<String, Integer>();
        private final ArrayList<Subtitle> subtitles = new ArrayList<Subtitle>();
        private Bitmap attachedPicture;
        /**
         * Set on the first lookup that passes the audio checks, so the cover is looked up only
         * once, even when none is found.
         */
        private boolean attachedPictureRead = false;
        /**
         * Wall-clock start of the current playing stretch, 0 while not playing; playTime sums the
         * finished stretches.
         */
        private long playStartTime = 0;
        private double playTime = 0;
        private String userAgent;

        SystemPlayer(Context context, MediaPlayer facade) {
            this.context = context;
            this.facade = facade;
            player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    // prepared is set first because detectMediaType and the queued subtitle files
                    // both go through getTrackInfo, which is empty until canControl holds.
                    prepared = true;
                    mediaType = detectMediaType();
                    addPendingTimedTextSources();
                    // INFO_OPENED goes through the info listener before onPrepared; the facade
                    // sets its open state on either.
                    notifyInfo(INFO_OPENED, 0);
                    // Reports the size at prepare only when the frame width is known; audio-only
                    // media send nothing here.
                    if (player.getVideoWidth() > 0 && videoSizeChangedListener != null)
                        videoSizeChangedListener.onVideoSizeChanged(SystemPlayer.this, player.getVideoWidth(), player.getVideoHeight());
                    if (preparedListener != null)
                        preparedListener.onPrepared(SystemPlayer.this);
                    // Last step, so subtitle files added while preparing are in place before
                    // subtitles are reported ready.
                    facade.notifySubtitleDownloadComplete();
                }
            });
            player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    // Closes the running stretch so getPlayTime stops growing.
                    stopPlayClock();
                    if (completionListener != null)
                        completionListener.onCompletion(SystemPlayer.this);
                }
            });
            player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    stopPlayClock();
                    // Kept for getLastError, with the platform's codes as numbers.
                    lastError = "error " + what + " (" + extra + ")";
                    if (errorListener != null)
                        return errorListener.onError(SystemPlayer.this, what, extra);
                    return false;
                }
            });
            player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                    return notifyInfo(what, extra);
                }
            });
            player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                    // Before prepare the type is left to detectMediaType; after it, any positive
                    // width makes the media video.
                    if (prepared && width > 0)
                        mediaType = 1;
                    if (videoSizeChangedListener != null)
                        videoSizeChangedListener.onVideoSizeChanged(SystemPlayer.this, width, height);
                }
            });
            player.setOnTimedTextListener(new android.media.MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(android.media.MediaPlayer mp, TimedText text) {
                    // A null sample is passed on as an empty string.
                    facade.notifyTimedText(text != null ? text.getText() : "");
                }
            });
        }

        private boolean notifyInfo(int what, int extra) {
            if (infoListener != null)
                return infoListener.onInfo(this, what, extra);
            return false;
        }

        /**
         * Video when the source has a video track or a frame size, audio when it has only audio
         * tracks; without track information the file extension decides.
         */
        private int detectMediaType() {
            boolean audio = false;
            // Any video track wins at once: [audio, video] gives 1, [audio, subtitle] gives 2;
            // with no tracks and a width of 0 the extension decides.
            for (TrackInfo track : getTrackInfo()) {
                if (track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                    return 1;
                if (track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    audio = true;
            }
            if (player.getVideoWidth() > 0)
                return 1;
            if (audio)
                return 2;
            // An extension Util.isAudio accepts gives audio; any other or missing extension gives
            // video.
            return Util.isAudio(Util.getFileExtenstion(stripQuery(dataSource))) ? 2 : 1;
        }

        private static String stripQuery(String url) {
            if (url == null)
                return null;
            int query = url.indexOf('?');
            return query == -1 ? url : url.substring(0, query);
        }

        private void startPlayClock() {
            // Guarded so a second start while playing keeps the stretch's start time.
            if (playStartTime == 0)
                playStartTime = System.currentTimeMillis();
        }

        private void stopPlayClock() {
            // A stretch started at 1000 and stopped at 4000 adds 3000 ms to playTime.
            if (playStartTime != 0) {
                playTime += System.currentTimeMillis() - playStartTime;
                playStartTime = 0;
            }
        }

        private boolean canControl() {
            // Both conditions are needed: stop and reset clear prepared, and release sets released
            // for good.
            return prepared && !released;
        }

        @Override
        public void setDataSource(String dataSource) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
            // The string as given is kept for media type detection and cover art, even when the
            // player gets a proxy address.
            this.dataSource = dataSource;
            openError = null;
            try {
                // The platform player then reads the media through the app's local proxy address.
                if (com.peldavo.nplayer.net.NetClient.needsProxy(dataSource))
                    dataSource = com.peldavo.nplayer.net.HttpServer.sharedServer().getProxyUrl(dataSource);
                Uri uri = Uri.parse(dataSource);
                String scheme = uri.getScheme();
                // A path without a scheme is passed as is; a file URI is decoded to a plain path,
                // so "%20" becomes a space.
                if (scheme == null || scheme.equals("file")) {
                    player.setDataSource(scheme == null ? dataSource : Util.urlDecoding(uri.getEncodedPath(), "UTF-8"));
                } else if (userAgent != null && (scheme.equals("http") || scheme.equals("https"))) {
                    // The User-Agent header is sent only for http and https and only when one was
                    // set; other schemes take the plain Uri call.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", userAgent);
                    player.setDataSource(context, uri, headers);
                } else {
                    player.setDataSource(context, uri);
                }
            } catch (IOException | IllegalArgumentException | SecurityException e) {
                // Kept rather than thrown so the failure follows prepareAsync's asynchronous error
                // path.
                openError = e;
                lastError = e.getMessage();
            }
        }

        @Override
        public void prepareAsync() {
            if (openError != null) {
                // An IOException becomes MEDIA_ERROR_IO as extra, any other failure
                // MEDIA_ERROR_UNSUPPORTED; what is MEDIA_ERROR_UNKNOWN in both cases.
                final int extra = openError instanceof IOException ? android.media.MediaPlayer.MEDIA_ERROR_IO : android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                // Posted rather than called, so the error arrives after prepareAsync returns, as a
                // platform error would, and after the facade has set INFO_OPENING.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A release before the task runs drops the report; release also clears the
                        // handler.
                        if (!released && errorListener != null)
                            errorListener.onError(SystemPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
                    }
                });
                return;
            }
            player.prepareAsync();
        }

        @Override
        public void prepare() throws IllegalStateException, IOException {
            // Only a stored IOException is rethrown here. Unlike the asynchronous path, this
            // neither adds queued subtitle files nor tells any listener.
            if (openError instanceof IOException)
                throw (IOException) openError;
            player.prepare();
            prepared = true;
            mediaType = detectMediaType();
        }

        @Override
        public void start() {
            // Before prepare or after release the call is ignored without an exception.
            if (!canControl())
                return;
            player.start();
            started = true;
            // Applied after start because setPlaybackRate only applies the rate while playing; a
            // rate set while paused takes effect here.
            applyRate();
            startPlayClock();
            notifyInfo(INFO_PLAYING, 0);
        }

        @Override
        public void pause() {
            if (!canControl())
                return;
            player.pause();
            stopPlayClock();
            notifyInfo(INFO_PAUSED, 0);
        }

        @Override
        public void stop() {
            if (!canControl())
                return;
            player.stop();
            // After stop the platform player needs a new prepare, so every control call is ignored
            // until then.
            prepared = false;
            started = false;
            stopPlayClock();
            notifyInfo(INFO_STOPPED, 0);
        }

        @Override
        public void release() {
            // A second call returns at once.
            if (released)
                return;
            released = true;
            prepared = false;
            handler.removeCallbacksAndMessages(null);
            player.release();
        }

        @Override
        public void reset() {
            if (released)
                return;
            // Listeners and settings such as rate, volume and queued subtitle files stay; only the
            // opened media is cleared.
            player.reset();
            prepared = false;
            started = false;
            openError = null;
            mediaType = 0;
        }

        @Override
        public boolean isPlaying() {
            return canControl() && player.isPlaying();
        }

        @Override
        public double getCurrentPosition() {
            return canControl() ? player.getCurrentPosition() : 0;
        }

        @Override
        public double getDuration() {
            // The platform gives -1 when the duration is unknown; it is clamped to 0.
            return canControl() ? Math.max(0, player.getDuration()) : 0;
        }

        @Override
        public void seekTo(double position) {
            // Milliseconds are truncated to int: 1234.9 seeks to 1234.
            if (canControl())
                player.seekTo((int) position);
        }

        /**
         * Without room on either side the seek lands exactly on the position; otherwise on the
         * nearest sync frame.
         */
        @Override
        public void seekTo(double position, double fastForwardRange, double fastBackwardRange) {
            if (!canControl())
                return;
            // SEEK_CLOSEST exists from API 26; below that even an exact request takes the plain
            // seek.
            if (Build.VERSION.SDK_INT >= 26 && fastForwardRange == 0 && fastBackwardRange == 0)
                player.seekTo((long) position, android.media.MediaPlayer.SEEK_CLOSEST);
            else
                player.seekTo((int) position);
        }

        @Override
        public int getVideoWidth() {
            return canControl() ? player.getVideoWidth() : 0;
        }

        @Override
        public int getVideoHeight() {
            return canControl() ? player.getVideoHeight() : 0;
        }

        @Override
        public int getFrameWidth() {
            return getVideoWidth();
        }

        @Override
        public int getFrameHeight() {
            return getVideoHeight();
        }

        @Override
        public int getMediaType() {
            return mediaType;
        }

        @Override
        public void setDisplay(SurfaceHolder sh) {
            if (!released)
                player.setDisplay(sh);
        }

        @Override
        public void setSurface(Surface surface) {
            if (!released)
                player.setSurface(surface);
        }

        @Override
        public void setSurfaceChanged(Surface surface, int width, int height) {
            // Width and height are not used by this engine.
            setSurface(surface);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setDisplay(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detaches the display so the player stops drawing to a surface that is gone.
            setDisplay(null);
        }

        @Override
        public void setLooping(boolean flag) {
            if (!released)
                player.setLooping(flag);
        }

        @Override
        public boolean isLooping() {
            return !released && player.isLooping();
        }

        /**
         * The rate is applied while playing; a paused player takes it when it starts.
         */
        @Override
        public void setPlaybackRate(double rate) {
            // Zero or negative rates are ignored, as is the current rate, and no info is raised
            // for them.
            if (rate <= 0 || rate == this.rate)
                return;
            this.rate = rate;
            if (isPlaying())
                applyRate();
            // Raised once the new value is stored, also while paused.
            notifyInfo(INFO_RATE_CHANGED, 0);
        }

        private void applyRate() {
            // PlaybackParams exist from API 23; on earlier devices the rate is only stored.
            if (Build.VERSION.SDK_INT >= 23 && canControl()) {
                try {
                    PlaybackParams params = player.getPlaybackParams();
                    // The current params are reused so only the speed changes; a speed the
                    // platform refuses throws and ends up in lastError.
                    player.setPlaybackParams((params != null ? params : new PlaybackParams()).setSpeed((float) rate));
                } catch (IllegalStateException | IllegalArgumentException e) {
                    lastError = e.getMessage();
                }
            }
        }

        @Override
        public double getPlaybackRate() {
            return rate;
        }

        @Override
        public double getVolume() {
            return volume;
        }

        @Override
        public void setVolume(double volume) {
            // Clamped to 0..1: 1.4 is stored as 1.0, -0.2 as 0.
            this.volume = Math.max(0, Math.min(1, volume));
            applyVolume();
        }

        @Override
        public void setStreamVolume(double volume) {
            setVolume(volume);
        }

        /**
         * The system player cannot amplify: the boost scales the volume up to full level.
         */
        private void applyVolume() {
            if (released)
                return;
            // Volume 0.5 with boost 1.5 gives 0.75; volume 0.8 with boost 2 gives 1.6, capped at
            // 1.0.
            float level = (float) Math.min(1.0, volume * audioBoost);
            player.setVolume(level, level);
        }

        @Override
        public double getAudioBoost() {
            return audioBoost;
        }

        @Override
        public void setAudioBoost(double boost) {
            if (boost == audioBoost)
                return;
            audioBoost = boost;
            applyVolume();
            notifyInfo(INFO_AUDIO_BOOST_CHANGED, 0);
        }

        @Override
        public double getAudioDelayTime() {
            return audioDelay;
        }

        /**
         * The system player has no audio delay of its own; the value is kept for the settings.
         */
        @Override
        public void setAudioDelayTime(double delay) {
            if (delay == audioDelay)
                return;
            audioDelay = delay;
            notifyInfo(INFO_AUDIO_DELAY_CHANGED, 0);
        }

        @Override
        public ArrayList<TrackInfo> getTrackInfo() {
            ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
            // Empty before prepare or after release, so the index checks in selectTrack and
            // deselectTrack fail then.
            if (!canControl())
                return tracks;
            android.media.MediaPlayer.TrackInfo[] infos;
            // Caught so callers always get a list, even when the platform call throws in its
            // current state.
            try {
                infos = player.getTrackInfo();
            } catch (RuntimeException e) {
                return tracks;
            }
            if (infos == null)
                return tracks;
            for (android.media.MediaPlayer.TrackInfo info : infos) {
                int type;
                switch (info.getTrackType()) {
                    case android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                        type = TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
                        break;
                    case android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                        type = TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
                        break;
                    case android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                    // Timed text and subtitle tracks are both reported as subtitles.
                    case android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                        type = TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;
                        break;
                    default:
                        type = TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
                        break;
                }
                HashMap<String, String> format = new HashMap<String, String>();
                String name = "Unknown";
                MediaFormat mediaFormat = info.getFormat();
                if (mediaFormat != null) {
                    String mime = mediaFormat.containsKey(MediaFormat.KEY_MIME) ? mediaFormat.getString(MediaFormat.KEY_MIME) : null;
                    if (mime != null) {
                        // "audio/ac3" gives AC3, "audio/vnd.dts" gives DTS
                        name = mime.substring(mime.indexOf('/') + 1).replace("vnd.", "").toUpperCase(Locale.ENGLISH);
                        format.put("mime", mime);
                    }
                    if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH))
                        format.put("width", String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_WIDTH)));
                    if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT))
                        format.put("height", String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)));
                    if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        format.put("sampleRate", String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)));
                    if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                        format.put("channel", String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
                }
                // Every track is added, unknown ones too, so list positions stay equal to the
                // platform's track indexes used by selectTrack and deselectTrack.
                tracks.add(new TrackInfo(type, format, name, 0, info.getLanguage(), true));
            }
            return tracks;
        }

        @Override
        public int getTrackCount() {
            return getTrackInfo().size();
        }

        private int selectedTrack(int type) {
            // getSelectedTrack exists from API 21; below that nothing is reported selected.
            if (!canControl() || Build.VERSION.SDK_INT < 21)
                return -1;
            try {
                return player.getSelectedTrack(type);
            } catch (RuntimeException e) {
                return -1;
            }
        }

        @Override
        public int getSelectedAudioStreamIndex() {
            return selectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }

        @Override
        public int getSelectedVideoStreamIndex() {
            return selectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
        }

        int getSelectedTrack(int trackType) {
            if (trackType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                return getSelectedAudioStreamIndex();
            if (trackType == TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                return getSelectedVideoStreamIndex();
            if (trackType != TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                return -1;
            // Timed text is asked first; the subtitle type is tried only when no timed text track
            // is selected.
            int text = selectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            return text != -1 ? text : selectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
        }

        @Override
        public int getCurrentAudioStreamIndex() {
            return getSelectedAudioStreamIndex();
        }

        @Override
        public int getCurrentVideoStreamIndex() {
            return getSelectedVideoStreamIndex();
        }

        /**
         * Selects a track by its index in getTrackInfo and tells the listener of its kind.
         */
        @Override
        public void selectTrack(int index) {
            ArrayList<TrackInfo> tracks = getTrackInfo();
            // Bounds come from getTrackInfo, so an index past the list, or any call before
            // prepare, is ignored.
            if (index < 0 || index >= tracks.size())
                return;
            try {
                player.selectTrack(index);
            } catch (RuntimeException e) {
                lastError = e.getMessage();
                return;
            }
            // The type comes from the list read before the switch; only the listener for that kind
            // is told.
            int type = tracks.get(index).getTrackType();
            if (type == TrackInfo.MEDIA_TRACK_TYPE_AUDIO && audioStreamChangedListener != null)
                audioStreamChangedListener.onAudioStreamChanged(this, index);
            else if (type == TrackInfo.MEDIA_TRACK_TYPE_VIDEO && videoStreamChangedListener != null)
                videoStreamChangedListener.onVideoStreamChanged(this, index);
            else if (type == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE && subtitleTrackSelectedListener != null)
                subtitleTrackSelectedListener.onSubtitleTrackSelected(index, true);
        }

        @Override
        public void deselectTrack(int index) {
            ArrayList<TrackInfo> tracks = getTrackInfo();
            if (index < 0 || index >= tracks.size())
                return;
            try {
                player.deselectTrack(index);
            } catch (RuntimeException e) {
                lastError = e.getMessage();
                return;
            }
            // Only subtitle tracks notify, with enabled false.
            if (tracks.get(index).getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE && subtitleTrackSelectedListener != null)
                subtitleTrackSelectedListener.onSubtitleTrackSelected(index, false);
        }

        private void selectNthTrack(int type, int n) {
            ArrayList<TrackInfo> tracks = getTrackInfo();
            // n counts tracks of one type only: with [video, audio, audio], n=1 for audio selects
            // list index 2. An n past the last track of that type does nothing.
            for (int i = 0, count = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getTrackType() != type)
                    continue;
                if (count++ == n) {
                    selectTrack(i);
                    return;
                }
            }
        }

        @Override
        public void selectAudioTrack(int index) {
            selectNthTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, index);
        }

        @Override
        public void selectVideoTrack(int index) {
            selectNthTrack(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, index);
        }

        @Override
        public void selectSubtitleTrack(int index, boolean subtitleEnabled) {
            if (subtitleEnabled)
                selectTrack(index);
            else
                deselectTrack(index);
        }

        void addTimedTextSource(String path, String language, String mimeType) {
            timedTextSources.add(new String[]{path, language, mimeType});
            // Before prepare the file waits in the queue and is added in onPrepared; after prepare
            // it is added at once.
            if (prepared)
                addPendingTimedTextSources();
        }

        /**
         * The system player keeps a track once added: a removed file's track is deselected.
         */
        void removeTimedTextSource(String path) {
            for (int i = timedTextSources.size() - 1; i >= 0; i--) {
                // Walks backwards so removing an entry does not skip the next; every queued entry
                // with that path goes.
                if (timedTextSources.get(i)[0].equals(path))
                    timedTextSources.remove(i);
            }
            // Only files that already became tracks are found here.
            Integer track = timedTextTracks.remove(path);
            if (track != null)
                deselectTrack(track);
        }

        /**
         * The system player reads SubRip only, in UTF-8: a file in another charset is handed over
         * as a UTF-8 copy. Each added subtitle is selected.
         */
        private void addPendingTimedTextSources() {
            for (String[] source : timedTextSources) {
                // Untyped and non-SubRip sources are dropped, not kept, since the queue is cleared
                // at the end.
                if (source[2] == null || !source[2].equals(android.media.MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP))
                    continue;
                // A file URI becomes a decoded path; a string that is not a readable local file is
                // skipped by the next check.
                String path = stripQuery(source[0]);
                if (path.startsWith("file://"))
                    path = Util.urlDecoding(Uri.parse(path).getEncodedPath(), "UTF-8");
                if (!new File(path).canRead())
                    continue;
                try {
                    player.addTimedTextSource(utf8Copy(path), source[2]);
                    // The new track is taken to be the last subtitle track in the list; it is
                    // selected and recorded.
                    ArrayList<TrackInfo> tracks = getTrackInfo();
                    for (int i = tracks.size() - 1; i >= 0; i--) {
                        if (tracks.get(i).getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                            selectTrack(i);
                            // Keyed by source[0], the path as it was given, so
                            // removeTimedTextSource must receive that same string.
                            timedTextTracks.put(source[0], i);
                            break;
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    lastError = e.getMessage();
                }
            }
            // Everything queued is dropped, added or not, so a failed file is not retried.
            timedTextSources.clear();
        }

        private String utf8Copy(String path) throws IOException {
            String charset = facade.getTimedTextCharset();
            // No copy when the charset is unset, "auto" or UTF-8; the file is used as is.
            if (charset == null || charset.equalsIgnoreCase("auto") || charset.equalsIgnoreCase("UTF-8"))
                return path;
            // The name comes from the path's hash, so the same path reuses and overwrites one
            // cache file.
            File copy = new File(context.getCacheDir(), "subtitle-" + Integer.toHexString(path.hashCode()) + ".srt");
            // Decodes with the chosen charset and writes UTF-8; an unknown charset name throws,
            // and the caller records it in lastError.
            try (Reader in = new InputStreamReader(new FileInputStream(path), charset);
                 Writer out = new OutputStreamWriter(new FileOutputStream(copy), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
            return copy.getPath();
        }

        @Override
        public void addSubtitle(Subtitle subtitle) {
            subtitles.add(subtitle);
        }

        @Override
        public void removeSubtitle(Subtitle subtitle) {
            subtitles.remove(subtitle);
        }

        @Override
        public List<Subtitle> getSubtitles() {
            // Returns the live list, not a copy; the facade copies it before removing from it.
            return subtitles;
        }

        @Override
        public Subtitle getEmbeddedSubtitle() {
            return null;
        }

        /**
         * The cover art stored in a local audio file.
         */
        @Override
        public Bitmap getAttachedPicture() {
            // After the first lookup the cached result, possibly null, is returned; non-audio
            // media and a missing source return the field without a lookup.
            if (attachedPictureRead || mediaType != 2 || dataSource == null)
                return attachedPicture;
            attachedPictureRead = true;
            String path = stripQuery(dataSource);
            if (path.startsWith("file://"))
                path = Util.urlDecoding(Uri.parse(path).getEncodedPath(), "UTF-8");
            // A remote or unreadable path gives null, and the flag set above stops later attempts.
            if (!new File(path).canRead())
                return null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture != null)
                    attachedPicture = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            } catch (RuntimeException e) {
                lastError = e.getMessage();
            } finally {
                // In finally so the retriever is freed even when reading fails; its own failure
                // only lands in lastError.
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    lastError = e.getMessage();
                }
            }
            return attachedPicture;
        }

        @Override
        public String getLyrics() {
            return null;
        }

        @Override
        public Bitmap getSnapshot() {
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
        public void setEnabledEmbeddedSubtitleFonts(boolean fontsEnabled) {
            embeddedSubtitleFonts = fontsEnabled;
        }

        /**
         * The system player picks its decoders itself.
         */
        @Override
        public void setHardwareVideoDecodingEnabled(boolean hardwareEnabled) {
        }

        @Override
        public boolean isHardwareVideoDecodingEnabled() {
            return true;
        }

        @Override
        public boolean isHardwareVideoDecodingAvailable() {
            return false;
        }

        @Override
        public void setHardwareCodecEnabled(String codecName, boolean enabled) {
            hardwareCodecs.put(codecName, enabled);
        }

        @Override
        public boolean getHardwareCodecEnabled(String codecName) {
            Boolean enabled = hardwareCodecs.get(codecName);
            // A stored choice wins; otherwise the device check decides, so "hevc" reads true on a
            // device with a hardware HEVC decoder until set false.
            return enabled != null ? enabled : isHardwareCodecAvailableNative(codecName);
        }

        @Override
        public void setNetworkCacheSize(int cacheSize) {
        }

        @Override
        public double getNetworkBufferTime() {
            return networkBufferTime;
        }

        @Override
        public void setNetworkBufferTime(double bufferTime) {
            networkBufferTime = bufferTime;
        }

        @Override
        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * Milliseconds spent playing.
         */
        @Override
        public double getPlayTime() {
            // Adds the running stretch: 5000 ms stored plus a stretch started 2000 ms ago gives
            // 7000.
            return playTime + (playStartTime != 0 ? System.currentTimeMillis() - playStartTime : 0);
        }

        /**
         * Milliseconds of media played: the time spent playing at the playback rate.
         */
        @Override
        public double getRealPlayTime() {
            // Scales all time played by the current rate: 10000 ms at rate 1.5 gives 15000, even
            // if part was played at another rate.
            return getPlayTime() * rate;
        }

        @Override
        public String getDecoderName() {
            return "MediaPlayer";
        }

        @Override
        public String getLastError() {
            return lastError;
        }

        @Override
        public String getFileHash() {
            return null;
        }

        @Override
        public HashMap<String, Object> getB2BServiceSettings() {
            return null;
        }

        @Override
        public boolean isFullyStyledAss() {
            return fullyStyledAss;
        }

        @Override
        public void setFullyStyledAss(boolean fullyStyledAss) {
            this.fullyStyledAss = fullyStyledAss;
        }

        @Override
        public void scrubToTime(double time) {
            // Ranges of 1 rule out the exact SEEK_CLOSEST path, so scrubbing takes the faster
            // plain seek.
            seekTo(time, 1, 1);
        }

        @Override
        public void startScrubbing() {
        }

        @Override
        public boolean isScrubbing() {
            // The facade owns the scrubbing state; this engine keeps none.
            return facade.isScrubbing();
        }

        @Override
        public void stopScrubbing() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
            preparedListener = listener;
        }

        @Override
        public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
            completionListener = listener;
        }

        @Override
        public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
            errorListener = listener;
        }

        @Override
        public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
            infoListener = listener;
        }

        @Override
        public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
            videoSizeChangedListener = listener;
        }

        @Override
        public void setOnSubtitleTrackSelectedListener(IMediaPlayer.OnSubtitleTrackSelectedListener listener) {
            subtitleTrackSelectedListener = listener;
        }

        @Override
        public void setOnAudioStreamChangedListener(IMediaPlayer.OnAudioStreamChangedListener listener) {
            audioStreamChangedListener = listener;
        }

        @Override
        public void setOnVideoStreamChangedListener(IMediaPlayer.OnVideoStreamChangedListener listener) {
            videoStreamChangedListener = listener;
        }

        /**
         * The listener is not kept, so no decoder change is reported from this engine.
         */
        @Override
        public void setOnVideoDecoderChangedListener(IMediaPlayer.OnVideoDecoderChangedListener listener) {
        }

        @Override
        public void setOnFontCacheUpdateListener(IMediaPlayer.OnFontCacheUpdateListener listener) {
        }
    }
}
