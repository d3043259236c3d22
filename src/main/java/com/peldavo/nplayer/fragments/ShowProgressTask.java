/*
 * Runs on the fragment handler at the start of playlist enumeration. It shows the progress dialog
 * that DismissProgressTask later closes, loads the hidden-file setting into the listener and
 * starts a fresh directories list.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.views.ProgressDialog2;

import java.util.ArrayList;

class ShowProgressTask implements Runnable {
    final PlaylistLoadListener listener;

    ShowProgressTask(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null
                && listener.fragment.getFragmentActivity().isFinishing() == false) {
            // If the activity is gone, no dialog is made and progressDialog stays null, which
            // DismissProgressTask checks.
            listener.progressDialog = new ProgressDialog2(listener.fragment.getContext());
            listener.progressDialog.show();
            listener.showHidden = AppSettings.isShowHideFile(listener.fragment.getFragmentActivity());
            listener.directories = new ArrayList<>();
        }
    }
}
