/*
 * Calls onRepeat when a pointer goes down and again every 500 ms until up or cancel, using a
 * Runnable that reposts itself on a Handler. onTouch and the Runnable share state and touchedView,
 * and a view whose ancestor is GONE neither starts nor keeps repeating.
 */
package com.peldavo.nplayer.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class RepeatTouchListener implements View.OnTouchListener {
    private final static int STATE_IDLE = 0;
    private final static int STATE_PRESSED = 1;

    /**
     * Uses the creating thread's looper, which is where onRepeat runs.
     */
    private Handler handler = new Handler();
    private int state = STATE_IDLE;
    private View touchedView = null;

    /**
     * Only GONE ancestors stop repeating, not INVISIBLE ones or the view's own visibility.
     */
    private boolean isParentVisible() {
        boolean ret = true;
        if(touchedView != null) {
            ViewParent parent = touchedView.getParent();
            while (parent != null) {
                if (parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    if(viewGroup.getVisibility() == View.GONE) {
                        ret = false;
                        break;
                    }
                }
                parent = parent.getParent();
            }
        }
        return ret;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        touchedView = view;
        switch(motionEvent.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if(isParentVisible()) {
                    // Cleared first so that a second pointer going down does not leave two repeat
                    // chains running.
                    handler.removeCallbacks(repeatRunnable);
                    state = STATE_PRESSED;
                    handler.post(repeatRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Any single pointer lifting stops the repeat, even if another is still down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                state = STATE_IDLE;
                handler.removeCallbacks(repeatRunnable);
                touchedView = null;
                break;
        }

        // Consuming every event means the view's own click and press handling never see the touch.
        return true;
    }

    public abstract void onRepeat();

    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if(state == STATE_PRESSED) {
                onRepeat();
                if (isParentVisible()) {
                    handler.postDelayed(repeatRunnable, 500);
                }
            }
        }
    };
}
