/*
 * Shows and edits the folder list kept as DatabaseController's local paths. Each change goes to
 * the database first, then changed() sets RESULT_OK and showFolders() reads the paths back, so the
 * rows on screen come from the database, not from local edits. Tapping a row asks before removing
 * it, the add button opens a folder chooser at the external storage root, and the reset button has
 * the database rebuild the paths.
 */
package com.peldavo.nplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.LabelHolder;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.LocalDirChooseWindow;

import java.util.ArrayList;

/**
 * The local folders that all media scans (DatabaseController's local paths): a folder is added
 * with the folder chooser, removed by tapping it, and the list is reset to the storage volumes.
 * The screen closes with RESULT_OK once the list changed, so the lists scan again.
 */
public class ScanLocalStorageActivity extends AppCompatActivity {
    private DatabaseController database;
    private ListView listView;
    /**
     * Labels of the stored paths in the order the database returns them; a row position indexes
     * this list.
     */
    private final ArrayList<String> folders = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_local_storage);
        setTitle(R.string.pref_scan_local_storage);
        database = DatabaseController.getInstance(this);

        listView = (ListView) findViewById(R.id.list_scan_folders);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label shown in the row is what deleteLocalPath receives.
                final String folder = folders.get(position);
                Util.showAlert(ScanLocalStorageActivity.this, folder, getString(R.string.scan_remove_folder),
                        getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.deleteLocalPath(folder);
                        changed();
                    }
                }, getString(R.string.no), null);
            }
        });

        findViewById(R.id.btn_add_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LocalDirChooseWindow(ScanLocalStorageActivity.this, database,
                        "file://" + Environment.getExternalStorageDirectory().getPath(), true, false,
                        new LocalDirChooseWindow.DirChooseListener() {
                    @Override
                    public void onDirChosen(LocalDirChooseWindow window, String selected) {
                        String folder = selected.replace("file://", "");
                        // A folder already present is not inserted again and does not mark the
                        // result changed; the chooser closes either way.
                        if (!database.hasLocalPath(folder)) {
                            database.insertLocalPath(folder);
                            changed();
                        }
                        window.dismiss();
                    }
                }).show(listView, -1, -1);
            }
        });

        findViewById(R.id.btn_reset_folders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is marked changed even if the rebuilt list equals the old one.
                database.refreshLocalPaths(ScanLocalStorageActivity.this);
                changed();
            }
        });
        showFolders();
    }

    private void changed() {
        // Once set, RESULT_OK stays even if later changes restore the original list.
        setResult(RESULT_OK);
        showFolders();
    }

    private void showFolders() {
        folders.clear();
        ArrayList<LabelHolder> paths = database.getLocalPathInfos();
        // A null answer from the database shows an empty list.
        if (paths != null) {
            for (LabelHolder path : paths) {
                folders.add(path.getLabel());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders));
    }
}
