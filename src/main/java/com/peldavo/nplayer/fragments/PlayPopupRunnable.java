/*
 * Starts playback of a built playlist for the listener's folder path through the application
 * object; PlaylistBuildListener posts it when the popup window's show intent carries data. It does
 * nothing once the activity is gone or finishing. It passes the same value, 4096, as PlayRunnable,
 * so the two differ only in which branch posts them.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.media.MediaPlayerPlayList;

class PlayPopupRunnable implements Runnable {
    final PlaylistBuildListener listener;
    final MediaPlayerPlayList playList;

    PlayPopupRunnable(PlaylistBuildListener listener, MediaPlayerPlayList playList) {
        this.listener = listener;
        this.playList = playList;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null && !listener.fragment.getFragmentActivity().isFinishing()) {
            NPlayerApplication context = (NPlayerApplication) listener.fragment.getFragmentActivity().getApplication();
            context.startPlayback(
                    listener.fragment.getFragmentActivity(),
                    playList,
                    listener.path,
                    4096);
        }
    }
}
