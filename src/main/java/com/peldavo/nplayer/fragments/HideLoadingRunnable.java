/*
 * Stops the list view's loading indicator once enumeration tears down.
 */
package com.peldavo.nplayer.fragments;

class HideLoadingRunnable implements Runnable {
    final FileListListener listener;

    HideLoadingRunnable(FileListListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.netListView.stopLoading();
    }
}
