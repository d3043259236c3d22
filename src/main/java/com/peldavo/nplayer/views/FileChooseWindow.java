/*
 * Builds a popup that browses for a file and reports the pick. The constructor works out a
 * starting folder, creates either a LocalChooseView or a NetworkChooseView for it, and wires the
 * title update and the result callback to that one view before placing it in layout_content. The
 * window never closes itself on a pick: the caller's OnFileChosenListener receives the window and
 * decides.
 */
package com.peldavo.nplayer.views;

import android.app.Activity;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.pro.R;

/**
 * Picks a file with one of the given extensions, starting in the folder of url (else folderPath):
 * local folders through LocalChooseView, any other location through NetworkChooseView. The chosen
 * file's name and URL go to the listener, which closes the window.
 */
public class FileChooseWindow extends DragPopupView {

    public interface OnFileChosenListener {
        void onFileChosen(FileChooseWindow window, String name, String url);
    }

    /**
     * Holds the LocalChooseView or the NetworkChooseView built below. The title listener reads
     * this field at call time, so one listener serves both branches.
     */
    private final View chooseView;

    public FileChooseWindow(Activity activity, DatabaseController databaseController, String folderPath, String url,
                            String[] extensions, final OnFileChosenListener listener) {
        super(activity);
        init();
        LayoutInflater.from(activity).inflate(R.layout.file_choose_window, this);
        final TextView titleText = findViewById(R.id.text_title);
        String folder = folderOf(url);
        if (folder == null)
            folder = folderPath != null ? folderPath : "file://" + Environment.getExternalStorageDirectory().getPath();

        ItemSource.EnumerateListener titleListener = new ItemSource.EnumerateListener() {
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

            // Only completion is handled: each finished listing copies the view's title into the
            // header.
            @Override
            public void onComplete(ItemSource itemSource) {
                titleText.setText(chooseView instanceof LocalChooseView ? ((LocalChooseView) chooseView).getTitle()
                        : ((NetworkChooseView) chooseView).getTitle());
            }
        };
        if (folder.startsWith("file://")) {
            LocalChooseView local = new LocalChooseView(activity, folder, extensions, false, false, databaseController);
            local.setOnEnumerateListener(titleListener);
            local.setOnResult(new LocalChooseView.OnResultListener() {
                @Override
                public void onResult(String name, String url) {
                    // With no listener, a pick does nothing and the window stays open.
                    if (listener != null)
                        listener.onFileChosen(FileChooseWindow.this, name, url);
                }
            });
            chooseView = local;
        } else {
            NetworkChooseView network = new NetworkChooseView(activity, folder, extensions, false, databaseController);
            network.setOnEnumerateListener(titleListener);
            network.setOnResult(new NetworkChooseView.ResultListener() {
                @Override
                public void onResult(String name, String url) {
                    if (listener != null)
                        listener.onFileChosen(FileChooseWindow.this, name, url);
                }
            });
            chooseView = network;
        }
        ((ViewGroup) findViewById(R.id.layout_content)).addView(chooseView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Cancel closes the window without calling the listener.
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /** The folder holding the file at url (a query stays with it), or null. */
    private static String folderOf(String url) {
        if (url == null)
            return null;
        int query = url.indexOf('?');
        String path = query == -1 ? url : url.substring(0, query);
        int slash = path.lastIndexOf('/');
        if (slash <= path.indexOf("//") + 2)
            return null;
        return path.substring(0, slash) + (query == -1 ? "" : url.substring(query));
    }
}
