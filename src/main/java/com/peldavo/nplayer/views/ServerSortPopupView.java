/*
 * Popup that edits the server list's sort settings: the sort key (title or server type) and the
 * direction. When built, it reads both from AppSettings into check boxes and makes the two key
 * boxes behave like one choice. On OK it writes the boxes back to AppSettings before calling the
 * completion listener, so the listener can read the saved values.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;

public class ServerSortPopupView extends PopupDialog {
    public interface OnCompleteListener {
        void onComplete();
    }

    private CheckBox titleCheck;
    private CheckBox serverTypeCheck;
    private CheckBox ascCheck;
    private View okButton;

    /**
     * Set through setOnCompleteListener; may stay null, in which case OK only saves.
     */
    private OnCompleteListener completeListener;

    public ServerSortPopupView(Context context, View rootView) {
        super(context, rootView, R.layout.server_sort_pop_view);
        initViews();
    }

    private void initViews() {
        setTitle(getContext().getString(R.string.menu_sort));
        titleCheck = getContentView().findViewById(R.id.check_title);
        serverTypeCheck = getContentView().findViewById(R.id.check_server_type);
        ascCheck = getContentView().findViewById(R.id.check_asc);
        okButton = getContentView().findViewById(R.id.btn_ok);

        titleCheck.setOnClickListener(clickListener);
        serverTypeCheck.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        // Both key boxes are cleared first, so a stored value other than 0 or 1 leaves neither
        // checked.
        titleCheck.setChecked(false);
        serverTypeCheck.setChecked(false);

        int sortOption = com.peldavo.nplayer.AppSettings.getServerSortOption(getContext());

        switch (sortOption) {
            case 0:
                titleCheck.setChecked(true);
                break;
            case 1:
                serverTypeCheck.setChecked(true);
                break;
        }

        // Direction 0 means ascending; any other stored value shows the box unchecked.
        sortOption = com.peldavo.nplayer.AppSettings.getServerSort(getContext());
        if (sortOption == 0) {
            ascCheck.setChecked(true);
        } else {
            ascCheck.setChecked(false);
        }

        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));

        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    /**
     * Only the two key boxes and OK get this listener; the direction box toggles as a normal
     * CheckBox and is read when OK is pressed.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (titleCheck == view) {
                // Clicking a checked box would normally uncheck it; forcing it back on keeps
                // exactly one key chosen.
                serverTypeCheck.setChecked(false);
                titleCheck.setChecked(true);
            } else if (serverTypeCheck == view) {
                titleCheck.setChecked(false);
                serverTypeCheck.setChecked(true);
            } else if (okButton == view) {
                // If neither key is checked, which happens when the stored value was neither 0 nor
                // 1 and the user never clicked one, the stored sort option is left unchanged.
                if (titleCheck.isChecked() == true) {
                    com.peldavo.nplayer.AppSettings.setServerSortOption(getContext(), 0);
                } else if (serverTypeCheck.isChecked() == true) {
                    com.peldavo.nplayer.AppSettings.setServerSortOption(getContext(), 1);
                }

                if (ascCheck.isChecked()) {
                    // Stored as 0 for ascending and 1 for descending, the same mapping initViews
                    // reads.
                    com.peldavo.nplayer.AppSettings.setServerSort(getContext(), 0);
                } else {
                    com.peldavo.nplayer.AppSettings.setServerSort(getContext(), 1);
                }

                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        }
    };

    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }
}
