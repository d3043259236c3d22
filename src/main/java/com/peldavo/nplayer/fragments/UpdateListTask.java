/*
 * Runs on the fragment handler after a folder listing completes, and puts its items on screen. It
 * reuses or creates the fragment's full adapter, resets or keeps the scroll position, and attaches
 * the adapter when it is not already current. It then reports completion and requests thumbnails.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.views.FileHistoryView;

class UpdateListTask implements Runnable {
    final FileListLoadListener listener;
    final ItemSource source;

    UpdateListTask(FileListLoadListener listener, ItemSource source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        if (listener.fragment.isSafe() == false)
            return;
        // The first load creates the adapter; later loads swap their items into the existing one.
        if (listener.fragment.fullAdapter == null)
            listener.fragment.fullAdapter = listener.fragment.new FileListAdapter(listener.items);
        else
            listener.fragment.fullAdapter.setItems(listener.items);

        // With resetPosition, position and offset become 0, so setSelectionFromTop below scrolls
        // to the top; otherwise the saved position is reused.
        if (listener.resetPosition) {
            listener.fragment.firstVisiblePosition = 0;
            listener.fragment.firstVisiblePositionOffset = 0;
            listener.fragment.lastFocusItem = 0;
        } else {
            listener.fragment.fullAdapter.setItems(listener.items);
        }
        listener.fragment.fullAdapter.notifyDataSetChanged();

        // 동일하지 않으면 리스트 설정
        if (listener.fragment.currentAdapter != listener.fragment.fullAdapter)
            listener.fragment.listView.setAdapter(listener.fragment.fullAdapter);
        listener.fragment.currentAdapter = listener.fragment.fullAdapter;


        listener.fragment.listView.setSelectionFromTop(listener.fragment.firstVisiblePosition, listener.fragment.firstVisiblePositionOffset);

        Logger.logError("BaseListFragment", "getfileList onComplete2 : " + listener.fragment.isVisible());
        if (listener.loadListener != null) {
            // The parent path is taken from the history entry below the top, or is null with at
            // most one entry, the same way FileListLoadListener.onComplete computes it.
            if (listener.fragment.fileHistory.getCount() > 1) {
                FileHistoryView.HistoryInfo lastHistoryInfo = listener.fragment.fileHistory.getHistoryInfo(listener.fragment.fileHistory.getCount() - 2);
                listener.loadListener.onLoadComplete(source, listener.name, listener.url, lastHistoryInfo.getParentPath(), listener.items);
            } else {
                listener.loadListener.onLoadComplete(source, listener.name, listener.url, null, listener.items);
            }

        }
        // Thumbnails for the fragment's current URL are requested only when the fragment is
        // visible to the user.
        if (listener.fragment.getUserVisibleHint()) {
            listener.fragment.requestThumbnailFetch(listener.fragment.currentURL, listener.items);
        }
    }
}
