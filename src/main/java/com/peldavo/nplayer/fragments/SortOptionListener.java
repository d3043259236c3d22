/*
 * Receives the result of the sort popup. If the sort option, order or folders-on-top flag differs
 * from the snapshot taken when the popup opened, it saves all three, refreshes the "sort_list"
 * summary and broadcasts a refresh action with reload set to false. In either case the popup is
 * dismissed and the options menu invalidated.
 */
package com.peldavo.nplayer.fragments;

import android.content.Intent;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.views.SortPopupView;

class SortOptionListener implements com.peldavo.nplayer.views.SortPopupView.SortListener {

    final SortPreferenceClickListener owner;
    final int initialSort;
    final int initialSortOption;
    final boolean initialKeepFoldersOnTop;
    final SortPopupView popup;

    SortOptionListener(SortPreferenceClickListener owner, int sort, int sortOption, boolean keepFoldersOnTop, SortPopupView popup) {
        this.owner = owner;
        this.initialSort = sort;
        this.initialSortOption = sortOption;
        this.initialKeepFoldersOnTop = keepFoldersOnTop;
        this.popup = popup;
    }

    @Override
    public void onSortChanged(int sortOption, int order, boolean keepFoldersOnTop) {
        // Choosing the same values as the snapshot writes nothing and sends no broadcast.
        if(order != initialSort || sortOption != initialSortOption || keepFoldersOnTop != initialKeepFoldersOnTop)
        {
            AppSettings.setSortOption(owner.fragment.getContext(), sortOption);
            AppSettings.setSort(owner.fragment.getContext(), order);
            AppSettings.setKeepFoldersOnTop(owner.fragment.getContext(), keepFoldersOnTop);
            owner.fragment.updatePreferenceSummary(owner.preference, "sort_list");

            Intent intent = new Intent("com.peldavo.nplayer.action.refresh");
            intent.putExtra("reload", false);
            owner.fragment.getFragmentActivity().sendBroadcast(intent);
        }

        popup.dismiss();

        owner.fragment.getFragmentActivity().supportInvalidateOptionsMenu();
    }
}
