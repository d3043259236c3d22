/*
 * Applies hex text typed in the color dialog to the wheel and its saturation and value bars when
 * the user presses Done, Next or Enter. It then clears focus and hides the soft keyboard. Each
 * action id is logged through Logger.logError.
 */
package com.peldavo.nplayer.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.peldavo.nplayer.utils.Logger;

class HexEditorActionListener implements TextView.OnEditorActionListener {

    final ColorPickerClickListener owner;
    final EditText hexEditor;
    final ColorPicker picker;
    final SaturationBar saturationBar;
    final ValueBar valueBar;
    final InputMethodManager inputMethodManager;

    HexEditorActionListener(ColorPickerClickListener owner, EditText hexEditor, ColorPicker picker, SaturationBar saturationBar, ValueBar valueBar, InputMethodManager inputMethodManager) {
        this.owner = owner;
        this.hexEditor = hexEditor;
        this.picker = picker;
        this.saturationBar = saturationBar;
        this.valueBar = valueBar;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Logger.logError(owner.fragment.logTag, "onEditorAction : " + i);
        // && binds tighter than ||, so the key event is checked only for the Enter case, and a
        // null event is fine for Done and Next.
        if (i == EditorInfo.IME_ACTION_DONE ||
                i == EditorInfo.IME_ACTION_NEXT ||
                keyEvent != null &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            String hexText = hexEditor.getText().toString();
            hexText = hexText.toUpperCase();
            int color = 0;
            // The text gets a full alpha byte: "00ff80" becomes 0x00FF80 | 0xFF000000 =
            // 0xFF00FF80. Empty text leaves 0.
            if(hexText.length() > 0)
                color = Integer.valueOf(hexText, 16) | 0xff000000;

            picker.setColor(color);
            saturationBar.setColor(color);
            valueBar.setColor(color);

            hexEditor.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(hexEditor.getWindowToken(), 0);

            // Returning true tells the text view the action was handled.
            return true;
        }
        return false;
    }
}
