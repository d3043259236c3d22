/*
 * Receives the directory chosen for downloads. It stores the directory through AppSettings2,
 * refreshes the summary of the owner's preference under the fixed key
 * "download_save_path_lollipop", and closes the chooser window.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.views.LocalDirChooseWindow;

class DownloadPathChooseListener implements LocalDirChooseWindow.DirChooseListener {

    final DownloadPathClickListener owner;

    DownloadPathChooseListener(DownloadPathClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDirChosen(LocalDirChooseWindow w, String path) {
        AppSettings2.setDownloadSavePath(owner.fragment.getFragmentActivity(), path);
        owner.fragment.updatePreferenceSummary(owner.preference, "download_save_path_lollipop");
        w.close();
    }
}
