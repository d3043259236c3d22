/*
 * Stand-in for Google Play services' common API (com.google.android.gms.common), which is not to
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A request whose result is known now or comes later (setResult); the callback hears it on the
 * main thread, as a result of Play services arrives.
 */
public class PendingResult<R extends Result> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    R result;
    private ResultCallback<? super R> callback;

    public PendingResult(R result) {
        this.result = result;
    }

    /** A request still running; its result comes through setResult. */
    public PendingResult() {
    }

    public synchronized void setResult(R result) {
        this.result = result;
        if (callback != null) {
            deliver();
        }
    }

    public synchronized void setResultCallback(final ResultCallback<? super R> callback) {
        this.callback = callback;
        if (result != null) {
            deliver();
        }
    }

    private void deliver() {
        final ResultCallback<? super R> callback = this.callback;
        final R result = this.result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
