/*
 * Stores a direct URL and a display name through DatabaseController, either inserting a new entry
 * or updating the one at a given index. Each constructor builds the views in init() at once, so
 * the editing constructor can fill the fields as soon as init returns.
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
 * Adds a direct URL, or edits the saved one at index. An empty URL is refused (the dialog stays
 * open); without a name the URL is saved as its name.
 */
public class DirectUrlDialog extends Dialog {
    private final DatabaseController database;
    /**
     * -1 marks a new entry; only the index constructor sets another value, and OK then updates
     * instead of inserting.
     */
    private int index = -1;
    private EditText urlEdit;
    private EditText nameEdit;

    public DirectUrlDialog(Context context, DatabaseController database) {
        super(context);
        this.database = database;
        init();
    }

    public DirectUrlDialog(Context context, int themeResId, DatabaseController database) {
        super(context, themeResId);
        this.database = database;
        init();
    }

    public DirectUrlDialog(Context context, int index, String url, String name, DatabaseController database) {
        super(context);
        this.database = database;
        this.index = index;
        // Must run before the setText calls below: the EditText fields are null until init has set
        // the content view and looked them up.
        init();
        urlEdit.setText(url);
        nameEdit.setText(name);
    }

    private void init() {
        setTitle(R.string.direct_url);
        setContentView(R.layout.dialog_direct_url);
        // Stretches the dialog window to the full screen width while its height follows the
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        urlEdit = findViewById(R.id.edit_url);
        nameEdit = findViewById(R.id.edit_name);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so a URL of only spaces counts as empty and the click
                // returns without saving or dismissing.
                String url = urlEdit.getText().toString().trim();
                if (url.length() == 0)
                    return;
                // A blank name falls back to the URL, so the saved entry is then listed under its
                // own address.
                String name = nameEdit.getText().toString().trim();
                if (name.length() == 0)
                    name = url;
                if (index == -1)
                    database.insertDirectUrl(url, name);
                else
                    database.updateDirectUrl(index, url, name);
                // Reached only after the database call returns; an exception from insert or update
                // leaves the dialog open.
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
