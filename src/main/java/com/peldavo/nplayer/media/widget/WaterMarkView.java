/*
 * Draws one line of text over the video and shows and hides it on a timed cycle. startMarking
 * posts showTask on the handler. showTask makes the text visible, works out where it goes with
 * place, and redraws. When both interval and duration are positive, showTask schedules hideTask,
 * and hideTask schedules the next showTask, so the two alternate until pauseMarking removes both
 * and hides the text. place reads the view's size, or the size from setVideoSize before layout,
 * and stores the x and baseline y that onDraw paints at.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.util.Random;

/**
 * A text mark drawn over the video: at a fixed spot (1 top left, 2 top right, 3 bottom left, 4
 * bottom right, 5 centre) or at a random place inside a region (20..25 one sixth of the frame in
 * reading order, 26 anywhere). It shows for duration seconds every interval seconds, or all the
 * time when the interval is 0.
 */
public class WaterMarkView extends View {
    /**
     * The paint also supplies the text bounds that place measures, so colour, alpha and size must
     * be set before a show.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the looper of the thread that constructs the view, so both tasks run there.
     */
    private final Handler handler = new Handler();
    private final Random random = new Random();
    /**
     * Any value outside 1..5 and 20..25 falls to the default branch of place and is placed
     * anywhere in the frame.
     */
    private int position = 1;
    private String text = "";
    /**
     * Seconds; 0 keeps the text shown, because showTask then schedules no hide.
     */
    private int interval;
    private int duration;
    private int videoWidth;
    private int videoHeight;
    private boolean visible = false;
    /**
     * Keeps startMarking from posting a second showTask, which would run two overlapping cycles.
     */
    private boolean marking = false;
    /**
     * Left edge and baseline of the text, written only by place.
     */
    private float x;
    private float y;

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            visible = true;
            place();
            invalidate();
            // For example, with interval 60 and duration 10 the text shows, hides 10 s later, and
            // shows again 50 s after that, which gives one cycle every 60 s.
            if (interval > 0 && duration > 0)
                handler.postDelayed(hideTask, duration * 1000L);
        }
    };

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            visible = false;
            invalidate();
            // Math.max keeps the delay at zero or more, so a duration longer than the interval
            // shows the text again straight away.
            handler.postDelayed(showTask, Math.max(0, interval - duration) * 1000L);
        }
    };

    public WaterMarkView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProperty(int position, String text, String colorHex, double alpha, Double textSize, int interval, int duration) {
        this.position = position;
        this.text = text != null ? text : "";
        this.interval = interval;
        this.duration = duration;
        paint.setColor(Color.parseColor(colorHex));
        // Set after setColor because setColor replaces the alpha; 0..1 maps to 0..255, so 0.5
        // gives Math.round(127.5) = 128.
        paint.setAlpha((int) Math.round(alpha * 255));
        // A null size keeps the current one; the value is in scaled pixels, like the default of
        // 24.
        if (textSize != null)
            paint.setTextSize((float) (textSize * getResources().getDisplayMetrics().scaledDensity));
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        // Fixed spots depend on the text width, so they move with the new text; random spots stay
        // until the next show.
        if (visible && position <= 5)
            place();
        invalidate();
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void startMarking() {
        if (marking)
            return;
        marking = true;
        handler.post(showTask);
    }

    public void pauseMarking() {
        marking = false;
        // Removing both tasks stops the cycle in either phase; a later startMarking starts again
        // from a show.
        handler.removeCallbacks(showTask);
        handler.removeCallbacks(hideTask);
        visible = false;
        invalidate();
    }

    private void place() {
        // Before layout the view size is 0, so the video size stands in.
        int width = getWidth() > 0 ? getWidth() : videoWidth;
        int height = getHeight() > 0 ? getHeight() : videoHeight;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The margin equals the text height, so the spacing grows with the text size.
        float margin = bounds.height();
        switch (position) {
            case 1:
                x = margin;
                // y is a baseline, so top spots add the text height: with a height of 20, the
                // baseline is at 40.
                y = margin + bounds.height();
                break;
            case 2:
                x = width - bounds.width() - margin;
                y = margin + bounds.height();
                break;
            case 3:
                x = margin;
                y = height - margin;
                break;
            case 4:
                x = width - bounds.width() - margin;
                y = height - margin;
                break;
            case 5:
                x = (width - bounds.width()) / 2f;
                // Centres the text box on its baseline: a 1080 frame and 30 px text give y = 555.
                y = (height + bounds.height()) / 2f;
                break;
            default: {
                // regions 20..25 split the frame into 3 columns by 2 rows; 26 is the whole frame
                float left = 0, top = 0, regionWidth = width, regionHeight = height;
                if (position >= 20 && position <= 25) {
                    // For example, position 24 gives region 4, which is column 1 and row 1; on
                    // 1920x1080 that means left 640, top 540, and a region of 640x540.
                    int region = position - 20;
                    regionWidth = width / 3f;
                    regionHeight = height / 2f;
                    left = (region % 3) * regionWidth;
                    top = (region / 3) * regionHeight;
                }
                // Math.max keeps the text inside the region; text wider than the region stays at
                // its left edge.
                x = left + random.nextFloat() * Math.max(0, regionWidth - bounds.width());
                y = top + bounds.height() + random.nextFloat() * Math.max(0, regionHeight - bounds.height());
                break;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize, visible text is placed again: fixed spots follow the new size and random
        // ones get a new spot.
        if (visible) {
            place();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Empty text draws nothing, even while visible.
        if (visible && text.length() > 0)
            canvas.drawText(text, x, y, paint);
    }
}
