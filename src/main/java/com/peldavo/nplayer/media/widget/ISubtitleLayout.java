package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The layer subtitles are drawn on, over the video. Text size is in sp; the position is the
 * height of the subtitle's bottom above the layer's bottom, as a fraction of the layer's height.
 * Touches on the subtitle are reported through the listeners: a tap, a swipe asking to seek to the
 * next or previous subtitle, a drag moving it, a pinch resizing it, a long press.
 */
public abstract class ISubtitleLayout extends FrameLayout {

    public interface OnSeekToSubtitlePosListener {
        void onWillSeekToNextSubtitlePos();

        void onWillSeekToPreviousSubtitlePos();
    }

    public interface OnSubtitleSizeChangedListener {
        void onSizeChanged(double size);
    }

    public interface OnSubtitlePositionChangedListener {
        void onPostionChanged(float position);
    }

    public interface OnSubtitleLongPressListener {
        void onLongPress(MotionEvent event);
    }

    public interface OnSubtitleViewModifyListener {
        void onStart();

        void onEnd();
    }

    public interface OnSubtitleClickListener {
        void onClick();
    }

    public ISubtitleLayout(Context context) {
        super(context);
    }

    public ISubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void refresh();

    public abstract void setText(String text);

    public abstract int getLineSpacing();

    public abstract void setLineSpacing(int lineSpacing);

    public abstract float getPosition();

    public abstract void setPosition(float position);

    public abstract int getSubtitleColor();

    public abstract void setSubtitleColor(int color);

    public abstract double getTextSize();

    public abstract void setTextSize(double textSize);

    public abstract boolean isBackgroundSubtitle();

    public abstract void setBackgroundSubtitle(boolean background);

    public abstract boolean isBlurEffectSubtitle();

    public abstract void setBlurEffectSubtitle(boolean blur);

    public abstract boolean isDrillMode();

    public abstract void setDrillMode(boolean drillMode);

    public abstract boolean isGuideLineEffectSubtitle();

    public abstract void setGuideLineEffectSubtitle(boolean guideLine);

    public abstract boolean isShadowEffectSubtitle();

    public abstract void setShadowEffectSubtitle(boolean shadow);

    public abstract void setSeekable(boolean seekable);

    public abstract void setTypeface(Typeface typeface, int style);

    public abstract void setOnSeekToSubtitlePosListener(OnSeekToSubtitlePosListener listener);

    public abstract void setOnSubtitleClickListener(OnSubtitleClickListener listener);

    public abstract void setOnSubtitleLongPressListener(OnSubtitleLongPressListener listener);

    public abstract void setOnSubtitlePositionChangedListener(OnSubtitlePositionChangedListener listener);

    public abstract void setOnSubtitleSizeChangedListener(OnSubtitleSizeChangedListener listener);

    public abstract void setOnSubtitleViewModifyListener(OnSubtitleViewModifyListener listener);
}
