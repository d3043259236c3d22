/*
 * Posted from onSetup of a folder listing to show the list's loading indicator and, when a load
 * listener exists, report the start with the current client and folder name.
 */
package com.peldavo.nplayer.fragments;

class ListStartTask implements Runnable {
    final FileListLoadListener listener;

    ListStartTask(FileListLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.listView.showLoading();
        if (listener.loadListener != null) {
            listener.loadListener.onLoadStart(listener.fragment.currentClient, listener.name);
        }
    }
}
