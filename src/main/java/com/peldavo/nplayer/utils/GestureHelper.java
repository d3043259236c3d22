/*
 * Runs raw touch events through a small state machine. A second finger going down starts tracking;
 * moving the first pointer past the slop or a cancel stops it; a finger lifted in time counts as a
 * tap. The first tap is copied and held while a delayed runnable waits on the main looper, and a
 * second tap cancels that runnable and reports a double tap instead. The listener receives only
 * onSingleTapConfirmed and onDoubleTap from this class.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects two-finger taps: a tap is both fingers down and lifted before the long-press timeout without
 * moving past the touch slop. A second tap within the double-tap timeout reports onDoubleTap,
 * otherwise onSingleTapConfirmed follows once that timeout has passed.
 */
public class GestureHelper {
    private final GestureDetector.SimpleOnGestureListener listener;
    /**
     * Bound to the main looper, so the delayed single tap is reported on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private long twoFingerDownTime;
    private float startX, startY;
    private boolean tracking;
    /**
     * A copy of the first tap's event, owned here and recycled once reported or consumed by a
     * double tap. It is null while no tap is waiting.
     */
    private MotionEvent pendingTap;

    private final Runnable singleTap = new Runnable() {
        @Override
        public void run() {
            if (pendingTap != null) {
                listener.onSingleTapConfirmed(pendingTap);
                pendingTap.recycle();
                pendingTap = null;
            }
        }
    };

    public GestureHelper(Context context, GestureDetector.SimpleOnGestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger going down sets this to false because the count is then 3, so
                // only exactly two fingers can tap.
                tracking = event.getPointerCount() == 2;
                twoFingerDownTime = event.getEventTime();
                startX = event.getX(0);
                startY = event.getY(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only pointer 0 is measured. Once it has moved beyond the slop, the gesture
                // cannot tap, even if the finger comes back.
                if (tracking && Math.hypot(event.getX(0) - startX, event.getY(0) - startY) > touchSlop) {
                    tracking = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Timed from the second finger going down to the first finger lifting.
                if (tracking && event.getEventTime() - twoFingerDownTime < ViewConfiguration.getLongPressTimeout()) {
                    onTap(event);
                }
                // Reset after every lift, so each two-finger gesture yields at most one tap.
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        // Returns true for every event, so a caller that passes this result on claims the whole
        // gesture.
        return true;
    }

    private void onTap(MotionEvent event) {
        if (pendingTap != null) {
            handler.removeCallbacks(singleTap);
            pendingTap.recycle();
            pendingTap = null;
            listener.onDoubleTap(event);
        } else {
            // obtain copies the event because the system may reuse the passed instance after
            // dispatch.
            pendingTap = MotionEvent.obtain(event);
            handler.postDelayed(singleTap, ViewConfiguration.getDoubleTapTimeout());
        }
    }
}
