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

public class SmbAddDialog extends AddServerDialog {
    private EditText addressEdit, titleEdit;
    private EditText userEdit, passwordEdit;
    private EditText workGroupEdit;
    private EditText portEdit;
    private EditText pathEdit;
    private SwitchCompat lockSwitch;
    private Button okButton;
    /**
     * -1 marks a new entry; other values are copied into the built entry, so an edit keeps its
     * index.
     */
    private long serverId = -1;

    public SmbAddDialog(Context context, View anchor) {
        super(context, anchor, R.layout.smb_add_pop_view);

        initViews();
        // Only the new-entry constructor overrides the button text; the edit constructor keeps the
        // text from the layout.
        okButton.setText(getContext().getString(R.string.ok));
    }

    public SmbAddDialog(Context context, View anchor, ServerConfig serverConfig, boolean editMode) {
        super(context, anchor, R.layout.smb_add_pop_view);

        initViews();

        serverId = serverConfig.getIndex();
        String title = serverConfig.getTitle();
        String address = serverConfig.getAddress();
        String user = serverConfig.getUser();
        String password = serverConfig.getPassword();
        String workGroup = serverConfig.getWorkGroup();
        String path = serverConfig.getPath();

        // The path and workgroup are stored URL-encoded and decoded for display; getServerEntry
        // encodes them again.
        if (path != null && path.length() > 0)
            path = Util.urlDecoding(path, "UTF-8");

        addressEdit.setText(address);
        titleEdit.setText(title);
        userEdit.setText(user);
        passwordEdit.setText(password);
        workGroupEdit.setText(Util.urlDecoding(workGroup, "UTF-8"));
        pathEdit.setText(path);
        lockSwitch.setChecked(serverConfig.isLockPassword());

        // Splits a stored "host:port" apart again; for example, "nas:445" gives address "nas" and
        // port "445".
        parseAddress();
    }

    private void initViews() {
        addressEdit = (EditText) getContentView().findViewById(R.id.edit_address);
        titleEdit = (EditText) getContentView().findViewById(R.id.edit_title);
        userEdit = (EditText) getContentView().findViewById(R.id.edit_user);
        passwordEdit = (EditText) getContentView().findViewById(R.id.edit_password);
        workGroupEdit = (EditText) getContentView().findViewById(R.id.edit_work_group);
        portEdit = (EditText) getContentView().findViewById(R.id.edit_port);
        lockSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_lock_password);
        pathEdit = (EditText) getContentView().findViewById(R.id.edit_path);
        okButton = (Button) getContentView().findViewById(R.id.btn_ok);
        // Asks the input method for English as the default input mode, as the SFTP dialog does.
        addressEdit.setPrivateImeOptions("defaultInputmode=english;");

        getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Splitting on focus loss shows the port in its own field as soon as the user leaves the
        // address field.
        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    parseAddress();
                }
            }
        });

        setTitle(getContext().getString(R.string.smb));
        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    private void parseAddress() {
        String text = addressEdit.getText().toString();
        if (text.toLowerCase().startsWith("smb://")) {
            addressEdit.setText(text.substring(6));
            text = text.substring(6);
        }

        // Because no path is split off first, "nas:445/share" leaves "445/share" after the last
        // colon. That text does not parse, so the whole text stays in the address.
        int index = text.lastIndexOf(":");
        if (index != -1) {
            String str = text.substring(index + 1);
            if (str != null && str.length() > 0) {
                try {
                    // The parsed value only serves as a check; the port field gets the original
                    // string.
                    int port = Integer.parseInt(str);
                    portEdit.setText(str);
                    addressEdit.setText(text.substring(0, index));
                } catch (Exception e) {
                    // Not a port number; the address is kept as entered.
                }
            }
        }
    }

    public View getOkButton() {
        return okButton;
    }

    public ServerConfig getServerEntry() {
        // Returns null for an empty address, before any parsing.
        if (!isInputValid())
            return null;

        // Picks up a port typed into the address field while that field still had focus.
        parseAddress();

        String address = addressEdit.getText().toString();
        int index = address.indexOf("//");
        if (index != -1) {
            address = address.substring(index + 2);
        }

        String port = portEdit.getText().toString();
        // An empty port leaves the address bare; "nas" with "445" becomes "nas:445".
        if (port.length() > 0)
            address += ":" + port;

        String path = pathEdit.getText().toString();

        ServerConfig entry = new ServerConfig();
        if (serverId != -1)
            entry.setIndex(serverId);

        entry.setType("SMB");
        entry.setAddress(address);
        entry.setTitle(Util.urlEncoding(titleEdit.getText().toString(), "UTF-8"));
        entry.setWorkGroup(Util.urlEncoding(workGroupEdit.getText().toString(), "UTF-8"));
        entry.setPath(Util.urlEncoding(path, "UTF-8"));

        String userId = userEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        entry.setUser(Util.urlEncoding(userId, "UTF-8"));

        // The password is written only with a user name, and the lock flag only when both are
        // present; otherwise those fields are left unset.
        if (userId.length() > 0) {
            entry.setPassword(Util.urlEncoding(password, "UTF-8"));
            if (password.length() > 0) {
                entry.setLockPassword(lockSwitch.isChecked());
            }
        }

        return entry;
    }

    @Override
    public boolean isInputValid() {
        return addressEdit.getText().toString().length() != 0;
    }
}
