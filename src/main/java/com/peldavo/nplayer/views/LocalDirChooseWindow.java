/*
 * Builds a popup for browsing local folders, with a LocalChooseView placed in layout_content. Each
 * completed listing refreshes the title; OK reports the folder currently shown, and Cancel
 * dismisses without reporting.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

/**
 * Picks a folder on this device, starting at startUrl ("file://..."). OK hands the listener the
 * folder shown, as a plain path; the listener closes the window.
 */
public class LocalDirChooseWindow extends DragPopupView {
    public interface DirChooseListener {
        void onDirChosen(LocalDirChooseWindow window, String path);
    }

    /**
     * Kept as a field so the OK handler can read the folder shown at click time.
     */
    private final LocalChooseView chooseView;
    private final TextView titleText;

    public LocalDirChooseWindow(Context context, DatabaseController database, String startUrl, boolean foldersOnly, boolean showHidden, final DirChooseListener listener) {
        super(context);
        init();
        LayoutInflater.from(context).inflate(R.layout.local_dir_choose_window, this);
        titleText = findViewById(R.id.text_title);
        // A null extension list is passed, so no file filter is given here; foldersOnly and
        // showHidden are passed straight through.
        chooseView = new LocalChooseView(context, startUrl, null, foldersOnly, showHidden, database);
        ((ViewGroup) findViewById(R.id.layout_content)).addView(chooseView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chooseView.setOnEnumerateListener(new ItemSource.EnumerateListener() {
            @Override
            public void onSetup(ItemSource itemSource) {
            }

            @Override
            public void onTearDown(ItemSource itemSource) {
            }

            @Override
            public void onError(ItemSource itemSource, String url, int errorCode, String errorMsg) {
            }

            @Override
            public void onItem(ItemSource itemSource, String json) {
            }

            // Only completion is handled, so the header shows the title from the latest finished
            // listing.
            @Override
            public void onComplete(ItemSource itemSource) {
                titleText.setText(chooseView.getTitle());
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK with no listener does nothing. With a listener, the window stays open until
                // the listener closes it.
                if (listener != null) {
                    listener.onDirChosen(LocalDirChooseWindow.this, Util.urlDecoding(chooseView.getCurrentPath().replace("file://", ""), "UTF-8"));
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel never calls the listener.
                dismiss();
            }
        });
    }
}
