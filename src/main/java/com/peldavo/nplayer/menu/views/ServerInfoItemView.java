/*
 * Builds one server row for the side drawer list: an icon chosen from the server's type string,
 * and the server's address as text. The row is inflated once in the constructor and rebound
 * through setServerInfo each time the adapter reuses it.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.pro.R;

public class ServerInfoItemView extends LinearLayout {
    private ImageView serverTypeImage;
    private TextView serverInfoText;

    public ServerInfoItemView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.server_info_item_view, this);

        serverTypeImage = (ImageView)findViewById(R.id.image_server_type);
        serverInfoText = (TextView)findViewById(R.id.text_server_info);
    }

    /**
     * Types are matched case-insensitively, so "ftp" and "FTP" give the same icon; a type matching
     * none of the five leaves the image the view already had.
     */
    public void setServerInfo(String type, String address) {
    	if ("FTP".equalsIgnoreCase(type)) {
            serverTypeImage.setImageResource(R.drawable.ftp_icon);
        } else if ("SFTP".equalsIgnoreCase(type)) {
            serverTypeImage.setImageResource(R.drawable.sftp_icon);
        } else if ("SMB".equalsIgnoreCase(type)) {
            serverTypeImage.setImageResource(R.drawable.smb_icon);
        } else if ("WebDAV".equalsIgnoreCase(type)) {
            // WebDAV has no type icon
            serverTypeImage.setImageDrawable(null);
        } else if ("Google Drive".equalsIgnoreCase(type)) {
            serverTypeImage.setImageResource(R.drawable.googledrive_normal);
        }

        serverInfoText.setText(address);
    }
}
