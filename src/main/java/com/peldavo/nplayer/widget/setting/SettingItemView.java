package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of a settings list: a name and a check box.
 */
public class SettingItemView extends LinearLayout {
    private final TextView textName;
    private final CheckBox checkBox;

    public SettingItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textName = new TextView(context);
        addView(textName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = new CheckBox(context);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTextName() {
        return textName;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
