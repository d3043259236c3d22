/*
 * Displays transfer progress in an inflated layout with a progress bar, a size line, a file-count
 * line and a state line. The factory wires the cancel button and caches the child views. The bar,
 * count and state views are public so callers can update them directly, while the size line
 * changes only through updateProgress.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlazo.sdk.transfer.ResourceIds;
import com.lanlazo.sdk.transfer.command.abstraction.ClientSession;
import com.lanlazo.sdk.transfer.util.SizeFormatter;

public class TransferProgressView extends LinearLayout {
    public ProgressBar progressBar;
    private TextView fileSizeView;
    public TextView fileCountView;
    public TextView stateView;

    public TransferProgressView(Context context) {
        super(context);
    }

    public TransferProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static TransferProgressView create(LayoutInflater inflater, View.OnClickListener onCancelListener) {
        // Without an inflater no view is built and null is returned.
        if(inflater == null) return null;

        // The layout root must be a TransferProgressView. The cancel view must exist in the
        // layout, or setting its listener throws NullPointerException.
        TransferProgressView view = (TransferProgressView)inflater.inflate(ResourceIds.Layout.ts_dialog_progress, null);
        View cancelView = view.findViewById(ResourceIds.Id.cancel);
        cancelView.setOnClickListener(onCancelListener);

        view.progressBar = (ProgressBar) view.findViewById(ResourceIds.Id.progress);
        view.fileSizeView = (TextView) view.findViewById(ResourceIds.Id.textFileSize);
        view.fileCountView = (TextView) view.findViewById(ResourceIds.Id.textFileCount);
        view.stateView = (TextView) view.findViewById(ResourceIds.Id.textState);
        return view;
    }

    /**
     * Writes the session's current size over its total size, each passed through SizeFormatter, as
     * "current / total". It relies on create having already found fileSizeView.
     */
    public final void updateProgress(ClientSession session) {
        fileSizeView.setText(String.format("%s / %s", SizeFormatter.format(session.getSize()), SizeFormatter.format(session.totalSize)));
    }
}
