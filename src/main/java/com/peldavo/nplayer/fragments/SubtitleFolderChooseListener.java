/*
 * Receives the directory picked for subtitles. It saves the directory as the default subtitle
 * folder, refreshes the owner's preference summary under "default_subtitle_folder_path", and
 * closes the chooser window.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.views.LocalDirChooseWindow;

class SubtitleFolderChooseListener implements LocalDirChooseWindow.DirChooseListener {

    final SubtitleFolderClickListener owner;

    SubtitleFolderChooseListener(SubtitleFolderClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDirChosen(LocalDirChooseWindow w, String path) {
        AppSettings2.setDefaultSubtitleFolderPath(owner.fragment.getFragmentActivity(), path);
        owner.fragment.updatePreferenceSummary(owner.preference, "default_subtitle_folder_path");
        w.close();
    }
}
