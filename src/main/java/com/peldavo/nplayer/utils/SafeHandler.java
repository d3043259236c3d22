/*
 * Wraps a Handler so that after release, posts and removals silently do nothing. Each call locks
 * the instance, so release and a post never interleave.
 */
package com.peldavo.nplayer.utils;

import android.os.Handler;

public class SafeHandler {
    private Handler handler;

    public SafeHandler() {
        handler = new Handler();
    }

    @Override
    public void finalize() {
        release();
    }

    public void post(Runnable r) {
        synchronized (this) {
            if(handler != null) {
                handler.post(r);
            }
        }
    }

    public void postDelayed(Runnable r, int millis) {
        synchronized (this) {
            if(handler != null) {
                handler.postDelayed(r, millis);
            }
        }
    }

    public void release() {
        synchronized (this) {
            if (handler != null) {
                // A null token removes every callback and message of this handler, and the field
                // then stays null for good.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    public void removeMessages(Object token) {
        synchronized (this) {
            if(handler != null) {
                handler.removeCallbacksAndMessages(token);
            }
        }
    }

    public void removeCallback(Runnable r) {
        synchronized (this) {
            if(handler != null) {
                handler.removeCallbacks(r);
            }
        }
    }
}
