/*
 * Lets controllers change how a video view presents playback without going through the player:
 * scaling, aspect ratio, mirroring, subtitle and lyric display, drill mode, buffering state and
 * seek preview. Each setter has a getter that reports the current setting. MediaControllerV2's
 * screen button reaches this interface by checking whether its parent view implements it.
 */
package com.peldavo.nplayer.media.widget;

/**
 * What the video view shows besides playback: scaling and aspect ratio, mirroring, subtitle and
 * lyric display, drill mode and seek preview.
 */
public interface IVideoViewControl {
    void setScalingMode(int scalingMode);

    int getScalingMode();

    /**
     * MediaControllerV2's screen button calls this on the view holding the controller, but only
     * when that parent implements this interface.
     */
    void toggleScreen();

    void setAspectRatio(double aspectRatioWidth, double aspectRatioHeight);

    double getAspectRatioWidth();

    double getAspectRatioHeight();

    void setHorizontalMirror(boolean flip, boolean performCommit);

    void setVerticalMirror(boolean flip, boolean performCommit);

    boolean isHorizontalMirror();

    boolean isVerticalMirror();

    boolean useSurfaceView();

    void setShowSubtitle(boolean showSubtitle, boolean embedded);

    boolean isShowSubtitle();

    void showSubtitle(boolean show);

    void setSubtitleFontSize(double fontSize);

    double getSubtitleFontSize();

    void setSubtitleFontPosition(float position);

    float getSubtitleFontPosition();

    int getSubtitleLayoutType();

    void setShowLyrics(boolean showLyrics);

    boolean isShowLyrics();

    boolean isAvaiableLyrics();

    String getLyrics();

    void setDrillMode(boolean enable);

    boolean isDrillMode();

    void setShowDrillModeSubtitle(boolean show);

    boolean isShowDrillModeSubtitle();

    void setMaxDrillCount(int maxDrillCount);

    int getMaxDrillCount();

    void setBuffering(boolean buffering, boolean restoringState);

    boolean isBuffering();

    void beginPreview();

    void endPreview();
}
