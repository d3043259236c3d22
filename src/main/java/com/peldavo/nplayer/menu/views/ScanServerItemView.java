/*
 * Lays out one row for a server found by a network scan: its name, a protocol label and a tinted
 * icon. The constructor inflates the row and shows a default network icon until setInfo supplies
 * the real name, type code and icon resource.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.pro.R;

public class ScanServerItemView extends LinearLayout {
    private ImageView fileTypeImage;
    private TextView nameText;
    private TextView typeText;

    public ScanServerItemView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater  =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.scan_server_item_view, this);

        fileTypeImage = (ImageView)findViewById(R.id.image_file_type);
        nameText = (TextView)findViewById(R.id.text_name);
        typeText = (TextView)findViewById(R.id.text_type);

        // Default icon tinted with the app's icon color, shown until setInfo replaces it.
        fileTypeImage.setImageResource(R.drawable.net_type_normal);
        fileTypeImage.setColorFilter(AppSettings.getIconColor(getContext()));
    }

    /**
     * Six codes map to labels; any other code leaves the type label unchanged, so a reused row
     * keeps its previous label.
     */
    public void setInfo(int serverType, String name, int iconResId) {
        nameText.setText(name);
        // serverType holds the scanner's numeric server type code
        if (serverType == FileItem.FOLDER_REMOTE_SMB) {
            typeText.setText("SMB");
        } else if (serverType == FileItem.FOLDER_REMOTE_UPNP) {
            typeText.setText("UPnP/DLNA");
        } else if (serverType == FileItem.FOLDER_REMOTE_FTP) {
            typeText.setText("FTP");
        } else if (serverType == FileItem.FOLDER_REMOTE_SFTP) {
            typeText.setText("SFTP");
        } else if (serverType == FileItem.FOLDER_REMOTE_WEBDAV) {
            typeText.setText("WebDAV");
        } else if (serverType == FileItem.FOLDER_REMOTE_NFS) {
            typeText.setText("NFS");
        }

        // The tint is applied again after the new image, reading the color from AppSettings on
        // every call.
        fileTypeImage.setImageResource(iconResId);
        fileTypeImage.setColorFilter(AppSettings.getIconColor(getContext()));
    }

}
