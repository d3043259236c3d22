/*
 * Runs when a listing starts: it shows the list view's loading indicator, then passes the
 * fragment's current client to the fragment's onSetup.
 */
package com.peldavo.nplayer.fragments;

class RefreshSetupRunnable implements Runnable {
    final FileListListener listener;

    RefreshSetupRunnable(FileListListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.netListView.startLoading();
        listener.fragment.onSetup(listener.fragment.client);
    }
}
