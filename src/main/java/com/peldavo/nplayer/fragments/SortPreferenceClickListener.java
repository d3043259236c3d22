/*
 * Opens the sort popup for the sort preference. It first reads the current sort, sort option and
 * folders-on-top flag and hands them to SortOptionListener. That listener compares them with the
 * user's pick to decide whether anything changed.
 */
package com.peldavo.nplayer.fragments;

import androidx.preference.Preference;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.views.SortPopupView;

class SortPreferenceClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;
    final Preference preference;

    SortPreferenceClickListener(SettingsFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        int sort = AppSettings.getSort(fragment.getContext());
        int sortOption = AppSettings.getSortOption(fragment.getContext());

        boolean keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(fragment.getContext());

        SortPopupView popup = new SortPopupView(fragment.getFragmentActivity(), fragment.getView(), null);

        popup.setOnSortListener(new SortOptionListener(SortPreferenceClickListener.this, sort, sortOption, keepFoldersOnTop, popup));
        popup.show();
        // Returning true marks the click as consumed.
        return true;
    }
}
