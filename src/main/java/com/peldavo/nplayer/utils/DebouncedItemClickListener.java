/*
 * Debounces item clicks, forwarding to onDebouncedItemClick only when more than 200 ms separate
 * consecutive taps.
 */
package com.peldavo.nplayer.utils;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class DebouncedItemClickListener implements AdapterView.OnItemClickListener {

    private long lastItemClickTime = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long curTime = SystemClock.uptimeMillis();
        long elapsed = curTime - lastItemClickTime;
        // Recorded before the check, so taps at 1000, 1150 and 1300 ms drop both later ones, since
        // each comes only 150 ms after the one before it.
        lastItemClickTime = curTime;
        if (elapsed <= 200) {
            return;
        }
        onDebouncedItemClick(parent, view, position, id);
    }

    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id);
}
