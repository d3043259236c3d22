/*
 * Runs on the fragment handler when playlist enumeration fails, and shows an alert built as
 * message:code(detail), so "Denied", 3 and "auth" become "Denied:3(auth)". This happens only while
 * the activity exists and is not finishing.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.utils.Util;

class ShowPlaylistErrorTask implements Runnable {
    final PlaylistLoadListener listener;
    final String message;
    final int code;
    final String detail;

    ShowPlaylistErrorTask(PlaylistLoadListener listener,
                          String message,
                          int code,
                          String detail) {
        this.listener = listener;
        this.message = message;
        this.code = code;
        this.detail = detail;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null
                && listener.fragment.getFragmentActivity().isFinishing() == false) {
            String errorMessage = String.format("%s:%d(%s)", message, code, detail);
            Util.showAlert(listener.fragment.getContext(), errorMessage);
        }
    }
}
