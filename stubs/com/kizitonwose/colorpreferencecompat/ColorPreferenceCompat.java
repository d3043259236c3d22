/*
 * Stand-in for ColorPreferenceCompat of the ColorPreference library
 * (com.kizitonwose.colorpreferencecompat), which is not served. A plain androidx Preference that
 * stores an int colour under its key and shows it as a round swatch; clicks are left to the
 * preference's click listener.
 */
package com.kizitonwose.colorpreferencecompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ColorPreferenceCompat extends Preference {
    private static final int SWATCH_DP = 32;

    private int value = 0;

    public ColorPreferenceCompat(Context context) {
        super(context);
    }

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Stores the colour under the preference's key and redraws the swatch. */
    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        int size = Math.round(SWATCH_DP * getContext().getResources().getDisplayMetrics().density);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(value);
        swatch.setStroke(Math.max(1, size / 16), Color.GRAY);
        View swatchView = new View(getContext());
        swatchView.setBackground(swatch);
        widgetFrame.removeAllViews();
        widgetFrame.addView(swatchView, new ViewGroup.LayoutParams(size, size));
        widgetFrame.setVisibility(View.VISIBLE);
    }
}
