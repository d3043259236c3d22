/*
 * Hosts full-screen playback of a playlist and keeps its per-file settings. onCreate builds an
 * NPlayervideoViewV2 with a MediaControllerV2, registers broadcast receivers and
 * NotificationCenter observers, and after the first layout pass binds PlayerService; the
 * connection callback turns the launching intent into a MediaPlayerPlayList and hands it to both
 * the service and the view. Per-file settings such as resume position, rate, mirrors, tracks,
 * aspect ratio and external subtitles live in PlaybackConfig records from PlaybackConfigCache,
 * looked up by file hash and then by url. The prepare listener resets url, mediaType and fileHash
 * for each item, and onPrepared fills in the hash, so lookups between those two calls go by url
 * alone. The lifecycle methods move playback between the foreground, background play with a
 * notification, and a popup window, and onDestroy undoes the receiver and observer registrations
 * made in onCreate.
 */
package com.peldavo.nplayer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dts.dca.enums.DCAResult;
import com.dts.dca.interfaces.IDCAAudioProcessingCallback;
import com.dts.dca.interfaces.IDCAClient;
import com.dts.dca.interfaces.IDCAClientInitializer;
import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.ActivityRegistry;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.DtsHeadphoneXManager;
import com.peldavo.nplayer.PlayerService;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data.AppSettings;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.data2.ShortcutEntry;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.MediaPlayerPlayList.RepeatMode;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.MediaControllerV2;
import com.peldavo.nplayer.media.widget.NPlayervideoViewV2;
import com.peldavo.nplayer.media.widget.PopupVideoWindow;
import com.peldavo.nplayer.media.widget.VideoView;
import com.peldavo.nplayer.net.CastRoute;
import com.peldavo.nplayer.net.NetworkDevice;
import com.peldavo.nplayer.net.UPnPDevice;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.DTSHeadphoneXSettingView;
import com.peldavo.nplayer.views.FileChooseWindow;
import com.peldavo.nplayer.widget.setting.PlayerSettingView;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

/**
 * Implements Observer so NotificationCenter can deliver the five notifications subscribed in
 * onCreate to update(), and ActivityRegistry.ActivityListener so the activity can register with
 * ActivityRegistry.
 */
public class PlayerActivity extends Activity implements ActivityRegistry.ActivityListener, Observer {
	public static final String TAG = PlayerActivity.class.getName();
	/**
	 * Count of live player activities: onCreate increments it and onDestroy decrements it. It is
	 * forced back to 0 when activeInstances empties, so it cannot drift below zero across
	 * instances.
	 */
	public static int playerCount = 0;

	/* Instance(Activity) Management */
	static private HashMap<Integer, Context> activeInstances = null;

	/**
	 * When true, onPrepared does not call start(). It comes from the intent's "pause" extra or
	 * from onPause when the view was not playing, and onPrepared clears it so later items start
	 * normally.
	 */
	private boolean pauseOnStart;
	private String videoPath;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Set by onCompletion and cleared by onPrepared. While it is true, closePlayer reports the
	 * duration instead of the current position.
	 */
	private boolean playbackCompleted;
	/**
	 * Folder the playlist belongs to, taken from the intent or from the service. It keys the
	 * folder history in onPrepared and is the starting folder of the subtitle file chooser.
	 */
	protected String folderPath;

	private SMultiWindow multiWindow = null;
	private SMultiWindowActivity multiWindowActivity = null;

	/**
	 * Last playlist built or fetched by parseIntentPlaylist. onCompletion reads its repeat mode
	 * and last item from this field, not from the view.
	 */
	private MediaPlayerPlayList playList=null;
	
	/**
	 * Created unheld by createWakeLocks and acquired in onPause only when playback should continue
	 * off-screen; releaseLocks releases and nulls them on destroy.
	 */
	PowerManager.WakeLock cpuWakeLock = null;
	WifiManager.WifiLock wifiLock = null;
	
	/**
	 * Set asynchronously by the ServiceConnection in bindPlayerService. Until then, or after a
	 * disconnect, playerService is null and the notification helpers return without doing
	 * anything.
	 */
	PlayerService playerService;
	boolean serviceBound;
	

	private WifiManager.MulticastLock multicastLock = null;
	private DatabaseController historyManager = null;
	
	/**
	 * Non-null only between bindPlayerService and stopPlayerService, which nulls it so the service
	 * is unbound at most once per bind.
	 */
	private ServiceConnection serviceConnection;

	/**
	 * True only when a transient focus loss paused playing media, so AUDIOFOCUS_GAIN resumes just
	 * that case. onPause clears it when it pauses the view itself, so a later focus gain does not
	 * restart playback.
	 */
	private boolean wasPlayingBeforeFocusLoss = false;
	private int audioFocusState;
	private HdmiConnectReceiver hdmiReceiver;
	private HeadsetPlugReceiver headsetReceiver;
	private BluetoothEventReceiver bluetoothReceiver;

	/**
	 * When set, releaseAudioFocus unregisters it as the media-button receiver and clears it.
	 */
	private ComponentName mediaButtonComponent;
	
	
	/**
	 * Given to Util for both requesting and abandoning focus. onDestroy nulls it only after
	 * releaseAudioFocus has used it.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			

			// A permanent LOSS pauses without setting the flag, so a later GAIN leaves the player
			// paused. Only a transient loss that interrupted playback is resumed.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AUDIOFOCUS_GAIN");
				if (videoView != null && wasPlayingBeforeFocusLoss) videoView.start();
				wasPlayingBeforeFocusLoss = false;
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// lost focus for an unbounded amount of time: pause playback
				Log.d(TAG, "AUDIOFOCUS_LOSS");
				// The empty branch only skips the pause when onDestroy has already dropped the
				// view.
				if (videoView == null) {}
				else if (videoView.isPlaying()) videoView.pause();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// lost focus for a short time: pause and remember whether it was playing
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				
				if (videoView == null) {}
				else if (videoView.isPlaying()) {
					wasPlayingBeforeFocusLoss = true;
					videoView.pause();
				} else {
					wasPlayingBeforeFocusLoss = false;
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				// Ducking is ignored, so playback continues with no change.
				break;
			}
			
			// Recorded after the switch for every change code, including codes that match no case
			// above.
			audioFocusState = focusChange;			
			
		}
	};

	/**
	 * Static receiver for ACTION_MEDIA_BUTTON. It reads the key event from the extras and logs
	 * play and next presses, but it never calls into a player.
	 */
	public static class RemoteControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				Log.i(TAG, "RemoteControlReceiver");
				KeyEvent event = (KeyEvent) intent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				
				if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
					Log.i(TAG, "RemoteControlReceiver media play/next pressed");
				}
				
			}
		}

	}

	


	
	/**
	 * Builds the partial CPU wake lock and the Wi-Fi lock without acquiring them; onPause acquires
	 * them when media keeps playing in the background. SDK 12 and later get the high-performance
	 * Wi-Fi mode, older versions get WIFI_MODE_FULL.
	 */
	private void createWakeLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"nplayer:wakelock");
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 12 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "myLock");
	}


	/**
	 * Stores the same record under the url and, once onPrepared has set fileHash, also under the
	 * hash, so currentRecord finds it by either key. A null or empty key is skipped.
	 */
	final void saveRecord(PlaybackConfig record) {
		if(url != null && url.length() > 0)
			PlaybackConfigCache.getInstance().putPlaybackConfig(url, record);
		if(fileHash != null && fileHash.length() > 0)
			PlaybackConfigCache.getInstance().putPlaybackConfig(fileHash, record);
	}
	
	/**
	 * Tries the hash first. Before onPrepared sets fileHash, or when no entry exists under the
	 * hash, it falls back to the url entry, which may itself be null.
	 */
	final PlaybackConfig currentRecord() {
		if(fileHash != null && fileHash.length() > 0) {
			PlaybackConfig rec = PlaybackConfigCache.getInstance().getPlaybackConfig(fileHash);
			if (rec != null)
				return rec;
		}

		return PlaybackConfigCache.getInstance().getPlaybackConfig(url);
	}

	/**
	 * Hands the player control to the bound service and refreshes the playback notification with
	 * the current play state. Before the service connects it returns without doing anything. It
	 * also routes the service's stop request to closePlayer, so stopping from the notification
	 * closes this activity with a result.
	 */
	private void showNotification(final IMediaController.MediaPlayerControl control) {
		
		if (serviceBound == false) return;
		if (playerService == null) return;
			
		// The current item is read for the log lines below; the notification content itself comes
		// from the service.
		MediaPlayerItem mpItem = control.getMediaPlayerPlayList().getCurrentItem();

		playerService.setPlayer(control);
	
		String fileName = mpItem.getFileName();
		
		Log.d(TAG, "showNoti fileName : " + fileName);
		Log.d(TAG, "showNoti mVideoPath : " + mpItem.getUrl());
		
		playerService.updatePlaybackNotification(videoView.isPlaying());
		playerService.setListener(new PlayerService.PlayerServiceListener() {
			@Override
			public void onStopRequested() {
				closePlayer();
			}
		});

	}
	
	/**
	 * Becomes null in onDestroy, which is why receivers and callbacks that may run late check it
	 * first.
	 */
	NPlayervideoViewV2 videoView;
	protected MediaControllerV2 controller;
	private View customControlView; 
	String url;
	/**
	 * FileItem folder type of the current item, set by the prepare listener. For unknown types
	 * onPrepared narrows it to FOLDER_VIDEO_TYPE or FOLDER_AUDIO_TYPE from the player's media
	 * type.
	 */
	private int mediaType;
	private String fileName;
	/**
	 * Position restored from the item's record by applyPlaybackRecord, or 0 when onPrepared
	 * creates a new record. It is the seek target for the resume decision.
	 */
	private int resumePosition;
		
	/**
	 * Posted about once a second by the progress timer. It saves only while the view is playing,
	 * so paused time does not rewrite the record.
	 */
	private Runnable periodicTask = new Runnable() {
		@Override
		public void run() {
			if (videoView != null && videoView.isPlaying()) {
				saveProgressPeriodic();
			}
		}
	};

	/**
	 * Registered only on SDK 23. When the device is in idle mode as the event arrives, it starts
	 * MaskActivity in a new task; every event is logged either way.
	 */
	private BroadcastReceiver idleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm.isDeviceIdleMode()) {

				Intent intent2 = new Intent(context, MaskActivity.class);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			}

			Log.d(TAG, "intent action=" + intent.getAction() + " idleMode=" + pm.isDeviceIdleMode());
		}
	};
	
	/**
	 * Watches Wi-Fi state. When Wi-Fi disconnects while a remote url plays over cellular, it
	 * pauses playback and asks whether to continue on mobile data.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG, "WifiReceiver : " + intent.getAction());
			
			if (intent.getAction().equals(
					android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();

				// A connected Wi-Fi network is only logged with its SSID; playback is not touched.
				if (networkInfo != null
						&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& networkInfo.isConnected()) { // WiFi

					WifiManager wifiManager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					Log.d(TAG, " -- Wifi connected ---  SSID "
							+ wifiInfo.getSSID());

				} else {	  

					Log.d(TAG, "networkInfo.getType() " + networkInfo.getType());

					
				}
			} else if (intent.getAction().equalsIgnoreCase(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// NETWORK_STATE_CHANGED_ACTION carries its NetworkInfo as an extra; only CONNECTED
				// and DISCONNECTED states are acted on.
				if (networkInfo != null
						&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					Log.d(TAG, " -- Wifi connected");
					
				} else if (networkInfo != null
						&& networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
					Log.d(TAG, " -- Wifi disconnected");

					if (Util.isCellular(PlayerActivity.this)
							&& !cellularConfirmed 
							&& !AppSettings.getInstance(PlayerActivity.this).isUsingDataCellular()
							&& url != null && !url.startsWith("file://") 
							&& videoView.isPlaying()) {

						Log.d(TAG, "is3G : " + Util.isCellular(PlayerActivity.this)); 
						Log.d(TAG, "is3G : " + Util.isCellular(PlayerActivity.this));

						videoView.pause();
						
						Util.showAlert(PlayerActivity.this, getString(R.string.app_name), getString(R.string.the_cellular_data_charged_may_apply_continue_playing), getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cellularConfirmed = true;
										videoView.start();
									}
								}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
					}
				}

			}
		}
	};

	/**
	 * Rate applied to the view in onPrepared. It comes from the intent for the first item, from
	 * saved rate settings, or from the item's record.
	 */
	double playbackRate = 1.0;
    /**
     * Default from app settings in onPrepared, replaced by the record's audioDelayTime when the
     * record has one; it is applied only when non-zero.
     */
    private double audioDelay = 0.0;
    /**
     * Saved boost percentage divided by 100 in onPrepared; a stored 150 gives 1.5, and the default
     * 100 gives 1.0.
     */
    double audioBoost = 1.0;
    /**
     * Set when subtitles finish loading: the record's delay if it has one, else 0.0.
     */
    private double subtitleDelay = 0.0;
	/**
	 * Set once finishPlayback starts handing playback to a popup. It blocks repeat requests, and
	 * onPause sees it and leaves the player alone.
	 */
	protected boolean popupRequested = false;
	/**
	 * Created on the thread that builds the activity, the main thread; timer ticks and deferred
	 * work are posted through it so they run on the UI thread.
	 */
	Handler handler = new Handler();
	
	private Timer progressTimer = null;

	/**
	 * Restarts the one-second save cycle. It cancels any previous timer and drops any queued task
	 * first, so two calls never leave two timers running. The timer thread only posts
	 * periodicTask, so saving happens on the handler's thread.
	 */
	public void startProgressTimer() {
		if(progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		
		handler.removeCallbacks(periodicTask);
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.post(periodicTask);
			}
		}, 0, 1000);
	}
	
	/**
	 * Removes the playback notification and unbinds. This does not stop the started service;
	 * onDestroy calls stopService for that.
	 */
	public void stopPlayerService() {
		if(serviceConnection != null && serviceBound) {
			if (playerService != null) {
				playerService.stopNotification();
			}
			unbindService(serviceConnection);
			serviceBound = false;
			serviceConnection = null;
		}
	}

	/**
	 * Cancels the timer and also removes a tick already posted but not yet run.
	 */
	public void stopProgressTimer() {
		if(progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		
		handler.removeCallbacks(periodicTask);
	}

	/**
	 * Captures position, duration and rate before closing the view, then returns them with the url
	 * as RESULT_OK and finishes. After completion the position extra is the duration: an item with
	 * duration 90000 reports 90000 wherever the player stopped.
	 */
	public void closePlayer() {
	        double position = videoView.getCurrentPosition();
	        double duration = videoView.getDuration();
	        double playbackRate = videoView.getPlaybackRate();

			videoView.close();
			Log.d(TAG, "close " + videoView.isPlaying());
			Intent intent = new Intent();
			intent.putExtra("url", url);
			if (playbackCompleted)
				intent.putExtra("position", duration);
			else
				intent.putExtra("position", position);
			intent.putExtra("duration", duration);
			intent.putExtra("playbackrate", playbackRate);
			setResult(Activity.RESULT_OK, intent);
			finish();
	}
	
	@Override
	public void onBackPressed() {
		// While the controller's UI lock is on, Back is ignored and the player stays open.
		if(controller != null && controller.isLockUI())
			return;
			
		closePlayer();
	}
	
	/**
	 * Hands playback to a popup player. It builds a bundle describing the view, playlist and
	 * paths, closes the view, and finishes with result code 8194 carrying the bundle and task id.
	 * A disabled controller, an audio folder, or a request already in flight makes it return
	 * early.
	 */
	protected void finishPlayback() {
		if (controller.isEnabled() == false) return;
		if(mediaType == FileItem.FOLDER_AUDIO_TYPE) return; // audio file
		if (popupRequested) return;
		
		popupRequested = true;
		
		// The handoff is posted to run on a later turn of the main loop rather than inside the
		// click or gesture that triggered it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				MediaPlayerPlayList playlist = videoView.getMediaPlayerPlayList();
				
				Bundle bundle = AppSettings2.createPopupPlayBundle(PlayerActivity.this, videoView, playlist, folderPath, videoPath);
				bundle.putInt("TaskId", getTaskId());

				if(videoView.isPlaying())
					videoView.stopPlayback();
				videoView.close();

				Intent intent = new Intent();
				intent.putExtra("TaskId", getTaskId());
				intent.putExtra("popupPlayInfoBundle", bundle);
				setResult(8194, intent);
				finish();
				// No transition animation, so the handoff to the popup shows no visible close.
				overridePendingTransition(0, 0);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Uses the same SDK 23 test as registerIdleReceiver, so unregisterReceiver runs only for a
	 * receiver that was registered.
	 */
	private void unregisterIdleReceiver() {
		if(Build.VERSION.SDK_INT == 23) {
			unregisterReceiver(idleReceiver);
		} 
	}
	
	private void registerIdleReceiver() {
		if(Build.VERSION.SDK_INT == 23) {
			IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			registerReceiver(idleReceiver, filter);
		}
	}
	
	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
	public void onCreate(Bundle savedInstanceState) {

		// nPlayerSDK is initialized before super.onCreate and before the player view is built.
		nPlayerSDK.init(getApplicationContext());
		
		super.onCreate(savedInstanceState);

		historyManager = DatabaseController.getInstance(this);
		// The cache gets the database before any record lookup, and lookups start only once items
		// are prepared.
		PlaybackConfigCache.getInstance().setDatabase(historyManager);

		playbackCompleted = false;
		// The second argument is true unless the saved video viewer setting is 1.
		videoView = new NPlayervideoViewV2(this, com.peldavo.nplayer.AppSettings.getVideoViewer(this) != 1);

		videoView.setStatusBarMode(VideoView.STATUS_BAR_MODE_OVERLAY);
		
		videoView.showPlayTime(AppSettings2.getShowPlayTime(this));
		videoView.setShowSubtitle(com.peldavo.nplayer.AppSettings.isShowSubtitle(this), false);
		videoView.setSubtitleCharset(AppSettings2.getTextEncoding(this));
		videoView.setNetworkBufferTime(com.peldavo.nplayer.AppSettings.getBufferSize(this));
		videoView.setDefaultAudioRenderer(com.peldavo.nplayer.AppSettings.getAudioRenderer(this));
		
		Typeface subtitleTypeface = AppSettings2.getSubtitleTypeface(this);
		if (subtitleTypeface != null) {
			videoView.setSubtitleTypeface(subtitleTypeface, SettingManager.getSubtitleTypefaceStyle(this));
		}

		// The video view fills the whole content view; the controller is attached to it below.
		setContentView(videoView);
        
		// On SDK 24 and later the platform's multi-window state is applied first; initMultiWindow
		// then consults the multi-window SDK as well.
		if (Build.VERSION.SDK_INT >= 24) {
			if (isInMultiWindowMode()) videoView.setMultiWindowMode(true);
		}
		
		initMultiWindow();
		
		setTheme(R.style.Theme_Nplayer_main_theme);

		// Focus is requested at creation; onResume later releases it and requests it again.
		requestAudioFocus(this);

		// Only Wi-Fi actions are filtered, so wifiReceiver receives NETWORK_STATE_CHANGED_ACTION
		// among them.
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		
		registerReceiver(wifiReceiver, wifiFilter);

		videoView.setGestureBackwardRecsoureId(R.drawable.gesture_backward_normal);
		videoView.setGestureForwardResourceId(R.drawable.gesture_fowrad_normal);
		videoView.setGestureBrightnessResourceId(R.drawable.gesture_brightness_normal);
		videoView.setGestureVolumeResourceId(R.drawable.gesture_volume_normal);
		
		videoView.setDisplayTextColor(Color.WHITE);
		videoView.setShowLyrics(com.peldavo.nplayer.AppSettings.isShowLyrics(this));
		
		// Closes any open PopupVideoWindow windows before this player starts.
		StandOutWindow.closeAll(this, PopupVideoWindow.class);

		ActivityRegistry.getInstance().register(this);

		headsetReceiver = new HeadsetPlugReceiver();
		IntentFilter filter_headset = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetReceiver, filter_headset);

		hdmiReceiver = new HdmiConnectReceiver();
		// The HDMI action is a raw string, and HdmiConnectReceiver matches the same literal.
		IntentFilter filter_hdmi = new IntentFilter("android.intent.action.HDMI_PLUGGED");
		registerReceiver(hdmiReceiver, filter_hdmi);

		bluetoothReceiver = new BluetoothEventReceiver();
		// One receiver instance handles all three ACL actions, registered once per filter;
		// onDestroy unregisters it once, which removes all three registrations.
		IntentFilter filter_bt_1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filter_bt_3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		IntentFilter filter_bt_2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothReceiver, filter_bt_1);
		registerReceiver(bluetoothReceiver, filter_bt_3);
		registerReceiver(bluetoothReceiver, filter_bt_2);

		playerCount++;
		Log.i(TAG, "playerCount : " + playerCount);
		
		controller = new MediaControllerV2(this, R.layout.media_controller_v2);
		// The DTS client's callbacks update the controller, so it exists before they can run.
		initDcaClient();
		// The view's status bar mode was set to overlay above. A non-zero mode hides the
		// controller's own status bar.
		View statusBar = controller.findViewById(R.id.media_controller_v2_status_bar);
		if(statusBar != null && videoView.getStatusBarMode() != 0) {
			statusBar.setVisibility(View.GONE);
		}
		
		videoView.setMediaController(controller);

		controller.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG, "onFocusChange : " + hasFocus);
			}
		});

		Util.is_gtv_device_type_tv(this);

		// Inflated without a parent; setupControllerListeners wires its close button.
		customControlView = LayoutInflater.from(this).inflate(R.layout.player_custom_view, null);

		this.setupControllerListeners();
		
		this.setupPlayerListeners();
		
		pauseOnStart = false;
		popupRequested = false;
		
		if (activeInstances == null) activeInstances = new HashMap<Integer, Context>();
		
		// only one player activity stays alive
		Set<Integer> keys = activeInstances.keySet();
		// Earlier instances are only asked to finish here; each one removes its own entry in its
		// own onDestroy.
		for(int i : keys){
			Activity activity = (Activity)activeInstances.get(i);
			activity.finish();
		}
		
		activeInstances.put(this.hashCode(), this);

		// Rotation setting: 0 follows the sensor, 1 and 2 lock to sensor landscape or sensor
		// portrait, and 3 keeps the current orientation family while still allowing its reverse;
		// other values leave the orientation as it is.
		int rotation = AppSettings.getInstance(this).getScreenRotation();
		switch(rotation) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
				
			case 3:
				{
					int orientation = Util.getScreenOrientation(this);
					switch(orientation) {
						case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							break;
						
						case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
							break;
						
						case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							break;
							
						case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
							break;

					}
				}
				break;
		}
		

		// Every name subscribed here is removed again in onDestroy, and update() dispatches on it.
		NotificationCenter.defaultCenter().addObserver("onShuffleChanged", this);
		NotificationCenter.defaultCenter().addObserver("onRepeatModeChanged", this);

		NotificationCenter.defaultCenter().addObserver("onAudioStreamIndexChange", this);
		NotificationCenter.defaultCenter().addObserver("onAudioDelayTimeUpdate", this);
		NotificationCenter.defaultCenter().addObserver("onVideoStreamIndexChange", this);

		
		createWakeLocks();

		registerIdleReceiver();
		
		// Binding waits for the first global layout. The listener removes itself first so it runs
		// only once, and the NoSuchMethodError fallback covers API levels before 16, which only
		// have the deprecated removal method.
		videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);	
				} catch (NoSuchMethodError e) {
					videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);	
				}
				
				bindPlayerService(getIntent());
			}
		});
		
	}

	/**
	 * Starts the service, as a foreground service on SDK 26 and later, and then binds to it. A
	 * started service keeps running after unbinding until stopService. The playlist is parsed
	 * inside onServiceConnected because parseIntentPlaylist may fall back to the service's current
	 * playlist.
	 */
	public void bindPlayerService(final Intent intent) {
		Intent serviceIntent = new Intent(this, com.peldavo.nplayer.PlayerService.class);
		if (Build.VERSION.SDK_INT >= 26) {
			ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
		} else {
			startService(serviceIntent);
		}
		
		// Create a new ServiceConnection and bind it to the above intent
        serviceConnection = new ServiceConnection() {

            // Defines the activities behaviour on connection with the service
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) binder;
                playerService = localBinder.getService();

                serviceBound = true;
				
				MediaPlayerPlayList playList = parseIntentPlaylist(intent);
				
				// A null or empty playlist shows an alert built by showAlertExit instead of
				// playing.
				if (playList == null || playList.getCount() == 0) {
					Util.showAlertExit(PlayerActivity.this, getString(R.string.app_name),
							getString(R.string.can_not_played),
							getString(R.string.ok));
				} else {
					// The repeat mode is set again here, which also covers a playlist reused from
					// the service.
					playList.setRepeatMode(com.peldavo.nplayer.AppSettings.getRepeatMode(PlayerActivity.this));
					playerService.setMediaPlayerPlayList(playList, folderPath);
					
					videoView.setMediaPlayerList(playList, playList.getCurrentItem());
				}
            }

            // Disconnect from the service
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "mConncection onServiceDisconnected");
                // Clearing these on an unexpected disconnect turns later notification calls into
                // no-ops.
                serviceBound = false;
                playerService = null;
            }

        };
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Builds a playlist from the intent's JSON, given inline as json_items or through a
	 * uri_json_items Uri. Each element needs url, fileName and fileType and may carry
	 * subtitleURLs. For example, start_index 2 makes the third item current. A JSON error keeps
	 * the items added before it and drops the rest.
	 */
	private MediaPlayerPlayList parseIntentPlaylist(Intent intent) {

		String json_items = intent.getStringExtra("json_items");

		if (json_items == null) {
			Uri itemsUri = intent.getParcelableExtra("uri_json_items");

			if (itemsUri != null) {
				json_items = AppSettings2.readJsonItems(itemsUri);
			}
		}
		// Started without items, the player plays what the service holds.
		if (json_items == null && playerService != null) {
			folderPath = playerService.getFolderPath();
			this.playList = playerService.getMediaPlayerPlayList();
			return this.playList;
		}
		int startIndex = intent.getIntExtra("start_index", -1);

		// The folder path, rate and pause flag come from the intent only on this path; onPrepared
		// applies the rate and pause flag to the first item.
		folderPath = intent.getStringExtra("folder_path");
		playbackRate = intent.getDoubleExtra("playbackrate", 1.0);
		pauseOnStart = intent.getBooleanExtra("pause", false);

		MediaPlayerPlayList playList = new MediaPlayerPlayList();

		try {
			JSONArray jsonArray = new JSONArray(json_items);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				String url = jsonItem.getString("url");
				String fileName = jsonItem.getString("fileName");
				int fileType = jsonItem.getInt("fileType");

				MediaPlayerItem mpItem = new MediaPlayerItem(url, fileName,
						fileName, fileType, 0L);

				if (jsonItem.has("subtitleURLs")) {
					JSONArray subtitleArray = jsonItem
							.getJSONArray("subtitleURLs");
					int subtitleLength = subtitleArray.length();
					for (int j = 0; j < subtitleLength; j++) {
						JSONObject jsonSubtitle = subtitleArray
								.getJSONObject(j);
						String subtitleURL = jsonSubtitle
								.getString("subtitleURL");

						// A leading "nplayer-" prefix is stripped, so nplayer-/sdcard/a.srt
						// becomes /sdcard/a.srt. replace() removes every occurrence, not only the
						// leading one.
						if (subtitleURL.indexOf("nplayer-") == 0) {
							subtitleURL = subtitleURL.replace("nplayer-", "");
						}

						// The mime type and display name are derived from the url after the prefix
						// is stripped.
						String mimetype = MediaPlayer
								.getSubtitleMimeType(subtitleURL);
						mpItem.addSubtitle(Util.getFileName(subtitleURL),
								subtitleURL, mimetype);
					}
				}
				playList.addItem(mpItem);

				// Indices count from 0 in array order, before any shuffle is applied.
				if (i == startIndex) {
					playList.setCurrentItem(mpItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Shuffle and repeat are applied only after all items and the start item are in place, and
		// the current item is passed to setShuffle.
		if(com.peldavo.nplayer.AppSettings.isMediaPlayerListShuffle(this)) playList.setShuffle(true, playList.getCurrentItem());

		playList.setRepeatMode(com.peldavo.nplayer.AppSettings.getRepeatMode(this));

		this.playList = playList;

		return playList;
	}

	@Override
	public void onDestroy() {
		// The teardown order is: receivers, focus and locks, observers, registry, service binding
		// and the started service, then the view and the shared instance map.
		super.onDestroy();
		
		unregisterIdleReceiver();
		releaseAudioFocus(this);
		// Nulled only after releaseAudioFocus has used it to abandon focus.
		audioFocusListener = null;
		
		unregisterReceiver(wifiReceiver);
		
		releaseLocks();
		
		NotificationCenter.defaultCenter().removeObserver("onShuffleChanged", this);
		NotificationCenter.defaultCenter().removeObserver("onRepeatModeChanged", this);

		NotificationCenter.defaultCenter().removeObserver("onAudioStreamIndexChange", this);
		NotificationCenter.defaultCenter().removeObserver("onAudioDelayTimeUpdate", this);
		NotificationCenter.defaultCenter().removeObserver("onVideoStreamIndexChange", this);
		
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}

		if (hdmiReceiver != null) {
			unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}

		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
		}

		ActivityRegistry.getInstance().unregister(this);
		
		stopPlayerService();
		
		// stopService ends the service started in bindPlayerService; unbinding alone would leave
		// it running as a started service.
		Intent serviceIntent = new Intent(this, com.peldavo.nplayer.PlayerService.class);
		stopService(serviceIntent);

		// The view is stopped and closed before the reference is dropped; callbacks that arrive
		// later see null.
		if(videoView != null) {
			videoView.stopPlayback();

			videoView.close();
			videoView.removeAllViewsInLayout();
			videoView = null;
		}
		
		// Each destroyed instance decrements the count, and the count is forced to 0 when the map
		// empties. Two instances go 2 to 1 and then 1 to 0, and the map is dropped.
		if(activeInstances != null) {
			activeInstances.remove(this.hashCode());
			playerCount--;
			if(activeInstances.size() == 0) {
				activeInstances.clear();
				activeInstances = null;
				playerCount = 0;
			}
		}
		
		if(controller != null) {
			controller = null;
		}

		historyManager = null;

		headphoneXView = null;

	}

	/**
	 * Uses two key maps. Non-TV devices handle the headset hook and media keys, then always pass
	 * the key to super. TV devices also map the D-pad to volume and seeking, and show the
	 * controller UI for any other key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    Log.d(TAG, "onKeyDown : " + keyCode);
	    if (videoView == null)  return super.onKeyDown(keyCode, event);

	    if (!Util.is_gtv_device_type_tv(this)) {
	    	switch (keyCode) {

			    case KeyEvent.KEYCODE_HEADSETHOOK:
				    // The headset hook toggles play only once the duration is above 0.
				    if (videoView != null && videoView.getDuration() > 0.0) {
					    if (!videoView.isPlaying()) {
						    videoView.start();
					    } else {
						    videoView.pause();
					    }
				    }
				    break;

			    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			    case KeyEvent.KEYCODE_MEDIA_NEXT:
				    // remote control action configured for the key
				    int key = (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
						    ? SettingManager.getRemoteControlNextTrack(this)
						    : SettingManager.getRemoteControlPreviousTrack(this);

				    switch (key) {
					    case 1:
						    videoView.playPrevious();
						    break;
					    case 2:
						    videoView.playNext();
						    break;
					    case 3:
						    videoView.doBackward();
						    break;
					    case 4:
						    videoView.doForward();
						    break;
					    case 5:
						    videoView.doVolumeUp();
						    break;
					    case 6:
						    videoView.doVolumeDown();
						    break;

				    }

				    break;
			    case KeyEvent.KEYCODE_MEDIA_PAUSE:
				    if (videoView.isPlaying())
					    videoView.pause();
				    break;
			    case KeyEvent.KEYCODE_MEDIA_PLAY:
				    videoView.start();
				    break;
		    }

		    return super.onKeyDown(keyCode, event);
	    }
	 
	    switch (keyCode)
	    {
		    case KeyEvent.KEYCODE_BACK:
			    // Returning false here skips super.onKeyDown, so Back is not tracked. The first
			    // Back only hides the UI, and a locked controller keeps the player open.
			    if (Util.is_gtv_device_type_tv(this)) {
				    if (videoView.isShowUI()) {
					    videoView.hideUI();
					    return false;
				    }
				    if (controller != null && controller.isLockUI()) {
					    return false;
				    }
			    }
			    break;

		    case KeyEvent.KEYCODE_HEADSETHOOK:
		    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			    if (videoView.isPlaying()) {
				    videoView.pause();
			    } else
				    videoView.start();

			    if (!videoView.isShowUI())
				    videoView.showUI();
			    break;

		    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			    if (videoView != null) videoView.doForward();
			    break;

		    case KeyEvent.KEYCODE_MEDIA_NEXT:
			    if (videoView != null) videoView.playNext();
			    break;

		    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			    videoView.playPrevious();
			    break;

		    case KeyEvent.KEYCODE_MEDIA_PLAY:
			    videoView.start();
			    break;

		    case KeyEvent.KEYCODE_MEDIA_PAUSE:
			    if (videoView.isPlaying())
				    videoView.pause();
			    break;

		    // Up and down change the volume only while the UI is hidden, which leaves them free to
		    // move focus in the controller when it is shown.
		    case KeyEvent.KEYCODE_DPAD_UP:
			    if (videoView != null && !videoView.isShowUI())
				    videoView.doVolumeUp();
			    break;

		    case KeyEvent.KEYCODE_DPAD_DOWN:
			    if (videoView != null && !videoView.isShowUI())
				    videoView.doVolumeDown();
			    break;

		    // Left and right seek only while the UI is hidden and unlocked; returning true
		    // consumes the key, and onKeyUp ends the seek.
		    case KeyEvent.KEYCODE_DPAD_RIGHT:
			    if (videoView != null && !videoView.isShowUI() && controller != null && !controller.isLockUI()) {
				    videoView.doForward();
				    return true;
			    }
			    break;

		    case KeyEvent.KEYCODE_DPAD_LEFT:
			    if (videoView != null && !videoView.isShowUI() && controller != null && !controller.isLockUI()) {
				    videoView.doBackward();
				    return true;
			    }
			    break;

		    case KeyEvent.KEYCODE_ENTER:
		    case KeyEvent.KEYCODE_DPAD_CENTER:
			    if (videoView != null) {
				    if (videoView.isPlaying()) {
					    videoView.pause();
				    } else
					    videoView.start();
			    }
			    // falls through: show the UI as for any other key

		    default:
			    // Showing the UI also moves focus into the controller, and the play button gets
			    // focus when no child of the controller has it.
			    if (videoView != null && !videoView.isShowUI()) {

				    videoView.showUI();

				    if (controller != null) {
					    controller.requestFocus();
					    controller.setFocusable(true);
					    controller.setFocusableInTouchMode(true);
					    if (controller.getFocusedChild() == null) {
						    View view = controller.findViewById(R.id.btn_play);
						    if (view != null)
							    view.requestFocus();
					    }
				    }
			    }
			    break;

	    }

	    // Any key while the UI is visible pushes back its auto-hide time.
	    if (videoView != null && videoView.isShowUI()) {
		    videoView.updateHideUITime();
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * When D-pad left or right is released, calls the controller's endBackward or endForward,
	 * pairing the seeks started in onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	   switch(keyCode) {
	   case KeyEvent.KEYCODE_DPAD_LEFT:
		   if (controller != null)
			   controller.endBackward();
		   break;
		   
	   case KeyEvent.KEYCODE_DPAD_RIGHT:
		   if (controller != null)
			   controller.endForward();
		   break;
	   
	   }
	   return super.onKeyUp(keyCode, event);
	}

	/**
	 * Decides whether playback continues off-screen. In multi-window mode, or when the service
	 * notification is already shown, nothing changes. Otherwise the notification is shown. Audio,
	 * UPnP and cast keep playing with the locks held. A pending popup handoff is left alone. Other
	 * video keeps playing only while it is playing and background play is enabled; otherwise it is
	 * paused.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();

		if (Build.VERSION.SDK_INT >= 24) {
			Log.i(TAG, "onPause isInMultiwindowMode : " + isInMultiWindowMode());
			if (isInMultiWindowMode() == true) return;
		}  

		if (playerService != null && playerService.isNotificationShown())  return;
		 
		videoView.onPause();

		Log.d(TAG, "onPause isPlaying : " + videoView.isPlaying());
		Log.d(TAG, "onPause isFinishing : " + this.isFinishing());
		Log.d(TAG, "onPause isBackgroundPlay : "
				+ AppSettings.getInstance(this).isBackgroundPlay());

		// Records whether the view was paused, so the next onPrepared does not start playback on
		// its own.
		pauseOnStart = !videoView.isPlaying();
		// While the activity is finishing, none of the background steps run.
		if (!this.isFinishing()) {
			showNotification(videoView);

			// audio, UPnP (2) and cast (3) playback keeps running in the background
			if (videoView.getMediaType() == 2
					|| videoView.getDecoderType() == 2
					|| videoView.getDecoderType() == 3) {
				if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
					cpuWakeLock.acquire();
				}
				
				if(wifiLock != null && !wifiLock.isHeld()) {
					wifiLock.acquire();
				}
			} else if(popupRequested == true) {
				// switching to popup playback: leave the player as it is
			} else {
				if (videoView.isPlaying() && AppSettings.getInstance(this).isBackgroundPlay()) {
					if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
						cpuWakeLock.acquire();
					}
					
					if(wifiLock != null && !wifiLock.isHeld()) {
						wifiLock.acquire();
					}
					
				} else { 
					videoView.pause();
					wasPlayingBeforeFocusLoss = false;
				}
			}
		}

	}
	
	/**
	 * Skipped in multi-window mode. Focus is released, then requested again on the next loop turn
	 * through the handler. Playback is paused if AppSettings2 no longer allows it, and the service
	 * notification is removed because the activity is back in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(Build.VERSION.SDK_INT >= 24) {
			if (isInMultiWindowMode() == true) return;
		}

		releaseAudioFocus(this);
		
		if(videoView != null) {
			videoView.onResume();
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					requestAudioFocus(PlayerActivity.this);
				}
			});
			
			if(AppSettings2.isPlaybackAllowed(this, null, false) == false
					&& videoView != null
					&& videoView.isPlaying()) {
				videoView.pause();
			}	

		}

		if (playerService != null)
			playerService.stopNotification();

	}
	
	/**
	 * Restores per-file settings from a stored record; only keys present in the record override
	 * the view, and mirrors fall back to false when absent. A stored rate is used only when the
	 * matching save-rate setting is off, because otherwise onPrepared has already applied the
	 * saved global rate.
	 */
	final private void applyPlaybackRecord(MediaPlayerItem mpItem, int mediaType, PlaybackConfig record) {
		if (record != null) {
			this.resumePosition = record.getPosition();
			
			if(record.hasKey("playbackRate")) {
				// 1: video, 2: audio
				if(mediaType == 1 && (SettingManager.getSaveVideoPlaybackRate(PlayerActivity.this) == false)) {
					this.playbackRate = record.getPlaybackRate();
				} else if(mediaType == 2 && (SettingManager.getSaveAudioPlaybackRate(PlayerActivity.this) == false)) {
					this.playbackRate = record.getPlaybackRate();
				}
			}
			
			if (record.hasKey("hardware_decoder")) {
				videoView.setHardwareVideoDecodingEnabled(record.getHardwareDecoder());
			}

			if (record.hasKey("audioDelayTime")) {
				audioDelay = record.getAudioDelayTime();
			}

			if(record.hasKey("show_subtitle")) {
				videoView.setShowSubtitle(record.isShowSubtitle(), false);
			}

			if(record.hasKey("videoHorizontalMirror")) {
				boolean isHorizontalMirror = record.isVideoHorizontalMirror();
				videoView.setHorizontalMirror(isHorizontalMirror, false);
				Log.d(TAG, "isHorizontalMirror " + isHorizontalMirror);
			} else {
				videoView.setHorizontalMirror(false, false);
			}

			if(record.hasKey("videoVerticalMirror")) {
				boolean isVerticalMirror = record.isVideoVerticalMirror();
				videoView.setVerticalMirror(isVerticalMirror, false);
				Log.d(TAG, "isVerticalMirror " + isVerticalMirror);
			} else {
				videoView.setVerticalMirror(false, false);
			}


			if(record.hasKey("selectAudioStreamIndex")) {
				int audioIndex =  record.getSelectAudioStreamIndex();

				// An index of -1 is not applied.
				if (audioIndex != -1) videoView.selectTrack(audioIndex);
				Log.d(TAG, "selectAudioStreamIndex : " + audioIndex);

			}

			if(record.hasKey("selectVideoStreamIndex")) {
				int videoIndex =  record.getSelectVideoStreamIndex();

				if (videoIndex != -1)  videoView.selectTrack(videoIndex);
				Log.d(TAG, "selectVideoStreamIndex : " + videoIndex);
			}


			// The aspect ratio is applied only when both parts are non-zero. A stored 16 and 9
			// give 16:9, while 0 and 0 keep the screen-ratio setting that onPrepared applied just
			// before.
			double width =  record.getAspectRatioWidth();
			double height =  record.getAspectRatioHeight();

			if(width != 0.0 && height != 0.0) {
				videoView.setAspectRatio(width, height, false);
			}

			
		}
		

	}
	
	/**
	 * Acts only for decoder type 1 on HDMI-switch or TV devices. Each enabled AC3, EAC3 or DTS
	 * track sets SPDIF output to the matching passthrough setting, so the last such track decides.
	 * With none, the current SPDIF state is kept.
	 */
	private void updateSpdifOutput(VideoView view) {

		if (view.getDecoderType() == 1) {
			ArrayList<TrackInfo> trackInfos = view.getTrackInfos();
			boolean spdifOutput = false;
			
			if (Util.isHdmiSwitchSet() || Util.is_gtv_device_type_tv(this)) {
				if (trackInfos != null) {

					for (TrackInfo trackInfo : trackInfos) {
						String codecName = trackInfo.getName();

						if (codecName != null) {

							if (trackInfo.isEnabled() == true) {
								if (codecName.equalsIgnoreCase("AC3") || codecName.equalsIgnoreCase("EAC3")) {
									spdifOutput = SettingManager.getDolbyPassthroughHDMIEnabled(this);           

									if (videoView.isSPDIFOutput() != spdifOutput) {
										videoView.setSPDIFOutput(spdifOutput);
										Log.d(TAG, "spdifOutput " + spdifOutput);
									}
								} else if (codecName.equalsIgnoreCase("DTS")) {
									spdifOutput = SettingManager.getDTSPassthroughHDMIEnabled(this);           

									if (videoView.isSPDIFOutput() != spdifOutput) {
										videoView.setSPDIFOutput(spdifOutput);
										Log.d(TAG, "spdifOutput " + spdifOutput);
									}

								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * True only when the selected audio index points at an enabled track named DTS, in any case. A
	 * negative index or one past the list gives false.
	 */
	private boolean isDtsTrackActive(MediaPlayer videoView) {
		
		ArrayList<TrackInfo> trackInfos = videoView.getTrackInfo();
		int audioIndex = videoView.getSelectedAudioStreamIndex();
		
		if (audioIndex < 0) return false;
		
		try {
		 TrackInfo trackInfo = trackInfos.get(audioIndex);
		 
		 String trackName = trackInfo.getName();
		 if (trackName.compareToIgnoreCase("DTS") == 0) {
			 return trackInfo.isEnabled();
		 }
		 
		} catch(java.lang.IndexOutOfBoundsException ex) {
			 ex.printStackTrace();
		}
		 
		return false;
	}

	private void setupControllerListeners() {
		if(customControlView != null) {
			
			// The custom view's close button closes the player the same way Back does.
			customControlView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {	

				@Override
				public void onClick(View v) {
					closePlayer();
				}
			});
		}

		if(controller == null)
			return;
		
		controller.setOnUPnPListener(new MediaControllerV2.OnUPnPListener() {
			@Override
			public void onDisconnect() {
				Log.d(TAG, "onDisconnect");
			}
			
			@Override
			public void onSelectDevice(NetworkDevice netdev) {

				// The progress timer stops before any route change, including an unrecognised
				// device that is then ignored.
				stopProgressTimer();

				// A null device returns to decoder type 1, a UPnPDevice selects 2 and a CastRoute
				// selects 3, each with the device handed to the view.
				if(netdev == null) {
					videoView.setDecoderType(1);
					videoView.setUPnPDevice(null);
				} else if(netdev instanceof UPnPDevice) {
					videoView.setDecoderType(2);
					videoView.setUPnPDevice((UPnPDevice) netdev);
				} else if(netdev instanceof CastRoute) {
					videoView.setDecoderType(3);
					videoView.setUPnPDevice(netdev);
				} else {
					return;
				}
			}
		});

		controller.setOnCloseListener(new IMediaController.OnCloseListener() {	
			@Override
			public void onClose() {
				closePlayer();
			}
		});  
		
		// Dispatches by tag first, then by view id. Because && binds tighter than ||, a view with
		// id btn_setting or btn_menu_decoder_type matches even when its tag is null.
		controller.setOnMenuClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				
				String tag = (String)v.getTag();
				Log.d(TAG, "onClick tag : " + tag);
				
				if(tag != null && tag.equalsIgnoreCase("TAG_BTN_MENU_CLOSE")) {
					closePlayer();
				} else if(tag != null && tag.equalsIgnoreCase("TAG_BTN_MENU_SETTING") || v.getId() == R.id.btn_setting) {
					
					// Subtitles stored in the record are passed to the settings view, which lists
					// them for removal.
					PlaybackConfig record = PlayerActivity.this.currentRecord();
					ArrayList<SubtitleInfo> subtitles = null;
					
					if (record != null) {
						subtitles = record.getSubtitles();
					}
					
					videoView.showPlayerSettings(new PlayerSettingView.OnWillSubtitleListener() {
						@Override
						public void OnWillRemoveSubtitle(String url) {
							// Only the record changes here; the prepare listener rebuilds an
							// item's external subtitles from the record, so a removed subtitle is
							// not re-added later.
							PlaybackConfig record = PlayerActivity.this.currentRecord();
							if (record != null) {
								record.removeSubtitle(url);
								
								saveRecord(record);
								
							}
						}

						@Override
						public void onWillAddSubtitle() {
							// Playback pauses while the chooser is open and resumes on dismiss
							// only if it was playing before.
							final boolean isPlaying = videoView.isPlaying();
							
							if (isPlaying) videoView.pause();
							
							final DragPopupView window = new FileChooseWindow(PlayerActivity.this, historyManager, folderPath,
									url, Util.getSubtitleExtensionList(), 
									new FileChooseWindow.OnFileChosenListener() {
										@Override
										public void onFileChosen(FileChooseWindow window, String name, String url) {
											
											String mimeType = MediaPlayer.getSubtitleMimeType(url);
											PlaybackConfig record = PlayerActivity.this.currentRecord();

											if (record != null) {
												// The chosen subtitle is saved to the record, so it
												// is re-added whenever this file is prepared again,
												// and it is loaded into the view now.
												record.addSubtitle(name, url);
												saveRecord(record);
												
											}
											
											videoView.addSubtitleSource(url, null, mimeType);

											Log.d(TAG, "url : " + url);
											Log.d(TAG, "mimeType : " + mimeType);

											window.close();

										}
									});

							window.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									if(isPlaying)
										videoView.start();
								}
							});
							
							window.show(videoView, -1, -1);
						}
					}, subtitles);

			
				} else if(tag != null && tag.equalsIgnoreCase("TAG_BTN_MENU_PLAY")) {
					videoView.showPlaySettings();

				} else if(tag != null && tag.equalsIgnoreCase("TAG_BTN_MENU_SCREEN")) {
					videoView.showScreenSettings();
					
				} else if(tag != null && tag.equalsIgnoreCase("TAG_BTN_MENU_DECODER_TYPE") || v.getId() == R.id.btn_menu_decoder_type) {
					videoView.showDecoderSettings(null);
				}else if(v.getId() == R.id.btn_menu_repeat) {
					videoView.showRepeatSettings();					
				}  else if(v.getId() == R.id.btn_dts_headphone_x) {
					showHeadphoneXSettings(false);

				} else if(v.getId() == R.id.btn_menu_popup_play) {
					finishPlayback();
				}
			}
		});
		
		// The popup button found by tag starts the same handoff as the menu item.
		View v = controller.findViewWithTag("TAG_BTN_POPUP_PLAY");
		if(v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishPlayback();
				}
			});
		}

	}
	
	/**
	 * Wires the player callbacks. Most of them write a user change into the current PlaybackConfig
	 * and save it under both keys; onPrepare and onPrepared drive the setup of each item.
	 */
	private void setupPlayerListeners() {
		videoView.setOnGestureCommandListener(new NPlayervideoViewV2.OnGestureCommandListener() {
			@Override
			public boolean onGestureCommand(int command) {
				// 5: popup play gesture
				if(command == 5)
					finishPlayback();

				return false;
			}
		});
		
		videoView.setOnVideoDecoderChangedListener(new MediaPlayer.OnVideoDecoderChangedListener() {

			@Override
			public void onVideoDecoderChanged(MediaPlayer player, boolean isHWDecoder) {
				Log.d(TAG, "onVideoDecoderChanged : " + isHWDecoder);
				
				// The hardware-decoder choice is saved only for decoder type 1, and only when the
				// open state equals 268435458.
				if(player.getDecoderType() == 1) {
					boolean openedState = (player.getOpenState() == 268435458);
					
					if (openedState) {

						MediaPlayerItem mediaPlayerItem = videoView.getMediaPlayerPlayList().getCurrentItem();
						String pathName = mediaPlayerItem.getUrl();
						
						PlaybackConfig record = currentRecord();
						
						if (record != null) {
							record.setHardwareDecoder(isHWDecoder);
							saveRecord(record);
							
						}
					}
				}
			}
		});
		
		videoView.setOnAspectRatioChagnedListener(new VideoView.OnAspectRatioChagnedListener() {
			@Override
			public void onAspectRatioChanged(VideoView videoView, double width,
					double height) {
				
				PlaybackConfig record = currentRecord();
				
				if (record != null) {
					record.setAspectRatioWidth(width);
					record.setAspectRatioHeight(height);
					
					saveRecord(record);
					
				}
				
				
			}
		});
		
		videoView.setOnSubtitleShowChangedListener(new VideoView.OnSubtitleShowChangedListener() {
			@Override
			public void onShowSubtitle(boolean show, boolean fromUser) {

				// Changes not made by the user are not stored in the record.
				if (fromUser == false) return;
				
				PlaybackConfig record = currentRecord();
				
				if (record != null) {
					record.setShowSubtitle(show);
					saveRecord(record);
				}
			}

		});
		
		videoView.setOnVideoStreamChangedListener(new MediaPlayer.OnVideoStreamChangedListener() {
			@Override
			public void onVideoStreamChanged(MediaPlayer player, int index) {
				Log.d(TAG, "getCurrentVideoStreamIndex : " + player.getCurrentVideoStreamIndex() + " "
						+ index);

				TrackInfo trackInfo = getCurrentVideoTrack(player, index);
				
				if (trackInfo != null) {

					// For a DivX-packed video track, the default time zone id is passed to
					// Util.convertTimeZoneToCountry.
					boolean isDivxPacked = trackInfo.get("isDivxPacked");
					
					if(isDivxPacked) {
						TimeZone beforeTz = TimeZone.getDefault();
						Util.convertTimeZoneToCountry(beforeTz.getID());
					}
					
				}
			}
		});

		videoView.setOnAudioStreamChangedListener(new MediaPlayer.OnAudioStreamChangedListener() {
			@Override
			public void onAudioStreamChanged(MediaPlayer player, int index) {

				Log.d(TAG, "getCurrentAudioStreamIndex : " + player.getCurrentAudioStreamIndex() + " "
						+ index);

				String audioCodec = getCurrentAudioCodec(player);

				// A toast names the codec in upper case when the selected audio track is disabled;
				// a codec named ac3 shows as (AC3). The DTS logo then follows isDtsTrackActive.
				if (!isAudioSupported(player) && audioCodec != null) {

					Toast toast = Toast.makeText(PlayerActivity.this,
							String.format("%s (%s)",
									getString(R.string.not_support_code), audioCodec.toUpperCase()),
							Toast.LENGTH_LONG);
					toast.show();
				}

				if (isDtsTrackActive(player)) {
					controller.showDTSLogo();
				} else {
					controller.hideDTSLogo();
				}

			}
		});
		
		// Font size and position are saved as global settings, not in the file's record.
		videoView.setOnSubtitleFontSizeChangedListener(new VideoView.OnSubtitleFontSizeChangedListener() {
			@Override
			public void onFontChanged(double newFontRatio) {
				Log.d(TAG, "SubtitleFontChanged : " + newFontRatio);
				AppSettings2.setSubtitleFontSize(PlayerActivity.this, newFontRatio);
			}
		});
		
		videoView.setOnSubtitlePositionChangedListener(new VideoView.OnSubtitlePositionChangedListener() {
			@Override
			public void onPositionChanged(float position) {
				Log.d(TAG, "SubtitlePositionChanged : " + position);
				AppSettings2.setSubtitlePosition(PlayerActivity.this, position);
			}
		});

		videoView.setOnSubtitleTrackSelectedListener(new VideoView.OnSubtitleTrackSelectedListener() {
			@Override
			public void onTrackSelected(VideoView videoView, int trackInfoIndex, boolean selected) {
				Log.d(TAG, "onTrackSelected : " + trackInfoIndex + " " + selected );
				
				// The selection of subtitle tracks is stored per file; onSubtitleDownloadComplete
				// replays it.
				PlaybackConfig record = currentRecord();
				
				if (record != null) {
					record.setSubtitleTrackSelected(trackInfoIndex, selected);
					
					saveRecord(record);
					
				}
				
			}

		});

		// Runs after each item opens and applies settings in order: the rate default, the screen
		// ratio, history, global defaults, the file's record, resume, then start. Later steps
		// override earlier ones, so a record's aspect ratio wins over the screen-ratio setting.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			
				PlayerActivity.this.playbackCompleted = false;

				PlayerActivity.this.videoWidth = mp.getVideoWidth();
				PlayerActivity.this.videoHeight = mp.getVideoHeight();

				// From here on, currentRecord can find records stored under the file hash.
				PlayerActivity.this.fileHash = mp.getFileHash();

				historyManager.setLocalFileRead(url, true);

				PlayerActivity.this.audioBoost = (double)SettingManager.getAudioBoost(PlayerActivity.this, 100) / 100.0;
				
				// Only the first prepared item keeps the rate taken from the intent; each later
				// item starts from 1.0 before the saved-rate settings are applied.
				if(firstPlay) {
					firstPlay = false;
				} else {
					playbackRate = 1.0;
				}
				
				// Set Playback Info (file type 5: video, 3: audio; media type 1: video, 2: audio)
				if(mediaType != FileItem.FOLDER_AUDIO_TYPE && mediaType != FileItem.FOLDER_VIDEO_TYPE) {
					// For folder types other than video and audio, the player's media type picks
					// which saved rate applies and narrows mediaType, so a media type of 2 becomes
					// FOLDER_AUDIO_TYPE.
					if(mp.getMediaType() == 1) {
						if(SettingManager.getSaveVideoPlaybackRate(PlayerActivity.this)) {
							playbackRate = SettingManager.getSaveVideoPlaybackRateValue(PlayerActivity.this);
						}							
						mediaType = FileItem.FOLDER_VIDEO_TYPE;
					} else if(mp.getMediaType() == 2) {
						if(SettingManager.getSaveAudioPlaybackRate(PlayerActivity.this)) {
							playbackRate = SettingManager.getSaveAudioPlaybackRateValue(PlayerActivity.this);
						}

						mediaType = FileItem.FOLDER_AUDIO_TYPE;
					}
				} else if(mediaType == FileItem.FOLDER_VIDEO_TYPE) {
					if(SettingManager.getSaveVideoPlaybackRate(PlayerActivity.this)) {
						playbackRate = SettingManager.getSaveVideoPlaybackRateValue(PlayerActivity.this);
					}

				} else if(mediaType == FileItem.FOLDER_AUDIO_TYPE) {
					if(SettingManager.getSaveAudioPlaybackRate(PlayerActivity.this)) {
						playbackRate = SettingManager.getSaveAudioPlaybackRateValue(PlayerActivity.this);
					}

				} 
				
				// screen ratio
				int screenRatio = SettingManager.getScreenRatio(PlayerActivity.this);

				applyScreenRatio(screenRatio);

				
				// history manager
				if(videoView.getMediaPlayerPlayList() != null) {
					MediaPlayerItem mediaPlayerItem = videoView.getMediaPlayerPlayList().getCurrentItem();
					String pathName = mediaPlayerItem.getUrl();
					
					// With a folder path, the folder's FileConfig records the item just played.
					// Unless the folder is excluded, the folder goes into the recent visits and
					// the item into recent plays. Without a folder only the recent play entry is
					// added.
					if(folderPath != null && folderPath.length() > 0) {
						FileConfig info = historyManager.getFolderInfo(folderPath);
						
						if ( info == null) info = new FileConfig(folderPath);
						
						info.setPlayListPath(folderPath);
						info.setPlayPath(pathName);
						info.setPlayMediaType(mp.getMediaType());
						info.setPlayFileType(mediaType);

						historyManager.setFolderPlayPath(folderPath, mediaPlayerItem.getFileName(), info);
						
						if (!historyManager.isFolderExcluded(folderPath)) {
							try {

								ShortcutEntry entry2 = new ShortcutEntry(info.getPath(), info.getName(), 65536L);
								historyManager.addRecentVisited(entry2);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							historyManager.addRecentPlayEntry(pathName, folderPath, mediaPlayerItem.getFileName(), mediaType, mediaPlayerItem.getFileSize());
						}
					} else {
						historyManager.addRecentPlayEntry(pathName, folderPath, mediaPlayerItem.getFileName(), mediaType, mediaPlayerItem.getFileSize());
					}

					
				    // Get Record and Apply Playback for User-defined URL
				    
				    videoView.setShowSubtitle(com.peldavo.nplayer.AppSettings.isShowSubtitle(PlayerActivity.this), false);
				    // Global defaults are reset before the record is applied, so mirror, subtitle
				    // and scale values from the previous item do not carry over.
				    videoView.setHorizontalMirror(false, false);
				    videoView.setVerticalMirror(false, false);
				    videoView.setScalingMode(com.peldavo.nplayer.AppSettings.getScaleMode(PlayerActivity.this));
				    
				    // Default audio delay, replaced in applyPlaybackRecord when the record has its
				    // own delay.
				    audioDelay = com.peldavo.nplayer.AppSettings.getAudioDelayTime(PlayerActivity.this);

				    PlaybackConfig record = currentRecord();

				    
				    if(record != null) {
				    	// Update Item Hash
				    	record.setFileHash(fileHash);
				    	applyPlaybackRecord(mediaPlayerItem, mp.getMediaType(), record);				    	
					} else {
						// A file with no record gets a new one at position 0, saved under the url
						// and the hash just read.
						resumePosition = 0;	
						PlaybackConfig record2 = new PlaybackConfig(url);
						record2.setFileHash(mp.getFileHash());
						record2.setPosition(resumePosition);
						record2.setMediaType(mp.getMediaType());
						
						saveRecord(record2);
						
					}
				    
				    updateSpdifOutput(videoView);

					// Headphone-X is turned on when Bluetooth A2DP or a wired headset is active;
					// AudioManager errors are only logged.
					try {
						AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						Log.d(TAG, "HadsetIntentReceiver isBluetoothA2dpOn " + am.isBluetoothA2dpOn());
						Log.d(TAG, "HadsetIntentReceiver isWiredHeadsetOn " + am.isWiredHeadsetOn());
						Log.d(TAG, "HadsetIntentReceiver isSpeakerphoneOn " + am.isSpeakerphoneOn());

						if (am.isBluetoothA2dpOn() || am.isWiredHeadsetOn()) {
							setHeadphoneXEnabled(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Kept as the notification title for updateService below.
					fileName = mediaPlayerItem.getFileName();
				}
				
				// Resume applies only when a position is stored and either the duration is 0 or
				// more than 5000 remains. With a duration of 60000 and a position of 57000, 3000
				// remains, so playback starts from the beginning.
				if (resumePosition != 0 && (mp.getDuration() == 0.0 || (mp.getDuration() - resumePosition > 5000) )) {
					// The stored option: 0 starts from the beginning, 1 resumes, 2 asks first.
					int resumeOption = mediaType == FileItem.FOLDER_VIDEO_TYPE ? com.peldavo.nplayer.AppSettings.getResumePlaybackVideoOption(PlayerActivity.this)
							: mediaType == FileItem.FOLDER_AUDIO_TYPE ? com.peldavo.nplayer.AppSettings.getResumePlaybackAudioOption(PlayerActivity.this) : 0;
					// Any media type other than the video and audio folders gets option 0 and
					// never resumes.
					if (resumeOption == 1)
						videoView.seekTo(resumePosition);
					if (resumeOption == 2) {
						// Copied to a final local so the dialog's click handler can seek to it.
						final int position = resumePosition;
						Util.showAlert(PlayerActivity.this, getString(R.string.app_name),
								getString(mediaType == FileItem.FOLDER_VIDEO_TYPE ? R.string.pref_resume_video : R.string.pref_resume_audio),
								getString(R.string.yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										videoView.seekTo(position);
									}
								}, getString(R.string.no), null);
					}
				}
				
				videoView.setSubtitleFontSize(AppSettings2.getSubtitleFontSize(PlayerActivity.this));
				videoView.setSubtitleFontPosition(AppSettings2.getSubtitlePosition(PlayerActivity.this));
				videoView.setTTSEnabled(com.peldavo.nplayer.AppSettings.isTextToSpeechEnabled(PlayerActivity.this));
				
				// The start is suppressed once by pauseOnStart, which is cleared below. Rate,
				// boost and a non-zero audio delay are then applied to the view.
				if (pauseOnStart == false) videoView.start();
				videoView.setPlaybackRate(playbackRate);
				videoView.setAudioBoost(audioBoost);

				if (audioDelay != 0.0)
					videoView.setAudioDelayTime(audioDelay);

				pauseOnStart = false;
				PlaybackConfig record = currentRecord();
				
				// The notification is refreshed with the record as it stands after this item's
				// setup.
				updateService(PlayerActivity.this.fileName, record, videoView);


            }
			
			
		});

		// Built before the info listener is set, so every info event forwarded through onMediaInfo
		// has a target.
		mediaInfoListener = new MediaInfoListener(this);
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				onMediaInfo(mp, what, extra);
				return false;
			}
		});

		videoView.setOnPrepareListener(new VideoView.OnPrepareListener() {
			
			@Override
			public boolean onPrepare(VideoView view, MediaPlayerItem mediaPlayerItem) {
				
				// url and mediaType are updated, and fileHash cleared, before the record lookup
				// and the notification update for the new item.
				String url = mediaPlayerItem.getUrl();
				int mediaType = mediaPlayerItem.getFileType(); 

				PlayerActivity.this.url = url;
				PlayerActivity.this.mediaType = mediaType;
				PlayerActivity.this.fileHash = null;

				PlaybackConfig record = currentRecord();
				updateService(mediaPlayerItem.getFileName(), record, videoView);


				// Remove External Subtitle
				mediaPlayerItem.clearExtSubtitles();

				// Add Record External Subtitle
				if (record != null) {
					// The item's external subtitles are rebuilt from the record, so subtitles
					// added through the chooser return whenever the same file is prepared.
					ArrayList<SubtitleInfo> subtitleInfos = record.getSubtitles();

					if (subtitleInfos != null) {
						for(SubtitleInfo info : subtitleInfos) {

							mediaPlayerItem.addExtSubtitle(info.getName(), info.getUrl(), info.getMimeType());
						}
					}
				}

				// Returning false keeps this item from opening. The dialog's OK sets
				// cellularConfirmed and plays the current item again, and that attempt returns
				// true at the branch above.
				if(!url.startsWith("file://") && Util.isCellular(PlayerActivity.this) && (AppSettings.getInstance(PlayerActivity.this).isUsingDataCellular() == false)) {
					if (cellularConfirmed) {
						return true;
					} else {
						Util.showAlert(PlayerActivity.this, getString(R.string.app_name),
								getString(R.string.the_cellular_data_charged_may_apply_continue_playing),
								getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cellularConfirmed  = true;
										videoView.play(videoView.getMediaPlayerPlayList().getCurrentItem());
									}
								}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						return false;
					}
				} else {

					return true;

				}
			}
		});
		
		// Marks completion and stores the full duration as the position with the completed flag.
		// Then it decides whether to close. For unknown types, the per-media autoplay setting
		// decides. For video and audio folders, autoplay decides unless repeat-one is set.
		// Otherwise the player closes after the last item when repeat is neither one nor all.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "onCompletion");
				PlayerActivity.this.playbackCompleted = true;
				
				{
					PlaybackConfig record = currentRecord();
					if (record != null) {
						record.setPosition(mp.getDuration());
						record.setPlayComplete(true);
						
						saveRecord(record);
						
					}

				}
				
				
				if(mediaType == FileItem.FOLDER_UNKNOWN_TYPE) {

					if(mp.getMediaType() == 2) {
						 if(com.peldavo.nplayer.AppSettings.isAutoPlayAudioNextTrack(PlayerActivity.this) == false) {
							closePlayer();
							return;
						}
					} else if(mp.getMediaType() == 1) {
						if(com.peldavo.nplayer.AppSettings.isAutoPlayVideoNextTrack(PlayerActivity.this) == false) {
							closePlayer();
							return;
						}
					}

				} else if(mediaType == FileItem.FOLDER_VIDEO_TYPE) {
					if(SettingManager.getSaveVideoPlaybackRate(PlayerActivity.this)) {
						playbackRate = SettingManager.getSaveVideoPlaybackRateValue(PlayerActivity.this);
					}					
				
					if(com.peldavo.nplayer.AppSettings.isAutoPlayVideoNextTrack(PlayerActivity.this) == false && playList.getRepeatMode() != RepeatMode.REPEAT_MODE_ONE) {
						closePlayer();
						return;
					}
				} else if(mediaType == FileItem.FOLDER_AUDIO_TYPE) {
					if(SettingManager.getSaveAudioPlaybackRate(PlayerActivity.this)) {
						playbackRate = SettingManager.getSaveAudioPlaybackRateValue(PlayerActivity.this);
					}

					if(com.peldavo.nplayer.AppSettings.isAutoPlayAudioNextTrack(PlayerActivity.this) == false && playList.getRepeatMode() != RepeatMode.REPEAT_MODE_ONE) {
						closePlayer();
						return;
					}
				}
				
				if(playList.getRepeatMode() != RepeatMode.REPEAT_MODE_ONE
						&& playList.getRepeatMode() != RepeatMode.REPEAT_MODE_ALL
						&& playList.getCurrentItem() == playList.getLastItem()) {
					closePlayer();
				} 

			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			// One dialog per listener: a new error dismisses the previous alert before showing its
			// own.
			private AlertDialog alertDialog = null;

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// For decoder types 2 and 3 an error switches back to type 1 and reopens the
				// current item, returning true without an alert.
				if(videoView.getDecoderType() == 2) {
					// Fallback for Unsupported UPnP
					videoView.setDecoderType(1);
					
					MediaPlayerItem item = videoView.getMediaPlayerPlayList().getCurrentItem();
					
					if (item != null) {
						videoView.setMediaPlayerList(videoView.getMediaPlayerPlayList(), item);
					}

					return true;
				} else if(videoView.getDecoderType() == 3) {
					videoView.setDecoderType(1);
					
					MediaPlayerItem item = videoView.getMediaPlayerPlayList().getCurrentItem();
					
					if (item != null ) {
						videoView.setMediaPlayerList(videoView.getMediaPlayerPlayList(), item);
					}

					return true;

				}

				Log.d(TAG, "onError : " + what);

				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}

				// The message appends the error code, so what 100 shows as the can-not-play text
				// followed by (100); OK finishes with RESULT_OK.
				alertDialog = Util.showAlert(PlayerActivity.this, getResources().getString(R.string.can_not_played) + "(" + what + ")",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PlayerActivity.this.setResult(Activity.RESULT_OK);
								PlayerActivity.this.finish();
							}
						});

				return true;
			}

			
		});

		videoView.setOnShowUIListener(new VideoView.OnShowUIListener() {
			
			@Override
			public void onShowUI() {
				
			}
			
			@Override
			public void onHideUI() {
				
			}
		});
		
		videoView.setOnScalingModeChangedListener(new VideoView.OnScalingModeChangedListener() {

			@Override
			public void onScalingModeChanged(int scalingMode) {

				// Mode 2 shows the crop-to-fit text, 1 the fit text and 3 the fill text. The mode
				// is saved globally, and onPrepared applies it to later files.
				if(scalingMode == 2) {
					videoView.setText(getString(R.string.scale_to_fit_with_cropping));
				} else if(scalingMode == 1) {
					videoView.setText(getString(R.string.scale_to_fit));
				} else if(scalingMode == 3) {
					videoView.setText(getString(R.string.scale_to_fill));
				} 
				
				com.peldavo.nplayer.AppSettings.setScaleMode(PlayerActivity.this, scalingMode);
			}
		});

		// After subtitles load, the stored track selections are replayed in the map's iteration
		// order and the stored subtitle delay is applied; without one the delay resets to 0.0.
		videoView.setOnSubtitleDownloadListener(new MediaPlayer.OnSubtitleDownloadListener() {

			@Override
			public void onSubtitleDownloadComplete() {

				Log.d(TAG, "onSubtitleDownloadComplete : " + url);
				PlaybackConfig record = PlayerActivity.this.currentRecord();
				
				if (record != null) {

					if (record.hasKey("selectSubtitleTrackIndex")) {
						
						HashMap<Integer, Boolean> subtitleTrackSelections = record.getSubtitleTrackSelections();
						
						Iterator<Integer> it = subtitleTrackSelections.keySet().iterator();
						
						while(it.hasNext()) {
							Integer trackInfoIndex = it.next();
							Boolean enabled = subtitleTrackSelections.get(trackInfoIndex);
							
							videoView.selectSubtitleTrack(trackInfoIndex, enabled);
						}

					}

					if (record.hasKey("subtitleDelayTime")) {
						subtitleDelay = record.getSubtitleDelayTime();
						videoView.setSubtitleDelay(subtitleDelay);
					} else {
						subtitleDelay = 0.0;
						videoView.setSubtitleDelay(subtitleDelay);
					}
				} else {
					subtitleDelay = 0.0;
					videoView.setSubtitleDelay(subtitleDelay);
				}
				
				Log.d(TAG, "onSubtitleDownloadComplete : " + subtitleDelay);
			}
		});
		
		videoView.setOnShowLyricsListener(new VideoView.OnShowLyricsListener() {
			@Override
			public void onShowLyrics(boolean show) {
				// The lyrics toggle is a global setting shared by all files.
				com.peldavo.nplayer.AppSettings.setShowLyrics(PlayerActivity.this, show);
			}
		});
		
		videoView.setOnVideoMirrorChangedListener(new VideoView.OnVideoMirrorChangedListener() {
			@Override
			public void onHorizontalMirrorChanged(VideoView videoView,
					boolean isHorizontalMirror, boolean fromUser) {

				// Only user changes to a mirror are stored in the file's record;
				// applyPlaybackRecord restores them later.
				if (fromUser) {
					Log.d(TAG, "onHorizontalMirror : " + isHorizontalMirror);
					PlaybackConfig record = PlayerActivity.this.currentRecord();
					if(record != null) {
						record.setVideoHorizontalMirror(isHorizontalMirror);
						saveRecord(record);
						
					}
				}
			}
			
			@Override
			public void onVerticalMirrorChanged(VideoView videoView, boolean isVerticalMirror, boolean fromUser) {
				if (fromUser) {
					Log.d(TAG, "onVerticalMirror : " + isVerticalMirror);
					PlaybackConfig record = PlayerActivity.this.currentRecord();
					
					if(record != null) {
						record.setVideoVerticalMirror(isVerticalMirror);
						saveRecord(record);
						
					}
				}
			}
		});
	}
	
	

	/**
	 * Writes the position and duration into the url-keyed record, then saves it under the url and
	 * the hash. Nothing is saved while the duration is 0 or before onPrepared has created a record
	 * for the url.
	 */
	public void saveProgressPeriodic() {
		if (videoView.getDuration() == 0.0) return;
			
		if(videoView.getMediaPlayerPlayList() != null) {
			MediaPlayerItem mediaPlayerItem = videoView.getMediaPlayerPlayList().getCurrentItem();

			if (mediaPlayerItem != null) {
				String mediaURL = mediaPlayerItem.getUrl();
				PlaybackConfig record = PlaybackConfigCache.getInstance().getPlaybackConfig(mediaURL);
				
				if (record != null) {
					record.setPosition(videoView.getCurrentPosition());
					record.setDuration(videoView.getDuration());
					saveRecord(record);

				}
				
			}
			
		}
	}

	/**
	 * Each lock is released only if held, so an unacquired lock is not released. The references
	 * are nulled afterwards, and onPause's null checks then skip acquiring them.
	 */
	private void releaseLocks() {
		if (cpuWakeLock != null) {
			if(cpuWakeLock.isHeld()) cpuWakeLock.release();
		}
		cpuWakeLock = null;
		
		if (wifiLock != null) {
			if(wifiLock.isHeld()) wifiLock.release();
		}
		wifiLock = null; 

		if (multicastLock != null) {
			if(multicastLock.isHeld()) multicastLock.release();
		}
		multicastLock = null;
		
	}

	/**
	 * Returns the enabled flag of the selected audio track. With no selection or an index outside
	 * the list it returns true, so no warning toast appears.
	 */
	private boolean isAudioSupported(MediaPlayer mp) {
		int index = mp.getSelectedAudioStreamIndex();
		if (index < 0 )
			return true;
		
		ArrayList<TrackInfo> trackInfos = mp.getTrackInfo();

		try {
			TrackInfo trackInfo = trackInfos.get(index);
			Log.d(TAG, "isSupportAudioCodec : " + trackInfo.getName() + " " + trackInfo.isEnabled());

			return trackInfo.isEnabled();
		} catch (java.lang.IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}

		return true;

	}
	
	/**
	 * Name of the selected audio track, or null when the index is -1, beyond the list, or points
	 * at a null entry.
	 */
	private String getCurrentAudioCodec(MediaPlayer videoView) {
		String codecName = null;
		ArrayList<TrackInfo> trackInfos = videoView.getTrackInfo();
		int audioIndex = videoView.getSelectedAudioStreamIndex();
		Log.d(TAG, "getCurrentAudioCodec : " + audioIndex);
		if (audioIndex != -1 && audioIndex < trackInfos.size()) {
			if(trackInfos.get(audioIndex) != null) codecName= trackInfos.get(audioIndex).getName();
		}
		
		return codecName;
	}
	
	/**
	 * Looks up the index the callback reported rather than asking the player; it returns null for
	 * -1, an index beyond the list, or a null entry.
	 */
	private TrackInfo getCurrentVideoTrack(MediaPlayer mediaPlayer, int selectedVideoIndex) {
		TrackInfo trackInfo = null;
		ArrayList<TrackInfo> trackInfos = mediaPlayer.getTrackInfo();
		int videoIndex = selectedVideoIndex;
		
		Log.d(TAG, "getCurrentVideoCodec : " + videoIndex);
		if (videoIndex != -1 && videoIndex < trackInfos.size()) {

			if (trackInfos.get(videoIndex) != null) {
				trackInfo = trackInfos.get(videoIndex);
			}
		}
		
		return trackInfo;
	}

	/**
	 * On success it sends the bgm_state=true audio parameter and, while the activity is not
	 * finishing, turns Headphone-X on when A2DP or a wired headset is active.
	 */
	final void requestAudioFocus(Context context) {
	
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean success = Util.requestAudioFocusForMyApp(context, audioFocusListener);
		if (success) {
			am.setParameters("bgm_state=true;");

			if (am.isBluetoothA2dpOn() || am.isWiredHeadsetOn()) {

				if (!isFinishing()) {
					setHeadphoneXEnabled(true);
				}
			}
		}
			
	}
	
	/**
	 * Counterpart of requestAudioFocus: it abandons focus, sends bgm_state=false and unregisters
	 * the media-button component if one was set.
	 */
	final void releaseAudioFocus(Context context) {
		
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		
		Util.releaseAudioFocusForMyApp(context, audioFocusListener);			
		am.setParameters("bgm_state=false;");
		
		if (mediaButtonComponent != null) {
			
			Util.unregisterMediaButtonIntentReceiver(context, mediaButtonComponent);
			
			mediaButtonComponent = null;
		}

	}

	/**
	 * On plug-in, SPDIF output is recomputed from the tracks; on unplug it is switched off if it
	 * was on.
	 */
	public class HdmiConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.HDMI_PLUGGED") == true) {
				boolean state = intent.getBooleanExtra("state", false);
				if(state)
					updateSpdifOutput(videoView);
				else if(videoView.isSPDIFOutput())
					videoView.setSPDIFOutput(false);
			}
		}

	}
	
	private class BluetoothEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// BluetoothDevice.getType() exists only from API 18, so earlier versions ignore these
			// events.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}

			BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.d(TAG, "BluetoothDevice type " + bluetoothDevice.getType());

			// Only classic devices are handled. A connect with A2DP active enables Headphone-X; a
			// disconnect pauses playback and disables it.
			if(bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {

					Log.d(TAG, "BT ACTION_FOUND");

				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

					if (am.isBluetoothA2dpOn()) {
						Log.d(TAG, "HeadphoneX Enabled for BT");
						if (!isFinishing()) {
							setHeadphoneXEnabled(true);
						}
					}


				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
						|| BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

					Log.d(TAG, "BT " + action);

				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

					Log.d(TAG, "BT ACTION_ACL_DISCONNECTED");

					if (videoView != null && videoView.isPlaying()) {
						videoView.pause();

						Log.d(TAG, "BT videoView is playing");
					}

					setHeadphoneXEnabled(false);

				}

			}
		}
	}

	private class HeadsetPlugReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) == true) {
				// The state extra is 0 for unplugged and 1 for plugged; a missing extra gives -1
				// and falls to the default branch.
				switch (intent.getIntExtra("state", -1)) {
					case 0:
						// Unplugging pauses playing media and disables Headphone-X.
						if (videoView != null && videoView.isPlaying()) {
							videoView.pause();

							Log.d(TAG, "HadsetIntentReceiver videoView is playing");
						}

						setHeadphoneXEnabled(false);

						break;
					case 1:
						AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

						// Plugging in enables Headphone-X only when audio is routed to A2DP or a
						// wired headset.
						if (am.isBluetoothA2dpOn() || am.isWiredHeadsetOn()) {
							setHeadphoneXEnabled(true);
						}


						break;
					default:
						Log.d(TAG, "HadsetIntentReceiver I have no idea what the headset state is"); 

						break;
				}
			}
		}
	}
	
	/**
	 * Uses the multi-window SDK to set the view's multi-window mode now and on each later mode
	 * change. Any exception from initialization or setup is swallowed, which leaves the mode as
	 * onCreate set it.
	 */
	private void initMultiWindow() {

		multiWindow = new SMultiWindow();

		try {
			multiWindow.initialize(this);

			multiWindowActivity = new SMultiWindowActivity(this);
			boolean isMultiWindow = multiWindowActivity.isMultiWindow();
			
			if (isMultiWindow) {
				if(videoView != null)
					videoView.setMultiWindowMode(true);
			} else if (multiWindowActivity.isNormalWindow()) {
				if (videoView != null)
					videoView.setMultiWindowMode(false);
			}
			
			Log.d(TAG, "MultiWindow SDK Code=" + multiWindow.getVersionCode() + ", Name=" + multiWindow.getVersionName());


			multiWindowActivity.setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
				@Override
				public void onModeChanged(boolean isMultiWindow) {
					if(isMultiWindow) {
						if(videoView != null)
							videoView.setMultiWindowMode(true);
					} else {
						if (videoView != null) videoView.setMultiWindowMode(false);
					}
				}

				@Override
				public void onSizeChanged(Rect arg0) {
				}

				@Override
				public void onZoneChanged(int arg0) {
				}
			});
		} catch (UnsupportedOperationException e) {
		} catch (Exception e) {

		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
	}

	/**
	 * The open settings popup, if any. closeHeadphoneXView closes it before a new one opens and
	 * whenever Headphone-X is toggled.
	 */
	private DTSHeadphoneXSettingView headphoneXView = null;

	/**
	 * Both paths apply the default setting, then ask whether processing is enabled and update the
	 * controller's button. The first path waits for initialization to succeed and does nothing on
	 * failure.
	 */
	private void initDcaClient() {
		if(!DtsHeadphoneXManager.getInstance().isInitialized()) {
			DtsHeadphoneXManager.getInstance().initialize(this, new IDCAClientInitializer() {
				@Override
				public void onResult(IDCAClient client, DCAResult result) {
					if (DCAResult.DCA_OK == result) {
						DtsHeadphoneXManager.getInstance().setDefaultSetting();

						DtsHeadphoneXManager.getInstance().queryEnabled(new IDCAAudioProcessingCallback() {
							@Override
							public void onResult(boolean enabled, DCAResult result) {
								controller.setHeadphoneXButtonEnabled(enabled);
							}
						});
					}
				}
			});
		}  else {
			DtsHeadphoneXManager.getInstance().setDefaultSetting();

			DtsHeadphoneXManager.getInstance().queryEnabled(new IDCAAudioProcessingCallback() {
				@Override
				public void onResult(boolean enabled, DCAResult result) {
					controller.setHeadphoneXButtonEnabled(enabled);
				}
			});
		}
	}

	/**
	 * Acts only for decoder type 1, and closes any open settings popup first. Disabling hides the
	 * button and switches processing off if initialized. Enabling applies the user's saved
	 * Headphone-X setting and shows the button from the callback.
	 */
	public void setHeadphoneXEnabled(boolean enabled) {
		VideoView videoView = this.videoView;
		
		if(videoView == null || videoView.getDecoderType() != 1) return;
		
		closeHeadphoneXView();

		if (!enabled) {
			if (controller != null) controller.showHeadphoneXButton(false);

			if (DtsHeadphoneXManager.getInstance().isInitialized() == true) {
				DtsHeadphoneXManager.getInstance().setEnabled2(false, null);
			}
			
		} else {

			if (DtsHeadphoneXManager.getInstance().isInitialized() == false) return;
			
			boolean enabledHeadphoneX = com.peldavo.nplayer.AppSettings.isDtsHeadphoneXEnabled(PlayerActivity.this);

			DtsHeadphoneXManager.getInstance().setEnabled2(enabledHeadphoneX, new IDCAAudioProcessingCallback() {
				@Override
				public void onResult(boolean enabled, DCAResult result) {
					if(controller != null) {
						controller.setHeadphoneXButtonEnabled(enabled);
						controller.showHeadphoneXButton(true);
					}
				}
			});
			
		}


	}

	/**
	 * Set once the user accepts mobile data. It lasts for this activity instance, so neither the
	 * prepare listener nor wifiReceiver asks again.
	 */
	boolean cellularConfirmed = false;

	/**
	 * Opens only for decoder type 1. The popup's switch is saved globally and shown on the
	 * controller's button.
	 */
	public void showHeadphoneXSettings(boolean showAlert) {
		closeHeadphoneXView();

		if(videoView == null || videoView.getDecoderType() != 1) return; 
		headphoneXView = new DTSHeadphoneXSettingView(this, showAlert);
		headphoneXView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		headphoneXView.setOnEnabledListener(new DTSHeadphoneXSettingView.OnEnabledListener() {
			@Override
			public void onEnabledChanged(boolean enabled) {
				com.peldavo.nplayer.AppSettings.setDtsHeadphoneXEnabled(PlayerActivity.this, enabled);
				controller.setHeadphoneXButtonEnabled(enabled);
			}
		});

		headphoneXView.showAt(videoView);
	}

	public void closeHeadphoneXView() {
		if (headphoneXView != null) {
			headphoneXView.close();
			headphoneXView = null;
		}
	}

	/**
	 * Maps the screen-ratio setting to a width and height. Setting 5 gives 16 and 9, and 0 passes
	 * 0 and 0 for the original ratio. Values outside 0 to 9 change nothing.
	 */
	private void applyScreenRatio(int screenRatio) {
		 switch(screenRatio) {
		 
		 case 0: // Original
			 videoView.setAspectRatio(0, 0, false);
			 break;
			 
		 case 1: // 1 : 1
			 videoView.setAspectRatio(1, 1, false);
			 break;

		 case 2: // 3 : 2 - 1.5
			 videoView.setAspectRatio(3, 2, false);
			 break;
			 
			 
		 case 3: // 4:3 (Standard)
			 videoView.setAspectRatio(4, 3, false);
			 break;

		 case 4: // 5:3 - 1.667
			 videoView.setAspectRatio(5, 3, false);
			 break;
			 
		    
		 case 5: // 16:9 (WideScreen)
			 videoView.setAspectRatio(16, 9, false);
			 break;
		 
		 case 6: // 1.618 (Golden ratio)
			 videoView.setAspectRatio(1.618f, 1, false);
			 break;

		 case 7: // 1.85 ( 1 : 1.85)
			 videoView.setAspectRatio(1.85f, 1, false);
			 break;
			 
		 case 8: // 2.39 ( 1 : 2.39) 
			 videoView.setAspectRatio(2.39f, 1, false);
			 break;
			 
		 case 9: // 32:9 ( Super Wide Screen)
			 videoView.setAspectRatio(32, 9, false);
			 break;
		 }
	}
	
	/**
	 * NotificationCenter posts a HashMap holding notificationName and userInfo. Shuffle and repeat
	 * changes are saved as global settings. Audio and video stream changes go into the current
	 * record and are skipped when there is none.
	 */
	@Override
	public void update(Observable observable, Object data) {
	    HashMap map = (HashMap)data;
	    String notificationName = (String)map.get("notificationName");

		PlaybackConfig record;

	    if (notificationName.equalsIgnoreCase("onShuffleChanged")) {
	    	Boolean shuffleMode = (Boolean)map.get("userInfo");
	    	
	    	
	    	com.peldavo.nplayer.AppSettings.setMediaPlayerListShuffle(this, shuffleMode);
	    } else if (notificationName.equalsIgnoreCase("onRepeatModeChanged") ) {
	    	RepeatMode repeatMode = (RepeatMode)map.get("userInfo");
	    	
	    	Log.d(TAG, "ON_REPEAT_MODE_CHANGED_NOTIFICATION = " + repeatMode.toString());
	    	com.peldavo.nplayer.AppSettings.setRepeatMode(this, repeatMode);
	    }
	    else if (notificationName.equalsIgnoreCase("onAudioStreamIndexChange")) {
			record  = PlayerActivity.this.currentRecord();
			
			if (record == null) return;
			record.setSelectAudioStreamIndex((Integer)map.get("userInfo"));
			
			saveRecord(record);
	    } else if (notificationName.equalsIgnoreCase("onAudioDelayTimeUpdate")) {


		} else if (notificationName.equalsIgnoreCase("onVideoStreamIndexChange")) {
			record  = PlayerActivity.this.currentRecord();
			
			if (record == null) return;
			record.setSelectVideoStreamIndex((Integer)map.get("userInfo"));
			
			saveRecord(record);
	    }

	}
	
	/**
	 * Shows the service notification with videoPath as the second argument, or the package name
	 * when videoPath is null or empty. Before the service connects it does nothing.
	 */
	private void updateService(String title, PlaybackConfig record, VideoView videoView ) {
		if(playerService != null) {
			String path = videoPath;

			if (path != null && path.length() > 0) {
				playerService.showNotification(title, videoPath, record, videoView);
			} else {
				playerService.showNotification(title, getPackageName(), record, videoView);
			}

		}

	}
	
	/**
	 * Request code of the overlay permission screen opened before handing playback to a popup.
	 */
	public static final int REQ_CODE_OVERLAY_PERMISSION = 4102;

	private MediaInfoListener mediaInfoListener;

	/**
	 * Every info event of the player: the service, screen, locks, focus and per-file settings
	 * follow it.
	 */
	public void onMediaInfo(MediaPlayer mp, int what, int extra) {
		mediaInfoListener.onInfo(mp, what, extra);
	}

	/**
	 * Null until each item's onPrepared, so lookups before then go by url.
	 */
	private String fileHash = null;
	/**
	 * True until the first onPrepared, so the rate from the intent is kept for the first item
	 * only.
	 */
	private boolean firstPlay = true;
}
