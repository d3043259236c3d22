/*
 * Lays out one horizontal row with a name that takes the spare width and a CheckBox at its end. A
 * click anywhere on the row toggles the box. The second constructor fills in the text, the
 * starting state and the listener, and the getters expose both children to callers that set them
 * up themselves.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of a setting popup: a name and a check box; a tap anywhere on the row toggles it.
 */
public class SettingItemView extends LinearLayout {
    private final TextView textName;
    private final CheckBox checkBox;

    public SettingItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textName = new TextView(context);
        // Zero width with weight 1 lets the name fill the rest of the row, which pushes the check
        // box to the right edge.
        addView(textName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = new CheckBox(context);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the box rather than tracking a separate flag means the box's
                // OnCheckedChangeListener fires for row clicks too.
                checkBox.toggle();
            }
        });
    }

    public SettingItemView(Context context, int textRes, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        this(context);
        textName.setText(textRes);
        // The state is set before the listener is attached, so the starting value does not call
        // the listener.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
    }

    public TextView getTextName() {
        return textName;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
