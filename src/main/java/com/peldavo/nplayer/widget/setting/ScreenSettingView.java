package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.pro.R;

/**
 * Scaling mode (1 fit, 2 fill with cropping, 3 stretch) and mirroring of the video.
 */
public class ScreenSettingView extends DragPopupView {
    private static final int[] LABELS = {R.string.scale_to_fit, R.string.scale_to_fit_with_cropping, R.string.scale_to_fill};

    public ScreenSettingView(Context context, final IVideoViewControl control) {
        super(context);
        init();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(context);
        for (int mode = 1; mode <= 3; mode++) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(LABELS[mode - 1]);
            button.setTag(mode);
            group.addView(button);
            if (control.getScalingMode() == mode)
                button.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                control.setScalingMode((Integer) group.findViewById(checkedId).getTag());
            }
        });
        content.addView(group);
        CheckBox horizontal = new CheckBox(context);
        horizontal.setText(R.string.horizontal_mirror);
        horizontal.setChecked(control.isHorizontalMirror());
        horizontal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setHorizontalMirror(isChecked, true);
            }
        });
        content.addView(horizontal);
        CheckBox vertical = new CheckBox(context);
        vertical.setText(R.string.vertical_mirror);
        vertical.setChecked(control.isVerticalMirror());
        vertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setVerticalMirror(isChecked, true);
            }
        });
        content.addView(vertical);
        addView(content);
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
