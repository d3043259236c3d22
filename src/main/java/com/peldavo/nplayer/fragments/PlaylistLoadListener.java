/*
 * Collects the non-folder entries of a source into a playlist and opens a player for them. onSetup
 * posts ShowProgressTask, which shows a dialog and reads the hidden-file setting. onItem filters
 * and gathers files, and onComplete sorts them, builds the playlist and posts a player task.
 * onTearDown dismisses the dialog and onError posts an alert. progressDialog, showHidden and
 * directories are written by ShowProgressTask on the handler thread, so onItem sees their new
 * values only after that task has run.
 */
package com.peldavo.nplayer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.PopupVideoWindowV2;
import com.peldavo.nplayer.views.ProgressDialog2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import wei.mark.standout.StandOutWindow;

class PlaylistLoadListener implements ItemSource.EnumerateListener {
    final BaseListFragment fragment;
    final String name;
    /**
     * Holds items of type 9; ShowProgressTask replaces it with a new empty list.
     */
    ArrayList<FileItem> directories;
    private ArrayList<FileItem> files;
    /**
     * False until ShowProgressTask copies the app setting, so hidden names are dropped before
     * that.
     */
    boolean showHidden;
    final String path;
    private int sortType;
    private int sortOrder;
    private boolean sortReversed;
    ProgressDialog2 progressDialog;

    PlaylistLoadListener(BaseListFragment fragment, String path, String name) {
        this.fragment = fragment;
        this.path = path;
        this.name = name;
        this.files = new ArrayList<>();
        this.directories = new ArrayList<>();
    }

    @Override
    public void onItem(ItemSource source, String item) {
        FileItem fileItem = new FileItem(item);
        int type = fileItem.getType();
        String url = fileItem.getUrl();
        if (showHidden == false && fileItem.getName().indexOf(".") == 0)
            return;
        // Folders are never added to either list.
        if (FileItem.isDirectory(type) == true)
            return;

        files.add(fileItem);

        // A type-9 item ends up in both files and directories.
        if (fileItem.getType() == 9)
            directories.add(fileItem);
    }

    @Override
    public void onTearDown(ItemSource source) {
        fragment.handler.post(new DismissProgressTask(this));
    }

    @Override
    public void onSetup(ItemSource source) {
        synchronized (fragment) {
            // 프로그레스 다이얼로그를 보여줌
            if (fragment.handler != null) {
                fragment.handler.post(new ShowProgressTask(this));
            }
        }
    }

    @Override
    public void onError(ItemSource source, String displayMessage, int errorCode, String errorMessage) {
        fragment.handler.post(new ShowPlaylistErrorTask(this, displayMessage, errorCode, errorMessage));
    }

    @Override
    public void onComplete(ItemSource source) {
        Activity activity = fragment.getFragmentActivity();
        // Without an activity nothing is sorted or opened.
        if (activity == null)
            return;
        // Bookmark sources keep their enumeration order; other sources are sorted by the app
        // defaults, which the folder's record can override.
        if (source.getType().equals("bookmark") == false) {
            sortType = AppSettings.getSort(activity);
            sortOrder = AppSettings.getSortOption(activity);
            sortReversed = AppSettings.isKeepFoldersOnTop(activity);
            FileConfig fileConfig = fragment.dbController.getFolderInfo(path);
            // All three settings come from the record when it has a sort option, even if it lacks
            // the other keys.
            if (fileConfig != null && fileConfig.hasValue(FileConfig.sortOptionKey)) {
                sortType = fileConfig.getSort();
                sortOrder = fileConfig.getSortOption();
                sortReversed = fileConfig.isKeepFoldersOnTop();
            }
            Comparator comparator = BaseListFragment.getComparator(sortType, sortOrder, sortReversed);
            Collections.sort(files, comparator);
        }
        MediaPlayerPlayList mediaPlayerPlayList = fragment.makeMediaPlayerPlayList(files, directories, path, name, false);
        // A null playlist means no player is opened.
        if (mediaPlayerPlayList != null) {
            Intent popupService = StandOutWindow.getShowIntent(activity, PopupVideoWindowV2.class, 0);
            // A show intent with data selects the popup path, which also needs a non-null playlist
            // bundle or nothing opens; otherwise the full player task is posted.
            if (popupService.getData() != null) {
                Bundle bundle = fragment.getPlayListBundle(files, directories, path, name, activity.getTaskId());
                if (bundle == null)
                    return;
                fragment.handler.post(new OpenPopupPlayerTask(this, mediaPlayerPlayList));
            } else {
                fragment.handler.post(new OpenPlayerTask(this, mediaPlayerPlayList));
            }
        }
    }
}
