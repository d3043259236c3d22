package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.pro.R;

import java.util.Locale;

/**
 * The subtitle delay, in steps of half a second.
 */
public class SubtitleSettingView extends DragPopupView {
    private final IMediaController.MediaPlayerControl player;
    private final TextView delayView;

    public SubtitleSettingView(Context context, IMediaController.MediaPlayerControl player) {
        super(context);
        init();
        this.player = player;
        LinearLayout content = new LinearLayout(context);
        TextView label = new TextView(context);
        label.setText(R.string.subtitle_delay);
        content.addView(label);
        Button earlier = new Button(context);
        earlier.setText("-");
        content.addView(earlier);
        delayView = new TextView(context);
        content.addView(delayView);
        Button later = new Button(context);
        later.setText("+");
        content.addView(later);
        earlier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDelay(-500);
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDelay(500);
            }
        });
        addView(content);
        showDelay();
    }

    private void changeDelay(double step) {
        player.setSubtitleDelay(player.getSubtitleDelay() + step);
        showDelay();
    }

    private void showDelay() {
        delayView.setText(String.format(Locale.US, "%.1f s", player.getSubtitleDelay() / 1000.0));
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
