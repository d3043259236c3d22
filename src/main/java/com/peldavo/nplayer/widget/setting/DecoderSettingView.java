package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.pro.R;

/**
 * The decoder (0 system, 1 the app's own) and, where the decoder offers the choice, hardware
 * video decoding. A chosen decoder goes to the listener.
 */
public class DecoderSettingView extends DragPopupView {

    public interface OnDecoderSelectedListener {
        void onDecoderSelected(int decoderType);
    }

    public DecoderSettingView(Context context, final IMediaController.HardwareDecoderControl control, final OnDecoderSelectedListener listener) {
        super(context);
        init();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(context);
        int[] labels = {R.string.decoder_system, R.string.decoder_native};
        for (int type = 0; type < labels.length; type++) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(labels[type]);
            button.setTag(type);
            button.setEnabled(listener != null);
            group.addView(button);
            if (control.getDecoderType() == type)
                button.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (listener != null)
                    listener.onDecoderSelected((Integer) group.findViewById(checkedId).getTag());
            }
        });
        content.addView(group);
        CheckBox hardware = new CheckBox(context);
        hardware.setText(R.string.hardware_decoding);
        hardware.setChecked(control.isHardwareVideoDecodingEnabled());
        hardware.setEnabled(control.isHardwareVideoDecodingAvailable());
        hardware.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setHardwareVideoDecodingEnabled(isChecked);
            }
        });
        content.addView(hardware);
        addView(content);
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
