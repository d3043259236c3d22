/*
 * Builds the window from the playlist_add_window layout and fills its list with playlist names
 * from the database. The entry from getBookmarkInfo(1) comes first, followed by those from
 * getBookmarkInfos. The names given to the adapter and the playlists field are filled in the same
 * order, so a list position picks the matching playlist. A tap copies that playlist's items and
 * adds each given item whose URL matches none already there. It then writes the playlist back
 * through updateBookmark, shows a toast naming it and dismisses the window.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.Playlist;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the favorites and the playlists; tapping one appends the items not yet in it and closes
 * the window.
 */
public class PlaylistAddWindow extends DragPopupView {
    /**
     * Holds the playlists in the same order as the adapter's names, so the clicked position
     * indexes both lists.
     */
    private final ArrayList<Playlist> playlists = new ArrayList<>();

    public PlaylistAddWindow(final Context context, final ArrayList<FileItem> items, final DatabaseController database) {
        super(context);
        init();
        LayoutInflater.from(context).inflate(R.layout.playlist_add_window, this);

        // Either lookup may return null; a null is skipped. The list can then be shorter, or
        // empty, leaving nothing to tap.
        Playlist favorites = database.getBookmarkInfo(1);
        if (favorites != null) {
            playlists.add(favorites);
        }
        ArrayList<Playlist> others = database.getBookmarkInfos();
        if (others != null) {
            playlists.addAll(others);
        }
        ArrayList<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            names.add(playlist.getName());
        }

        ListView listView = findViewById(R.id.list_playlist);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Playlist playlist = playlists.get(position);
                // Works on a copy, so the playlist's own list changes only through setItems.
                List<FileItem> playlistItems = new ArrayList<>(playlist.getItems());
                // Duplicates are found by URL alone, and playlistItems grows as items are added,
                // so a repeat within items is skipped too. For example, items A, B, A into a
                // playlist holding B adds A once.
                for (FileItem item : items) {
                    boolean present = false;
                    for (FileItem existing : playlistItems) {
                        if (existing.getUrl().equals(item.getUrl())) {
                            present = true;
                            break;
                        }
                    }
                    if (!present) {
                        playlistItems.add(item);
                    }
                }
                playlist.setItems(playlistItems);
                // The whole item list is written back before the toast and the dismiss.
                database.updateBookmark(playlist);
                Toast.makeText(context, context.getString(R.string.added_to_playlist, playlist.getName()), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
