/*
 * An abstract FrameLayout that fixes what a controls overlay must offer. The host implements three
 * control interfaces and hands them over through setMediaPlayer, setABRepeatControl and
 * setHardwareDecoderControl; it also calls hooks for showing, hiding, locking, info events,
 * scaling, the status bar, and activity pause and resume. MediaPlayerControl covers playback, the
 * play list, tracks, subtitles and audio; ABRepeatControl covers a repeated section between two
 * positions; HardwareDecoderControl covers decoding choices. Events go back to the host through
 * the lock, menu click and close listeners. The class keeps no state of its own, leaving the
 * controls and listeners to subclasses.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.Subtitle;
import com.peldavo.nplayer.media.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's controls: a view laid over the video view (setAnchorView adds it there) that
 * drives the player through MediaPlayerControl and its A-B repeat and decoder controls.
 */
public abstract class IMediaController extends FrameLayout {

    /**
     * Used when building the view in code.
     */
    public IMediaController(Context context) {
        super(context);
    }

    /**
     * Used when inflating from layout XML, which passes the attributes.
     */
    public IMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnLockListener {
        void onLock(boolean lock);
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Playback of the player's play list: transport, position, tracks and subtitles, audio.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        boolean isPlaying();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        double getCurrentPosition();

        double getDuration();

        void seekTo(double position);

        /**
         * Besides the position, this form takes a range for fast forward and one for fast
         * backward.
         */
        void seekTo(double position, double fastForwardRange, double fastBackwardRange);

        double seekToNextSubtitlePos();

        double seekToPreviousSubtitlePos();

        void scrubToTime(double time);

        /**
         * Takes the scrub direction as fastBackward, unlike the no-argument startScrubbing of the
         * engines.
         */
        void startScrubbing(boolean fastBackward);

        void stopScrubbing();

        boolean isScrubbing();

        void doBackward();

        void doForward();

        void doVolumeDown();

        void doVolumeUp();

        void suspendPause();

        void suspendResume();

        /**
         * The play list's order, current item, shuffle state and repeat mode are read through the
         * returned list, while playMediaPlayItem, playNextFile and playPrevFile change what plays.
         */
        MediaPlayerPlayList getMediaPlayerPlayList();

        void playMediaPlayItem(MediaPlayerItem item);

        void playNextFile();

        void playPrevFile();

        void setMediaListRepeat(boolean enable);

        void setShuffle(boolean random);

        void setLooping(boolean loop);

        boolean isLooping();

        int getMediaType();

        int getOpenState();

        int getPlaybackState();

        double getPlayTime();

        double getRealPlayTime();

        double getVideoWidth();

        double getVideoHeight();

        Bitmap getAttachedPicture();

        void selectAudioTrack(int index);

        void selectVideoTrack(int index);

        void selectTrack(int index);

        void deselectTrack(int index);

        /**
         * Unlike the other selectors, this one takes whether subtitles are shown as well as the
         * index.
         */
        void selectSubtitleTrack(int index, boolean enabled);

        ArrayList<TrackInfo> getSubtitleTrackInfos();

        ArrayList<TrackInfo> getTrackInfos();

        /** The index in getTrackInfos of the selected track of a type, or -1. */
        int getSelectedTrack(int trackType);

        /**
         * A subtitle file is added with its language and MIME type and removed again by file name.
         */
        void addTimedTextSource(String subtitleFile, String language, String mimeType);

        void removeTimedTextSource(String fileName);

        List<Subtitle> getSubtitleList();

        void setSubtitleDelay(double delay);

        double getSubtitleDelay();

        void setEnabledEmbeddedSubtitleFonts(boolean enabled);

        void setTTSEnabled(boolean use);

        boolean getTTSEnabled();

        void setPlaybackRate(double rate);

        double getPlaybackRate();

        void setAudioBoost(double boost);

        double getAudioBoost();

        void setAudioDelayTime(double delay);

        double getAudioDelayTime();

        /**
         * setStreamVolume and setVolume are separate settings, and only setVolume has a getter
         * here.
         */
        void setStreamVolume(double volume);

        void setVolume(double volume);

        double getVolume();

        void setSPDIFOutput(boolean use);

        boolean isSPDIFOutput();
    }

    public interface ABRepeatControl {
        /**
         * The mode is set as an int but read back only as a boolean.
         */
        void setABRepeatMode(int mode);

        boolean isABRepeatMode();

        void setABRepeatStartPosition(double position);

        void setABRepeatEndPostion(double position);

        double getABRepeatStartPosition();

        double getABRepeatEndPosition();

        /**
         * The current section comes back as MediaPlayer.ABRepeatInfo, and the listener is
         * MediaPlayer's OnABRepeatListener.
         */
        MediaPlayer.ABRepeatInfo getCurABRepeatInfo();

        void setOnABRepeatListener(MediaPlayer.OnABRepeatListener listener);
    }

    public interface HardwareDecoderControl {
        int getDecoderType();

        String getDecoderName();

        void setHardwareVideoDecodingEnabled(boolean enabled);

        boolean isHardwareVideoDecodingEnabled();

        boolean isHardwareVideoDecodingAvailable();

        boolean getHardwareCodecEnabled(String codec);

        /**
         * Hardware codecs are switched one at a time by codec name, apart from the overall
         * hardware decoding setting.
         */
        void setHardwareCodecEnabled(String codec, boolean enabled);
    }

    /**
     * Each of the three setters hands over one control, so a host may implement them on separate
     * objects.
     */
    public abstract void setMediaPlayer(MediaPlayerControl player);

    public abstract void setABRepeatControl(ABRepeatControl control);

    public abstract void setHardwareDecoderControl(HardwareDecoderControl control);

    /**
     * Adds this controller over the anchor, filling it.
     */
    public abstract void setAnchorView(View anchor);

    public abstract void show();

    public abstract void hide();

    public abstract void close();

    public abstract boolean isPossibleHideUI();

    public abstract boolean isLockUI();

    public abstract void lockUI();

    public abstract void setCurrentTime(double position);

    public abstract void onInfo(MediaPlayerControl player, int what, int extra);

    public abstract void onScalingModeChanged(int scalingMode);

    public abstract void setStatusBarMode(int mode);

    public abstract void onPause();

    public abstract void onResume();

    /**
     * isShowChildeView and hideChildeView pair a query with the matching action.
     */
    public abstract boolean isShowChildeView();

    public abstract void hideChildeView();

    public abstract void updateControlls();

    /**
     * beginPreview and endPreview are declared as a pair.
     */
    public abstract void beginPreview();

    public abstract void endPreview();

    public abstract void setOnLockListener(OnLockListener listener);

    /**
     * The menu uses a plain View.OnClickListener, while lock and close use the interfaces declared
     * above.
     */
    public abstract void setOnMenuClickListener(View.OnClickListener listener);

    public abstract void setOnCloseListener(OnCloseListener listener);
}
