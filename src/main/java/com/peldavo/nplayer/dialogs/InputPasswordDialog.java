/*
 * Shows one password field whose OK button passes the raw text, untrimmed and possibly empty, to a
 * listener; the dialog does no checking of its own, so a wrong entry leaves it open for another
 * try.
 */
package com.peldavo.nplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peldavo.nplayer.pro.R;

/**
 * Asks for the password of a locked item. The listener checks what was entered and dismisses the
 * dialog when it is right.
 */
public class InputPasswordDialog extends Dialog {
    public interface PasswordEnteredListener {
        void onPasswordEntered(InputPasswordDialog dialog, String password);
    }

    private final PasswordEnteredListener listener;
    private EditText passwordEdit;

    public InputPasswordDialog(Context context, PasswordEnteredListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.enter_password);
        setContentView(R.layout.dialog_input_password);
        passwordEdit = findViewById(R.id.edit_password);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener OK does nothing, and only Cancel closes the dialog.
                if (listener != null) {
                    // The text is read at click time and passed unchanged, so an empty field
                    // reaches the listener as an empty string.
                    listener.onPasswordEntered(InputPasswordDialog.this, passwordEdit.getText().toString());
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
