/*
 * Posted when a playlist has loaded and the popup window's show intent carries no data. It opens
 * the player through the application object with the playlist and the listener's path, and does
 * nothing when the activity is gone or finishing.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.media.MediaPlayerPlayList;

class OpenPlayerTask implements Runnable {
    final PlaylistLoadListener listener;
    final MediaPlayerPlayList list;

    OpenPlayerTask(PlaylistLoadListener listener, MediaPlayerPlayList list) {
        this.listener = listener;
        this.list = list;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null
                && listener.fragment.getFragmentActivity().isFinishing() == false) {
            ((NPlayerApplication) listener.fragment.getFragmentActivity().getApplication()).openPlayer(listener.fragment.getFragmentActivity(), list, listener.path, 4096);
        }
    }
}
