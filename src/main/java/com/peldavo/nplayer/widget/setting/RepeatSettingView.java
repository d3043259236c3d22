/*
 * Builds a popup with one radio button per RepeatMode value and a shuffle switch. The play list is
 * fetched from the controller once, when the popup is made. The repeat choice is written to that
 * play list directly, while shuffle goes through the controller's setShuffle. The initial checks
 * for both come from that same play list.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.pro.R;

/**
 * Repeat mode (none, one, all) and shuffle of the player's play list.
 */
public class RepeatSettingView extends DragPopupView {
    /**
     * Buttons pair MODES[i] with LABELS[i], so LABELS needs an entry for each RepeatMode value, in
     * the enum's declaration order.
     */
    private static final MediaPlayerPlayList.RepeatMode[] MODES = MediaPlayerPlayList.RepeatMode.values();
    private static final int[] LABELS = {R.string.repeat_none, R.string.repeat_one, R.string.repeat_all};

    public RepeatSettingView(Context context, final IMediaController.MediaPlayerControl control) {
        super(context);
        init();
        final MediaPlayerPlayList playList = control.getMediaPlayerPlayList();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(LABELS[i]);
            button.setTag(MODES[i]);
            group.addView(button);
            // With no play list, no repeat button starts checked, the shuffle switch starts off,
            // and a repeat choice changes nothing.
            if (playList != null && playList.getRepeatMode() == MODES[i])
                button.setChecked(true);
        }
        // Attached after the initial check, so building the group does not write the mode back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (playList != null)
                    playList.setRepeatMode((MediaPlayerPlayList.RepeatMode) group.findViewById(checkedId).getTag());
            }
        });
        content.addView(group);
        content.addView(new SettingItemView(context, R.string.shuffle, playList != null && playList.isShuffle(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setShuffle(isChecked);
            }
        }));
        addView(content);
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
