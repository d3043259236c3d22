package com.peldavo.nplayer.views;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a file with one of the given extensions from the folder of the playing file
 * (or the given folder); the chosen file goes to the listener as a file:// URL.
 */
public class FileChooseWindow extends DragPopupView {

    public interface OnFileChosenListener {
        void onFileChosen(FileChooseWindow window, String name, String url);
    }

    private final ArrayList<File> files = new ArrayList<File>();

    public FileChooseWindow(Activity activity, DatabaseController databaseController, String folderPath, String url,
                            String[] extensions, final OnFileChosenListener listener) {
        super(activity);
        init();
        File folder = localFolder(url);
        if (folder == null)
            folder = localFolder(folderPath != null ? folderPath + "/" : null);
        List<String> allowed = Arrays.asList(extensions);
        File[] children = folder != null ? folder.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                String ext = Util.getFileExtenstion(child.getName());
                if (child.isFile() && ext != null && allowed.contains(ext.toLowerCase(Locale.ROOT)))
                    files.add(child);
            }
        }
        Collections.sort(files);
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files)
            names.add(file.getName());
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (listener != null)
                    listener.onFileChosen(FileChooseWindow.this, file.getName(), Uri.fromFile(file).toString());
            }
        });
        addView(listView);
    }

    /** The local folder holding a file:// URL or path, or null for other URLs. */
    private static File localFolder(String url) {
        if (url == null)
            return null;
        String path = url.startsWith("file://") ? Uri.parse(url).getPath() : (url.startsWith("/") ? url : null);
        if (path == null)
            return null;
        File parent = new File(path).getParentFile();
        return parent != null && parent.isDirectory() ? parent : null;
    }
}
