/*
 * Dialog that adds or edits a Yandex Disk account. The new-account constructor takes the address
 * from the app settings. The edit constructor copies an existing ServerConfig's index, address,
 * title, user, password and lock flag into the fields and views. getServerEntry returns null until
 * a user and password are typed. Otherwise it builds a ServerConfig of type "Yandex" with the
 * title, user and password URL-encoded as UTF-8.
 */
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

/**
 * Dialog for a Yandex Disk account, which is a WebDAV server (type "Yandex") at the address
 * AppSettings.getYandexDiskAddress gives. Only the title, user and password are asked for.
 */
public class YandexPopup extends AddServerDialog {
    private EditText titleEdit;
    private EditText userEdit;
    private EditText passwordEdit;
    private SwitchCompat lockSwitch;
    private Button okButton;
    /**
     * -1 means a new account; otherwise getServerEntry copies this index into the entry it
     * returns.
     */
    private long serverId = -1;
    /**
     * When editing, the stored address is kept rather than the one the settings give now.
     */
    private String address;

    public YandexPopup(Context context, View anchor) {
        super(context, anchor, R.layout.yandex_add_pop_view);
        initViews();
        address = AppSettings.getYandexDiskAddress(context);
    }

    public YandexPopup(Context context, View anchor, ServerConfig config) {
        super(context, anchor, R.layout.yandex_add_pop_view);
        // initViews must come first, since it assigns the views the lines below fill; the views
        // would still be null otherwise.
        initViews();
        serverId = config.getIndex();
        address = config.getAddress();
        titleEdit.setText(config.getTitle());
        userEdit.setText(config.getUser());
        passwordEdit.setText(config.getPassword());
        lockSwitch.setChecked(config.isLockPassword());
    }

    private void initViews() {
        // The ids must exist in yandex_add_pop_view, or the casts below get null views.
        titleEdit = (EditText) getContentView().findViewById(R.id.edit_title);
        userEdit = (EditText) getContentView().findViewById(R.id.edit_user);
        passwordEdit = (EditText) getContentView().findViewById(R.id.edit_password);
        lockSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_lock_password);
        okButton = (Button) getContentView().findViewById(R.id.btn_ok);
        getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The title text and colours come from the app settings.
        setTitle(getContext().getString(R.string.yandex_disk));
        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    @Override
    public View getOkButton() {
        return okButton;
    }

    @Override
    public ServerConfig getServerEntry() {
        // A null entry tells the caller that the input is incomplete.
        if (!isInputValid())
            return null;

        // The raw password is kept to test for emptiness before encoding.
        String user = userEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        ServerConfig config = new ServerConfig();
        if (serverId != -1)
            config.setIndex(serverId);
        config.setType("Yandex");
        config.setAddress(address);
        // The title is not validated, so an empty title is encoded and stored as is.
        config.setTitle(Util.urlEncoding(titleEdit.getText().toString(), "UTF-8"));
        config.setUser(Util.urlEncoding(user, "UTF-8"));
        config.setPassword(Util.urlEncoding(password, "UTF-8"));
        // isInputValid has already required a password, so after that check the lock flag is
        // always copied.
        if (password.length() > 0)
            config.setLockPassword(lockSwitch.isChecked());
        return config;
    }

    @Override
    public boolean isInputValid() {
        // The account needs a user and a password.
        return userEdit.getText().toString().length() != 0 && passwordEdit.getText().toString().length() != 0;
    }
}
