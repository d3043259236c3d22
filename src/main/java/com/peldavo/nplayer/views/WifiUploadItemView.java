/*
 * Simple row view that inflates a layout holding a title and a status text, with a setter for each
 * text; only the Context constructor exists, so it is built from code.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.pro.R;

public class WifiUploadItemView extends LinearLayout {

    private TextView titleView;
    private TextView statusView;

    /**
     * Inflates into this view itself, so the two text views are found among its own children.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wifi_upload_item_view, this);

        titleView = findViewById(R.id.text_title);
        statusView = findViewById(R.id.text_status);
    }

    public WifiUploadItemView(Context context) {
        super(context);
        initViews();
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
