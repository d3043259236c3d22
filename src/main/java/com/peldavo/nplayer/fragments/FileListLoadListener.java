/*
 * Receives callbacks from an item source that lists a folder, and builds the list the fragment
 * shows. onSetup resets the fragment's subtitle list and posts ListStartTask. Each onItem filters
 * a FileItem and collects it. onComplete, if the request is still the latest, records folder state
 * in the database, sorts the items and posts UpdateListTask. onError posts ShowListErrorTask and
 * onTearDown posts HideLoadingTask. UI work goes through the fragment handler, and the listener
 * reads and writes many BaseListFragment fields directly, so the two share state.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.SafeHandler;
import com.peldavo.nplayer.views.FileHistoryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FileListLoadListener implements ItemSource.EnumerateListener {
    final BaseListFragment fragment;
    final BaseListFragment.OnLoadCompleteListener loadListener;
    final String name;
    final boolean showHidden;
    final boolean includeLocked;
    final String url;
    final int sortOrder;
    final int sortType;
    final boolean keepFoldersOnTop;
    final boolean resetPosition;
    /**
     * Wrapped in a synchronized list at construction. onComplete also locks it while sorting in
     * place, and the same list is later handed to the history entry, the adapter and the load
     * listener.
     */
    List<FileItem> items;

    FileListLoadListener(
        BaseListFragment parent,
        BaseListFragment.OnLoadCompleteListener loadListener,
        String name,
        boolean showHidden,
        boolean includeLocked,
        String url,
        int sortOrder,
        int sortType,
        boolean keepFoldersOnTop,
        boolean resetPosition)
    {
        this.fragment = parent;
        this.loadListener = loadListener;
        this.name = name;
        this.showHidden = showHidden;
        this.includeLocked = includeLocked;
        this.url = url;
        this.sortOrder = sortOrder;
        this.sortType = sortType;
        this.keepFoldersOnTop = keepFoldersOnTop;
        this.resetPosition = resetPosition;
        items = Collections.synchronizedList(new ArrayList<FileItem>());
    }

    @Override
    public void onItem(ItemSource source, String item) {
        FileItem fileItem = new FileItem(item);
        int type = fileItem.getType();
        // Names starting with a dot count as hidden and are dropped unless showHidden is set; for
        // example ".nomedia" is skipped and "a.mp4" is kept.
        if (showHidden == false && fileItem.getName().indexOf(".") == 0)
            return;

        // Folders marked locked in the database are skipped unless includeLocked is set; without a
        // database controller no lock check happens.
        if (fragment.dbController != null && FileItem.isDirectory(type) && !includeLocked) {
            FileConfig fileConfig = fragment.dbController.getFolderInfo(fileItem.getUrl());
            if (fileConfig != null && fileConfig.isLocked())
                return;
        }
        // An external load listener may claim an item, and claimed items are left out of the list.
        if (loadListener == null || !loadListener.shouldHandleItem(source, fileItem))
            items.add(fileItem);
        // Items of type 9 go into the fragment's subtitle list whether they were kept or claimed
        // above.
        if (type == 9) {
            fragment.subtitleItems.add(fileItem);
        }
    }

    @Override
    public void onTearDown(ItemSource source) {
        SafeHandler fragmentHandler = fragment.handler;
        if (fragmentHandler != null) {
            fragmentHandler.post(new HideLoadingTask(this));
        }
        // Clears the fragment's pending-request flag once enumeration tears down, after the hide
        // task is posted.
        fragment.fileListRequested = false;
    }

    @Override
    public void onSetup(ItemSource source) {
        // A fresh subtitle list for each load, so type-9 items from an earlier folder do not carry
        // over.
        fragment.subtitleItems = new ArrayList<FileItem>();
        if (fragment.handler != null) {
            fragment.handler.post(new ListStartTask(this));
        }
    }

    @Override
    public void onError(ItemSource source, String displayMessage, int errorCode, String errorMessage) {
        // Drops the fragment's reference to the active client before the error is reported on the
        // handler.
        fragment.currentClient = null;
        if (fragment.handler != null) {
            fragment.handler.post(new ShowListErrorTask(this, displayMessage, source, errorCode, errorMessage));
        }
    }

    @Override
    public void onComplete(ItemSource source) {
        Logger.logError("BaseListFragment", "getfileList3 onComplete " + fragment.getUserVisibleHint() + " " + fragment.isAdded());
        // A result for a URL other than the latest requested one is stale; it is discarded and the
        // fragment's state is left untouched.
        if (fragment.requestedURL.compareTo(url) != 0)
            return;
        fragment.currentClient = null;
        fragment.listClient = source;
        fragment.currentURL = url;
        fragment.currentName = name;
        FileConfig fileConfig = null;
        if (fragment.currentHistoryInfo != null) {
            fragment.currentHistoryInfo.setUnused(true);
            Logger.logError("BaseListFragment", "setRequestComplete : true " + fragment.currentHistoryInfo.hashCode());
        }
        // When isSafe is false, it returns with the client, URL and name fields above already set,
        // and does no database or list work.
        if (fragment.isSafe() == false)
            return;
        fileConfig = fragment.dbController.getFolderInfo(url);

        // The parent path comes from the history entry one below the top (count - 2), so a count
        // of 3 reads entry 1; with one entry or fewer it stays null.
        String parentPath = null;
        // 최초 폴더이면
        if (fileConfig == null) {
            // 하위 폴더
            if (fragment.fileHistory.getCount() > 1) {
                FileHistoryView.HistoryInfo lastHistoryInfo = fragment.fileHistory.getHistoryInfo(fragment.fileHistory.getCount() - 2);
                parentPath = lastHistoryInfo.getParentPath();
                fileConfig = fragment.dbController.createFolderInfo(url, name, parentPath);
            } else {
                fileConfig = fragment.dbController.createFolderInfo(url, name, parentPath);
            }
        } else {
            // For an existing record, the parent and name are refreshed from this load and written
            // back.
            if (fragment.fileHistory.getCount() > 1) {
                FileHistoryView.HistoryInfo lastHistoryInfo = fragment.fileHistory.getHistoryInfo(fragment.fileHistory.getCount() - 2);
                parentPath = lastHistoryInfo.getParentPath();
            }
            fileConfig.setParent(parentPath);
            fileConfig.setName(name);
            fragment.dbController.updateFolderInfo(fileConfig);
        }
        fragment.setFolderInfo(fileConfig);
        // The sort reorders items in place while holding the list's own lock.
        synchronized (items) {
            fragment.sort(source.getType(), fileConfig, items);
        }
        // Non-root folders store the effective sort settings and the item list in the current
        // history entry.
        if (fragment.currentHistoryInfo != null && fragment.isRoot() == false) {
            int sort = sortOrder;
            int sortOption = sortType;
            boolean reverse = keepFoldersOnTop;

            // Per-folder settings override the values passed in, one key at a time; a record with
            // only sortKey set takes its sort but keeps the given sortType and keepFoldersOnTop.
            if (fileConfig != null) {
                if (fileConfig.hasValue(FileConfig.sortKey))
                    sort = fileConfig.getSort();
                if (fileConfig.hasValue(FileConfig.sortOptionKey))
                    sortOption = fileConfig.getSortOption();
                if (fileConfig.hasValue(FileConfig.keepFoldersOnTopKey))
                    reverse = fileConfig.isKeepFoldersOnTop();
            }
            fragment.currentHistoryInfo.setSortOrder(sort);
            fragment.currentHistoryInfo.setSortType(sortOption);
            // setSelected receives the keep-folders-on-top value.
            fragment.currentHistoryInfo.setSelected(reverse);
            fragment.currentHistoryInfo.setFiles(items);
            Logger.logError("BaseListFragment", "mCurHistoryInfo.setItemList : " + items.size());
        }
        Logger.logError("BaseListFragment", "getfileList4");
        // The UI update runs on the handler; without a handler this load never refreshes the list.
        if (fragment.handler != null) {
            fragment.handler.post(new UpdateListTask(this, source));
        }
    }
}
