/*
 * Enumerates a folder to build a playlist instead of a browse list. Hidden names and directories
 * are left out, and subtitle entries are also kept aside. Setup and teardown post runnables that
 * show and dismiss a progress dialog, and an error posts an alert. On completion, non-bookmark
 * sources are sorted by the folder's stored sort options or by the app settings; the playlist is
 * then built and a popup or normal playback runnable is posted.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.PopupVideoWindow;
import com.peldavo.nplayer.views.ProgressDialog2;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import wei.mark.standout.StandOutWindow;

class PlaylistBuildListener implements ItemSource.EnumerateListener {
    private int sortField;
    private int sortOrder;
    private boolean sortFoldersFirst;

    /**
     * Non-directory items in final playlist order.
     */
    private ArrayList<FileItem> fileItems;
    /**
     * Subtitle items; ShowLoadingRunnable replaces this with a new list during setup.
     */
    ArrayList<FileItem> folderItems;

    ProgressDialog2 progressDialog;

    /**
     * Set from app settings by ShowLoadingRunnable.
     */
    boolean showHiddenFiles;

    final FileListFragment fragment;
    final String path;
    final String title;

    PlaylistBuildListener(FileListFragment fragment, String path, String title) {
        this.fragment = fragment;
        this.path = path;
        this.title = title;
        fileItems = new ArrayList<>();
        folderItems = new ArrayList<>();
    }

    @Override
    public void onItem(ItemSource itemSource, String item) {
        FileItem fileItem = new FileItem(item);
        int type = fileItem.getType();

        // indexOf(".") == 0 means the name starts with a dot, so it is hidden.
        if (!showHiddenFiles && fileItem.getName().indexOf(".") == 0) {
            // Ignore hidden files unless they are set to be shown
            return;
        }

        // Directories never enter the playlist.
        if (FileItem.isDirectory(type)) {
            return;
        }

        fileItems.add(fileItem);

        if (fileItem.getType() == FileItem.FOLDER_SUBTITLE_TYPE) folderItems.add(fileItem);
    }

    @Override
    public void onTearDown(ItemSource itemSource) {
        fragment.postMessage(new DismissLoadingRunnable(this));
    }

    @Override
    public void onSetup(ItemSource itemSource) {
        fragment.postMessage(new ShowLoadingRunnable(this));
    }

    @Override
    public void onError(ItemSource itemSource, String error, int errorCode, String status) {
        fragment.postMessage(new ShowErrorRunnable(this, error, errorCode, status));
    }

    @Override
    public void onComplete(ItemSource itemSource) {
        Activity activity = fragment.getFragmentActivity();
        if (activity == null) return;
        // Bookmark sources keep their enumeration order and are not sorted.
        if (!itemSource.getType().equals("bookmark")) {
            // Use the sort option from the app settings

            sortField = AppSettings.getSort(activity);
            sortOrder = AppSettings.getSortOption(activity);
            sortFoldersFirst = AppSettings.isKeepFoldersOnTop(activity);

            // A sort option stored for this folder takes precedence
            FileConfig folderInfo = fragment.dbCtrl.getFolderInfo(path);
            // The folder's options replace the global ones only when its record holds a stored
            // sort option.
            if (folderInfo != null && folderInfo.hasValue(FileConfig.sortOptionKey)) {
                sortField = folderInfo.getSort();
                sortOrder = folderInfo.getSortOption();
                sortFoldersFirst = folderInfo.isKeepFoldersOnTop();
            }

            Comparator<FileItem> comparator = VideoInfoPageFragment.getComparator(sortField, sortOrder, sortFoldersFirst);
            Collections.sort(fileItems, comparator);
        }

        MediaPlayerPlayList playList = fragment.makeMediaPlayerPlayList(fileItems, folderItems, path, title, false);

        if (playList != null) {
            // When the popup window's show intent carries data, playback takes the popup branch;
            // if no playlist bundle can be built, nothing is played.
            if (StandOutWindow.getShowIntent(activity, PopupVideoWindow.class, 0).getData() != null) {
                if (fragment.getPlayListBundle(fileItems, folderItems, path, title, activity.getTaskId()) == null)
                    return;
                fragment.postMessage(new PlayPopupRunnable(this, playList));
            } else {
                fragment.postMessage(new PlayRunnable(this, playList));
            }
        }
    }
}
