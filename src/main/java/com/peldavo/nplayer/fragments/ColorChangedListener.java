/*
 * Keeps the hex text box in step with the color wheel. On each wheel change it parses the current
 * text as hex and, if that value differs from the new color, posts a HexTextUpdater to the
 * fragment's handler to rewrite the text.
 */
package com.peldavo.nplayer.fragments;

import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;

class ColorChangedListener implements ColorPicker.OnColorChangedListener {

    final ColorPickerClickListener owner;
    final EditText hexEditor;

    ColorChangedListener(ColorPickerClickListener owner, EditText hexEditor) {
        this.owner = owner;
        this.hexEditor = hexEditor;
    }

    @Override
    public void onColorChanged(int color) {
        String hexText = hexEditor.getText().toString();
        hexText = hexText.toUpperCase();
        hexText = hexText.replaceAll(" ", "");
        // Empty text is read as 0; spaces are removed first, so "FF 00 00" parses to 0xFF0000.
        int inputColor = 0;
        if(hexText.length() > 0)
            inputColor = Integer.valueOf(hexText, 16);

        if(inputColor != color) {
            owner.fragment.handler.post(new HexTextUpdater(ColorChangedListener.this, color));
        }
    }
}
