/*
 * Stand-in for the Samsung Multi-Window SDK (com.samsung.android.sdk.multiwindow), which is not
 * to be had here. It is a device without the feature: initialize refuses.
 */
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

public class SMultiWindow {
    public SMultiWindow() {
    }

    /** This device has no Samsung multi-window, so initialising always fails. */
    public void initialize(Context context) {
        throw new UnsupportedOperationException("Samsung multi-window is not supported on this device");
    }

    /** No SDK is present: version 0. */
    public int getVersionCode() {
        return 0;
    }

    /** No SDK is present: no version name. */
    public String getVersionName() {
        return null;
    }
}
