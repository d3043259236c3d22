/*
 * Forwards a click to onDebouncedClick only if more than 600 ms of uptime have passed since the
 * previous click. Dropped clicks also reset the timer, so steady fast tapping stays suppressed.
 */
package com.peldavo.nplayer.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    @Override final public void onClick(View v) {
        long curTime = SystemClock.uptimeMillis();
        long elapsed = curTime - lastClickTime;
        lastClickTime = curTime;
        if (elapsed <= 600) {
            return;
        }
        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
