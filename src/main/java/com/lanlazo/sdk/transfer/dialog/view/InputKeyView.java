/*
 * Builds the panel where a user enters a transfer key, and wires its views in one static inflate
 * step that the other methods depend on. Typing only enables the receive button when the trimmed
 * text is non-blank, and Enter hides the soft keyboard and clicks receive if it is enabled. A
 * toggle button switches the field between numeric input and the layout's own input type. A panel
 * built through a constructor alone has no handler or view fields set, so showKeyboard, getKey and
 * setKey assume inflate created it.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.material.internal.CheckableImageButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanlazo.sdk.transfer.ResourceIds;

public class InputKeyView extends RelativeLayout {
    private Handler handler;
    public EditText keyInput;
    CheckableImageButton keyboardButton;
    public Button receiveButton;
    public Button cancelButton;
    public ProgressBar progressBar;
    /**
     * Holds the input type declared in the layout, so the keyboard toggle can restore it after the
     * field has been forced to numeric input.
     */
    int inputType;

    public InputKeyView(Context context) {
        super(context);
    }

    public InputKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputKeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null for a null inflater. The caller's listener gets clicks from both the receive
     * and cancel buttons, so it must tell them apart by the clicked view.
     */
    public static InputKeyView inflate(LayoutInflater inflater, OnClickListener clickListener) {
        if (inflater == null)
            return null;

        @SuppressLint("InflateParams")
        final InputKeyView view = (InputKeyView) inflater.inflate(ResourceIds.Layout.ts_dialog_receive, null);

        // Bound to the main looper, so the runnable posted by showKeyboard runs on the UI thread.
        view.handler = new Handler(Looper.getMainLooper());

        view.keyInput = (EditText) view.findViewById(ResourceIds.Id.editKey);

        view.keyboardButton = (CheckableImageButton) view.findViewById(ResourceIds.Id.buttonKeyboard);
        view.inputType = view.keyInput.getInputType();

        view.keyInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on key-up makes one Enter press trigger a single receive click.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.keyInput.getWindowToken(), 0);
                    // receiveButton is assigned further down, but this listener only runs after
                    // inflate has returned.
                    if (view.receiveButton.isEnabled()) {
                        view.receiveButton.performClick();
                    }
                    return true;
                }

                return false;
            }
        });

        view.keyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A key of only spaces keeps receive disabled, since getKey returns an empty string
                // after trimming.
                if (s.toString().trim().length() == 0) {
                    view.receiveButton.setEnabled(false);
                } else {
                    view.receiveButton.setEnabled(true);
                }
            }
        });

        view.keyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        view.keyboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked button switches to numbers and unchecks itself, while an unchecked one
                // restores the layout's type and checks itself, so checked means the layout's type
                // is active.
                if (view.keyboardButton.isChecked()) {
                    view.keyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    view.keyInput.setInputType(view.inputType);
                }

                view.keyboardButton.setChecked(!view.keyboardButton.isChecked());
                view.showKeyboard();
            }
        });

        view.receiveButton = (Button) view.findViewById(ResourceIds.Id.receive);
        view.receiveButton.setOnClickListener(clickListener);
        // Starts disabled because the field starts empty, and the text watcher enables it later.
        view.receiveButton.setEnabled(false);
        view.cancelButton = (Button) view.findViewById(ResourceIds.Id.cancel);
        view.cancelButton.setOnClickListener(clickListener);

        view.progressBar = (ProgressBar) view.findViewById(ResourceIds.Id.progressBar);
        return view;
    }

    public final void showKeyboard() {
        keyInput.requestFocus();
        // Showing the soft input is posted to run in a later main-looper message, after the focus
        // request above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE)).showSoftInput(keyInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Returns the text without leading and trailing spaces, so " 42 " becomes "42".
     */
    public String getKey() {
        return keyInput.getText().toString().trim();
    }

    /**
     * setText fires the text watcher, so the receive button is enabled or disabled to match the
     * new key.
     */
    public void setKey(String key) {
        keyInput.setText(key);
    }

}
