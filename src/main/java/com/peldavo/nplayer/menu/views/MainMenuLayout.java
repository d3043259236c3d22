/*
 * Inflates the main menu layout into this LinearLayout and keeps references to its buttons, the
 * download notification area and the Wi-Fi address text. No listeners are attached here: the host
 * fetches each view through the getters to wire clicks and to update the download count, and sets
 * the address through setWifiIpAddress. Both constructors run the same initViews, so the views
 * exist right after construction whether the layout is built in code or from XML.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.FileDownloadManager;
import com.peldavo.nplayer.pro.R;

public class MainMenuLayout extends LinearLayout {
    private View bookmarkButton;
    private View localButton;
    private View allMediaButton;
    private View recentPlayListButton;
    private View recentPlayButton;
    private View networkButton;
    private View downloadButton;
    private View settingButton;
    private View webServerButton;
    private View downloadNotifyLayout;
    private TextView downloadNotifyCountText;
    private TextView wifiIpAddressText;

    public MainMenuLayout(Context context) {
        super(context);

        initViews();
    }

    public MainMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root makes the buttons children of this view, so findViewById
        // below finds them; an id missing from the layout would leave its field null.
        inflater.inflate(R.layout.main_menu_layout, this);

        bookmarkButton = findViewById(R.id.btn_bookmark);
        recentPlayListButton = findViewById(R.id.btn_recent_play_list);
        networkButton = findViewById(R.id.btn_network);
        downloadButton = findViewById(R.id.btn_download);
        settingButton = findViewById(R.id.btn_setting);
        localButton = findViewById(R.id.btn_local);
        allMediaButton = findViewById(R.id.btn_all_media);
        webServerButton = findViewById(R.id.btn_web_server);
        downloadNotifyLayout = findViewById(R.id.download_notify_layout);
        downloadNotifyCountText = (TextView)findViewById(R.id.text_download_notify_count);
        wifiIpAddressText = (TextView)findViewById(R.id.text_wifi_ip_address);
        recentPlayButton = findViewById(R.id.btn_recent_play);
    }

    public View getBtnAllMedia() {
        return allMediaButton;
    }

    public View getBtnBookmark() {
        return bookmarkButton;
    }

    public View getBtnDownload() {
        return downloadButton;
    }

    public View getBtnLocal() {
        return localButton;
    }

    public View getBtnNetwork() {
        return networkButton;
    }

    public View getBtnRecentPlay() {
        return recentPlayButton;
    }

    public View getBtnRecentPlayList() {
        return recentPlayListButton;
    }

    public View getBtnSetting() {
        return settingButton;
    }

    public View getBtnWebServer() {
        return webServerButton;
    }

    /**
     * The notification container and its count text are returned separately, so the container and
     * the number can be changed independently.
     */
    public View getDownloadNotifyCountLayout() {
        return downloadNotifyLayout;
    }

    public TextView getTextDownloadNotifyTextCount() {
        return downloadNotifyCountText;
    }

    public void setFileDownloadManager(FileDownloadManager manager) {

    }

    /**
     * Displays the given text as is; a null argument clears the label.
     */
    public void setWifiIpAddress(String ipAddress) {
        wifiIpAddressText.setText(ipAddress);
    }
}
