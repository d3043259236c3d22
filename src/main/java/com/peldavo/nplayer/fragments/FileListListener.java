/*
 * Receives directory enumeration callbacks for the file list and filters each entry by its
 * hidden-name prefix and its locked-folder record. Entries that pass go into pendingItems. Setup,
 * teardown, error and completion each post a runnable to the fragment, and those runnables update
 * the UI. Completion also saves the folder's database record and sorts pendingItems before posting
 * CompleteRunnable, which reads the same list.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FileListListener implements ItemSource.EnumerateListener {
    final FileListFragment fragment;

    final boolean lockFolderView;
    final boolean showLocked;
    final String path;

    /**
     * Filled by onItem and read by the posted runnables, so it is a synchronized list; sorting
     * still takes its lock explicitly because bulk work spans many calls.
     */
    List<FileItem> pendingItems;

    FileListListener(FileListFragment fragment, boolean lockFolderView, boolean showLocked, String path) {
        this.fragment = fragment;
        this.lockFolderView = lockFolderView;
        this.showLocked = showLocked;
        this.path = path;
        pendingItems = Collections.synchronizedList(new ArrayList<FileItem>());
    }

    @Override
    public void onItem(ItemSource itemSource, String item) {
        FileItem fileItem = new FileItem(item);
        String name = fileItem.getName();
        int type = fileItem.getType();

        // A name that starts with a dot counts as hidden.
        boolean isHiddenFile = name.startsWith(".");

        // In lock-folder view every hidden name is kept and only the lock prefix is stripped, e.g.
        // "._newin_lock_folder_.Trips" is shown as "Trips".
        if (lockFolderView) {
            // Lock folder view
            if (isHiddenFile && name.startsWith("._newin_lock_folder_.")) {
                name = name.replace("._newin_lock_folder_.", "");
                fileItem.setName(name);
            }
        } else {
            // Outside lock-folder view, lock-prefixed items are the only hidden entries that
            // survive.
            if (isHiddenFile) {
                // Locked folder
                if (name.startsWith("._newin_lock_folder_.")) {
                    // Show the locked item under its name without the lock prefix
                    name = name.replace("._newin_lock_folder_.", "");
                    fileItem.setName(name);
                } else {
                    // Ignore other hidden files
                    return;
                }
            }
        }

        boolean isFolder = FileItem.isDirectory(type);

        if (fragment.dbCtrl != null) {
            // Folders recorded as locked in the database are dropped unless showLocked is set.
            if (isFolder && !showLocked) {
                FileConfig folderInfo = fragment.dbCtrl.getFolderInfo(fileItem.getUrl());
                if (folderInfo != null && folderInfo.isLocked()) {
                    // Ignore locked folder
                    return;
                }
            }
        }

        // An item goes into pendingItems only when the fragment's onItem returns false for it.
        if (!fragment.onItem(itemSource, fileItem)) {
            pendingItems.add(fileItem);
        }

        // Subtitle entries are also collected separately, even when the fragment took them in
        // onItem.
        if (type == FileItem.FOLDER_SUBTITLE_TYPE) {
            fragment.externalSubtitles.add(fileItem);
        }
    }

    @Override
    public void onTearDown(ItemSource itemSource) {
        // Marks that no listing request is running and a refresh is pending, then hides the
        // loading indicator on the posted thread.
        fragment.postMessage(new HideLoadingRunnable(this));
        fragment.requestFileList = false;
        fragment.pendingRefresh = true;
    }

    @Override
    public void onSetup(ItemSource itemSource) {
        // Starts a new subtitle list before any item arrives, so onItem adds to a fresh
        // collection.
        fragment.externalSubtitles = new ArrayList<>();
        fragment.postMessage(new RefreshSetupRunnable(this));
    }

    @Override
    public void onError(ItemSource itemSource, String error, int errorCode, String status) {
        fragment.client = null;
        fragment.postMessage(new ErrorRunnable(this, error, itemSource, errorCode, status));
    }

    @Override
    public void onComplete(final ItemSource itemSource) {

        fragment.client = null;
        fragment.typeClient = itemSource;

        if (!fragment.isSafe()) return;

        // Creates the folder's record or updates its name and parent, then keeps it on the
        // fragment so the sort can use its options.
        FileConfig folderInfo = fragment.dbCtrl.getFolderInfo(path);
        if (folderInfo == null) {
            folderInfo = fragment.dbCtrl.createFolderInfo(path, fragment.getName(), fragment.folderUrl);
        } else {
            folderInfo.setParent(fragment.folderUrl);
            folderInfo.setName(fragment.getName());
            fragment.dbCtrl.updateFolderInfo(folderInfo);
        }
        fragment.folderInfo = folderInfo;

        synchronized (pendingItems) {
            fragment.sort(itemSource.getType(), folderInfo, pendingItems);
        }

        // Logs only the first five names; the size check stops shorter lists from indexing out of
        // range.
        final int maxlog = 5;
        for (int i = 0; i < maxlog; i++) {
            if (i < pendingItems.size()) {
                final FileItem item = pendingItems.get(i);
                Logger.logError(FileListFragment.TAG, "ksc baselist name : " + i + " " + item.getName());
            }
        }
        Logger.logError(FileListFragment.TAG, "getfileList4 : ");

        fragment.postMessage(new CompleteRunnable(this, itemSource));
    }
}
