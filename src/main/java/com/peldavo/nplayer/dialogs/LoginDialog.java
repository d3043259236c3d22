/*
 * Shows a user name and password in two editable fields and returns the edited pair to a listener.
 * The constructor only keeps the values; they are copied into the fields in onCreate, once the
 * layout exists.
 */
package com.peldavo.nplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peldavo.nplayer.pro.R;

/**
 * Asks again for a server's user and password after the server refused them. OK closes the dialog
 * and hands the listener what was entered.
 */
public class LoginDialog extends Dialog {
    public interface LoginListener {
        void onLogin(LoginDialog dialog, String user, String password);
    }

    private final String user;
    private final String password;
    private final LoginListener listener;
    private EditText userEdit;
    private EditText passwordEdit;

    public LoginDialog(Context context, String user, String password, LoginListener listener) {
        super(context);
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login);
        setContentView(R.layout.dialog_login);
        userEdit = findViewById(R.id.edit_user);
        passwordEdit = findViewById(R.id.edit_password);
        userEdit.setText(user);
        passwordEdit.setText(password);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling the listener, so the dialog is already closing when the
                // listener runs; the fields still hold their text and are read after this call.
                dismiss();
                // With a null listener OK just closes the dialog and the entered values are lost.
                if (listener != null) {
                    listener.onLogin(LoginDialog.this, userEdit.getText().toString(), passwordEdit.getText().toString());
                }
            }
        });
        // Cancel closes without calling the listener, so the caller hears nothing of a cancelled
        // login.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
