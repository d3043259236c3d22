/*
 * Edit dialog for an existing ServerConfig, built from the cloud edit layout: it fills the title
 * and id fields from the server, closes on cancel and passes the server type to setTitle. The
 * caller wires the button from getOkButton, then asks getServerEntry for the result, which is null
 * when the title is empty. Otherwise the title is encoded with Util.urlEncoding as UTF-8 and
 * written into the same ServerConfig object that was passed in, and that object is returned.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class CloudEditMenu extends AddServerDialog {
	private View okButton;
	private View cancelButton;
	private EditText titleEdit;
	private EditText idEdit;
	
	private ServerConfig server;
	
	public CloudEditMenu(Context context, View viewParent, ServerConfig server) {
		super(context, viewParent, R.layout.cloud_edit_pop_view);
		
		this.server = server;
		
		initViews();
	}
	
	private void initViews() {
		okButton = getContentView().findViewById(R.id.btn_ok);
		cancelButton = getContentView().findViewById(R.id.btn_cancel);
		
		titleEdit = (EditText)getContentView().findViewById(R.id.edit_title);
		idEdit = (EditText)getContentView().findViewById(R.id.edit_id);

		titleEdit.setText(server.getTitle());
		idEdit.setText(server.getId());
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		String type = server.getType();
		
		setTitle(type);
	}
	
	private void saveTitle() {
		String title = titleEdit.getText().toString();
		server.setTitle(Util.urlEncoding(title, "UTF-8"));
	}
	
	@Override
	public View getOkButton() {
		return okButton;
	}
	
	@Override
	public ServerConfig getServerEntry() {
		if (!isInputValid())
			return null;
		
		saveTitle();
		
		return server;
	}
	
	@Override
	public boolean isInputValid() {
		return titleEdit.getText().toString().length() != 0;
	}


}
