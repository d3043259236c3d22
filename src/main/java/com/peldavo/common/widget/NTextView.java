package com.peldavo.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose touches go first to a listener. When the listener takes an event the view handles
 * it too (scrolling); when it declines, the event goes on to the parent.
 */
public class NTextView extends TextView {
    public interface OnDispatchTouchEventListener {
        boolean dispatchTouchEvent(MotionEvent ev);
    }

    private OnDispatchTouchEventListener dispatchTouchEventListener;

    public NTextView(Context context) {
        super(context);
    }

    public NTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDispathTouchEventListener(OnDispatchTouchEventListener listener) {
        dispatchTouchEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dispatchTouchEventListener == null) {
            return super.dispatchTouchEvent(ev);
        }
        if (!dispatchTouchEventListener.dispatchTouchEvent(ev)) {
            return false;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
