/*
 * Opens a local directory chooser when the download-path preference is clicked, starting at the
 * currently saved download path. The chosen directory goes to a DownloadPathChooseListener that
 * gets this listener, so it can reach the stored fragment and preference.
 */
package com.peldavo.nplayer.fragments;

import androidx.preference.Preference;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.views.LocalDirChooseWindow;

class DownloadPathClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;
    final Preference preference;

    DownloadPathClickListener(SettingsFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String drm_save_path = AppSettings2.getDownloadSavePath(fragment.getFragmentActivity());

        LocalDirChooseWindow w = new LocalDirChooseWindow(fragment.getView().getContext(), fragment.localFileManager, "file://" + drm_save_path, true, false, new DownloadPathChooseListener(DownloadPathClickListener.this));
        w.showAt(fragment.getView(), -1, -1);

        // Returning false reports the click as not handled here.
        return false;
    }
}
