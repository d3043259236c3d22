package com.peldavo.nplayer.fragments;

import androidx.preference.Preference;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.views.LocalDirChooseWindow;

class SubtitleFolderClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;
    final Preference preference;

    SubtitleFolderClickListener(SettingsFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String subtitle_save_path = AppSettings2.getDefaultSubtitleFolderPath(fragment.getFragmentActivity());

        LocalDirChooseWindow w = new LocalDirChooseWindow(fragment.getView().getContext(), fragment.localFileManager, "file://" + subtitle_save_path, true, true, new SubtitleFolderChooseListener(SubtitleFolderClickListener.this));
        w.showAt(fragment.getView(), -1, -1);

        // False leaves the click unconsumed.
        return false;
    }
}
