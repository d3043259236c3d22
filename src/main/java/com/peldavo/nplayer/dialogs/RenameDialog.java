/*
 * Builds a single-field rename dialog entirely in its private constructor, so the field exists and
 * is prefilled before create() returns. The listener is attached afterwards through setListener;
 * until then OK does nothing, while Cancel always closes the dialog.
 */
package com.peldavo.nplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.peldavo.nplayer.pro.R;

/**
 * Asks for a new name, prefilled with the current one. OK hands the entered name to the listener,
 * which renames and dismisses the dialog.
 */
public class RenameDialog extends Dialog {
    public interface RenameListener {
        void onRenamed(RenameDialog dialog, String newName);
    }

    /**
     * Not final because it is assigned after construction; it is read on each OK click, so setting
     * it at any time before the click works.
     */
    private RenameListener listener;
    private final EditText nameEdit;

    private RenameDialog(Context context, String name) {
        super(context);
        setTitle(R.string.rename);
        setContentView(R.layout.dialog_rename);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        nameEdit = findViewById(R.id.edit_name);
        // Prefills the current name so the user edits it rather than typing it again.
        nameEdit.setText(name);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed but may be empty or equal to the old one; the listener has
                // to handle both.
                if (listener != null)
                    listener.onRenamed(RenameDialog.this, nameEdit.getText().toString().trim());
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * The only way to build the dialog, since the constructor is private.
     */
    public static RenameDialog create(FragmentActivity activity, String name) {
        return new RenameDialog(activity, name);
    }

    public void setListener(RenameListener listener) {
        this.listener = listener;
    }
}
