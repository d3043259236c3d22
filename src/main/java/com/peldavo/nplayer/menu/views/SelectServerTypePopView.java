/*
 * Popup that shows thirteen server-type buttons taken from its layout. initViews looks up every
 * button and applies the title and theme colors. A caller registers one click listener through
 * setOnTypeClickListener, then tells which type was chosen by comparing the clicked View with the
 * getters below.
 */
package com.peldavo.nplayer.menu.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;

public class SelectServerTypePopView extends PopupDialog {
	private View ftpButton;
	private View sftpButton;
	private View webdavButton;
	private View smbButton;
	private View nfsButton;
	private View upnpButton;
	private View scanButton;
    private View boxButton;
    private View dropboxButton;
    private View googleDriveButton;
    private View oneDriveButton;
    private View yandexButton;
    private View pcloudButton;

	public SelectServerTypePopView(Context context, View attachedView) {
		super(context, attachedView, R.layout.select_server_type_pop_view);
		initViews();
	}

	@SuppressLint("NewApi")
    private void initViews() {
		ftpButton = getContentView().findViewById(R.id.btn_type_ftp);
		sftpButton = getContentView().findViewById(R.id.btn_type_sftp);
		webdavButton = getContentView().findViewById(R.id.btn_type_webdav);
		smbButton = getContentView().findViewById(R.id.btn_type_smb);
		nfsButton = getContentView().findViewById(R.id.btn_type_nfs);
		upnpButton = getContentView().findViewById(R.id.btn_type_upnp_dlna);
		scanButton = getContentView().findViewById(R.id.btn_type_scan);
        boxButton = getContentView().findViewById(R.id.btn_type_box);
        dropboxButton = getContentView().findViewById(R.id.btn_type_drop_box);
        googleDriveButton = getContentView().findViewById(R.id.btn_type_googledrive);
        oneDriveButton = getContentView().findViewById(R.id.btn_type_one_drive);
        yandexButton = getContentView().findViewById(R.id.btn_type_yandex_disk);
        pcloudButton = getContentView().findViewById(R.id.btn_type_pcloud);

        setCancelable(true);
		setTitle(getContext().getString(R.string.new_server));
        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
	}

    /**
     * Each getter returns a view found in initViews. A listener shared by all buttons can match
     * the View passed to onClick against these getters to identify the button.
     */
    public View getBoxButton() {
        return boxButton;
    }

    public View getDropboxButton() {
        return dropboxButton;
    }

    public View getFtpButton() {
		return ftpButton;
	}
	public View getGoogleDriveButton() {
        return googleDriveButton;
    }
	public View getNfsButton() {
		return nfsButton;
	}
	public View getOneDriveButton() {
        return oneDriveButton;
    }
	public View getPcloudButton() {
        return pcloudButton;
    }
	public View getSftpButton() {
		return sftpButton;
	}
	public View getSmbButton() {
		return smbButton;
	}
	public View getScanButton() {
		return scanButton;
	}
    public View getUpnpButton() {
		return upnpButton;
	}
	public View getWebdavButton() {
		return webdavButton;
	}
	public View getYandexButton() {
        return yandexButton;
    }

    /**
     * Sets the same listener on all thirteen buttons, replacing any listener set earlier. It works
     * only after construction, because the buttons are looked up in the constructor.
     */
    public void setOnTypeClickListener(View.OnClickListener listener) {
		ftpButton.setOnClickListener(listener);
		sftpButton.setOnClickListener(listener);
		webdavButton.setOnClickListener(listener);
		smbButton.setOnClickListener(listener);
		nfsButton.setOnClickListener(listener);
		upnpButton.setOnClickListener(listener);
		scanButton.setOnClickListener(listener);
        boxButton.setOnClickListener(listener);
        dropboxButton.setOnClickListener(listener);
        googleDriveButton.setOnClickListener(listener);
        oneDriveButton.setOnClickListener(listener);
        yandexButton.setOnClickListener(listener);
        pcloudButton.setOnClickListener(listener);
	}
}
