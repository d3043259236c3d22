/*
 * Handles a failed directory listing on the posted thread. After checking that the activity is
 * alive and the fragment is safe, it installs an adapter over whatever items arrived before the
 * failure and passes the error to the fragment's onError.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.utils.Logger;

class ErrorRunnable implements Runnable {
    final FileListListener listener;
    final String message;
    final ItemSource enumerator;
    final int errorCode;
    final String detail;

    ErrorRunnable(FileListListener listener, String message, ItemSource enumerator, int errorCode, String detail) {
        this.listener = listener;
        this.message = message;
        this.enumerator = enumerator;
        this.errorCode = errorCode;
        this.detail = detail;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() == null || listener.fragment.getFragmentActivity().isFinishing())
            return;
        if (!listener.fragment.isSafe()) return;
        Logger.logError(FileListFragment.TAG, "onError : " + message);
        // A new adapter is built here every time and replaces any existing one, whereas the
        // completion path reuses the adapter it finds.
        listener.fragment.adapter = listener.fragment.new FileListAdapter(listener.pendingItems, listener.fragment.netListView);
        listener.fragment.netListView.setAdapter(listener.fragment.adapter);

        listener.fragment.onError(enumerator, listener.path, message, errorCode, detail);
    }
}
