/*
 * Builds a draggable popup that sets how the video is shown, reading each current value from the
 * IVideoViewControl it is given and writing each change straight back to it. The first radio group
 * picks the scaling mode, the second picks the aspect ratio, and two check rows set horizontal and
 * vertical mirroring. Each radio button carries its mode or RATIOS index as its tag, and each
 * group's listener turns the checked id back into that tag. Listeners are attached only after the
 * buttons are checked, so building the popup does not call the control.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.pro.R;

/**
 * Scaling mode (1 fit, 2 fill with cropping, 3 stretch), aspect ratio (the screen ratio list:
 * original, 1:1 ... 32:9) and mirroring of the video.
 */
public class ScreenSettingView extends DragPopupView {
    /**
     * Indexed by mode minus one, so mode 1 gets scale_to_fit and mode 3 gets scale_to_fill.
     */
    private static final int[] LABELS = {R.string.scale_to_fit, R.string.scale_to_fit_with_cropping, R.string.scale_to_fill};
    /** Width and height of each entry of R.array.screenRatio; 0, 0 is the video's own ratio. */
    private static final double[][] RATIOS = {{0, 0}, {1, 1}, {3, 2}, {4, 3}, {5, 3}, {16, 9}, {1.618, 1}, {1.85, 1}, {2.39, 1}, {32, 9}};

    public ScreenSettingView(Context context, final IVideoViewControl control) {
        super(context);
        init();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        RadioGroup scaling = new RadioGroup(context);
        // Modes run 1 to 3; a button starts checked only if the control already reports that mode.
        for (int mode = 1; mode <= 3; mode++)
            addButton(scaling, context.getString(LABELS[mode - 1]), mode, control.getScalingMode() == mode);
        // This listener is set after the loop above, so the initial setChecked in addButton does
        // not start a toggleScreen cycle.
        scaling.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // toggleScreen is the view's scaling change that tells its listeners (the mode is
                // kept); it steps 2 -> 1 -> 3 -> 2
                int mode = (Integer) group.findViewById(checkedId).getTag();
                // There are three modes in the cycle, so at most two toggles reach any target, and
                // the bound of 3 stops the loop if the mode never matches; going from 2 to 3 calls
                // toggleScreen twice, 2 -> 1 -> 3.
                for (int i = 0; i < 3 && control.getScalingMode() != mode; i++)
                    control.toggleScreen();
            }
        });
        content.addView(scaling);

        TextView ratioHeader = new TextView(context);
        ratioHeader.setText(R.string.screen_ratio);
        content.addView(ratioHeader);
        RadioGroup ratios = new RadioGroup(context);
        String[] names = context.getResources().getStringArray(R.array.screenRatio);
        for (int i = 0; i < RATIOS.length; i++) {
            // Ratios are compared with a 0.001 tolerance because entries such as 1.618 are
            // doubles; if no entry matches, no ratio button starts checked.
            boolean current = Math.abs(control.getAspectRatioWidth() - RATIOS[i][0]) < 0.001
                    && Math.abs(control.getAspectRatioHeight() - RATIOS[i][1]) < 0.001;
            // The tag is the RATIOS index, and names[i] is read by the same index, so
            // R.array.screenRatio needs at least as many entries as RATIOS.
            addButton(ratios, names[i], i, current);
        }
        ratios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag set in addButton indexes RATIOS, so choosing the first entry sends 0, 0
                // and choosing 16:9 sends 16, 9.
                double[] ratio = RATIOS[(Integer) group.findViewById(checkedId).getTag()];
                control.setAspectRatio(ratio[0], ratio[1]);
            }
        });
        content.addView(ratios);

        content.addView(new SettingItemView(context, R.string.horizontal_mirror, control.isHorizontalMirror(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setHorizontalMirror(isChecked, true);
            }
        }));
        content.addView(new SettingItemView(context, R.string.vertical_mirror, control.isVerticalMirror(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                control.setVerticalMirror(isChecked, true);
            }
        }));
        addView(content);
    }

    private static void addButton(RadioGroup group, String label, int tag, boolean checked) {
        RadioButton button = new RadioButton(group.getContext());
        // A generated id gives each button a unique id, which RadioGroup needs to track the
        // checked button and to pass checkedId to the listeners.
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTag(tag);
        group.addView(button);
        // The button is checked after it joins the group, so the group records it as its checked
        // child.
        if (checked)
            button.setChecked(true);
    }

    /**
     * Opens the popup anchored on the given view through DragPopupView.showAt.
     */
    public void show(View anchor) {
        showAt(anchor);
    }
}
