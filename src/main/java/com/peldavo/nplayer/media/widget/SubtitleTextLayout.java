/*
 * Shows subtitles in one TextView at the bottom centre of this layer, and lets the user move,
 * resize and seek by touch. Each style setter stores its value and reapplies the whole style
 * through applyStyle, which ends in applyPosition; that turns the position fraction into a bottom
 * margin based on the layer's current height. Touches are accepted only if they start on the text.
 * Accepted touches go to a gesture detector for tap, fling and long press and to a scale detector
 * for pinch, while vertical drags are handled directly and cancel the gesture detector. Results go
 * out through whichever listeners are set.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

/**
 * Subtitles in a TextView near the bottom of the layer. A tap on the text reports a click, a
 * horizontal swipe asks to seek to the next (leftward) or previous subtitle, a vertical drag moves
 * it, a pinch resizes it.
 */
public class SubtitleTextLayout extends ISubtitleLayout {
    private final TextView textView;
    /**
     * Fraction of the layer's height between its bottom and the text's bottom; setPosition keeps
     * it within 0 to 1.
     */
    private float position = 0.05f;
    /**
     * Measured in sp; pinching multiplies it.
     */
    private double textSize = 14.0;
    /**
     * Percent of normal line height: 150 gives a line-spacing multiplier of 1.5.
     */
    private int lineSpacing = 100;
    private int subtitleColor = Color.WHITE;
    private boolean backgroundSubtitle = false;
    private boolean blurEffectSubtitle = false;
    private boolean guideLineEffectSubtitle = false;
    private boolean shadowEffectSubtitle = true;
    private boolean drillMode = false;
    private boolean seekable = true;

    private OnSeekToSubtitlePosListener seekListener;
    private OnSubtitleClickListener clickListener;
    private OnSubtitleLongPressListener longPressListener;
    private OnSubtitlePositionChangedListener positionChangedListener;
    private OnSubtitleSizeChangedListener sizeChangedListener;
    private OnSubtitleViewModifyListener modifyListener;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean touching = false;
    private boolean dragging = false;
    private float lastY;

    public SubtitleTextLayout(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(textView, params);
        applyStyle();

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the detector has ruled out a double tap, so the click arrives a
                // short delay after the finger lifts.
                if (clickListener != null)
                    clickListener.onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || !seekable || seekListener == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                // A swipe counts only if it moves at least 100 px sideways and no more than 100 px
                // vertically. For example, x 400 to x 250 (dx -150) asks for the next subtitle.
                if (Math.abs(dx) < 100 || Math.abs(e2.getY() - e1.getY()) > 100)
                    return false;
                if (dx < 0)
                    seekListener.onWillSeekToNextSubtitlePos();
                else
                    seekListener.onWillSeekToPreviousSubtitlePos();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressListener != null)
                    longPressListener.onLongPress(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so the changes compound:
                // size 14 at factor 1.1 becomes 15.4. The listener gets the stored size, which
                // does not change if the product is not positive.
                setTextSize(textSize * detector.getScaleFactor());
                if (sizeChangedListener != null)
                    sizeChangedListener.onSizeChanged(textSize);
                return true;
            }
        });
    }

    private void applyStyle() {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        // The alpha byte is forced to opaque, so 0x00FF00 draws as 0xFF00FF00.
        textView.setTextColor(0xff000000 | subtitleColor);
        textView.setLineSpacing(0, lineSpacing / 100.0f);
        textView.setBackgroundColor(backgroundSubtitle ? Color.argb(128, 0, 0, 0) : Color.TRANSPARENT);
        // The effects have a fixed priority: guide line first, then blur (radius 6), then plain
        // shadow (radius 2). With none set, the shadow is cleared.
        if (guideLineEffectSubtitle)
            textView.setShadowLayer(3, 0, 0, Color.BLACK);
        else if (shadowEffectSubtitle || blurEffectSubtitle)
            textView.setShadowLayer(blurEffectSubtitle ? 6 : 2, 2, 2, Color.BLACK);
        else
            textView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        // Every style change passes through here, so the position is reapplied each time.
        applyPosition();
    }

    private void applyPosition() {
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        // Before the first layout the height is 0, so the margin stays 0 until onSizeChanged
        // reapplies it. At height 1000 and position 0.05 the margin is 50 px.
        params.bottomMargin = (int) (getHeight() * position);
        textView.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted rather than applied here, so the margin change requests a layout after the
        // current pass instead of during it.
        post(new Runnable() {
            @Override
            public void run() {
                applyPosition();
            }
        });
    }

    /**
     * Only touches that start on the subtitle's text are taken.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Rect bounds = new Rect();
                textView.getHitRect(bounds);
                // Returning false on the down gives up the whole gesture, so neither detector sees
                // it and the touch passes to views beneath. Text hidden by drill mode still has
                // text and a hit area, so touches on it are still taken.
                if (textView.getText().length() == 0 || !bounds.contains((int) event.getX(), (int) event.getY()))
                    return false;
                touching = true;
                dragging = false;
                lastY = event.getY();
                if (modifyListener != null)
                    modifyListener.onStart();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only one-finger moves of more than 10 px from the last handled point drag the
                // text, so pinches and small jitter do not move it.
                if (event.getPointerCount() == 1 && getHeight() > 0 && Math.abs(event.getY() - lastY) > 10) {
                    if (!dragging) {
                        // The first drag move sends the gesture detector a copy of this event
                        // marked as cancel, so a pending tap or long press from the same touch
                        // never fires. After that the detector gets no events until the next down
                        // resets dragging.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        gestureDetector.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    dragging = true;
                    // Moving the finger up raises the text: lastY 500 to y 480 on a 1000 px layer
                    // adds 0.02.
                    setPosition(position + (lastY - event.getY()) / getHeight());
                    lastY = event.getY();
                    if (positionChangedListener != null)
                        positionChangedListener.onPostionChanged(position);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching && modifyListener != null)
                    modifyListener.onEnd();
                touching = false;
                break;
        }
        // The scale detector sees every event of an accepted gesture, including during a drag.
        scaleDetector.onTouchEvent(event);
        if (!dragging)
            gestureDetector.onTouchEvent(event);
        return touching;
    }

    @Override
    public void refresh() {
        applyStyle();
    }

    @Override
    public void setText(String text) {
        // Null is ignored, so the previous text stays on screen.
        if (text == null)
            return;
        textView.setText(text);
    }

    @Override
    public int getLineSpacing() {
        return lineSpacing;
    }

    @Override
    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        applyStyle();
    }

    @Override
    public float getPosition() {
        return position;
    }

    /**
     * A value above 1 is a distance in pixels from the bottom.
     */
    @Override
    public void setPosition(float position) {
        // Values over 1 are treated as pixels: 120 on a 1000 px layer becomes 0.12. Before layout
        // the height is 0, so such a value is clamped to 1 instead.
        if (position > 1.0f && getHeight() > 0)
            position = position / getHeight();
        this.position = Math.max(0, Math.min(1, position));
        applyPosition();
    }

    @Override
    public int getSubtitleColor() {
        return subtitleColor;
    }

    @Override
    public void setSubtitleColor(int color) {
        subtitleColor = color;
        applyStyle();
    }

    @Override
    public double getTextSize() {
        return textSize;
    }

    @Override
    public void setTextSize(double textSize) {
        if (textSize <= 0)
            return;
        this.textSize = textSize;
        applyStyle();
    }

    @Override
    public boolean isBackgroundSubtitle() {
        return backgroundSubtitle;
    }

    @Override
    public void setBackgroundSubtitle(boolean background) {
        backgroundSubtitle = background;
        applyStyle();
    }

    @Override
    public boolean isBlurEffectSubtitle() {
        return blurEffectSubtitle;
    }

    @Override
    public void setBlurEffectSubtitle(boolean blur) {
        blurEffectSubtitle = blur;
        applyStyle();
    }

    @Override
    public boolean isDrillMode() {
        return drillMode;
    }

    /**
     * Drill mode hides the subtitle text until it is tapped open again by the caller.
     */
    @Override
    public void setDrillMode(boolean drillMode) {
        this.drillMode = drillMode;
        // Unlike the style setters, this does not call applyStyle. INVISIBLE keeps the view laid
        // out in its place while hiding it.
        textView.setVisibility(drillMode ? INVISIBLE : VISIBLE);
    }

    @Override
    public boolean isGuideLineEffectSubtitle() {
        return guideLineEffectSubtitle;
    }

    @Override
    public void setGuideLineEffectSubtitle(boolean guideLine) {
        guideLineEffectSubtitle = guideLine;
        applyStyle();
    }

    @Override
    public boolean isShadowEffectSubtitle() {
        return shadowEffectSubtitle;
    }

    @Override
    public void setShadowEffectSubtitle(boolean shadow) {
        shadowEffectSubtitle = shadow;
        applyStyle();
    }

    @Override
    public void setSeekable(boolean seekable) {
        // When false, flings no longer report seeks; taps, drags and pinches still work.
        this.seekable = seekable;
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        // Applied straight to the TextView. applyStyle never touches the typeface, so it survives
        // refresh.
        textView.setTypeface(typeface, style);
    }

    @Override
    public void setOnSeekToSubtitlePosListener(OnSeekToSubtitlePosListener listener) {
        seekListener = listener;
    }

    @Override
    public void setOnSubtitleClickListener(OnSubtitleClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setOnSubtitleLongPressListener(OnSubtitleLongPressListener listener) {
        longPressListener = listener;
    }

    @Override
    public void setOnSubtitlePositionChangedListener(OnSubtitlePositionChangedListener listener) {
        positionChangedListener = listener;
    }

    @Override
    public void setOnSubtitleSizeChangedListener(OnSubtitleSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    public void setOnSubtitleViewModifyListener(OnSubtitleViewModifyListener listener) {
        modifyListener = listener;
    }
}
