/*
 * Declares start, stop and release callbacks for a component to implement.
 */
package com.peldavo.nplayer.utils;

public interface Lifecycle {
    void onStart();

    void onStop();

    void onRelease();
}
