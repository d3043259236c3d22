/*
 * Builds the popup's content in code: a radio group with one button per decoder type, tagged with
 * that type, and a hardware-decoding switch bound to the VideoView. Picking a type closes the
 * popup first. The type then either goes to the listener alone, or is applied to the view, which
 * is given its play list again with the current item. The switch only reads and writes the view's
 * hardware-decoding setting and is disabled when the view reports it unavailable.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.widget.VideoView;
import com.peldavo.nplayer.pro.R;

/**
 * The decoder (0 system, 1 the app's own) and, where the decoder offers the choice, hardware
 * video decoding. A chosen decoder goes to the listener; without one the video view switches to
 * it and opens the current item again (setDecoderType falls back to 0 where 1 is missing).
 */
public class DecoderSettingView extends DragPopupView {

    public interface OnDecoderSelectedListener {
        void onDecoderSelected(int decoderType);
    }

    public DecoderSettingView(Context context, final VideoView control, final OnDecoderSelectedListener listener) {
        super(context);
        init();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(context);
        int[] labels = {R.string.decoder_system, R.string.decoder_native};
        // The loop index is the decoder type, so labels must stay in type order. The button
        // matching the view's current decoder starts checked; this happens before the change
        // listener is attached, so building the group triggers no switch.
        for (int type = 0; type < labels.length; type++) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(labels[type]);
            button.setTag(type);
            group.addView(button);
            if (control.getDecoderType() == type)
                button.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The type is read from the tag, not the id, since ids are generated anew each
                // time the popup is built.
                int type = (Integer) group.findViewById(checkedId).getTag();
                close();
                // With a listener set, the view is left unchanged and only the listener gets the
                // type.
                if (listener != null) {
                    listener.onDecoderSelected(type);
                    return;
                }
                control.setDecoderType(type);
                // Without a play list or a current item, the decoder type is still set but nothing
                // is opened again.
                MediaPlayerItem item = control.getMediaPlayerPlayList() != null ? control.getMediaPlayerPlayList().getCurrentItem() : null;
                if (item != null)
                    control.setMediaPlayerList(control.getMediaPlayerPlayList(), item);
            }
        });
        content.addView(group);
        SettingItemView hardware = new SettingItemView(context, R.string.hardware_decoding, control.isHardwareVideoDecodingEnabled(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setHardwareVideoDecodingEnabled(isChecked);
            }
        });
        // Both the row and its check box are disabled, so the switch cannot be toggled when
        // hardware decoding is unavailable. Its checked state still shows the view's setting.
        hardware.setEnabled(control.isHardwareVideoDecodingAvailable());
        hardware.getCheckBox().setEnabled(control.isHardwareVideoDecodingAvailable());
        content.addView(hardware);
        addView(content);
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
