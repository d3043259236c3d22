/*
 * Popup that chooses how a file list is sorted: one of five keys, a direction, and whether folders
 * stay on top. Initial values come from AppSettings, each overridden by the given FileConfig when
 * it holds that key, so a per-list setting wins over the global one. The five key boxes act as a
 * single choice. OK packs the boxes into numbers and hands them to the SortListener; this class
 * writes nothing to settings itself.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.pro.R;

public class SortPopupView extends PopupDialog {
    public interface SortListener {
        /**
         * See the OK branch of clickListener for what each argument actually holds.
         */
        void onSortChanged(int sort, int sortOption, boolean keepFoldersOnTop);
    }

    /**
     * May be null; then only the global settings are shown.
     */
    private FileConfig sortState;
    private CheckBox nameCheck;
    private CheckBox dateCheck;
    private CheckBox sizeCheck;
    private CheckBox extCheck;
    private CheckBox randomCheck;
    private CheckBox ascCheck;
    private CheckBox keepFoldersCheck;
    private View okButton;
    private boolean changed;
    private SortListener sortListener;

    public SortPopupView(Context context, View rootView, FileConfig sortState) {
        super(context, rootView, R.layout.list_sort_pop_view);
        this.sortState = sortState;
        initViews();
    }

    private void initViews() {
        setTitle(getContext().getString(R.string.menu_sort));
        nameCheck = getContentView().findViewById(R.id.check_name);
        dateCheck = getContentView().findViewById(R.id.check_date);
        sizeCheck = getContentView().findViewById(R.id.check_size);
        extCheck = getContentView().findViewById(R.id.check_ext);
        randomCheck = getContentView().findViewById(R.id.check_random);
        ascCheck = getContentView().findViewById(R.id.check_asc);
        keepFoldersCheck = getContentView().findViewById(R.id.check_keep_folders_on_top);
        okButton = getContentView().findViewById(R.id.btn_ok);

        nameCheck.setOnClickListener(clickListener);
        dateCheck.setOnClickListener(clickListener);
        sizeCheck.setOnClickListener(clickListener);
        extCheck.setOnClickListener(clickListener);
        randomCheck.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        // Cleared first, so a stored key outside 0..4 leaves no key box checked.
        nameCheck.setChecked(false);
        dateCheck.setChecked(false);
        sizeCheck.setChecked(false);
        extCheck.setChecked(false);
        randomCheck.setChecked(false);

        int sortOption = com.peldavo.nplayer.AppSettings.getSortOption(getContext());
        int sortValue = com.peldavo.nplayer.AppSettings.getSort(getContext());
        boolean keepFolders = com.peldavo.nplayer.AppSettings.isKeepFoldersOnTop(getContext());
        // Each value is overridden separately, so a FileConfig holding only a sort key still uses
        // the global direction and keep-folders setting.
        if (sortState != null && sortState.hasValue(FileConfig.sortKey)) {
            sortValue = sortState.getSort();
        }
        if (sortState != null && sortState.hasValue(FileConfig.sortOptionKey)) {
            sortOption = sortState.getSortOption();
        }
        if (sortState != null && sortState.hasValue(FileConfig.keepFoldersOnTopKey)) {
            keepFolders = sortState.isKeepFoldersOnTop();
        }
        keepFoldersCheck.setChecked(keepFolders);
        // Key index mapping: 0 name, 1 date, 2 size, 3 extension, 4 random. This must match the
        // order the OK branch uses to encode the choice.
        switch (sortOption) {
            case 0:
                nameCheck.setChecked(true);
                break;
            case 1:
                dateCheck.setChecked(true);
                break;
            case 2:
                sizeCheck.setChecked(true);
                break;
            case 3:
                extCheck.setChecked(true);
                break;
            case 4:
                randomCheck.setChecked(true);
                break;
        }

        // 0 means ascending; any other value unchecks the box.
        if (sortValue == 0) {
            ascCheck.setChecked(true);
        } else {
            ascCheck.setChecked(false);
        }

        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));

        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    /**
     * Only the key boxes and OK are wired here; the direction and keep-folders boxes toggle on
     * their own and are read when OK is pressed.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (nameCheck == view) {
                // Clearing every box and then checking the clicked one undoes the CheckBox's own
                // toggle, so clicking the already checked key keeps it checked instead of leaving
                // no key selected.
                nameCheck.setChecked(false);
                dateCheck.setChecked(false);
                sizeCheck.setChecked(false);
                extCheck.setChecked(false);
                randomCheck.setChecked(false);
                nameCheck.setChecked(true);
                changed = true;
            } else if (dateCheck == view) {
                nameCheck.setChecked(false);
                dateCheck.setChecked(false);
                sizeCheck.setChecked(false);
                extCheck.setChecked(false);
                randomCheck.setChecked(false);
                dateCheck.setChecked(true);
                changed = true;
            } else if (sizeCheck == view) {
                nameCheck.setChecked(false);
                dateCheck.setChecked(false);
                sizeCheck.setChecked(false);
                extCheck.setChecked(false);
                randomCheck.setChecked(false);
                sizeCheck.setChecked(true);
                changed = true;
            } else if (extCheck == view) {
                nameCheck.setChecked(false);
                dateCheck.setChecked(false);
                sizeCheck.setChecked(false);
                sizeCheck.setChecked(false);
                randomCheck.setChecked(false);
                extCheck.setChecked(true);
                changed = true;
            } else if (randomCheck == view) {
                nameCheck.setChecked(false);
                dateCheck.setChecked(false);
                sizeCheck.setChecked(false);
                sizeCheck.setChecked(false);
                extCheck.setChecked(false);
                randomCheck.setChecked(true);
                changed = true;
            } else if (okButton == view) {
                // Starts at 0 (name) and also stays 0 when no key box is checked. Example: with
                // date checked the result is 1, with size it is 2.
                int sortValue = 0;
                if (nameCheck.isChecked() == false) {
                    if (dateCheck.isChecked() == true) {
                        sortValue = 1;
                    } else if (sizeCheck.isChecked() == true) {
                        sortValue = 2;
                    } else if (extCheck.isChecked() == true) {
                        sortValue = 3;
                    } else if (randomCheck.isChecked() == true) {
                        sortValue = 4;
                    }
                }
                // Direction: 0 when ascending is checked, else 1.
                int ascValue = 1;
                if (ascCheck.isChecked() == true) {
                    ascValue = 0;
                }
                if (sortListener != null) {
                    // The first argument is the key index 0-4, the second the direction 0 or 1,
                    // and the third the keep-folders box state. With no listener set, OK does
                    // nothing.
                    sortListener.onSortChanged(sortValue, ascValue, keepFoldersCheck.isChecked());
                }
            }
        }
    };

    public void setOnSortListener(SortListener listener) {
        sortListener = listener;
    }
}
