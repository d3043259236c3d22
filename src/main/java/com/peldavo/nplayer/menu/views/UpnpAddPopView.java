/*
 * Form for entering or editing a UPnP server. The constructor copies a ServerConfig into the
 * fields and then calls parseAddress. parseAddress also runs when the address field loses focus
 * and at the start of getServerEntry. It strips the scheme, moves the port into the port field and
 * moves any path into the public path field. getServerEntry joins address, port and path back into
 * one string and returns a new ServerConfig of type "UPNP".
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class UpnpAddPopView extends AddServerDialog {
	private EditText addressField;
	private EditText portField;
	private EditText titleField;
	private CheckBox lockCheckBox;
	/**
	 * Path kept outside any text field. A path typed into the address replaces it; otherwise the
	 * path from the config is kept.
	 */
	public String path;
	
	private EditText userField;
	private EditText passwordField;
	private Button okButton;
	/**
	 * Index of the edited server, taken from the config. A value of -1 leaves the new config's
	 * index unset.
	 */
	private long serverId = -1;

	public UpnpAddPopView(Context context, View attachView, ServerConfig config, boolean create) {
		super(context, attachView, R.layout.upnp_add_pop_view);
		initViews();

		serverId = config.getIndex();
		String title = config.getTitle();
		String address = config.getAddress();

		String user = config.getUser();
		String password = config.getPassword();
        boolean isLock = config.isLockPassword();
		path = config.getPath();
		addressField.setText(address);
		
		titleField.setText(title);
		
		userField.setText(user);
		passwordField.setText(password);
		lockCheckBox.setChecked(isLock);
		
		parseAddress();
	}
	
	private void initViews() {
		addressField = (EditText) getContentView().findViewById(R.id.edit_address);
		titleField = (EditText) getContentView().findViewById(R.id.edit_title);
		userField = (EditText) getContentView().findViewById(R.id.edit_user);
		passwordField = (EditText) getContentView().findViewById(R.id.edit_password);
		portField = (EditText) getContentView().findViewById(R.id.edit_port);
        lockCheckBox = (CheckBox) getContentView().findViewById(R.id.check_lock_password);
		okButton = (Button) getContentView().findViewById(R.id.btn_ok);
		addressField.setPrivateImeOptions("defaultInputmode=english;");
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
					// Splitting on focus loss shows the separated address and port before the user
					// saves.
					parseAddress();
				}
			}
		});
		
		setTitle(getContext().getString(R.string.upnp));
		setTitleColor(AppSettings2.getTitleColor(getContext()));
		setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
		getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
	}
	
	// splits scheme, path and port out of the address field
	private void parseAddress() {
		String address = addressField.getText().toString();
		if(address.toLowerCase().startsWith("upnp://")) {
			addressField.setText(address.substring("upnp://".length()));

			address = address.substring("upnp://".length());
		} 
		
		// Text from the first '/' onward replaces the stored path and leaves the address field.
		int pathIndex = address.indexOf("/");
		if(pathIndex != -1) {
			path = address.substring(pathIndex);
			address = address.substring(0, pathIndex);
			addressField.setText(address);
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
		parseAddress();
		String address = addressField.getText().toString();
		int httpIndex = address.indexOf("//");
		
		if(httpIndex != -1) {
			address = address.substring(httpIndex + 2);
		}

		// The address is rebuilt as host[:port][path]; the example above becomes
		// "host:8200/media".
		String port = portField.getText().toString();
		if(port.length() > 0) {
			address = address + ":" + port;
		}
		if(path != null && path.length() > 0) {
			address += path;
		}
		ServerConfig config = new ServerConfig();
		if(serverId != -1) {
			config.setIndex(serverId);
		}
		config.setType("UPNP");
		config.setAddress(address);
		String title = titleField.getText().toString();
		// Title and user are URL-encoded as UTF-8 before they are stored.
		config.setTitle(Util.urlEncoding(title, "UTF-8"));

		String user = userField.getText().toString();
		String password = passwordField.getText().toString();
		config.setUser(Util.urlEncoding(user, "UTF-8"));
		// A password is stored only when the user is non-empty, and the lock flag only when the
		// password is non-empty as well; otherwise both stay at ServerConfig's defaults.
		if(user.length() > 0) {
			config.setPassword(Util.urlEncoding(password, "UTF-8"));
			if(password.length() > 0) {
                config.setLockPassword(lockCheckBox.isChecked());
			}
		}
		return config;
	}
}
