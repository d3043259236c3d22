package com.peldavo.nplayer.host;

import android.os.FileObserver;

import java.lang.reflect.Field;
import java.nio.file.WatchService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * Host part of the test run: Robolectric's FileObserver opens an inotify instance per observer and
 * never closes it, while a device shares one. The file lists make an observer per listing and stop
 * the old one, so stopping also gives its instance back here, keeping a run under the per-user
 * limit (128 by default).
 */
@Implements(FileObserver.class)
public class ClosingFileObserverShadow extends ShadowFileObserver {
    @Implementation
    @Override
    protected void stopWatching() {
        super.stopWatching();
        try {
            Field field = ShadowFileObserver.class.getDeclaredField("watchService");
            field.setAccessible(true);
            ((WatchService) field.get(this)).close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
