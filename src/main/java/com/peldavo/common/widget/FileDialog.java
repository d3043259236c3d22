/*
 * Builds an AlertDialog around a ListView and shows a folder's listing in it, replacing the
 * listing each time a folder is chosen until a file is picked. The entries list and the adapter's
 * strings are filled in step, so one click position indexes both. extensions holds the filter,
 * parsed once, and accepts applies it to file names only.
 */
package com.peldavo.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldavo.nplayer.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * File chooser dialog, shown at once. It lists the folders and the files with one of the given
 * extensions ("so;" or "srt;smi;", empty for every file) of a folder, folders first; ".." goes up.
 * Choosing a file closes the dialog and reports its path.
 */
public class FileDialog {
    public interface Result {
        void onChooseFile(String path);
    }

    private static final String PARENT = "..";

    private final Result result;
    private final ArrayList<String> extensions = new ArrayList<String>();
    private final ArrayAdapter<String> adapter;
    private final AlertDialog dialog;
    private final ArrayList<File> entries = new ArrayList<File>();

    public FileDialog(Context context, Result result, String startDir, String extFilter) {
        this.result = result;
        // Example: "srt;SMI; " yields srt and smi. Empty pieces are dropped, and a null or
        // all-empty filter leaves the list empty, which accepts every file.
        if (extFilter != null) {
            for (String ext : extFilter.split(";")) {
                if (ext.trim().length() > 0) extensions.add(ext.trim().toLowerCase(Locale.US));
            }
        }
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.file_dialog, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(position);
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The first listing is filled before the dialog is shown, so its title and rows are there
        // at once.
        showDir(new File(startDir));
        dialog.show();
    }

    private void onEntryClick(int position) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            dialog.dismiss();
            result.onChooseFile(file.getAbsolutePath());
        }
    }

    private void showDir(File dir) {
        entries.clear();
        adapter.clear();
        // A filesystem root has no parent, so no ".." row appears there.
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add(PARENT);
        }
        // Null when the folder can't be read or isn't a folder; the listing then holds at most
        // "..".
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort ahead of files, then names compare ignoring case; e.g. folder
                    // "b" comes before file "A.srt".
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                // Folders pass whatever the filter, so every folder can be entered; they show with
                // a trailing slash.
                if (file.isDirectory()) {
                    entries.add(file);
                    adapter.add(file.getName() + "/");
                } else if (accepts(file.getName())) {
                    entries.add(file);
                    adapter.add(file.getName());
                }
            }
        }
        dialog.setTitle(dir.getAbsolutePath());
    }

    private boolean accepts(String name) {
        if (extensions.isEmpty()) return true;
        // Only the text after the last dot counts: "Movie.SRT" matches srt, "a.tar.gz" gives gz,
        // and a name without a dot never matches a non-empty filter.
        int dot = name.lastIndexOf('.');
        return dot != -1 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
