package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;

/**
 * The player's settings menu: subtitles on or off, the external subtitles added to the file (each
 * can be removed) and adding one.
 */
public class PlayerSettingView extends DragPopupView {

    public interface OnWillSubtitleListener {
        void OnWillRemoveSubtitle(String url);

        void onWillAddSubtitle();
    }

    private final IMediaController.MediaPlayerControl player;
    private final LinearLayout subtitleList;
    private OnWillSubtitleListener listener;

    public PlayerSettingView(Context context, IMediaController.MediaPlayerControl player, final IVideoViewControl view, IMediaController.ABRepeatControl abRepeat) {
        super(context);
        init();
        this.player = player;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        CheckBox showSubtitle = new CheckBox(context);
        showSubtitle.setText(R.string.show_subtitle);
        showSubtitle.setChecked(view.isShowSubtitle());
        showSubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                view.setShowSubtitle(isChecked, true);
            }
        });
        content.addView(showSubtitle);
        subtitleList = new LinearLayout(context);
        subtitleList.setOrientation(LinearLayout.VERTICAL);
        content.addView(subtitleList);
        Button add = new Button(context);
        add.setText(R.string.add_subtitle);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onWillAddSubtitle();
                close();
            }
        });
        content.addView(add);
        addView(content);
    }

    public void setOnWillAddSubtitleListener(OnWillSubtitleListener listener) {
        this.listener = listener;
    }

    public void setSubtitleInfos(ArrayList<SubtitleInfo> subtitles) {
        subtitleList.removeAllViews();
        if (subtitles == null)
            return;
        for (final SubtitleInfo subtitle : subtitles) {
            final LinearLayout row = new LinearLayout(getContext());
            TextView name = new TextView(getContext());
            name.setText(subtitle.getName());
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(getContext());
            remove.setText(R.string.delete);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.removeTimedTextSource(subtitle.getUrl());
                    if (listener != null)
                        listener.OnWillRemoveSubtitle(subtitle.getUrl());
                    subtitleList.removeView(row);
                }
            });
            row.addView(remove);
            subtitleList.addView(row);
        }
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
