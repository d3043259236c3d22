package com.peldavo.nplayer.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The plain edit text of the widget family URLEditText belongs to; URLEditText, which adds the
 * clear and refresh icons, logs under this class's name.
 */
public class ClearEditText extends AppCompatEditText {
    public ClearEditText(Context context) {
        super(context);
    }

    public ClearEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ClearEditText(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
    }
}
