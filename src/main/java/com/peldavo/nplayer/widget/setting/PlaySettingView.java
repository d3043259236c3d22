/*
 * Builds a horizontal row of a label, a minus button, the rate text and a plus button around the
 * player's playback rate. Each button passes a step of 0.1 to changeRate. changeRate sets the new
 * rate on the player and refreshes the text from what the player then reports.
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
import com.peldavo.nplayer.media.widget.VideoView;
import com.peldavo.nplayer.pro.R;

import java.util.Locale;

/**
 * The playback rate, in steps of 0.1 between the video view's limits.
 */
public class PlaySettingView extends DragPopupView {
    private final IMediaController.MediaPlayerControl player;
    private final TextView rateView;

    public PlaySettingView(Context context, IMediaController.MediaPlayerControl player, IVideoViewControl view) {
        super(context);
        init();
        this.player = player;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        TextView label = new TextView(context);
        label.setText(R.string.playback_speed);
        content.addView(label);
        Button slower = new Button(context);
        slower.setText("-");
        content.addView(slower);
        rateView = new TextView(context);
        content.addView(rateView);
        Button faster = new Button(context);
        faster.setText("+");
        content.addView(faster);
        slower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRate(-0.1);
            }
        });
        faster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRate(0.1);
            }
        });
        addView(content);
        showRate();
    }

    /**
     * Rounding to one decimal before clamping keeps repeated steps from drifting. For example, 1.0
     * + 0.1 gives 1.1000000000000001; times 10 that rounds to 11, which gives back 1.1. A step
     * past either limit leaves the rate at that limit.
     */
    private void changeRate(double step) {
        double rate = Math.round((player.getPlaybackRate() + step) * 10) / 10.0;
        rate = Math.max(VideoView.MIN_PLAYBACK_RATE, Math.min(VideoView.MAX_PLAYBACK_RATE, rate));
        player.setPlaybackRate(rate);
        showRate();
    }

    private void showRate() {
        // Reads the rate back from the player rather than using the computed value, so the text
        // shows what the player holds. Locale.US keeps a dot as the decimal mark.
        rateView.setText(String.format(Locale.US, "x%.1f", player.getPlaybackRate()));
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
