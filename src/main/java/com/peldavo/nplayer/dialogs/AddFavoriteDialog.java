/*
 * The constructor builds the whole dialog: it sets the layout, fills both fields with the values
 * passed in, and wires the two buttons. OK reads the fields and calls the database controller only
 * when an address remains after trimming. Both buttons close the dialog.
 */
package com.peldavo.nplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.pro.R;

/**
 * Asks for the title and address of a new browser bookmark, prefilled with the given ones, and
 * saves it on OK. A bookmark without an address is not saved.
 */
public class AddFavoriteDialog extends Dialog {
    private final DatabaseController database;
    private final EditText titleEdit;
    private final EditText urlEdit;

    public AddFavoriteDialog(Context context, String url, String title, DatabaseController database) {
        super(context);
        this.database = database;
        setTitle(R.string.browser_add_bookmark);
        setContentView(R.layout.dialog_add_favorite);
        // Stretches the window to full width so the two text fields aren't squeezed to the width
        // of their content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        titleEdit = findViewById(R.id.edit_title);
        urlEdit = findViewById(R.id.edit_url);
        titleEdit.setText(title);
        urlEdit.setText(url);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the address is trimmed, so one made only of spaces counts as empty; the
                // title is saved exactly as typed.
                String newUrl = urlEdit.getText().toString().trim();
                if (newUrl.length() > 0)
                    AddFavoriteDialog.this.database.insertBrowserBookmark(titleEdit.getText().toString(), newUrl);
                // The dialog closes even when nothing was saved.
                dismiss();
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
