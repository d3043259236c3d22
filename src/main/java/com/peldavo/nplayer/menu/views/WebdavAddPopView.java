/*
 * Form for entering or editing a WebDAV server. One constructor opens an empty form; the other
 * copies a ServerConfig in and runs parseAddress. parseAddress also runs when the address field
 * loses focus and again inside getServerEntry. It reads the scheme into the HTTPS switch and moves
 * any path and port into their own fields, leaving the host in the address field. getServerEntry
 * rebuilds an address with scheme and port, stores the path separately and returns a new
 * ServerConfig of type "WebDAV".
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class WebdavAddPopView extends AddServerDialog {
    private Button okButton;
    private EditText addressField;
    private EditText portField;
    private SwitchCompat httpsSwitch;
    private EditText titleField;
    private EditText pathField;
    private SwitchCompat lockSwitch;
    /**
     * Index of the edited server. It stays -1 for the empty-form constructor, and then the new
     * config's index is left unset.
     */
    private long serverId = -1;
    private EditText userField;
    private EditText passwordField;
    private View userInfoLayout;

    public WebdavAddPopView(Context context, View attachView) {
        super(context, attachView, R.layout.webdav_add_pop_view);
        initViews();
    }

    public WebdavAddPopView(Context context, View attachView, ServerConfig config, boolean isNew) {
        super(context, attachView, R.layout.webdav_add_pop_view);
        initViews();

        serverId = config.getIndex();
        String title = config.getTitle();

        String address = config.getAddress();
        String user = config.getUser();
        String password = config.getPassword();
        boolean isLock = config.isLockPassword();

        // getServerEntry stores paths URL-encoded, so they are decoded here for editing; otherwise
        // saving again would encode an already encoded path.
        String path = config.getPath();
        if(path != null && path.length() > 0) {
            path = Util.urlDecoding(path, "UTF-8");
        }

        addressField.setText(address);
        titleField.setText(title);
        userField.setText(user);
        passwordField.setText(password);
        lockSwitch.setChecked(isLock);
        pathField.setText(path);
        parseAddress();
    }

    private void initViews() {
        addressField = (EditText) getContentView().findViewById(R.id.edit_address);
        titleField = (EditText) getContentView().findViewById(R.id.edit_title);
        userField = (EditText) getContentView().findViewById(R.id.edit_user);
        passwordField = (EditText) getContentView().findViewById(R.id.edit_password);
        userInfoLayout = getContentView().findViewById(R.id.user_info_layout);
        portField = (EditText) getContentView().findViewById(R.id.edit_port);
        pathField = (EditText) getContentView().findViewById(R.id.edit_path);
        httpsSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_https);
        lockSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_lock_password);
        addressField.setPrivateImeOptions("defaultInputmode=english;");
        okButton = (Button) getContentView().findViewById(R.id.btn_ok);
        getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    parseAddress();
                }
            }
        });

        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // prefilled test server for debug builds
        if(Util.isDebuggable(getContext())) {
            addressField.setText("http://webdav-test.example:5005");
            titleField.setText("test server");
            userField.setText("admin");
            passwordField.setText("<password>");
        }

        setTitle(getContext().getString(R.string.webdav));
        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    // splits scheme, path and port out of the address field
    private void parseAddress() {
        String address = addressField.getText().toString();
        // Scheme matching ignores case. An address with neither scheme leaves the switch as it
        // was.
        String httpsString = "https://";
        if(address.toLowerCase().startsWith(httpsString)) {
            httpsSwitch.setChecked(true);
            addressField.setText(address.substring(httpsString.length()));
            address = address.substring(httpsString.length());
        } else if(address.toLowerCase().startsWith("http://")) {
            httpsString = "http://";
            httpsSwitch.setChecked(false);
            addressField.setText(address.substring(httpsString.length()));
            address = address.substring(httpsString.length());
        }

        // Text from the first '/' onward moves to the path field, replacing whatever it held.
        int pathIndex = address.indexOf("/");
        if(pathIndex != -1) {
            String path = address.substring(pathIndex);
            if(path.length() > 0) {
                pathField.setText(address.substring(pathIndex));
                addressField.setText(address.substring(0, pathIndex));
            }
            address = address.substring(0, pathIndex);
        }
        int portIndex = address.lastIndexOf(":");
        if(portIndex != -1) {
            String portString = address.substring(portIndex + 1);
            if(portString != null && portString.length() > 0) {
                try {
                    Integer.parseInt(portString);
                    portField.setText(portString);
                    addressField.setText(address.substring(0, portIndex));
                } catch(Exception e) {
                }
            }
        }
    }

    @Override
    public View getOkButton() {
        return okButton;
    }

    @Override
    public boolean isInputValid() {
        String address = addressField.getText().toString();
        if(address.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public ServerConfig getServerEntry() {
        // Returns null for an empty address instead of building a config.
        if(!isInputValid()) {
            return null;
        }
        // Parsing again splits text that is still in the address field because the field never
        // lost focus.
        parseAddress();
        String address = addressField.getText().toString();
        if(httpsSwitch.isChecked()) {
            address = "https://" + address;
        } else {
            address = "http://" + address;
        }

        String port = portField.getText().toString();
        if(port.length() > 0) {
            address = address + ":" + port;
        }

        ServerConfig config = new ServerConfig();
        if(serverId != -1) {
            config.setIndex(serverId);
        }
        config.setType("WebDAV");
        config.setAddress(address);
        String title = titleField.getText().toString();
        config.setTitle(Util.urlEncoding(title, "UTF-8"));
        // Unlike the address, the path is stored in its own field and URL-encoded as UTF-8, as are
        // the title and user.
        config.setPath(Util.urlEncoding(pathField.getText().toString(), "UTF-8"));
        String user = userField.getText().toString();
        String password = passwordField.getText().toString();
        config.setUser(Util.urlEncoding(user, "UTF-8"));
        // A password is stored only when the user is non-empty, and the lock flag only when a
        // password is given too.
        if(user.length() > 0) {
            config.setPassword(Util.urlEncoding(password, "UTF-8"));
            if(password.length() > 0) {
                config.setLockPassword(lockSwitch.isChecked());
            }
        }

        return config;
    }
}
