/*
 * Applies a finished directory listing to the list view on the thread the fragment posts to. It
 * reuses or creates the adapter, fills it with the listener's pendingItems, restores the saved
 * scroll position, reports completion to the fragment and, when the fragment is visible, asks for
 * thumbnails.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.utils.Logger;

class CompleteRunnable implements Runnable {
    final FileListListener listener;
    final ItemSource enumerator;

    CompleteRunnable(FileListListener listener, ItemSource enumerator) {
        this.listener = listener;
        this.enumerator = enumerator;
    }

    @Override
    public void run() {
        if (!listener.fragment.isSafe()) return;
        // The first completed listing creates the adapter; later listings swap their items into
        // the same adapter.
        if (listener.fragment.adapter == null) {
            listener.fragment.adapter = listener.fragment.new FileListAdapter(listener.pendingItems, listener.fragment.netListView);
        } else {
            listener.fragment.adapter.setItems(listener.pendingItems);
        }
        listener.fragment.adapter.notifyDataSetChanged();
        // setAdapter runs only when a different adapter is displayed, so a reused adapter is not
        // attached twice.
        if (listener.fragment.displayAdapter != listener.fragment.adapter)
            listener.fragment.netListView.setAdapter(listener.fragment.adapter);
        listener.fragment.displayAdapter = listener.fragment.adapter;
        listener.fragment.netListView.loadComplete();
        listener.fragment.netListView.setSelectionFromTop(listener.fragment.firstVisiblePosition, listener.fragment.firstItemOffsetTop);
        Logger.logError(FileListFragment.TAG, "getfileList onComplete2 : " + listener.fragment.isVisible());

        String title = listener.fragment.getName();
        listener.fragment.onComplete(enumerator, title, listener.path, listener.fragment.folderUrl, listener.pendingItems);

        // Thumbnails are requested only while the fragment is visible to the user.
        if (listener.fragment.getUserVisibleHint())
            listener.fragment.requestThumbnailFetch(listener.fragment.url, listener.pendingItems);
    }
}
