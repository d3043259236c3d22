package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class SftpAddDialog extends AddServerDialog {
    private EditText addressEdit, titleEdit;
    private EditText userEdit, passwordEdit;
    private EditText pathEdit;
    private EditText portEdit;
    private SwitchCompat lockSwitch;
    private Button okButton;
    /**
     * -1 marks a new server; any other value is copied into the result, so an edit keeps its
     * index.
     */
    private long serverId = -1;

    public SftpAddDialog(Context context, View anchor) {
        super(context, anchor, R.layout.sftp_add_pop_view);

        initViews();
    }

    public SftpAddDialog(Context context, View anchor, ServerConfig serverConfig, boolean editMode) {
        super(context, anchor, R.layout.sftp_add_pop_view);

        initViews();

        // The stored address is "host:port" with no scheme, so the parseAddress call at the end
        // moves the port back into its own field; for example, "nas:2222" becomes address "nas"
        // and port "2222".
        serverId = serverConfig.getIndex();
        String title = serverConfig.getTitle();
        String address = serverConfig.getAddress();
        String user = serverConfig.getUser();
        String password = serverConfig.getPassword();
        String path = serverConfig.getPath();
        // The path is saved URL-encoded and is decoded here for display.
        if (path != null && path.length() > 0)
            path = Util.urlDecoding(path, "UTF-8");

        addressEdit.setText(address);
        titleEdit.setText(title);
        userEdit.setText(user);
        passwordEdit.setText(password);
        lockSwitch.setChecked(serverConfig.isLockPassword());
        pathEdit.setText(path);

        parseAddress();
    }

    private void initViews() {
        addressEdit = (EditText) getContentView().findViewById(R.id.edit_address);
        titleEdit = (EditText) getContentView().findViewById(R.id.edit_title);
        userEdit = (EditText) getContentView().findViewById(R.id.edit_user);
        passwordEdit = (EditText) getContentView().findViewById(R.id.edit_password);
        portEdit = (EditText) getContentView().findViewById(R.id.edit_port);
        pathEdit = (EditText) getContentView().findViewById(R.id.edit_path);
        lockSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_lock_password);
        okButton = (Button) getContentView().findViewById(R.id.btn_ok);

        // A private option string passed to the input method, asking for English as the default
        // input mode.
        addressEdit.setPrivateImeOptions("defaultInputmode=english;");

        getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setTitle(getContext().getString(R.string.sftp));
        // Splitting on focus loss shows the extracted port and path as soon as the user leaves the
        // field.
        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    parseAddress();
                }
            }
        });

        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    private void parseAddress() {
        String text = addressEdit.getText().toString();
        if (text.toLowerCase().startsWith("sftp://")) {
            addressEdit.setText(text.substring(7));
            text = text.substring(7);
        }

        int index = text.indexOf("/");
        if (index != -1) {
            if (text.substring(index).length() > 0) {
                pathEdit.setText(text.substring(index));
                addressEdit.setText(text.substring(0, index));
            }

            text = text.substring(0, index);
        }

        // Only the final colon counts, so "a:b:22" gives port "22" and address "a:b".
        index = text.lastIndexOf(":");
        if (index != -1) {
            String str = text.substring(index + 1);
            if (str != null && str.length() > 0) {
                try {
                    // The parsed value only serves as a check; the port field receives the
                    // original string.
                    int port = Integer.parseInt(str);
                    portEdit.setText(str);
                    addressEdit.setText(text.substring(0, index));
                } catch (Exception e) {
                    // Not a port number; the address is kept as entered.
                }
            }
        }

    }

    @Override
    public View getOkButton() {
        return okButton;
    }

    @Override
    public ServerConfig getServerEntry() {
        // Returns null when the address is empty, before any parsing.
        if (!isInputValid())
            return null;

        // Parsing again picks up text typed after the last focus change, since OK can be tapped
        // while the address field still has focus.
        parseAddress();

        String address = addressEdit.getText().toString();
        int index = address.indexOf("//");
        if (index != -1) {
            address = address.substring(index + 2);
        }

        String port = portEdit.getText().toString();
        // An empty port field leaves the address bare; otherwise "nas" and "2222" give "nas:2222".
        if (port.length() > 0)
            address += ":" + port;

        String path = pathEdit.getText().toString();

        ServerConfig serverConfig = new ServerConfig();
        if (serverId != -1)
            serverConfig.setIndex(serverId);

        serverConfig.setType("SFTP");
        serverConfig.setAddress(address);
        serverConfig.setTitle(Util.urlEncoding(titleEdit.getText().toString(), "UTF-8"));
        String userId = userEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // The user name is encoded and stored even when it is empty.
        serverConfig.setUser(Util.urlEncoding(userId, "UTF-8"));

        // The password is written only when a user name is present, and the lock flag only when
        // both are; otherwise those fields are left unset on the new ServerConfig.
        if (userId.length() > 0) {
            serverConfig.setPassword(Util.urlEncoding(password, "UTF-8"));
            if (password.length() > 0) {
                serverConfig.setLockPassword(lockSwitch.isChecked());
            }
        }

        serverConfig.setPath(Util.urlEncoding(path, "UTF-8"));
        return serverConfig;
    }

    @Override
    public boolean isInputValid() {
        return addressEdit.getText().toString().length() != 0;
    }
}
