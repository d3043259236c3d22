package com.peldavo.nplayer.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Host part of the test run: Robolectric's FileObserver shadow opens an inotify instance per
 * observer and closes it only when the observer is finalized. The file lists make an observer per
 * listing, so after each test the collector runs to give those instances back before the
 * per-user limit (128 by default) is reached.
 */
public class ReleaseWatchers extends RunListener {
    @Override
    public void testFinished(Description description) {
        System.gc();
        System.runFinalization();
    }
}
