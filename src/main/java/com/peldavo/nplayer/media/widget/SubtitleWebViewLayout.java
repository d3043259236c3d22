/*
 * Runs a subtitle layer made of two stacked, full-size SMIView children, with one shown at a time
 * through currentView, and turns touches into subtitle gestures. A one-finger horizontal drag or a
 * fling slides the current view off screen and the other view in, and tells the seek listener to
 * move to the next or previous subtitle. A vertical drag moves the shared anchor position, a
 * two-finger pinch rescales text on both views, and taps and long presses go to listeners. Style
 * setters store each value in a field and push it to both views. refresh rebuilds the views
 * through release and initWebViews and then replays the stored text; after release, the methods
 * that use the views need initWebViews to run first.
 */
package com.peldavo.nplayer.media.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.utils.Logger;

/**
 * Gesture state lives in fields that carry across the events of one touch sequence; up and cancel
 * reset most of it.
 */
public class SubtitleWebViewLayout extends ISubtitleLayout {
    private static final String TAG = SubtitleWebViewLayout.class.getSimpleName();

    /**
     * After initWebViews this is always firstView or secondView: the view that receives text and
     * hit tests. It is null after release, and onTouchEvent then ignores touches.
     */
    private SMIView currentView;

    private SMIView firstView;
    private SMIView secondView;

    private ISubtitleLayout.OnSeekToSubtitlePosListener seekListener;
    private ISubtitleLayout.OnSubtitleSizeChangedListener sizeChangedListener;
    private ISubtitleLayout.OnSubtitlePositionChangedListener positionChangedListener;
    private ISubtitleLayout.OnSubtitleLongPressListener longPressListener;
    private ISubtitleLayout.OnSubtitleViewModifyListener modifyListener;
    private ISubtitleLayout.OnSubtitleClickListener clickListener;

    private GestureDetector gestureDetector;

    /**
     * Text size captured when a pinch starts. Each pinch step scales from this value, so sizes do
     * not compound from move to move.
     */
    private double baseTextSize;

    /**
     * Anchor as a fraction of the view height, shared by both views and reapplied on every
     * setText.
     */
    private float position;
    /**
     * Last non-null text passed to setText, which refresh replays on the new views.
     */
    private String text;

    /**
     * False while a slide animation runs. A drag slide and a fling in the same gesture can both
     * call slideSubtitle, and this flag drops the second call until onAnimationEnd.
     */
    private boolean animationReady = true;
    private boolean pressedOnSubtitle = false;
    private boolean scaling = false;
    private boolean verticalDrag = false;

    private double initialPinchDistance;
    private double lastPinchDistance = 0;
    private PointF downPoint;
    private PointF lastPoint;

    /**
     * True from a down until a drag first reports onStart. It makes drag onStart fire at most once
     * per gesture and keeps the drag direction open until then.
     */
    private boolean pendingStart = false;
    private boolean seekable = true;

    private Handler handler = new Handler();

    private boolean backgroundSubtitle = false;
    private boolean blurEffectSubtitle = true;
    private boolean guideLineEffectSubtitle = false;
    private boolean shadowEffectSubtitle = true;

    private int lineSpacing = 100;
    private int subtitleColor = 0xffffff;
    private boolean drillMode = false;

    /**
     * Euclidean distance between two points, e.g. (0,0) and (3,4) give 5.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        double x = Math.abs(x2 - x1);
        double y = Math.abs(y2 - y1);
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Asks the current view to refresh after a pinch has changed the text size.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getSubtitleInfo() {
        currentView.refresh();
    }

    public SubtitleWebViewLayout(Context context) {
        super(context);
        this.initLayout();
    }

    public SubtitleWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout();
    }

    /**
     * The gesture detector must exist before any touch arrives. The transparent background lets
     * whatever is beneath the layer show through.
     */
    private void initLayout() {
        Logger.logError(TAG, "SubtitleWebViewLayout init");
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        setBackgroundColor(Color.TRANSPARENT);
        initWebViews();
    }

    private SMIView createWebView() {
        SMIView webView = new SMIView(getContext());
        webView.setFocusable(false);
        return webView;
    }

    /**
     * Adds two full-size children; the second one added draws above the first. The first becomes
     * current and visible, and both get the saved font size so either side of a slide shows the
     * same size.
     */
    public void initWebViews() {
        firstView = createWebView();
        secondView = createWebView();

        addView(firstView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(secondView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        Logger.logError(TAG, "SubtitleWebViewLayout initwebView : " + getHeight());

        currentView = firstView;
        currentView.setVisibility(VISIBLE);
        secondView.setVisibility(INVISIBLE);
        secondView.invalidate();
        secondView.requestLayout();

        double textSize = (double) AppSettings2.getSubtitleFontSize(getContext());

        firstView.setTextSize(textSize);
        secondView.setTextSize(textSize);
    }

    /**
     * Removes both children and nulls every view reference. Touches return false until
     * initWebViews runs again.
     */
    public void release() {
        removeAllViews();

        firstView = null;
        secondView = null;
        currentView = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Logger.logError(TAG, "onSizeChanged : " + w + " " + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentView == null) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }

        // Pixel threshold a move must pass before it counts as a drag in either direction.
        int skipMinPixel = 10;

        // The detector sees every event first, so fling and long press are detected alongside the
        // manual handling below.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();

        PointF currentPoint;

        // Masking drops the pointer index bits, so a second finger's down and up match the pointer
        // cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger lands here as well, so the pointer count decides between a
            // one-finger press and a pinch. Empty text returns false, and the layer does not claim
            // the gesture.
            case MotionEvent.ACTION_DOWN: {
                String subtitle = currentView.getText();
                if (subtitle == null || subtitle.length() == 0)
                    return false;

                String eventMsg = "ACTION_DOWN : " + currentView.getContentHeight();

                // Each down, including a second finger, clears the press flag. A pinch that starts
                // mid-drag therefore ends the drag.
                pressedOnSubtitle = false;
                pendingStart = true;
                scaling = false;

                // Only a press on the subtitle is tracked. downPoint fixes the drag direction, and
                // lastPoint gives each vertical step its increment.
                if (event.getPointerCount() == 1) {
                    if (currentView.isOnSubtitle(event.getX(), event.getY())) {
                        pressedOnSubtitle = true;
                        pendingStart = true;

                        currentPoint = new PointF(event.getX(), event.getY());

                        downPoint = currentPoint;
                        lastPoint = currentPoint;
                    }
                }
                else if (event.getPointerCount() == 2) {
                    // A pinch needs both fingers over the subtitle and the scalable setting equal
                    // to 1.
                    if (currentView.isOnSubtitle(event.getX(0), event.getY(0)) && currentView.isOnSubtitle(event.getX(1), event.getY(1)) && SettingManager.getSubtitleScalable(getContext()) == 1) {
                        scaling = true;
                        baseTextSize = getTextSize();
                        initialPinchDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                        if (modifyListener != null) {
                            modifyListener.onStart();
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger, including one finger of a pinch, or a cancel ends scaling and
            // dragging; onEnd fires on every up or cancel whether or not onStart was called.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A click needs a press that began on the subtitle, no pinch and no vertical drag;
                // a horizontal slide clears pressedOnSubtitle and so also suppresses it. A cancel
                // never reports a click.
                if (scaling == false && verticalDrag == false && pressedOnSubtitle
                        && (action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL)
                {
                    if (clickListener != null) {
                        clickListener.onClick();
                    }
                }
                pressedOnSubtitle = false;
                scaling = false;
                lastPinchDistance = 0;
                verticalDrag = false;

                if (modifyListener != null) {
                    modifyListener.onEnd();
                }

                break;
            }
            // Move events are handled in three ways: direction is decided while pendingStart
            // holds, then a horizontal slide or vertical drag runs, and two fingers resize.
            case MotionEvent.ACTION_MOVE: {
                String eventMsg = "ACTION_MOVE " + event.getPointerCount();

                if (event.getPointerCount() == 1) {
                    // Example with a down at (100,200): a move to (104,230) gives xDiff 4 < yDiff
                    // 30 ≥ 10, so it is a vertical drag. A move to (130,205) gives 30 > 5, so it
                    // goes on as horizontal. Equal diffs, or a larger diff under 10 px, return
                    // false and wait.
                    if (pendingStart == true && pressedOnSubtitle) {
                        float xDiff = Math.abs(downPoint.x - event.getX());
                        float yDiff = Math.abs(downPoint.y - event.getY());

                        if (xDiff < yDiff)
                        {
                            if (yDiff < skipMinPixel)
                                return false;

                            String subtitleText = currentView.getText();
                            if (subtitleText.length() == 0) {
                                scaling = false;
                                pressedOnSubtitle = false;
                                lastPinchDistance = 0;

                                return false;
                            }
                            verticalDrag = true;
                        }
                        else if (!(xDiff > yDiff) || xDiff < skipMinPixel)
                        {
                            return false;
                        }
                    }
                    if (pressedOnSubtitle && scaling == false) {
                        if (verticalDrag == false) {
                            // A finger that has moved left more than 10 px slides to the next
                            // subtitle, e.g. down x 300 and now 280. If the horizontal drag
                            // setting is not 1, the press stays marked, so lifting the finger
                            // still reports a click.
                            if ((downPoint.x - event.getX()) > skipMinPixel) {
                                if (SettingManager.getSubtitleHorizontalDragMode(getContext()) != 1) {
                                    break;
                                }
                                if (pendingStart) {
                                    if (modifyListener != null) {
                                        modifyListener.onStart();
                                    }
                                    pendingStart = false;
                                }
                                slideSubtitle(true);
                            } else if ((downPoint.x - event.getX()) < -skipMinPixel) {
                                if (SettingManager.getSubtitleHorizontalDragMode(getContext()) != 1) {
                                    break;
                                }
                                if (pendingStart) {
                                    if (modifyListener != null) {
                                        modifyListener.onStart();
                                    }
                                    pendingStart = false;
                                }
                                slideSubtitle(false);
                            }
                            else {
                                break;
                            }
                            // Clearing the press allows one slide per gesture and suppresses the
                            // click on up.
                            pressedOnSubtitle = false;
                        } else {
                            if (SettingManager.getSubtitleVerticalDragMode(getContext()) != 1) {
                                break;
                            }
                            if (pendingStart) {
                                if (modifyListener != null) {
                                    modifyListener.onStart();
                                }
                                pendingStart = false;
                            }
                            // Moving the finger up raises the position by the moved distance over
                            // the view height. For example, with height 1000 a 50 px rise adds
                            // 0.05.
                            float newPosition = currentView.getPosition() + ((lastPoint.y - event.getY()) / currentView.getHeight());
                            setSubtitlePosition(newPosition);

                            if (positionChangedListener != null) {
                                positionChangedListener.onPostionChanged(newPosition);
                            }

                            // Only the step since the last move is added, so the drag does not
                            // accumulate twice.
                            currentPoint = new PointF(event.getX(), event.getY());

                            lastPoint = currentPoint;
                        }
                    }
                }
                else if (event.getPointerCount() == 2) {
                    if (scaling) {
                        resizeSubtitle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming here only while a subtitle press or
        // pinch is active.
        return pressedOnSubtitle || scaling;
    }

    /**
     * The first pinch move after lastPinchDistance was reset only records the distance. Later
     * moves set size = base × current / initial distance, e.g. base 20, 200 px start, 300 px now
     * gives 30. Both views are resized only when the distance actually changed.
     */
    private void resizeSubtitle(float x1, float y1, float x2, float y2) {
        double pinchDistance = distance(x1, y1, x2, y2);

        if (lastPinchDistance == 0) {
            lastPinchDistance = pinchDistance;
            return;
        }

        // Fingers that started at the same point would divide by zero.
        if (initialPinchDistance == 0) return;
        currentView.getTextSize();

        double textSize = baseTextSize * (pinchDistance / initialPinchDistance);

        Logger.logError(TAG, "resizeSubtitle : " + textSize);


        if (lastPinchDistance < pinchDistance || lastPinchDistance > pinchDistance) {
            firstView.setTextSize(textSize);
            secondView.setTextSize(textSize);
        }

        if (this.sizeChangedListener != null) {
            this.sizeChangedListener.onSizeChanged(currentView.getTextSize());
        }

        lastPinchDistance = pinchDistance;

        getSubtitleInfo();
    }

    /**
     * Returning true from onDown lets the detector keep tracking, so it can later report fling and
     * long press.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A fling counts when it travels more than 100 px horizontally, less than 100 px
         * vertically, and faster than 200 px/s horizontally. A leftward fling goes to the next
         * subtitle. These checks ignore the drag settings; slideSubtitle still applies its
         * seekable and animationReady gates.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            String.format("onFling x %f    y %f", velocityX, velocityY);

            // check if user swiped to the left
            if (e1.getX() - e2.getX() > 100 && Math.abs(e2.getY() - e1.getY()) < 100 && Math.abs(velocityX) > 200) {
                slideSubtitle(true);
            }
            // check if user swiped to the right
            else if (e2.getX() - e1.getX() > 100 && Math.abs(e2.getY() - e1.getY()) < 100 && Math.abs(velocityX) > 200) {
                slideSubtitle(false);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // The long press is reported only when it lands over the current view's subtitle.
            if (currentView.isOnSubtitle(e.getX(), e.getY())) {
                if (longPressListener != null) {
                    longPressListener.onLongPress(e);
                }
            }

        }
    }

    /**
     * The outgoing view moves one screen width in the slide direction while the other enters from
     * the opposite side, both over 500 ms with deceleration. With isRight it moves to −width and
     * the incoming view starts at +width. Fill-after keeps the final offsets.
     */
    private void slideSubtitle(final boolean isRight) {
        if (!seekable) {
            return;
        }


        if (!animationReady) {
            return;
        }

        // Cleared before either animation starts, so further calls are dropped until the incoming
        // animation ends.
        animationReady = false;

        // Both views must be visible for the incoming view to be seen during the transition.
        firstView.setVisibility(VISIBLE);
        secondView.setVisibility(VISIBLE);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The offset uses the full display width, not the layout's own width.
        int numPixels = metrics.widthPixels;
        TranslateAnimation animation;

        if (isRight) {
            animation = new TranslateAnimation(0, -numPixels, 0, 0);
        } else {
            animation = new TranslateAnimation(0, numPixels, 0, 0);
        }

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500);
        animation.setFillBefore(true);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        currentView.startAnimation(animation);

        numPixels = metrics.widthPixels;

        if (isRight) {
            animation = new TranslateAnimation(numPixels, 0, 0, 0);
        } else {
            animation = new TranslateAnimation(-numPixels, 0, 0, 0);
        }

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500);
        animation.setFillBefore(true);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The seek callback fires when the incoming view starts moving: isRight asks for
                // the next subtitle and false for the previous one.
                if (seekListener != null) {
                    if (isRight) {
                        seekListener.onWillSeekToNextSubtitlePos();
                    } else {
                        seekListener.onWillSeekToPreviousSubtitlePos();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // By now currentView names the incoming view. The other one is emptied and hidden,
                // so only the incoming view stays shown.
                if (currentView == firstView) {
                    secondView.setText("");
                    firstView.setVisibility(VISIBLE);
                    secondView.setVisibility(INVISIBLE);
                } else {
                    firstView.setText("");
                    firstView.setVisibility(INVISIBLE);
                    secondView.setVisibility(VISIBLE);
                }

                animationReady = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // currentView is switched and then cleared, so the incoming view stays blank until setText
        // supplies new text.
        if (currentView == firstView) {
            currentView = secondView;
            currentView.startAnimation(animation);
        } else {
            currentView = firstView;
            currentView.startAnimation(animation);
        }

        currentView.setText("");
    }

    /**
     * Anchors above 1 reset to 0, e.g. 1.2 becomes 0. Values up to 1, including negatives, pass
     * through unchanged, and both views get the same anchor.
     */
    private void setSubtitlePosition(float anchor) {
        if (anchor > 1.0f) {
            anchor = 0;
        }

        position = anchor;

        secondView.setPosition(anchor);
        firstView.setPosition(position);

        String logString = "setSubtitlePosition : " + position;
    }

    /**
     * The rebuilt views get the saved font size from initWebViews. setText is posted to the
     * handler, so it runs after this call returns, once the new children are attached, and it also
     * reapplies the position.
     */
    @Override
    public void refresh() {
        release();
        initWebViews();

        handler.post(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });

        Logger.logError(TAG, "subtitlewebviewlayout refresh : " + text);
    }

    @Override
    public void setText(String text) {
        // Null leaves the previous text in place, while an empty string is accepted and shown.
        if (text == null) {
            return;
        }

        Logger.logError(TAG, "setText : " + text + " ");

        currentView.setVisibility(VISIBLE);
        currentView.setText(text);
        this.text = text;

        currentView.requestLayout();
        currentView.invalidate();
        // Reapplying the anchor keeps new text at the stored position.
        setSubtitlePosition(position);
    }

    @Override
    public int getLineSpacing() {
        return lineSpacing;
    }

    @Override
    public float getPosition() {
        return position;
    }

    @Override
    public int getSubtitleColor() {
        return subtitleColor;
    }

    @Override
    public double getTextSize() {
        // Both views are always resized together, so the first view's size stands for both.
        return firstView.getTextSize();
    }

    @Override
    public boolean isBackgroundSubtitle() {
        return backgroundSubtitle;
    }

    @Override
    public boolean isBlurEffectSubtitle() {
        return blurEffectSubtitle;
    }

    @Override
    public boolean isDrillMode() {
        return drillMode;
    }

    @Override
    public boolean isGuideLineEffectSubtitle() {
        return guideLineEffectSubtitle;
    }

    @Override
    public boolean isShadowEffectSubtitle() {
        return shadowEffectSubtitle;
    }

    /**
     * The null checks let style setters run after release. The field still stores the value for
     * callers that read it back.
     */
    @Override
    public void setBackgroundSubtitle(boolean useBackgroundSubtitle) {
        backgroundSubtitle = useBackgroundSubtitle;

        if (firstView != null) {
            firstView.setTextBackground(useBackgroundSubtitle);
        }
        if (secondView != null) {
            secondView.setTextBackground(useBackgroundSubtitle);
        }
    }

    @Override
    public void setBlurEffectSubtitle(boolean useBlurEffectSubtitle) {
        blurEffectSubtitle = useBlurEffectSubtitle;

        if (firstView != null) {
            firstView.setBlur(useBlurEffectSubtitle);
        }
        if (secondView != null) {
            secondView.setBlur(useBlurEffectSubtitle);
        }
    }

    @Override
    public void setDrillMode(boolean useDrillMode) {
        drillMode = useDrillMode;

        secondView.setDrillMode(useDrillMode);
        firstView.setDrillMode(useDrillMode);

        Logger.logError(TAG, "setDrillMode " + useDrillMode);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void setGuideLineEffectSubtitle(boolean useGuideLineEffectSubtitle) {
        guideLineEffectSubtitle = useGuideLineEffectSubtitle;

        if (firstView != null) {
            firstView.setGuideLine(useGuideLineEffectSubtitle);
        }
        if (secondView != null) {
            secondView.setGuideLine(useGuideLineEffectSubtitle);
        }
    }

    @Override
    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;

        if (firstView != null) {
            firstView.setLineSpacing(lineSpacing);
        }
        if (secondView != null) {
            secondView.setLineSpacing(lineSpacing);
        }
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

    @Override
    public void setPosition(float anchor) {
        // values above 1 are pixel offsets, converted to a fraction of the height
        if (anchor > 1.0f) {
            // Example: with height 800, an anchor of 200 gives 200 × (100/800) / 100 = 0.25.
            // Before layout the height is 0, the float division gives infinity, and
            // setSubtitlePosition turns that into 0.
            anchor = (anchor * (100.0f / getHeight())) / 100.0f;
        }
        setSubtitlePosition(anchor);
    }

    @Override
    public void setSeekable(boolean seekable) {
        // False turns slides from both drag and fling into no-ops. Vertical drag, pinch, click and
        // long press still work.
        this.seekable = seekable;
    }

    @Override
    public void setShadowEffectSubtitle(boolean useShadowEffectSubtitle) {
        shadowEffectSubtitle = useShadowEffectSubtitle;

        if (firstView != null) {
            firstView.setShadow(useShadowEffectSubtitle);
        }
        if (secondView != null) {
            secondView.setShadow(useShadowEffectSubtitle);
        }
    }

    @Override
    public void setSubtitleColor(int subtitleColor) {
        this.subtitleColor = subtitleColor;

        if (firstView != null) {
            firstView.setTextColor(subtitleColor);
        }
        if (secondView != null) {
            secondView.setTextColor(this.subtitleColor);
        }
    }

    @Override
    public void setTextSize(double textSize) {
            // Applied to both views without calling the size listener; only a pinch reports size
            // changes.
            firstView.setTextSize(textSize);
            secondView.setTextSize(textSize);

        if (textSize > 14) {

        }
        else if (textSize == 14) {

        }
        else {

        }

        Logger.logError(TAG, "");
        Logger.logError(TAG, "setTextSize : " + textSize);
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        Logger.logError(TAG, "setTypeface : ");
    }
}
