/*
 * Runs a floating video popup as an Android service built on StandOutWindow. onReceiveData
 * rebuilds a MediaPlayerPlayList from a JSON bundle, installs listeners on the embedded VideoView,
 * and posts the list to the view through a main-thread Handler. Per-file playback state (position,
 * duration, subtitle choices, delays, mirrors, tracks) is kept in PlaybackConfigCache under both
 * the URL and the file hash. onPrepared reads that state back, and a 100-step timer writes the
 * position while playing. Player info events start and stop the timer and the wake and Wi-Fi
 * locks. A double tap or the full-size button hands the state back to the app, and onClose undoes
 * each registration so a later window starts fresh.
 */
package com.peldavo.nplayer.media.widget;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.peldavo.nplayer.ActivityRegistry;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.data2.ShortcutEntry;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.JsonOpt;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class PopupVideoWindow extends StandOutWindow implements ActivityRegistry.ActivityListener {

	public final String TAG = PopupVideoWindow.class.getName();
	/**
	 * Created in onCreate and returned by onBind, so bound clients reach this service instance
	 * directly.
	 */
	private LocalBinder binder;

	/**
	 * Video size reported in onPrepared; zero until then, and onConfigurationChanged skips
	 * re-fitting while either is zero.
	 */
	private int videoWidth, videoHeight;
	/**
	 * False from onPrepare until onPrepared finishes; a double tap only returns to the app while
	 * it is true.
	 */
	private boolean prepared = false;
	/**
	 * Opaque overlay added over the video on the first prepare; removed either by one of the
	 * player's info events or directly when starting paused.
	 */
	private View blackView;

	/**
	 * Panel asking to confirm streaming a non-local URL over cellular data when the setting does
	 * not allow it.
	 */
	private View cellularLayout;
	private View cancelButton;
	private View confirmButton;
	/**
	 * Set only by the confirm button and not cleared anywhere here, so later prepares on cellular
	 * skip the panel.
	 */
	private boolean cellularConfirmed = false;

	/**
	 * URL of the item being prepared; one of the two keys saveSettings writes and the fallback key
	 * getCurrentSettings reads.
	 */
	private String currentUrl;
	/**
	 * FileItem type of the current item; onPrepared rewrites an unrecognised type to video or
	 * audio from the player's own media type when it can.
	 */
	private int mediaType;
	
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Index, in the unshuffled restored list, of the item to play first; read from start_index.
	 */
	private int startIndex;
	private MediaPlayerPlayList playList;
	/**
	 * Explicit start position from the bundle; onPrepared uses it once and resets it to zero, so
	 * later items are not seeked.
	 */
	private double seekPosition;
	/**
	 * Saved position from the file's config; applied according to the resume option only when
	 * enough time remains.
	 */
	private double resumePosition;

	private PopupVideoView popupVideoView;
	
	/**
	 * When true, onPrepared does not call start and removes the black overlay itself.
	 */
	private boolean pauseOnStart;
	/**
	 * Starts at 1.0 or the bundle's rate; reset to 1.0 for each item after the first, then
	 * possibly overridden by a saved per-type rate or the file's config.
	 */
	private double playbackRate = 1.0;
	private double subtitleDelay;
	private double audioDelay;
	/**
	 * Gain factor from the stored percent; for example 150 becomes 1.5, and the default 100
	 * becomes 1.0.
	 */
	private double audioBoost;
	private boolean completed;
	/**
	 * Carries an A-B loop from the bundle to the next onPrepared, which applies it once and clears
	 * the flag.
	 */
	private boolean abRepeatEnabled = false;
	private double abRepeatStart, abRepeatEnd;
	/**
	 * True until the first onPrepared, which centres the window and shows the controls; onClose
	 * sets it back.
	 */
	private boolean firstPlay = true;
	/**
	 * Makes returnToApp act only once per window; cleared in onClose.
	 */
	private boolean returning = false;
	
	/**
	 * Folder the playlist came from; when set, onPrepared records the play against the folder and
	 * may add it to recent visits.
	 */
	private String folderPath;
	private Timer positionTimer;
	/**
	 * Hash reported by the player on prepare; getCurrentSettings looks it up before the URL.
	 */
	private String fileHash;
	private HeadsetReceiver headsetReceiver;
	private HdmiConnectReceiver hdmiReceiver;

	/**
	 * Package launched by returnToApp; an empty or null value falls back to the built-in package
	 * name.
	 */
	private String returnPackage;

	/**
	 * Taken from the request bundle and sent back unchanged under TaskId in the return bundle.
	 */
	private int taskId;
	/**
	 * The frame given to createAndAttachView; its layout params are reset to fill the window after
	 * each relayout.
	 */
	private View rootLayout;

	/**
	 * Window corner as a fraction of screen size, so the position carries across rotation: x 270
	 * on a 1080-wide screen gives 0.25, which maps to 480 on a 1920-wide screen.
	 */
	private float offsetY = 0.5f;;
	private float offsetX = 0.5f;
	/**
	 * Bound to the looper of the thread running onReceiveData and nulled in onClose; timer ticks,
	 * rotation relayouts and the playlist start are posted through it.
	 */
	private Handler handler;

	/**
	 * Declares double- and single-tap callbacks; the popup's own taps go through GestureListener
	 * below.
	 */
	public interface OnTapListener {
		void onDoubleTap();

		void onSingleTap();
	}

	/**
	 * Turns touches on the window into a controls toggle or a return to the app.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(popupVideoView != null) {
				if(popupVideoView.getVideoView().isShowUI())
					popupVideoView.getVideoView().hideUI();
				else
					popupVideoView.getVideoView().showUI();
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Ignored until the current item is prepared, so the state is only handed back once
			// the item has loaded.
			if (prepared) {
				returnToApp();
			}
			return false;
		}
	}
	
	/**
	 * Stores shuffle and repeat changes posted through NotificationCenter in AppSettings, where
	 * onReceiveData reads them for the next list.
	 */
	private class PlaylistObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> dataMap = (HashMap<String, Object>)data;
    		// The payload is a map holding the name and a userInfo value whose type depends on it:
    		// Boolean for shuffle, RepeatMode for repeat.
    		String notificationName = (String)dataMap.get("notificationName");
			
			if(notificationName.equalsIgnoreCase("onShuffleChanged")) {
	    		Boolean enableShuffle = (Boolean)dataMap.get("userInfo");
	    		AppSettings.setMediaPlayerListShuffle(PopupVideoWindow.this, enableShuffle);
			}
			else if(notificationName.equalsIgnoreCase("onRepeatModeChanged")) {
	    		MediaPlayerPlayList.RepeatMode repeatMode = (MediaPlayerPlayList.RepeatMode)dataMap.get("userInfo");
	    		AppSettings.setRepeatMode(PopupVideoWindow.this, repeatMode);
			}
		}
	};

	/**
	 * Registered under both names in createAndAttachView and removed under the same names in
	 * onClose.
	 */
	private PlaylistObserver playlistObserver;

	/**
	 * Cancels any earlier timer first, so only one runs. Every 100 ms it posts to the handler,
	 * which copies position and duration into the cached config while playing. Timer runs on its
	 * own thread, so the hop to the handler keeps VideoView access on the handler's thread.
	 */
	private void startPositionTimer() {
		cancelPositionTimer();

		positionTimer = new Timer();
		positionTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Uses the same class lock under which onClose nulls the handler, so a tick sees
				// either the live handler or none.
				synchronized (PopupVideoWindow.class) {
					if(handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// The window may close between the post and the run.
								if(popupVideoView == null)
									return;
								if(popupVideoView.getVideoView() == null)
									return;

								if(popupVideoView.getVideoView().isPlaying()) {
									double position = popupVideoView.getVideoView().getCurrentPosition();
									double duration = popupVideoView.getVideoView().getDuration();

									MediaPlayerItem mediaItem = popupVideoView.getVideoView().getMediaPlayerPlayList().getCurrentItem();
									// Nothing is saved until a config exists; onPrepared creates
									// one for a new file.
									PlaybackConfig settings = getCurrentSettings();
									if(settings != null) {
										settings.setPosition(position);
										settings.setDuration(duration);
										saveSettings(settings);
									}
								}
							}
						});
					}
				}
			}
		}, 0, 100);
	}

	/**
	 * Does nothing when no timer is running, so every teardown path can call it.
	 */
	private void cancelPositionTimer() {
		if(positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}
	}

	/**
	 * Lets a client in the same process obtain this service from the IBinder returned by onBind.
	 */
	public class LocalBinder extends Binder {
		public PopupVideoWindow getService() {
			return PopupVideoWindow.this;
		}
	}

	/**
	 * Pauses playback when the headset is unplugged (state 0); plugging in, or a missing state
	 * (-1), changes nothing.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				if (state == 0) {
					// headset unplugged
					if(popupVideoView == null)
						return;
					if(popupVideoView.getVideoView().isPlaying()) {
						popupVideoView.getVideoView().pause();
					}
				}
			}
		}

	}

	/**
	 * Turns S/PDIF passthrough on through applySpdifOutput when HDMI is plugged and off when it is
	 * unplugged.
	 */
	public class HdmiConnectReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.intent.action.HDMI_PLUGGED")) {
				boolean connected = intent.getBooleanExtra("state", false);

				if (connected) {
					if (popupVideoView.getVideoView() != null)
						applySpdifOutput(popupVideoView.getVideoView());
				} else {
					if (popupVideoView.getVideoView() != null)
						disableSpdifOutput(popupVideoView.getVideoView());
				}
			}
		}
	}

	/**
	 * Stores the same config object under the URL and under the file hash, each only when
	 * non-empty, so either key finds it in getCurrentSettings.
	 */
	private void saveSettings(PlaybackConfig settings) {

		if(currentUrl != null && currentUrl.length() > 0) {
			PlaybackConfigCache.getInstance().putPlaybackConfig(currentUrl, settings);
		}
		if(fileHash != null && fileHash.length() > 0) {
			PlaybackConfigCache.getInstance().putPlaybackConfig(fileHash, settings);
		}
	}
	
	/**
	 * Acts only for decoder type 1 when the setting is on and the device is HDMI-switched or a TV,
	 * and only if some track is AC3, EAC3 or DTS. It only ever turns passthrough on;
	 * disableSpdifOutput turns it off.
	 */
	private void applySpdifOutput(VideoView videoView) {
		if (videoView.getDecoderType() == 1) {
			boolean enabled = AppSettings.isSpdifOutputEnabled(this);
			
			if (enabled && (Util.isHdmiSwitchSet() || Util.is_gtv_device_type_tv(this))) {
				ArrayList<TrackInfo> trackInfos = videoView.getTrackInfos();
				if (trackInfos != null) {
					for (TrackInfo trackInfo : trackInfos) {
						String codec = trackInfo.getName();
						if (codec != null) {
							if (codec.equalsIgnoreCase("AC3") ||
								codec.equalsIgnoreCase("EAC3") ||
								codec.equalsIgnoreCase("DTS")) {
								
								// Skips the call when already on, so several matching tracks set
								// it once.
								if(videoView.isSPDIFOutput() != enabled)
									videoView.setSPDIFOutput(enabled);
							}
						}
					}
				}
			}
		}
	}
	
	private void disableSpdifOutput(VideoView videoView) {
		if (videoView.isSPDIFOutput()) {
			videoView.setSPDIFOutput(false);
		}
	}

	/**
	 * Prefers the file-hash entry and falls back to the URL entry; returns null when neither key
	 * has a config.
	 */
	private PlaybackConfig getCurrentSettings() {
		PlaybackConfig settings = null;

		if(fileHash != null && fileHash.length() > 0)
			settings = PlaybackConfigCache.getInstance().getPlaybackConfig(fileHash);
		if(settings != null)
			return settings;
		
		settings = PlaybackConfigCache.getInstance().getPlaybackConfig(currentUrl);
		return settings;
	}

	/**
	 * Called by StandOutWindow when the window is built. It inflates the layout into the frame,
	 * keeps the views it needs, and registers the headset and HDMI receivers, the activity
	 * listener, the tap detector and the playlist observers; onClose undoes each registration.
	 */
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated layout to the frame, so the views below can be found
		// through the frame.
		mInflater.inflate(R.layout.popup_video_window, frame, true);
		rootLayout = frame;

		popupVideoView = (PopupVideoView)frame.findViewById(R.id.video_view);
		cellularLayout = frame.findViewById(R.id.cellular_layout);
		confirmButton = frame.findViewById(R.id.btn_yes);
		cancelButton = frame.findViewById(R.id.btn_no);

		headsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetReceiver, filter);
		
		hdmiReceiver = new HdmiConnectReceiver();
		IntentFilter hdmiFilter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
		registerReceiver(hdmiReceiver, hdmiFilter);

		ActivityRegistry.getInstance().register(this);
		
		gestureDetector = new GestureDetector(this, new GestureListener());
		
		((Window)frame.getParent()).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning false leaves the same touch to the StandOut window for dragging
					// and pinch resizing.
					return false;
				}
			});

		playlistObserver = new PlaylistObserver();
		NotificationCenter.defaultCenter().addObserver("onShuffleChanged", playlistObserver);
		NotificationCenter.defaultCenter().addObserver("onRepeatModeChanged", playlistObserver);
	}
	
	private GestureDetector gestureDetector;

	/**
	 * Name and icon that StandOutWindow uses for its notification.
	 */
	@Override
	public String getAppName() {
		return "nPlayer";
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Creates the binder before any bind request, and creates the locks, which stay unheld until
	 * an info event calls acquireLocks.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		binder = new LocalBinder();
		
		createLocks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// re-fit the window to the rotated screen once the video size is known
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Posted to the handler, so the relayout is skipped once onClose has cleared it.
			// Passing false keeps the stored fractions, which updateWindowLayout scales to the new
			// screen size.
			if(videoWidth != 0 && videoHeight != 0) {
				synchronized (PopupVideoWindow.class) {
					if(handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								updateWindowLayout(videoWidth, videoHeight, false);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * The partial wake lock keeps the CPU running. The Wi-Fi lock uses high-performance mode on
	 * API 12 and later, where that mode exists, and full mode before that.
	 */
	private void createLocks() {
		wakeLock = ((PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nplayer:popupWakelock");
        
		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(Build.VERSION.SDK_INT >= 12) 
        	wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "popupWifiLock");
        else
        	wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "popupWifiLock");
		
	}
	
	/**
	 * Adds dragging by the body and pinch resizing, and makes the window non-focusable.
	 */
	@Override
	public int getFlags(int id) {
		return super.getFlags(id)
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
                | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
    }
    
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        getResources();
        // Initial wrap-content params; updateWindowLayout sets the real size and position once
        // onReceiveData or onPrepared runs.
        return new StandOutLayoutParams(id, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        		Integer.MIN_VALUE, Integer.MIN_VALUE);
    }
    
    @Override
    public String getPersistentNotificationMessage(int id) {
    	// Returns empty text until a playlist is attached; otherwise returns the current item's
    	// file name.
    	if(popupVideoView == null || popupVideoView.getVideoView() == null || popupVideoView.getVideoView().getMediaPlayerPlayList() == null)
    		return "";

        return popupVideoView.getVideoView().getMediaPlayerPlayList().getCurrentItem().getFileName();
    }
    
    /**
     * Hands playback back to the app, guarded by returning so it acts once. It stops the position
     * timer so no tick writes after the hand-off, builds the return bundle from the live video
     * view, stops playback, launches the target package and posts returnApp with the bundle.
     */
    private void returnToApp() {
    	if(popupVideoView == null)
    		return;
    	
    	if (returning)
    		return;
    	returning = true;
    	
		MediaPlayerPlayList playList = popupVideoView.getVideoView().getMediaPlayerPlayList();
		
		cancelPositionTimer();
		// The bundle is read from the video view before stopPlayback, so it reflects the state at
		// the moment of the request.
		Bundle data = AppSettings2.createPopupPlayBundle(this, popupVideoView.getVideoView(), playList, folderPath, null);
		
		data.putInt("TaskId", taskId);
		popupVideoView.getVideoView().stopPlayback();
	    
	    // return to app
		String packageName;
	    // Default package unless the request bundle named another one.
	    packageName = "com.peldavo.nplayer.pro";
    	if (returnPackage != null && returnPackage.length() > 0) {
    		packageName = returnPackage;
	    }
	    Util.launchApp(PopupVideoWindow.this, packageName);
	    NotificationCenter.defaultCenter().postNotification("returnApp", data);
    }

	/**
	 * Entry point for play requests sent to this window. Request 1234 first attaches the database
	 * to the config cache and shows a small centred placeholder, then falls through to 1000. Both
	 * then parse the playlist JSON, apply the stored shuffle and repeat, install every player
	 * listener and post the list to the video view. Other request codes do nothing.
	 */
	@Override
	public void onReceiveData(int id, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
    	
    	if(popupVideoView == null)
    		return;
    	if(popupVideoView.getVideoView() == null)
    		return;
		
		switch(requestCode) {
		case 1234:
			PlaybackConfigCache.getInstance().setDatabase(DatabaseController.getInstance(this));
			// A 1x1 aspect gives a square of the minimum size, centred, until onPrepared refits it
			// to the real video size.
			updateWindowLayout(1, 1, true);
			// falls through
		case 1000:
			// A new handler replaces any earlier one on each request.
			handler = new Handler();
			
			String jsonMediaPlayerPlayList = data.getString("json_media_player_play_list_info", null);
			returnPackage = data.getString("return_package_name", null);
	    	taskId = data.getInt("TaskId");

			try {
				JSONArray jsonArray = null;
				
				// restore MediaPlayerPlayList from info
				JSONObject jsonItem = new JSONObject(jsonMediaPlayerPlayList);
				// start_index is required; pause, position, folder_path, ab_repeat_mode and
				// playbackrate are optional, with the defaults shown.
				startIndex = jsonItem.getInt("start_index");
				pauseOnStart = JsonOpt.getBoolean(jsonItem, "pause", false);
				seekPosition = JsonOpt.getDouble(jsonItem, "position", 0);
				folderPath = JsonOpt.getString(jsonItem, "folder_path", null);
				
				abRepeatEnabled = JsonOpt.getBoolean(jsonItem, "ab_repeat_mode", false);
				if(abRepeatEnabled) {
					// Once ab_repeat_mode is true both ends are required; a missing one throws
					// JSONException, which skips the rest of the parsing.
					abRepeatStart = jsonItem.getDouble("ab_repeat_start");
					abRepeatEnd = jsonItem.getDouble("ab_repeat_end");
				}
				playbackRate = JsonOpt.getDouble(jsonItem, "playbackrate", 1.0);
				
				// Items come from a URL read through AppSettings2 or from an inline array; the URL
				// is checked first. With neither, or when the URL reads as null, the method
				// returns before touching the player.
				if(!jsonItem.isNull("url_media_player_play_list")) {
					String playlistUrl = jsonItem.getString("url_media_player_play_list");
					String json = AppSettings2.readJsonItems(Uri.parse(playlistUrl));
					if(json != null)
						jsonArray = new JSONArray(json);
				} else if(!jsonItem.isNull("json_media_player_play_list")) {
					jsonArray = jsonItem.getJSONArray("json_media_player_play_list");
				}
				
				if(jsonArray == null)
					return;
				playList = new MediaPlayerPlayList();
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject jsonMediaPlayItem = jsonArray.getJSONObject(i);
					// Each item needs url, fileName, fileType and a subtitleURLs array of objects
					// with subtitleURL; fileName fills both name arguments, and the last argument
					// is 0.
					String url = jsonMediaPlayItem.getString("url");
					String fileName = jsonMediaPlayItem.getString("fileName");
					int fileType = jsonMediaPlayItem.getInt("fileType");
					MediaPlayerItem mediaPlayItem = new MediaPlayerItem(url, fileName, fileName, fileType, 0);
					
					JSONArray subtitleUrls = jsonMediaPlayItem.getJSONArray("subtitleURLs");
					int subCount = subtitleUrls.length();
					for (int j=0; j < subCount; j++) {
						String subUrl = subtitleUrls.getJSONObject(j).getString("subtitleURL");
						// Each subtitle is named after the file name taken from its URL.
						mediaPlayItem.addSubtitle(Util.getFileName(subUrl), subUrl, null);
					}
					playList.addItem(mediaPlayItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The start item is looked up by index before shuffling and passed to setShuffle.
			final MediaPlayerItem startItem = playList.itemAtIndex(startIndex);
			if(AppSettings.isMediaPlayerListShuffle(this))
				playList.setShuffle(true, startItem);
			
			playList.setRepeatMode(AppSettings.getRepeatMode(this));
			
			// The full-size button returns to the app; the close button closes window 0.
			popupVideoView.getVideoView().getMediaController().setOnMenuClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int id = view.getId();
					
					switch(id) {
					case R.id.btn_fullsize:
						returnToApp();
						break;
					case R.id.btn_close:
						close(0);
						break;
					}
				}
			});

			// Runs after subtitles have downloaded. It re-applies the saved subtitle track
			// selections and the saved delay, and sets the delay to 0 when no config or no stored
			// delay exists.
			popupVideoView.getVideoView().setOnSubtitleDownloadListener(new MediaPlayer.OnSubtitleDownloadListener() {
				
				@Override
				public void onSubtitleDownloadComplete() {
					PlaybackConfig settings;
					
					settings = getCurrentSettings();
					
					if(settings != null) {
						if(settings.hasKey("selectSubtitleTrackIndex")) {
							HashMap<Integer, Boolean> selectedTrackIndex = settings.getSubtitleTrackSelections();
							for(Integer trackIndex : selectedTrackIndex.keySet()) {
								Boolean selected = selectedTrackIndex.get(trackIndex);
								popupVideoView.getVideoView().selectSubtitleTrack(trackIndex, selected);
							}
						}

						if(settings.hasKey("subtitleDelayTime")) {
							subtitleDelay = settings.getSubtitleDelayTime();
							popupVideoView.getVideoView().setSubtitleDelay(subtitleDelay);
						} else {
							subtitleDelay = 0;
							popupVideoView.getVideoView().setSubtitleDelay(subtitleDelay);
						}
					} else {
						subtitleDelay = 0;
						popupVideoView.getVideoView().setSubtitleDelay(subtitleDelay);
					}
				}
			});
			// Called before each item plays. It records the item as current. For a non-file URL on
			// cellular with cellular use turned off, it shows the confirmation panel and returns
			// false unless already confirmed. Yes sets the flag, plays the current item again and
			// hides the panel; No only hides the panel. All other cases return true.
			popupVideoView.getVideoView().setOnPrepareListener(new VideoView.OnPrepareListener() {

				@Override
				public boolean onPrepare(VideoView view, MediaPlayerItem item) {
					if(firstPlay) {
						blackView = new View(PopupVideoWindow.this);
						blackView.setBackgroundColor(Color.BLACK);
						// Added at child index 2 of the video view and fills it; only while
						// firstPlay is true.
						popupVideoView.getVideoView().addView(blackView, 2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					
					// Blocks the double-tap return until onPrepared sets it again.
					prepared = false;
					
					String url = item.getUrl();
					int fileType = item.getFileType();
					
					currentUrl = url;
					mediaType = fileType;

					if (!url.startsWith("file://") && Util.isCellular(PopupVideoWindow.this) && !com.peldavo.nplayer.data.AppSettings.getInstance(PopupVideoWindow.this).isUsingDataCellular()) {
						if(cellularConfirmed)
							return true;

						cellularLayout.setVisibility(View.VISIBLE);
						confirmButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								cellularConfirmed = true;
								popupVideoView.getVideoView().play(popupVideoView.getVideoView().getMediaPlayerPlayList().getCurrentItem());
								cellularLayout.setVisibility(View.GONE);
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								cellularLayout.setVisibility(View.GONE);
							}
						});
						
						return false;
					}
					
					return true;
				}
			});
			
			// Runs once the item is loaded. It refits the window, picks the playback rate, applies
			// delay, boost, A-B repeat and S/PDIF, and records the play in the database. It then
			// restores or creates the file's config, seeks or resumes, starts unless paused, and
			// finally posts onPrepared.
			popupVideoView.getVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer player) {
					PlaybackConfig settings = null;
					ArrayList<String> subtitleURLs = null;
					// Stored before getCurrentSettings below, so the hash lookup applies to this
					// item.
					fileHash = player.getFileHash();
					
					videoWidth = player.getVideoWidth();
					videoHeight = player.getVideoHeight();
					
					// Only the first item centres the window; later items keep the user's position
					// but get the minimum size again.
					updateWindowLayout(videoWidth, videoHeight, firstPlay);

					if(firstPlay) {
						firstPlay = false;
						
						popupVideoView.getVideoView().showUI();
					} else {
						// Later items start at 1.0; the first keeps the bundle's rate unless a
						// saved rate below replaces it.
						playbackRate = 1.0;
					}
					
					DatabaseController.getInstance(getApplicationContext()).setLocalFileRead(currentUrl, true);
					
					audioBoost = SettingManager.getAudioBoost(PopupVideoWindow.this, 100) / 100.0;
					
					// file type 5 is video and 3 is audio; player media type 1 is video and 2 is audio
					if(mediaType == FileItem.FOLDER_VIDEO_TYPE || mediaType == FileItem.FOLDER_AUDIO_TYPE) {
						if(mediaType == FileItem.FOLDER_VIDEO_TYPE) {
							if(SettingManager.getSaveVideoPlaybackRate(PopupVideoWindow.this))
								playbackRate = SettingManager.getSaveVideoPlaybackRateValue(PopupVideoWindow.this);
						} else if(mediaType == FileItem.FOLDER_AUDIO_TYPE) {
							if(SettingManager.getSaveAudioPlaybackRate(PopupVideoWindow.this))
								playbackRate = SettingManager.getSaveAudioPlaybackRateValue(PopupVideoWindow.this);
						}
					} else {
						// For other file types the player's media type chooses the saved rate, and
						// mediaType is rewritten to video or audio so the database entry and the
						// resume choice use it. A media type other than 1 or 2 leaves both
						// unchanged.
						if(player.getMediaType() == 1) {
							mediaType = FileItem.FOLDER_VIDEO_TYPE;
							if(SettingManager.getSaveVideoPlaybackRate(PopupVideoWindow.this))
								playbackRate = SettingManager.getSaveVideoPlaybackRateValue(PopupVideoWindow.this);
						} else if(player.getMediaType() == 2) {
							mediaType = FileItem.FOLDER_AUDIO_TYPE;
							if(SettingManager.getSaveAudioPlaybackRate(PopupVideoWindow.this))
								playbackRate = SettingManager.getSaveAudioPlaybackRateValue(PopupVideoWindow.this);
						}
					}
					player.setPlaybackRate(playbackRate);
					player.setAudioDelayTime(audioDelay);
					player.setAudioBoost(audioBoost);
					
					popupVideoView.getVideoView().setSubtitleDelay(subtitleDelay);
					
					// Only the first prepared item after the request gets the loop, because the
					// flag is cleared here.
					if(abRepeatEnabled) {
						abRepeatEnabled = false;
						popupVideoView.getVideoView().setABRepeatMode(1);
						popupVideoView.getVideoView().setABRepeatStartPosition(abRepeatStart);
						popupVideoView.getVideoView().setABRepeatEndPostion(abRepeatEnd);
					}

					applySpdifOutput(popupVideoView.getVideoView());
					
					// save play entry
					if(popupVideoView.getVideoView().getMediaPlayerPlayList() != null) {
						MediaPlayerItem mediaItem = popupVideoView.getVideoView().getMediaPlayerPlayList().getCurrentItem();
						String mediaUrl = mediaItem.getUrl();
						
						// With a folder, the folder's last-played file and types are stored.
						// Unless the folder is excluded, it is also added to recent visits and
						// recent plays. Without a folder, only the recent play is added.
						if(folderPath != null && folderPath.length() > 0) {
							FileConfig folderEntry = DatabaseController.getInstance(getApplicationContext()).getFolderInfo(folderPath);
							if(folderEntry == null) {
								folderEntry = new FileConfig(folderPath);
							}
							folderEntry.setPlayListPath(folderPath);
							folderEntry.setPlayPath(mediaUrl);
							
							folderEntry.setPlayMediaType(player.getMediaType());
							folderEntry.setPlayFileType(mediaType);
							
							DatabaseController.getInstance(getApplicationContext()).setFolderPlayPath(folderPath, mediaItem.getFileName(), folderEntry);
							
							if (!DatabaseController.getInstance(getApplicationContext()).isFolderExcluded(folderPath)) {
								try {
									// A JSONException from the shortcut is logged and does not
									// stop the recent-play entry below.
									ShortcutEntry shortcutEntry = new ShortcutEntry(folderEntry.getPath(), folderEntry.getName(), 65536L);
									DatabaseController.getInstance(getApplicationContext()).addRecentVisited(shortcutEntry);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								DatabaseController.getInstance(getApplicationContext()).addRecentPlayEntry(mediaUrl, folderPath, mediaItem.getFileName(), mediaType, mediaItem.getFileSize());
							}
						} else {
							DatabaseController.getInstance(getApplicationContext()).addRecentPlayEntry(mediaUrl, folderPath, mediaItem.getFileName(), mediaType, mediaItem.getFileSize());
						}
							
						// Visibility and mirrors are set to defaults first, so a stored config
						// applied below can override them.
						popupVideoView.getVideoView().setShowSubtitle(AppSettings.isShowSubtitle(PopupVideoWindow.this), false);

						popupVideoView.getVideoView().setHorizontalMirror(false, false);
						popupVideoView.getVideoView().setVerticalMirror(false, false);

		                // A config found by hash or URL restores the file's settings. Otherwise a
		                // new one starts at position 0, lists the item's subtitle URLs and is
		                // saved under both keys, so the timer can update it.
		                settings = getCurrentSettings();

			            if(settings != null) {
		                	applyPlayerSettings(mediaItem, player.getMediaType(), settings);
			            } else {
			            	// initialize mediaSettings
		                	resumePosition = 0;

	                        subtitleURLs = new ArrayList<String>();

	                        if(mediaItem.getSubtitles() != null) {
	                        	int subtitleCount = mediaItem.getSubtitles().size();
	                        	for(int i = 0;i < subtitleCount;i++) {
	                        		subtitleURLs.add(mediaItem.getSubtitles().get(i).getUrl());
	                        	}
	                        }

			                // initialize playerSettings
	                        settings = new PlaybackConfig(mediaUrl);
	                        int subtitleUrlCount = subtitleURLs.size();
	                        for(int i = 0;i < subtitleUrlCount;i++) {
	                        	settings.addSubtitle(null, subtitleURLs.get(i));
	                        }
	                        settings.setPosition(resumePosition);
	                        settings.setMediaType(player.getMediaType());
				            saveSettings(settings);
			            }
	
						// Applied after applyPlayerSettings has set the stored aspect ratio.
						popupVideoView.getVideoView().setScalingMode(AppSettings.getScaleMode(PopupVideoWindow.this));
					}
					
					// A bundle position takes priority and is used once. Otherwise the saved
					// position applies only if more than 5000 remains or the duration is 0. With
					// duration 600000 and resume 598000, only 2000 remain, so playback starts from
					// the beginning; with resume 300000 the resume option decides.
					if (seekPosition != 0) {
            			player.seekTo((int) seekPosition);
            			seekPosition = 0;
                    } else if(resumePosition != 0 && (player.getDuration() == 0 || player.getDuration() - resumePosition > 5000)) {
                    	
                    	// The stored option: 0 starts from the beginning, 1 resumes, 2 asks first.
                    	int resumeOption = mediaType == FileItem.FOLDER_VIDEO_TYPE ? AppSettings.getResumePlaybackVideoOption(PopupVideoWindow.this)
                    			: mediaType == FileItem.FOLDER_AUDIO_TYPE ? AppSettings.getResumePlaybackAudioOption(PopupVideoWindow.this) : 0;
                    	// Types other than video and audio get option 0, which seeks nothing.
                    	if(resumeOption == 1) {
	            			popupVideoView.getVideoView().seekTo(resumePosition);
                    	}
                    	if(resumeOption == 2) {
                    		// Copied into a final local so the dialog's click handler has a fixed
                    		// value even if resumePosition later changes.
                    		final double position = resumePosition;
                    		AlertDialog dialog = new AlertDialog.Builder(PopupVideoWindow.this).setTitle(R.string.app_name)
                    				.setMessage(mediaType == FileItem.FOLDER_VIDEO_TYPE ? R.string.pref_resume_video : R.string.pref_resume_audio)
                    				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    					@Override
                    					public void onClick(DialogInterface dialog, int which) {
                    						popupVideoView.getVideoView().seekTo(position);
                    					}
                    				}).setNegativeButton(R.string.no, null).create();
                    		// shown from the service over other apps, as the popup window is
                    		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
                    		dialog.show();
                    	}
                    }
					
					// A paused start removes the overlay here; a playing start leaves its removal
					// to the info handler below.
					if(!pauseOnStart)
						player.start();
					else {
						if(blackView != null)
							popupVideoView.getVideoView().removeView(blackView);
					}
					
					// Re-enables the double-tap return, then tells NotificationCenter observers
					// that the item is ready.
					prepared = true;

					NotificationCenter.defaultCenter().postNotification("onPrepared", null);
				}
			});
			
			// Marks the config as played to its full duration and posts onPopupClose. It then
			// closes when auto-play of the next track is off for the type, unless repeat-one is
			// set; for an unknown type it decides by the player's media type without that repeat
			// check. Finally, without any repeat mode, finishing the last item closes the window.
			popupVideoView.getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					PlaybackConfig settings;
					
					cancelPositionTimer();
					completed = true;
					
					MediaPlayerItem mediaItem = popupVideoView.getVideoView().getMediaPlayerPlayList().getCurrentItem();
					
					settings = getCurrentSettings();

					if(settings != null) {
						double position = player.getDuration();
		                double duration = player.getDuration();
		                settings.setPosition(position);
		                settings.setDuration(duration);
		                settings.setPlayComplete(true);
		                
		                saveSettings(settings);
					}
					// Posted on every completion, including when playback goes on to another item.
					NotificationCenter.defaultCenter().postNotification("onPopupClose", null);
					
					if(mediaType != FileItem.FOLDER_UNKNOWN_TYPE) {
						if(mediaType == FileItem.FOLDER_VIDEO_TYPE) {
							if(SettingManager.getSaveVideoPlaybackRate(PopupVideoWindow.this))
								playbackRate = SettingManager.getSaveVideoPlaybackRateValue(PopupVideoWindow.this);
							if(!AppSettings.isAutoPlayVideoNextTrack(PopupVideoWindow.this) && playList.getRepeatMode() != MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE) {
								close(0);
								return;
							}
						} else if(mediaType == FileItem.FOLDER_AUDIO_TYPE) {
							if(SettingManager.getSaveAudioPlaybackRate(PopupVideoWindow.this))
								playbackRate = SettingManager.getSaveAudioPlaybackRateValue(PopupVideoWindow.this);
							if(!AppSettings.isAutoPlayAudioNextTrack(PopupVideoWindow.this) && playList.getRepeatMode() != MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE) {
								close(0);
								return;
							}
						}
					} else {
						if(player.getMediaType() == 2) {
							if(!AppSettings.isAutoPlayAudioNextTrack(PopupVideoWindow.this)) {
								close(0);
								return;
							}
						} else if(player.getMediaType() == 1){
							if(!AppSettings.isAutoPlayVideoNextTrack(PopupVideoWindow.this)) {
								close(0);
								return;
							}
						}
					}

					// Without repeat-one or repeat-all, only the last item closes the window here;
					// other items leave it open.
					if(playList.getRepeatMode() != MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE && playList.getRepeatMode() != MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ALL) {
						MediaPlayerItem lastItem = playList.getLastItem();
						MediaPlayerItem currentItem = playList.getCurrentItem();
						if(currentItem == lastItem) {
							close(0);
						}
					}
				}
			});
			
			// Shows a toast with the error code and returns true.
			popupVideoView.getVideoView().setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
	            	Toast.makeText(PopupVideoWindow.this, getResources().getString(R.string.can_not_played) + "("+what+")", 1000).show();
					return true;
				}
			});
			
			// Drives the timer and the locks from player info codes. One code removes the overlay,
			// starts the timer and acquires the locks; three others cancel the timer and release
			// the locks; the rest do nothing. Always returns false.
			popupVideoView.getVideoView().setOnInfoListener(new MediaPlayer.OnInfoListener() {
				
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {

	                switch (what) {
	                case 268435459:
	                	cancelPositionTimer();
	                	releaseLocks();
	                	// falls through
	                case 268435458:
	                    break;
	                case 268435473:
	                	if(blackView != null)
	                		popupVideoView.getVideoView().removeView(blackView);
	                	
	                	startPositionTimer();
	                	acquireLocks();
	                	break;
	                case 268435475:
	                    cancelPositionTimer();
	                    releaseLocks();
	                    // falls through
	                case 268435474:
	                    cancelPositionTimer();
	                    releaseLocks();
	                    break;
	                default:
	                    break;
	                }
	                return false;
				}
			});
			
			// Posting runs the list start after this call returns, with every listener above
			// already in place; the null checks cover a close in between.
			synchronized (PopupVideoWindow.class) {
				if(handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if(popupVideoView == null)
								return;
							if(popupVideoView.getVideoView() == null)
								return;
							
							popupVideoView.getVideoView().setMediaPlayerList(playList, startItem);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Each lock is released only while held, so repeated stop events do no harm.
	 */
	private void releaseLocks() {
		if(wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}
	
	/**
	 * Acquiring only when not held keeps each lock at a single hold, so one releaseLocks call
	 * frees it.
	 */
	private void acquireLocks() {
		if(wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
		if(wifiLock != null && !wifiLock.isHeld())
			wifiLock.acquire();
	}
	
	/**
	 * Final release used by onClose; both fields become null, after which acquireLocks and
	 * releaseLocks skip them.
	 */
	private void clearLocks() {
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
		if(wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		wifiLock = null;
	}

	/**
	 * Undoes createAndAttachView and onReceiveData. It removes the observers, stops the timer,
	 * releases the video view, unregisters the receivers, clears the handler, unregisters the
	 * activity listener, posts onPopupClose, drops the locks and resets the per-window flags.
	 * Returns false.
	 */
	@Override
	public boolean onClose(int id, Window window) {
		NotificationCenter.defaultCenter().removeObserver("onShuffleChanged", playlistObserver);
		NotificationCenter.defaultCenter().removeObserver("onRepeatModeChanged", playlistObserver);
		
		cancelPositionTimer();
		
		if(popupVideoView != null) {
			popupVideoView.release();
			popupVideoView = null;
		}

		if(headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		
		if(hdmiReceiver != null) {
			unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
		
		// Removing callbacks drops any queued tick, relayout or list start before the handler is
		// nulled.
		synchronized (PopupVideoWindow.class) {
			if(handler != null)
				handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		ActivityRegistry.getInstance().unregister(this);

		NotificationCenter.defaultCenter().postNotification("onPopupClose", null);

		clearLocks();
		
		firstPlay = true;
		returning = false;

		folderPath = null;
		pauseOnStart = false;
		return false;
	}

	/**
	 * Tracks only window 0. Its corner is stored as a fraction of the screen: x 540 on a 1080-wide
	 * screen gives 0.5.
	 */
	@Override
	public void onMove(int id, Window window, View view, MotionEvent event) {
		if(id != 0)
			return;
		
		int x = window.getLayoutParams().x;
		int y = window.getLayoutParams().y;

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;

		offsetX = (float)x / screenWidth;
		offsetY = (float)y / screenHeight;
	}

	/**
	 * Sizes window 0 to the minimum width, with height from the video aspect, and caps the width
	 * at the screen width. For example, 1920x1080 video with a 400 minimum gives a 400x225 window
	 * (ceil of 400/1920*1080) and, on a 1080-wide screen, a 1080x608 maximum (607.5 rounded up).
	 */
	private void updateWindowLayout(int videoWidth, int videoHeight, boolean center) {
		Window window = getWindow(0);
		if(window == null)
			return;
		
		final int minimum_size = getResources().getDimensionPixelSize(R.dimen.popup_window_minimum_size);
        int minimumHeight = (int)Math.ceil(minimum_size/(double)videoWidth*videoHeight);
		StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
		if(params == null) {
        	params = new StandOutLayoutParams(0,
        			minimum_size, minimumHeight);
		}
		params.minHeight = minimumHeight;
		params.minWidth = minimum_size;
		params.maxWidth = getResources().getDisplayMetrics().widthPixels;
		params.maxHeight = (int)Math.ceil((double)params.maxWidth/videoWidth*videoHeight);

		// Each call resets the size to the minimum, including after a pinch resize.
		params.width = minimum_size;
		params.height = minimumHeight;

        // A zero width or height replaces the aspect-based values with a square of the minimum
        // size.
        if(videoWidth == 0 || videoHeight == 0) {
			params.minHeight = minimum_size;
			params.maxHeight = params.maxWidth;
			params.width = params.minWidth;
			params.height = params.minHeight;
        }

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;

		// Centring turns the centred corner into fractions; otherwise the fractions from onMove or
		// the last centring are scaled to the current screen.
		if(center) {
			int x = (int)((screenWidth-params.width)/2.0f);
			int y = (int)((screenHeight-params.height)/2.0f);

			offsetX = (float)x / screenWidth;
			offsetY = (float)y / screenHeight;
		}
		window.setLayoutParams(params);
		
		int posX = (int)(screenWidth*offsetX);
		int posY = (int)(screenHeight*offsetY);

		window.edit().setPosition(posX, posY);
		window.edit().setSize(params.width, params.height);
		window.edit().commit();
		
		// Resets the frame to fill the resized window.
		ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(layoutParams);
	}

	/**
	 * When a finger lifts during a pinch resize, the subtitle view is refreshed on the handler.
	 */
	@Override
	public void onResize(int id, Window window, View view, MotionEvent event) {
		if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(popupVideoView == null)
						return;
					if(popupVideoView.getVideoView() == null)
						return;
					
					popupVideoView.getVideoView().getSubtitleView().refresh();
				}
			});
		}
	}
	
	/**
	 * Copies a file's stored config onto the view and fields: resume position, rate (only when
	 * saving the per-type rate is off), decoder, audio delay, subtitle visibility, mirrors, audio
	 * and video tracks, aspect ratio and extra subtitle sources. Missing keys leave values as they
	 * are, except the mirrors, which reset to off. The mediaType parameter is the player's media
	 * type, 1 or 2, and shadows the field.
	 */
	private void applyPlayerSettings(MediaPlayerItem mediaItem, int mediaType, PlaybackConfig settings) {
        
		int selectAudioStreamIndex = 0;
		int selectVideoStreamIndex = 0;
		
		// initialize mediaSettings
    	resumePosition = settings.getPosition();
    	
    	if(settings.hasKey("playbackRate")) {
    		if(mediaType == 1) {
    			if((!SettingManager.getSaveVideoPlaybackRate(PopupVideoWindow.this)))
    				playbackRate = settings.getPlaybackRate();
    		} else if(mediaType == 2) {
    			if((!SettingManager.getSaveAudioPlaybackRate(PopupVideoWindow.this)))
    				playbackRate = settings.getPlaybackRate();
    		}
    	}
    	
    	if(settings.hasKey("hardware_decoder"))
    		popupVideoView.getVideoView().setHardwareVideoDecodingEnabled(settings.getHardwareDecoder());

        if(settings.hasKey("audioDelayTime"))
        	audioDelay = settings.getAudioDelayTime();
    	
        if(settings.hasKey("show_subtitle"))
        	popupVideoView.getVideoView().setShowSubtitle(settings.isShowSubtitle(), false);
        
        if(settings.hasKey("videoHorizontalMirror")) {
            boolean isHorizontalMirror = settings.isVideoHorizontalMirror();

            popupVideoView.getVideoView().setHorizontalMirror(isHorizontalMirror, false);
        } else {
        	popupVideoView.getVideoView().setHorizontalMirror(false, false);
        }

        if(settings.hasKey("videoVerticalMirror")) {
            boolean isVerticalMirror = settings.isVideoVerticalMirror();

            popupVideoView.getVideoView().setVerticalMirror(isVerticalMirror, false);
        } else {
        	popupVideoView.getVideoView().setVerticalMirror(false, false);
        }

        if(settings.hasKey("selectAudioStreamIndex")) {
            selectAudioStreamIndex = settings.getSelectAudioStreamIndex();

            // A stored -1 leaves the current track selection unchanged.
            if(selectAudioStreamIndex != -1)
            	popupVideoView.getVideoView().selectTrack(selectAudioStreamIndex);
        }

        if(settings.hasKey("selectVideoStreamIndex")) {
            selectVideoStreamIndex = settings.getSelectVideoStreamIndex();

            if(selectVideoStreamIndex != -1)
            	popupVideoView.getVideoView().selectTrack(selectVideoStreamIndex);
        }
        // Applied even when no ratio is stored, using whatever the config returns.
        double ratioWidth = settings.getAspectRatioWidth();
        double ratioHeight = settings.getAspectRatioHeight();

        popupVideoView.getVideoView().setAspectRatio(ratioWidth, ratioHeight, false);

        ArrayList<SubtitleInfo> subtitleInfos = settings.getSubtitles();
        if(subtitleInfos != null) {
            for(SubtitleInfo info : subtitleInfos) {
	           	 popupVideoView.getVideoView().addSubtitleSource(info.getUrl(), info.getLanguage(), info.getMimeType());
            }
        }
	}
}
