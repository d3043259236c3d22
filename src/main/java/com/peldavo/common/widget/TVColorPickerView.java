/*
 * Builds, in the constructor, a vertical stack of rows of focusable swatch views, each with its
 * colour bound into its own click listener. It remembers the swatch matching the given colour in
 * initialSwatch. When the view is attached, focus is posted to that swatch. A click reads
 * colorChangedListener at that moment, so the listener may be set after construction.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.peldavo.nplayer.pro.R;

/**
 * Colour picker for a remote control: a grid of colour swatches moved through with the D-pad.
 * Pressing a swatch reports its colour. The swatch of the current colour has the focus first.
 */
public class TVColorPickerView extends LinearLayout {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final float[] HUES = {0, 30, 60, 120, 180, 210, 270, 300};
    /** saturation and value of each row of hues */
    private static final float[][] SHADES = {{1f, 1f}, {0.5f, 1f}, {1f, 0.6f}};

    private OnColorChangedListener colorChangedListener;
    private View initialSwatch;

    public TVColorPickerView(Context context, int color) {
        super(context);
        setOrientation(VERTICAL);
        int size = getResources().getDimensionPixelSize(R.dimen.tv_color_picker_swatch_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.tv_color_picker_swatch_margin);
        setPadding(margin, margin, margin, margin);

        // One row more than SHADES: row 0 is greys, rows 1 to 3 use SHADES[row - 1], with eight
        // swatches in each.
        for (int row = 0; row <= SHADES.length; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            addView(rowLayout);
            for (int col = 0; col < HUES.length; col++) {
                int swatchColor;
                if (row == 0) {
                    // Greys run from white to black across the row with integer division: column 0
                    // gives 255, column 3 gives 255 - 109 = 146, column 7 gives 0.
                    int gray = 255 - col * 255 / (HUES.length - 1);
                    swatchColor = Color.rgb(gray, gray, gray);
                } else {
                    // For instance, row 1, column 0 is hue 0 at full saturation and value, pure
                    // red.
                    swatchColor = Color.HSVToColor(new float[]{HUES[col], SHADES[row - 1][0], SHADES[row - 1][1]});
                }
                View swatch = createSwatch(context, swatchColor);
                LayoutParams lp = new LayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                rowLayout.addView(swatch, lp);
                // The alpha byte is forced to opaque before comparing, since every swatch colour
                // is opaque; only the first equal swatch is kept.
                if (initialSwatch == null && swatchColor == (color | 0xff000000)) {
                    initialSwatch = swatch;
                }
            }
        }
        if (initialSwatch == null) {
            // When no swatch matched, focus starts on the white swatch at the top left.
            initialSwatch = ((LinearLayout) getChildAt(0)).getChildAt(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // once the swatches are attached too, so that the window's touch mode applies
        post(new Runnable() {
            @Override
            public void run() {
                initialSwatch.requestFocus();
            }
        });
    }

    private View createSwatch(Context context, final int color) {
        FrameLayout swatch = new FrameLayout(context);
        swatch.setBackgroundColor(color);
        swatch.setForeground(getResources().getDrawable(R.drawable.tv_color_picker_swatch));
        // Focusable so the D-pad can reach it, clickable so pressing the centre key fires onClick.
        swatch.setFocusable(true);
        swatch.setClickable(true);
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (colorChangedListener != null) {
                    colorChangedListener.onColorChanged(color);
                }
            }
        });
        return swatch;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        colorChangedListener = listener;
    }
}
