/*
 * Stand-in for the Samsung Multi-Window SDK (com.samsung.android.sdk.multiwindow), which is not
 * to be had here. It is a device without the feature: an activity is always in a normal window.
 */
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.graphics.Rect;

public class SMultiWindowActivity {
    public interface StateChangeListener {
        void onModeChanged(boolean isMultiWindow);

        void onSizeChanged(Rect rectInfo);

        void onZoneChanged(int zoneInfo);
    }

    private StateChangeListener stateChangeListener;

    public SMultiWindowActivity(Activity activity) {
    }

    /** Without the feature an activity never runs in a Samsung multi-window. */
    public boolean isMultiWindow() {
        return false;
    }

    public boolean isNormalWindow() {
        return true;
    }

    /** Kept, but never called: the window mode of a device without the feature does not change. */
    public void setStateChangeListener(StateChangeListener listener) {
        this.stateChangeListener = listener;
    }
}
