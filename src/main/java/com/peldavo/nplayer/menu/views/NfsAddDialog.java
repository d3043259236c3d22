package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

/**
 * Dialog for adding or editing an NFS server. The address field is reduced to the host and port,
 * and any path moves into its own field.
 */
public class NfsAddDialog extends AddServerDialog {
    private EditText addressEdit, titleEdit;
    private EditText pathEdit;
    private Button okButton;
    /**
     * -1 marks a new entry; getServerEntry copies any other value, so an edit keeps its index.
     */
    private long serverId = -1;
    private View userInfoLayout;

    private Handler handler = new Handler();

    public NfsAddDialog(Context context, View anchor) {
        super(context, anchor, R.layout.nfs_add_pop_view);

        initViews();
        parseAddress();
    }

    public NfsAddDialog(Context context, View anchor, ServerConfig mediaEntry, boolean editMode) {
        super(context, anchor, R.layout.nfs_add_pop_view);

        initViews();
        serverId = mediaEntry.getIndex();
        String title = mediaEntry.getTitle();
        String address = mediaEntry.getAddress();
        String path = mediaEntry.getPath();

        // Paths are saved URL-encoded, so they are decoded for display and encoded again on save.
        if (path != null && path.length() > 0)
            path = Util.urlDecoding(path, "UTF-8");

        addressEdit.setText(address);
        titleEdit.setText(title);
        pathEdit.setText(path);

        parseAddress();
    }

    private void initViews() {
        addressEdit = (EditText) getContentView().findViewById(R.id.edit_address);
        titleEdit = (EditText) getContentView().findViewById(R.id.edit_title);
        okButton = (Button) getContentView().findViewById(R.id.btn_ok);
        userInfoLayout = getContentView().findViewById(R.id.user_info_layout);
        pathEdit = (EditText) getContentView().findViewById(R.id.edit_path);

        getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setTitle(getContext().getString(R.string.nfs));
        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    private void parseAddress() {
        String text = addressEdit.getText().toString();
        if (text.toLowerCase().startsWith("nfs://") || text.toLowerCase().startsWith("nfs://")) {
            addressEdit.setText(text.substring(6));
            text = text.substring(6);
        }

        // The first "/" splits. So "host/a/b" gives path "/a/b" and address "host".
        int index = text.indexOf("/");
        if (index != -1) {
            if (text.substring(index).length() > 0) {
                pathEdit.setText(text.substring(index));
                addressEdit.setText(text.substring(0, index));
            }

            text = text.substring(0, index);
        }

        // The dialog has no port field, so a port stays in the address ("host:port").
    }


    public View getOkButton() {
        return okButton;
    }

    public ServerConfig getServerEntry() {
        if (!isInputValid())
            return null;

        parseAddress();

        String address = "nfs://" + addressEdit.getText().toString();
        String path = pathEdit.getText().toString();
        ServerConfig serverConfig = new ServerConfig();
        if (serverId != -1)
            serverConfig.setIndex(serverId);

        serverConfig.setType("NFS");
        serverConfig.setAddress(address);
        serverConfig.setPath(Util.urlEncoding(path, "UTF-8"));
        serverConfig.setTitle(Util.urlEncoding(titleEdit.getText().toString(), "UTF-8"));
        return serverConfig;
    }

    @Override
    public boolean isInputValid() {
        // Only emptiness is checked; the text is not trimmed, so a single space passes.
        return addressEdit.getText().toString().length() != 0;
    }
}
