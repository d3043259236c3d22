/*
 * Collects a new password twice and hands it to a caller-supplied listener only after two checks
 * pass; on a failed check it writes a message into the dialog and leaves it open. The views are
 * looked up in onCreate, so the OK handler can only run once the layout is set.
 */
package com.peldavo.nplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavo.nplayer.pro.R;

/**
 * Asks for a new password twice. The listener hears it only when both entries match and are not
 * empty; it dismisses the dialog itself.
 */
public class CreatePasswordDialog extends Dialog {
    public interface OnPasswordListener {
        void onPassword(CreatePasswordDialog dialog, String password);
    }

    private final OnPasswordListener listener;
    private EditText passwordEdit;
    private EditText confirmEdit;
    private TextView messageText;

    public CreatePasswordDialog(Context context, OnPasswordListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_password);
        setContentView(R.layout.dialog_create_password);
        passwordEdit = findViewById(R.id.edit_password);
        confirmEdit = findViewById(R.id.edit_password_confirm);
        messageText = findViewById(R.id.text_message);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordEdit.getText().toString();
                // The empty check comes first, so two empty fields show the enter-password message
                // rather than the mismatch one; there is no trimming, so spaces count as content.
                if (password.length() == 0) {
                    messageText.setText(R.string.enter_password);
                } else if (!password.equals(confirmEdit.getText().toString())) {
                    // The comparison is exact and untrimmed: "abc " and "abc" are reported as a
                    // mismatch.
                    messageText.setText(R.string.password_mismatch);
                } else if (listener != null) {
                    // With a null listener a valid entry is dropped and the dialog stays open;
                    // only Cancel closes it then.
                    listener.onPassword(CreatePasswordDialog.this, password);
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
