/*
 * Shows a transfer key with a ten-minute countdown. The static factory inflates the layout, fills
 * in the key and cancel handler, records the start time, then schedules two callbacks on the
 * main-thread handler. One is a half-second tick that redraws the remaining mm:ss; the other is a
 * single expiry callback that replaces the countdown with an expired message and cancels both.
 * Detaching the view from its window also removes any pending callbacks.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.sdk.transfer.ResourceIds;

public class TransferKeyView extends LinearLayout {
    private TextView timeView;
    protected Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private String keyText;

    public TransferKeyView(Context context) {
        super(context);
    }

    public TransferKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferKeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static TransferKeyView create(LayoutInflater inflater,
                                   String keyText, View.OnClickListener onCancelListener) {
        // Returns null rather than a view when the inflater is missing or the key is null or
        // empty, so callers must handle a null result.
        if(inflater == null || keyText == null || keyText.isEmpty()) return null;

        // The layout root must be a TransferKeyView or the cast throws. No parent is passed, so
        // the caller is responsible for attaching the view.
        TransferKeyView view = (TransferKeyView)inflater.inflate(ResourceIds.Layout.ts_dialog_send, null);
        final TextView keyView = (TextView) view.findViewById(ResourceIds.Id.keyView);
        if(keyView != null) keyView.setText(keyText);

        View cancelView = view.findViewById(ResourceIds.Id.cancel);
        cancelView.setOnClickListener(onCancelListener);

        view.keyText = keyText;
        view.timeView = (TextView) view.findViewById(ResourceIds.Id.textKeyTime);
        // Every tick derives the remaining time from this wall-clock anchor instead of counting
        // ticks, so late ticks do not add up to drift.
        view.startTime = System.currentTimeMillis();

        // The key expires 600 seconds after it is shown
        view.handler.postDelayed(view.tickRunnable, 500);
        view.handler.postDelayed(view.expireRunnable, 600 * 1000);
        // Draws 10:00 at once so the countdown is visible before the first tick fires half a
        // second later.
        view.updateTime(600);

        return view;
    }

    protected Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            timeView.setText(String.format(
                    getResources().getString(ResourceIds.SdkStrings.message_key_expired),
                    keyText));
            stopTimers();
        }
    };

    protected Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Integer division truncates the elapsed seconds. For example, after 125400 ms
            // elapsed, 125400/1000 = 125, so time = 475, shown as 07:55.
            long time = 600 - (System.currentTimeMillis() - startTime) / 1000;
            updateTime(time);
            // At zero or below the tick stops reposting, and the expiry callback writes the final
            // text.
            if(time > 0) {
                handler.postDelayed(this, 500);
            }
        }
    };

    private void stopTimers() {
        handler.removeCallbacks(expireRunnable);
        handler.removeCallbacks(tickRunnable);
    }

    private void updateTime(long time) {
        // Clamps negative remainders to zero so a late tick shows 00:00 rather than a negative
        // value.
        time = Math.max(time, 0);
        // Only the mm:ss is wrapped in a font tag and parsed with Html.fromHtml, so only the
        // digits get the color; the surrounding text comes from a format string resource.
        timeView.setText(Html.fromHtml(String.format(getContext().getString(ResourceIds.SdkStrings.message_key_time),
                String.format("<font color=#FF2D55>%02d:%02d</font>", time/60, time%60))));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending tick and expiry posts so they do not run against a detached view.
        stopTimers();
    }
}
