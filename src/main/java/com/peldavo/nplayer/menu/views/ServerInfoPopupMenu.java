/*
 * Popup menu that inflates server_info_item_popup_menu and exposes its delete and modify buttons
 * through getters. This class sets no click handlers on them, so the caller must attach them.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.View;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.pro.R;

public class ServerInfoPopupMenu extends PopupDialog {
	private View deleteButton;
	private View modifyButton;
	
	public ServerInfoPopupMenu(Context context, View attachedView) {
		super(context, attachedView, R.layout.server_info_item_popup_menu);
		initViews();
	}
	
	private void initViews() {
		deleteButton = getContentView().findViewById(R.id.btn_del);
		modifyButton = getContentView().findViewById(R.id.btn_modify);
	}

	public View getDeleteButton() {
		return deleteButton;
	}

	public View getModifyButton() {
		return modifyButton;
	}
}
