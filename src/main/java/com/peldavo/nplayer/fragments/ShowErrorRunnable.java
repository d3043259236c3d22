/*
 * Shows an alert for a failed playlist enumeration when the activity is still alive and not
 * finishing.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.utils.Util;

class ShowErrorRunnable implements Runnable {
    final PlaylistBuildListener listener;
    final String message;
    final int errorCode;
    final String detail;

    ShowErrorRunnable(PlaylistBuildListener listener, String message, int errorCode, String detail) {
        this.listener = listener;
        this.message = message;
        this.errorCode = errorCode;
        this.detail = detail;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null && !listener.fragment.getFragmentActivity().isFinishing()) {
            // Joins the three parts into one line, e.g. message "timeout", code 7 and detail "x"
            // give "timeout:7(x)".
            String msg = String.format("%s:%d(%s)", message, errorCode, detail);
            Util.showAlert(listener.fragment.getContext(), msg);
        }
    }
}
