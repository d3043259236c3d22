/*
 * Applies the color chosen in the picker dialog when OK is pressed. For the three known keys it
 * first saves the color through AppSettings, then recreates the hosting activity by finishing it
 * and starting its own intent again; any other key only updates the preference value. In every
 * case the ColorPreferenceCompat value is set and the dialog dismissed.
 */
package com.peldavo.nplayer.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.Preference;

import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.peldavo.nplayer.AppSettings;

class ColorConfirmListener implements DialogInterface.OnClickListener {

    final ColorPickerClickListener owner;
    final ColorPicker picker;
    final Preference preference;

    ColorConfirmListener(ColorPickerClickListener owner, ColorPicker picker, Preference preference) {
        this.owner = owner;
        this.picker = picker;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // The preference must be a ColorPreferenceCompat, since it is cast to one at the end.
        int newColor = picker.getColor();

        // The key comes from the owning ColorPickerClickListener, not from the preference passed
        // in.
        if("playback_ui_color".equals(owner.key)){
            AppSettings.setPlaybackUiColor(owner.fragment.getContext(), newColor);

            Intent intent = owner.fragment.getFragmentActivity().getIntent();
            owner.fragment.getFragmentActivity().finish();
            // Passing 0, 0 turns off the exit and enter animations, so the restart looks like an
            // in-place refresh.
            owner.fragment.getFragmentActivity().overridePendingTransition(0, 0);
            owner.fragment.startActivity(intent);
        }
        else if("icon_color".equals(owner.key)){
            AppSettings.setIconColor(owner.fragment.getContext(), newColor);

            Intent intent = owner.fragment.getFragmentActivity().getIntent();
            owner.fragment.getFragmentActivity().finish();
            owner.fragment.getFragmentActivity().overridePendingTransition(0, 0);
            owner.fragment.startActivity(intent);
        }
        else if("list_background_color".equals(owner.key)){
            AppSettings.setListBackgroundColor(owner.fragment.getContext(), newColor);

            Intent intent = owner.fragment.getFragmentActivity().getIntent();
            owner.fragment.getFragmentActivity().finish();
            owner.fragment.getFragmentActivity().overridePendingTransition(0, 0);
            owner.fragment.startActivity(intent);
        }

        ((ColorPreferenceCompat)preference).setValue(newColor);
        dialog.dismiss();
    }
}
