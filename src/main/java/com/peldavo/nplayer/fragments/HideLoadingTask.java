/*
 * Posted from onTearDown of a folder listing to hide the list view's loading indicator on the
 * handler thread.
 */
package com.peldavo.nplayer.fragments;

class HideLoadingTask implements Runnable {
    final FileListLoadListener listener;

    HideLoadingTask(FileListLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.listView.hideLoading();
    }
}
