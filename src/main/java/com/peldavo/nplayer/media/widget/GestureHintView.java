/*
 * Builds a centered, half-transparent black box that stacks an optional icon over a line of text.
 * Each show method formats one value into that text with US digits and picks the icon. An icon
 * resource of 0 hides the icon, so percent and zoom show text only. Nothing here hides or removes
 * the box; callers set its visibility.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The hint shown in the middle of the video during a gesture: an icon and a value (volume,
 * brightness, zoom, seek).
 */
public class GestureHintView extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;

    public GestureHintView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // An alpha of 128 out of 255 makes the black about half transparent.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        // 16 dp in pixels: at density 2 the padding is 32 px, and the cast drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // These layout params assume a FrameLayout parent, where the box sits centered at its own
        // size.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // The size is in sp, TextView's default unit.
        textView.setTextSize(20);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDisplayTextColor(int color) {
        textView.setTextColor(color);
    }

    private void show(int iconRes, String text) {
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the text keeps no empty space above it.
            iconView.setVisibility(GONE);
        }
        textView.setText(text);
    }

    public void showVolume(double percent, int iconRes) {
        // Math.round of a double gives a long, which %d prints, so 42.6 shows as "43%".
        show(iconRes, String.format(Locale.US, "%d%%", Math.round(percent)));
    }

    public void showPercent(double percent) {
        show(0, String.format(Locale.US, "%d%%", Math.round(percent)));
    }

    public void showZoom(float scale) {
        // Two decimals, so 1.5 shows as "x1.50".
        show(0, String.format(Locale.US, "x%.2f", scale));
    }

    public void showBrightness(float percent, int iconRes) {
        show(iconRes, String.format(Locale.US, "%d%%", Math.round(percent)));
    }

    public void showSeek(String text, boolean backward, int backwardIconRes, int forwardIconRes) {
        // The icon is picked by direction; the text is shown as given.
        show(backward ? backwardIconRes : forwardIconRes, text);
    }
}
