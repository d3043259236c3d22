/*
 * Popup built from the bookmark menu layout that hands out its delete button, so the caller
 * attaches the delete action; it sets no click handling itself.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.View;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.pro.R;

public class BookmarkMenu extends PopupDialog {
	private View deleteButton;
	
	public BookmarkMenu(Context context, View viewParent) {
		super(context, viewParent, R.layout.bookmark_menu_popup);
		
		initViews();
	}
	
	private void initViews() {
		deleteButton = getContentView().findViewById(R.id.btn_del);
	}
	
	public View getDeleteButton() {
		return deleteButton;
	}
	
}
