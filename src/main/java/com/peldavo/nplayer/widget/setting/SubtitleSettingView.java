/*
 * Builds a draggable popup with two stepper rows, one for the player's subtitle delay and one for
 * the view's subtitle font size. Each row's minus and plus buttons share one click listener and
 * carry -1 or 1 as their tag. The listener scales that tag into a change, writes it through the
 * player or the view, and then showValues reads both values back into the rows' value labels. Both
 * value labels must exist before showValues runs, which is why it is called last in the
 * constructor.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.pro.R;

import java.util.Locale;

/**
 * The subtitle delay, in steps of half a second, and the subtitle size, in steps of 1 sp.
 */
public class SubtitleSettingView extends DragPopupView {
    private final IMediaController.MediaPlayerControl player;
    private final IVideoViewControl view;
    private final TextView delayView;
    private final TextView sizeView;

    public SubtitleSettingView(Context context, IMediaController.MediaPlayerControl player, IVideoViewControl view) {
        super(context);
        init();
        this.player = player;
        this.view = view;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        delayView = addStepper(content, R.string.subtitle_delay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delay is held in milliseconds, so each press moves it by 500 ms; from 0, one
                // minus press gives -500, shown as "-0.5 s".
                changeDelay((Integer) v.getTag() * 500);
            }
        });
        sizeView = addStepper(content, R.string.subtitle_size, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Size steps are 1 sp per press, using the tag directly.
                changeSize((Integer) v.getTag());
            }
        });
        addView(content);
        // Fills both labels once all of the fields are assigned; before this call the value labels
        // are empty.
        showValues();
    }

    /** A row "label - value +"; the buttons carry -1 and 1 as tags. */
    private TextView addStepper(LinearLayout content, int labelRes, View.OnClickListener step) {
        LinearLayout row = new LinearLayout(getContext());
        TextView label = new TextView(getContext());
        label.setText(labelRes);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button less = new Button(getContext());
        less.setText("-");
        less.setTag(-1);
        less.setOnClickListener(step);
        row.addView(less);
        TextView value = new TextView(getContext());
        row.addView(value);
        Button more = new Button(getContext());
        more.setText("+");
        more.setTag(1);
        more.setOnClickListener(step);
        row.addView(more);
        content.addView(row);
        // Only the value label is returned, so that showValues can refresh it after each step.
        return value;
    }

    private void changeDelay(double step) {
        player.setSubtitleDelay(player.getSubtitleDelay() + step);
        showValues();
    }

    private void changeSize(double step) {
        // The size is clamped at 1, so pressing minus at 1 keeps it at 1 instead of reaching 0 or
        // below.
        view.setSubtitleFontSize(Math.max(1, view.getSubtitleFontSize() + step));
        showValues();
    }

    private void showValues() {
        // Locale.US keeps the decimal point as "." whatever the device language; 1500 ms shows as
        // "1.5 s".
        delayView.setText(String.format(Locale.US, "%.1f s", player.getSubtitleDelay() / 1000.0));
        sizeView.setText(String.format(Locale.US, "%.0f", view.getSubtitleFontSize()));
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
