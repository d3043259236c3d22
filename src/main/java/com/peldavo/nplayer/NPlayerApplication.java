package com.peldavo.nplayer;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.peldavo.nplayer.activities.NPlayerActivity;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.widget.PopupVideoWindow;
import com.peldavo.nplayer.server.OAuthCallbackServerService;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

import wei.mark.standout.StandOutWindow;

/**
 * The application: starts the player with a play list, keeps the name of the connected Bluetooth
 * audio device, and posts audio route changes (onBluetoothConnected/Disconnected,
 * onHeadsetPlugged/Unplugged) to NotificationCenter.
 */
public class NPlayerApplication extends Application {
    private String bluetoothDeviceName;

    private final BroadcastReceiver audioRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    bluetoothDeviceName = device != null ? device.getName() : null;
                } catch (SecurityException e) {
                    // BLUETOOTH_CONNECT not granted: the device stays unnamed
                    bluetoothDeviceName = null;
                }
                NotificationCenter.defaultCenter().postNotification("onBluetoothConnected", bluetoothDeviceName);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                bluetoothDeviceName = null;
                NotificationCenter.defaultCenter().postNotification("onBluetoothDisconnected", null);
            } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.getIntExtra("state", 0) == 1) {
                    NotificationCenter.defaultCenter().postNotification("onHeadsetPlugged", null);
                } else {
                    NotificationCenter.defaultCenter().postNotification("onHeadsetUnplugged", null);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        Util.registerReceiver(this, audioRouteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // the caches of playback state and media information read and write through the database
        PlaybackConfigCache.getInstance().setDatabase(DatabaseController.getInstance(this));
        MediaInfoCache.getInstance().setDataSource(DatabaseController.getInstance(this));
    }

    /**
     * Name of the Bluetooth device connected last, or null when none is connected or it has no
     * readable name.
     */
    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    /**
     * Starts the loopback server the OAuth redirect of a browser login comes back to.
     */
    public void waitForOAuthCallback() {
        ContextCompat.startForegroundService(this, new Intent(this, OAuthCallbackServerService.class));
    }

    /**
     * Opens the player on playList, starting at its current item; the player's result comes back
     * to activity under requestCode. folderPath is the folder the list was made from (may be null).
     */
    public void playPlaylist(Activity activity, MediaPlayerPlayList playList, String folderPath, int requestCode) {
        if (StandOutWindow.getShowIntent(activity, PopupVideoWindow.class, 0).getData() != null) {
            // a popup window is open: it plays the list where it stands (request 1000)
            Bundle bundle = AppSettings2.createPopupPlayBundle(activity, null, playList, folderPath, null);
            bundle.putInt("TaskId", activity.getTaskId());
            StandOutWindow.sendData(activity, PopupVideoWindow.class, 0, 1000, bundle, null, 0);
            return;
        }
        Intent intent = getPlayerIntent(activity, playList, folderPath);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void startPlayer(Activity activity, MediaPlayerPlayList playList, String folderPath, int requestCode) {
        playPlaylist(activity, playList, folderPath, requestCode);
    }

    public void openPlayer(Activity activity, MediaPlayerPlayList playList, String folderPath, int requestCode) {
        playPlaylist(activity, playList, folderPath, requestCode);
    }

    public void playMediaList(Activity activity, MediaPlayerPlayList playList, String folderPath, int requestCode) {
        playPlaylist(activity, playList, folderPath, requestCode);
    }

    public void startPlayback(Activity activity, MediaPlayerPlayList playList, String folderPath, int requestCode) {
        playPlaylist(activity, playList, folderPath, requestCode);
    }

    /**
     * The player's intent: the items as the JSON array it reads ("json_items", or "uri_json_items"
     * naming a file when too large for an extra), "start_index" and "folder_path". Null for an
     * empty list.
     */
    private Intent getPlayerIntent(Context context, MediaPlayerPlayList playList, String folderPath) {
        if (playList == null || playList.getCount() == 0) {
            return null;
        }
        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < playList.getCount(); i++) {
                MediaPlayerItem item = playList.itemAtIndex(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.getUrl());
                jsonItem.put("fileName", item.getFileName());
                jsonItem.put("fileType", item.getFileType());
                JSONArray subtitles = new JSONArray();
                List<SubtitleInfo> subtitleList = item.getSubtitles();
                if (subtitleList != null) {
                    for (SubtitleInfo subtitle : subtitleList) {
                        subtitles.put(new JSONObject().put("subtitleURL", subtitle.getUrl()));
                    }
                }
                jsonItem.put("subtitleURLs", subtitles);
                items.put(jsonItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        Intent intent = new Intent(context, NPlayerActivity.class);
        String json = items.toString();
        if (json.length() < AppSettings.MAX_JSON_EXTRA_LENGTH) {
            intent.putExtra("json_items", json);
        } else {
            File file = AppSettings2.createPlayListFile(context, json);
            if (file == null) {
                return null;
            }
            intent.putExtra("uri_json_items", Uri.fromFile(file));
        }
        intent.putExtra("start_index", Math.max(playList.getCurrentIndex(), 0));
        if (folderPath != null && folderPath.length() > 0) {
            intent.putExtra("folder_path", folderPath);
        }
        return intent;
    }
}
