/*
 * Runs on the posted thread when playlist enumeration begins. If the activity is alive, it opens
 * the progress dialog that DismissLoadingRunnable later closes, and it sets the listener's
 * hidden-file option and subtitle list.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.views.ProgressDialog2;

import java.util.ArrayList;

class ShowLoadingRunnable implements Runnable {
    final PlaylistBuildListener listener;

    ShowLoadingRunnable(PlaylistBuildListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null && !listener.fragment.getFragmentActivity().isFinishing()) {

            listener.progressDialog = new ProgressDialog2(listener.fragment.getContext());
            listener.progressDialog.show();

            // Reads the hidden-file setting into the listener, and onItem uses that flag to filter
            // names.
            listener.showHiddenFiles = AppSettings.isShowHideFile(listener.fragment.getFragmentActivity());
            listener.folderItems = new ArrayList<FileItem>();
        }
    }
}
