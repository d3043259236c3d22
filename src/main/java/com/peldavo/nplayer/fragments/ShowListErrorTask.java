/*
 * Runs on the fragment handler after a listing error. It shows whatever items were gathered and
 * reports the failure, either to the load listener or as an alert.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;

class ShowListErrorTask implements Runnable {
    final FileListLoadListener listener;
    final String message;
    final ItemSource source;
    final int code;
    final String detail;

    ShowListErrorTask(FileListLoadListener listener,
                      String message,
                      ItemSource source,
                      int code,
                      String detail) {
        this.listener = listener;
        this.message = message;
        this.source = source;
        this.code = code;
        this.detail = detail;
    }

    @Override
    public void run() {
        // Nothing is shown when the activity is gone or finishing, or when isSafe is false.
        if (listener.fragment.getFragmentActivity() == null || listener.fragment.getFragmentActivity().isFinishing())
            return;
        if (listener.fragment.isSafe() == false)
            return;

        Logger.logError("BaseListFragment", "onError : " + message);

        // A new adapter over the partial item list replaces the current one, so items collected
        // before the error still appear.
        listener.fragment.fullAdapter = listener.fragment.new FileListAdapter(listener.items);
        listener.fragment.listView.setAdapter(listener.fragment.fullAdapter);
        if (listener.loadListener != null) {
            listener.loadListener.onLoadFailed(source, listener.url, message, code, detail);
        } else {
            // The alert text joins message, code and detail; for example "Timeout", 5 and "read"
            // give "Timeout:5(read)".
            String errorMessage = String.format("%s:%d(%s)", message, code, detail);
            Util.showAlert(listener.fragment.getContext(), errorMessage);
        }
    }
}
