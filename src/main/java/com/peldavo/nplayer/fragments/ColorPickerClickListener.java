/*
 * Handles clicks on a color preference. On a TV device, as reported by Util.is_gtv_device_type_tv,
 * only the playback UI color opens the fragment's own picker, and the other keys do nothing.
 * Elsewhere it inflates a dialog holding a color wheel, saturation and value bars and a hex text
 * box, all seeded with the initial color. Wheel changes flow to the text box through
 * ColorChangedListener, edited hex text flows back to the wheel through HexEditorActionListener,
 * and OK hands the picked color to ColorConfirmListener.
 */
package com.peldavo.nplayer.fragments;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.preference.Preference;

import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

class ColorPickerClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;
    final String key;
    final int initialColor;
    final String title;

    ColorPickerClickListener(SettingsFragment fragment, String key, int initialColor, String title) {
        this.fragment = fragment;
        this.key = key;
        this.initialColor = initialColor;
        this.title = title;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {

        if(Util.is_gtv_device_type_tv(fragment.getFragmentActivity())) {
            if(key.equals("playback_ui_color")){
                fragment.showPlaybackUiColorPicker((ColorPreferenceCompat) preference, initialColor);
            }
            else if(key.equals("icon_color")){
                // Nothing is shown for this color on TV.
            }
            else if(key.equals("list_background_color")){
                // Nothing is shown for this color on TV.
            }

            // Returning false leaves the click unconsumed, so the preference framework may still
            // apply its default handling.
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getFragmentActivity());
        ViewGroup bg = (ViewGroup) fragment.getFragmentActivity().getLayoutInflater()
                .inflate(R.layout.color_picker_layout, null);

        final ColorPicker picker = (ColorPicker) bg.findViewById(R.id.picker);
        picker.setFocusableInTouchMode(true);
        picker.setTouchAnywhereOnColorWheelEnabled(true);
        final ValueBar valueBar = (ValueBar) bg.findViewById(R.id.valuebar);
        valueBar.setFocusableInTouchMode(true);
        final SaturationBar saturationBar = (SaturationBar) bg
                .findViewById(R.id.saturationbar);
        final EditText hexEditor = (EditText) bg.findViewById(R.id.edit_color_value);
        final InputMethodManager inputMethodManager = (InputMethodManager)fragment.getFragmentActivity().getSystemService(Service.INPUT_METHOD_SERVICE);

        // The mask drops the alpha byte and %06X pads to six upper-case digits, so 0xFF0A0B0C
        // becomes "0A0B0C".
        String stringColor = String.format("%06X", (0xFFFFFF & initialColor));
        hexEditor.setText(stringColor);

        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        picker.setColor(initialColor);
        // The old center color stays at the initial value, so the wheel's center shows the
        // starting color next to the current pick.
        picker.setOldCenterColor(initialColor);


        builder.setView(bg);

        // The text box and the wheel update each other; ColorChangedListener skips the update when
        // the text already matches, which limits feedback between the two.
        picker.setOnColorChangedListener(new ColorChangedListener(ColorPickerClickListener.this, hexEditor));
        hexEditor.setOnEditorActionListener(new HexEditorActionListener(ColorPickerClickListener.this,
                                                                            hexEditor, picker, saturationBar, valueBar, inputMethodManager));

        builder.setTitle(title);
        builder.setPositiveButton(fragment.getString(R.string.ok), new ColorConfirmListener(ColorPickerClickListener.this, picker, preference));
        builder.setNegativeButton(fragment.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();

        // Also false here, so the dialog is shown and the click still counts as unconsumed.
        return false;
    }
}
