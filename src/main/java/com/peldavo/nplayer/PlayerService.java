/*
 * Forwards playback commands to a player control object that a bound client supplies through
 * setPlayer or showNotification. The commands come from media session callbacks, remote-action
 * broadcasts, notification button broadcasts and start commands. Player events come back through
 * handlePlayerEvent, which updates the notification actions, takes or releases the wake and Wi-Fi
 * locks, and starts or stops the half-second progress timer. The player, the notification builder
 * and headsetReceiver are shared state, and a non-null headsetReceiver is what marks the
 * notification as shown. showNotification must run before updatePlaybackNotification or
 * updateNotificationActions can post anything, and the receivers and locks that onCreate sets up
 * are released in onDestroy.
 */
package com.peldavo.nplayer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.peldavo.nplayer.app.receiver.NetworkChangeReceiver;
import com.peldavo.nplayer.data.AppSettings;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.PendingIntents;
import com.peldavo.nplayer.utils.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PlayerService extends MediaBrowserServiceCompat
{
    /**
     * For example, actionName("remote.") gives "com.peldavo.nplayer.pro.remote.", so ACTION_PLAY is
     * "com.peldavo.nplayer.pro.remote.Play".
     */
    static public String actionName(String name)
    {
        return "com.peldavo.nplayer.pro." + name;
    }

    /**
     * Returned by onBind for every intent, giving in-process clients the service object itself
     * through LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Created when the service is constructed, which is on the main thread; the progress timer
     * posts progressTask here so notification updates run off the Timer thread.
     */
    private Handler handler = new Handler();

    /**
     * Only useful inside the same process, since getService hands back the live service instance.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Implemented by a bound client; onStopRequested is called from controlReceiver when the
     * notification's delete intent (state 1) arrives.
     */
    public interface PlayerServiceListener
    {
        void onStopRequested();
    }
	
	public final String TAG = PlayerService.class.getName();
	
	// Notification
    private final SparseArray<PendingIntent> pendingIntents = new SparseArray<PendingIntent>();
    /**
     * Set in onCreate; progressTask, startProgressTimer, updatePlaybackNotification and
     * updateNotificationActions use it without a null check, so they depend on onCreate having
     * run.
     */
    private NotificationManager notificationManager = null;
    /**
     * onStartCommand forwards any action starting with this prefix to actionReceiver, so new
     * remote actions should keep it.
     */
    public final static String REMOTE_ACTION_PREFIX = actionName("remote.");
    public final static String ACTION_BACKWARD                  = REMOTE_ACTION_PREFIX + "Backward";
    public final static String ACTION_PLAY                  = REMOTE_ACTION_PREFIX + "Play";
    public final static String ACTION_PLAY_PAUSE                  = REMOTE_ACTION_PREFIX + "PlayPause";
    public final static String ACTION_PAUSE                 = REMOTE_ACTION_PREFIX + "Pause";
    public final static String ACTION_STOP                 = REMOTE_ACTION_PREFIX + "Stop";
    public final static String ACTION_FORWARD               = REMOTE_ACTION_PREFIX + "Forward";
	
	public static final String ACTION_LAST_PLAYLIST	= REMOTE_ACTION_PREFIX + "LastPlaylist";
	public static final String ACTION_LAST_VIDEO_PLAYLIST	= REMOTE_ACTION_PREFIX + "LastVideoPlaylist";
	public static final String ACTION_SWITCH_TO_VIDEO	= REMOTE_ACTION_PREFIX + "SwitchToVideo";
	public static final String ACTION_PLAY_FROM_SEARCH	= REMOTE_ACTION_PREFIX + "play_from_search";

	/**
	 * Registered in onCreate for ACTION_MEDIA_BUTTON at the highest priority; onDestroy
	 * unregisters it and sets it to null.
	 */
	private RemoteControlClientReceiver remoteControlReceiver = null;
	/**
	 * Registered for connectivity changes in onCreate and unregistered last in onDestroy.
	 */
	private NetworkChangeReceiver connectivityReceiver;
    /**
     * A partial wake lock keeps the CPU running with the screen off; acquireLocks and releaseLocks
     * test isHeld first, so repeated calls never add a second hold.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * All four share the action "notification" and differ only in the int extra "state", which
     * controlReceiver switches on: 0 play/pause, 1 stop, 2 next, 3 previous.
     */
    private Intent playPauseIntent, prevIntent, stopIntent, nextIntent;
    /**
     * The request codes passed in onCreate differ (0 to 3); intents that differ only in extras
     * compare equal for PendingIntent matching, so the request code is what keeps these four
     * apart.
     */
    private PendingIntent playPausePendingIntent, deletePendingIntent, nextPendingIntent, prevPendingIntent;
    /**
     * May be null; every use in this class checks it first.
     */
    public PlayerServiceListener listener;
    /**
     * Its presence is the "notification shown" flag: updatePlaybackNotification creates and
     * registers it, stopNotification unregisters it and sets it to null, and isNotificationShown
     * tests it.
     */
    private HeadsetReceiver headsetReceiver;

    /**
     * Supplied by setPlayer or showNotification; the command handlers check it for null, since
     * commands can arrive before any client has set it.
     */
    private IMediaController.MediaPlayerControl player;

	/**
	 * Created in initMediaSession; onDestroy deactivates it, releases it and sets it to null.
	 */
	private MediaSessionCompat mediaSession;

	/**
	 * Turns media session transport calls into player calls; none of them touches the player while
	 * it is null.
	 */
	private final class MediaSessionCallback extends MediaSessionCompat.Callback
	{
        /**
         * A separate Handler from the service's, bound to the thread that constructs the callback;
         * play/pause toggles are posted here instead of running inside the key handling.
         */
        private Handler handler = new Handler();
        /**
         * Toggles only when the duration is positive, so a player whose duration is 0 or less
         * ignores the button.
         */
        private Runnable togglePlayPauseTask = new Runnable() {
            @Override
            public void run() {
                if(player != null && player.getDuration() > 0.0f) {
                    if(player.isPlaying()) {
                        player.pause();
                    }
                    else {
                        player.start();
                    }
                }

            }
        };

		/**
		 * Acts only while a player is set and the notification is shown. Play/pause-type keys
		 * toggle on key-up and still return false; next and previous return true on key-up on API
		 * 21 and later; any other case returns false.
		 */
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent ke = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke != null && player != null && isNotificationShown()) {
                final int keycode = ke.getKeyCode();

                // All four key codes go to the same toggle, so the key code does not choose
                // between play and pause: a play key while playing pauses.
                if (keycode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keycode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    SystemClock.uptimeMillis();
                    if (ke.getAction() == KeyEvent.ACTION_DOWN) {
                        ke.getRepeatCount();
                    }
                    else if (ke.getAction() == KeyEvent.ACTION_UP) {
                        // The toggle is posted only when Util.is_gtv_device_type_tv returns false;
                        // when it returns true the key is left unhandled here.
                        if(Util.is_gtv_device_type_tv(PlayerService.this) == false) {
                            handler.post(togglePlayPauseTask);
                        }
                    }
                }
                else if (Build.VERSION.SDK_INT >= 21) {
                    if (ke.getAction() == KeyEvent.ACTION_UP) {
                        if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            onSkipToNext();
                            return true;
                        }
                        else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            onSkipToPrevious();
                            return true;
                        }
                    }
                }
            }
            return false;
        }



        @Override
        public void onPlay() {
        }

		/**
		 * Pauses only while playing, so a repeated pause does nothing.
		 */
		@Override
		public void onPause() {
			if(player != null && player.isPlaying()) {
                player.pause();
            }
		}

		/**
		 * Stop maps to pause as well; the player reference is kept and not cleared.
		 */
		@Override
		public void onStop() {
            if(player != null && player.isPlaying()) {
                player.pause();
            }
		}

		/**
		 * Ignored while the duration is 0 or less; the position is passed through without
		 * clamping, unlike onFastForward and onRewind.
		 */
		@Override
		public void onSeekTo(long position) {
            if(player != null) {
                if (player.getDuration() > 0.0f) {
                    player.seekTo(position);
                }
            }
		}

		/**
		 * Also called by onMediaButtonEvent for the next key.
		 */
		@Override
		public void onSkipToNext() {
            SettingManager.getRemoteControlNextTrack(PlayerService.this);
            if(player != null) {
                player.playNextFile();
            }
		}

		/**
		 * Also called by onMediaButtonEvent for the previous key.
		 */
		@Override
		public void onSkipToPrevious() {

            if(player != null) {
                player.playPrevFile();
            }
		}

        @Override
        public void onFastForward() {
            // The setting is in seconds. For example, 10 s becomes 10000 ms; at 95000 of 100000 ms
            // the target 105000 overshoots, so it seeks to 95000, 5 s before the end, but never
            // behind the current position.
            float ms = AppSettings.getInstance(PlayerService.this).getFastForward()*1000.0f;
            if(player != null) {
                if (player.getDuration() > 0.0f) {
                    double seekTo = player.getCurrentPosition() + ms;
                    if (seekTo > player.getDuration()) {
                        seekTo = Math.max(player.getCurrentPosition(), player.getDuration() - 5000);
                    }
                    // The cast to int truncates the fraction, and positions above
                    // Integer.MAX_VALUE ms (about 24.8 days) cannot be represented.
                    player.seekTo((int) seekTo);
                }
            }
        }

        /**
         * Mirrors onFastForward with the backward setting and clamps at 0: with a 10 s setting at
         * 4000 ms, 4000 - 10000 = -6000 becomes 0, the start of the track.
         */
        @Override
        public void onRewind() {
            float ms = AppSettings.getInstance(PlayerService.this).getFastBackward()*1000.0f;
            if(player != null) {
                if (player.getDuration() > 0.0f) {
                    double seekTo = player.getCurrentPosition() - ms;
                    if (seekTo < 0)
                        seekTo = 0;

                    player.seekTo((int) seekTo);
                }
            }
        }

		@Override
		public void onSkipToQueueItem(long id) {
			
		}
		
		@Override
        public void onPlayFromUri(Uri uri, Bundle extras) {

        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            
        }
		
		@Override
        public void onCustomAction(String action, Bundle extras) {
        }
	}

    /**
     * Handles the remote actions registered in onCreate plus ACTION_AUDIO_BECOMING_NOISY;
     * onStartCommand also calls it directly with start intents.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            intent.getIntExtra("state", 0);
            // Nothing is done until a client has set the player.
            if(player == null)
            {
                return;
            }

            // While the telephony service reports any call state other than idle, every action is
            // dropped, including the pause on becoming noisy; if the service is unavailable the
            // check is skipped.
            TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                int callState = tMgr.getCallState();
                if (callState != TelephonyManager.CALL_STATE_IDLE) {
                    return;
                }
            }
            // Actions are compared case-insensitively.
            if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE))
            {
                if(player.isPlaying())
                    player.pause();
                else
                    player.start();
            }
            else if (action.equalsIgnoreCase(ACTION_PLAY)) {
                if(player.isPlaying() == false)
                    player.start();
            }
            else if (action.equalsIgnoreCase(ACTION_PAUSE))
            {
                if(player.isPlaying() == true)
                    player.pause();
            }
            else if (action.equalsIgnoreCase(ACTION_BACKWARD))
            {
                if(player != null)
                    player.playPrevFile();
            }
            else if (action.equalsIgnoreCase(ACTION_FORWARD))
            {
                if(player != null)
                    player.playNextFile();
            }
            else if (action.equalsIgnoreCase(ACTION_LAST_PLAYLIST)) {
            }
            else if (action.equalsIgnoreCase(ACTION_LAST_VIDEO_PLAYLIST)) {
            }
            else if (action.equalsIgnoreCase(ACTION_SWITCH_TO_VIDEO)) {
            }
            else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The platform sends this broadcast when audio is about to move to the speaker,
                // such as when headphones are unplugged; here it only pauses, and only while
                // playing.
                if(player.isPlaying())
                    player.pause();
            }
            else if(action.equalsIgnoreCase(ACTION_STOP))
            {
                if(player != null) {
                    // Stop only pauses, the same as the session's onStop.
                    player.pause();
                }
            }
        }
    };

    /**
     * Always stops the progress timer, but cancels notification 100 and leaves the foreground only
     * while the notification is marked shown; setting headsetReceiver to null is what makes
     * isNotificationShown false afterwards.
     */
    public void stopNotification() {
        stopProgressTimer();

        if(headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 100 is the id that every notify and startForeground call in this class uses.
            notificationManager.cancel(100);

            stopForeground(true);
        }
    }

    public boolean isNotificationShown() {
        if(headsetReceiver != null)
            return true;
        return false;
    }

    /**
     * Called for event 268435473 and from updatePlaybackNotification when playing; each lock is
     * taken at most once.
     */
    private void acquireLocks()
    {
        if (wakeLock != null && ! wakeLock.isHeld())
            wakeLock.acquire();

        if (wifiLock != null && ! wifiLock.isHeld())
            wifiLock.acquire();
    }


    /**
     * Releases only locks that are held, so a second call does nothing; called from
     * handlePlayerEvent and onDestroy.
     */
    private void releaseLocks()
    {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    // "what" holds the player state codes reported by MediaPlayer
    public boolean handlePlayerEvent(MediaPlayer mp, int what, int extra) {
        boolean ret = false;

        // The notification actions are updated first, for every code, before the locks and timer
        // change.
        updateNotificationActions(what);

        switch (what) {
            // Code 268435457 stops the timer but leaves any held locks in place.
            case 268435457:
                stopProgressTimer();
                break;
            // Code 268435473 takes the wake and Wi-Fi locks and starts the timer; codes not listed
            // here only reach updateNotificationActions.
            case 268435473:
                acquireLocks();
                startProgressTimer();
                break;
            // Codes 268435474 and 268435475 both release the locks and stop the timer.
            case 268435474:
            case 268435475:
                releaseLocks();
                stopProgressTimer();
                break;
        }
        return ret;
    }

    /**
     * A java.util.Timer whose own thread only posts progressTask to handler; null whenever no
     * ticking is wanted.
     */
    private Timer progressTimer;

    /**
     * Runs on handler's thread, rewrites the content text as position over duration and reposts
     * notification 100. isNotificationShown is true only after updatePlaybackNotification has run
     * with a builder, so notificationBuilder is non-null past that check.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if(player == null)
                return;

            if(isNotificationShown() == false)
                return;

            if(player != null) {
                if (player.getDuration() > 0.0f) {
                    String currentTime = Util.timeToString(player.getCurrentPosition());
                    String durationTime = Util.timeToString(player.getDuration());
                    notificationBuilder.setContentText(String.format("%s / %s", currentTime, durationTime));
                }
                else {
                    // Shown when the duration is unknown, that is 0 or less.
                    notificationBuilder.setContentText("--:-- / --:--");
                }
            }
            notificationManager.notify(100, notificationBuilder.build());
        }
    };

    /**
     * Cancels any earlier timer first, so calling it on every play event never leaves two timers
     * running.
     */
    protected void startProgressTimer()
    {
        stopProgressTimer();

        if(player == null)
            return;

        // the timer posts the progress update to the main thread handler
        if (player.getDuration() > 0.0f) {
            // The first tick runs at once (delay 0) and then every 500 ms, so the shown time
            // refreshes twice a second.
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Removing before posting keeps at most one progressTask waiting when the main
                    // thread falls behind the timer.
                    handler.removeCallbacks(progressTask);
                    handler.post(progressTask);
                }
            }, 0, 500);
        }
        else {
            // With no known duration no timer runs; the placeholder text is posted once, and only
            // while the notification is shown.
            if(notificationBuilder != null && isNotificationShown()) {
                notificationBuilder.setContentText("--:-- / --:--");
                notificationManager.notify(100, notificationBuilder.build());
            }
        }

    }

    /**
     * Cancels the timer and drops any progressTask already posted, so no update lands after
     * stopping; does nothing when no timer exists.
     */
    protected void stopProgressTimer()
    {
        if (progressTimer != null)
        {
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
            handler.removeCallbacks(progressTask);
        }
    }

    /**
     * Returns the same LocalBinder whatever the intent's action.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Decoded once in onCreate and used as the large icon when no thumbnail artwork could be
     * decoded.
     */
    private Bitmap defaultArt;
    /**
     * Sets up the locks, pending intents, receivers and media session; on API 26 and later it also
     * creates the notification channel and enters the foreground at once with a bare notification.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
		PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The Wi-Fi manager is taken from the application context rather than the service context.
        WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connectivityReceiver = new NetworkChangeReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nplayer:playerServiceWakeLock");
        // WIFI_MODE_FULL is the fallback below API 12; from 12 the high-performance mode is used.
        int wifi_type = WifiManager.WIFI_MODE_FULL;
        if(android.os.Build.VERSION.SDK_INT >= 12)
            wifi_type = WifiManager.WIFI_MODE_FULL_HIGH_PERF;

        wifiLock = wifiMgr.createWifiLock(wifi_type, "playerServiceWifiLock");

        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        String packageName = getPackageName();
		// Keyed by platform drawable ids; all four use request code 100 but different actions, and
		// the action takes part in PendingIntent matching, so they stay four distinct
		// PendingIntents.
		pendingIntents.put(android.R.drawable.ic_media_pause, PendingIntents.getBroadcastPendingIntent(this, 100, new Intent("com.peldavo.android.pause").setPackage(packageName)));
        pendingIntents.put(android.R.drawable.ic_media_play, PendingIntents.getBroadcastPendingIntent(this, 100, new Intent("com.peldavo.android.play").setPackage(packageName)));
        pendingIntents.put(android.R.drawable.ic_media_previous, PendingIntents.getBroadcastPendingIntent(this, 100, new Intent("com.peldavo.android.prev").setPackage(packageName)));
        pendingIntents.put(android.R.drawable.ic_media_next, PendingIntents.getBroadcastPendingIntent(this, 100, new Intent("com.peldavo.android.next").setPackage(packageName)));

		playPauseIntent = new Intent("notification");
        playPauseIntent.putExtra("state", 0);

        prevIntent = new Intent("notification");
        prevIntent.putExtra("state", 3);

        stopIntent = new Intent("notification");
        stopIntent.putExtra("state", 1);

        nextIntent = new Intent("notification");
        nextIntent.putExtra("state", 2);

        playPausePendingIntent = PendingIntents.getBroadcastPendingIntent(this, 0, playPauseIntent);
        deletePendingIntent = PendingIntents.getBroadcastPendingIntent(this, 1, stopIntent);
        nextPendingIntent = PendingIntents.getBroadcastPendingIntent(this, 2, nextIntent);
        prevPendingIntent = PendingIntents.getBroadcastPendingIntent(this, 3, prevIntent);
        
        
        // controlReceiver listens for the "notification" action carried by the four notification
        // intents, registered as not exported on API 33 and later.
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("notification");
		// From API 33 a receiver of app-private actions must say whether other apps may send them.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(controlReceiver, intFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(controlReceiver, intFilter);

        defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.music_normal);

        // The highest priority lets this receiver get media button broadcasts before
        // lower-priority receivers.
        IntentFilter ButtonIntentFilter = new IntentFilter();
        ButtonIntentFilter.setPriority(Integer.MAX_VALUE);
        ButtonIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

        remoteControlReceiver = new RemoteControlClientReceiver();
        registerReceiver(remoteControlReceiver, ButtonIntentFilter);

        // Builds a new filter for actionReceiver: the remote actions plus
        // ACTION_AUDIO_BECOMING_NOISY, but not ACTION_SWITCH_TO_VIDEO, which therefore reaches
        // actionReceiver only through onStartCommand.
        intFilter = new IntentFilter();
        intFilter.setPriority(Integer.MAX_VALUE);
        intFilter.addAction(ACTION_BACKWARD);
        intFilter.addAction(ACTION_PLAY_PAUSE);
        intFilter.addAction(ACTION_PLAY);
        intFilter.addAction(ACTION_PAUSE);
        intFilter.addAction(ACTION_STOP);
        intFilter.addAction(ACTION_FORWARD);
        intFilter.addAction(ACTION_LAST_PLAYLIST);
        intFilter.addAction(ACTION_LAST_VIDEO_PLAYLIST);
        intFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // From API 33 this registration is exported, unlike controlReceiver's, so these actions
        // can also be sent from outside the app.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(actionReceiver, intFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(actionReceiver, intFilter);

        // The session has to exist before onStartCommand hands media button intents to
        // MediaButtonReceiver.handleIntent.
        initMediaSession();



        // Does anything only when SDK_INT is exactly 23.
        registerIdleReceiver();

        if(Build.VERSION.SDK_INT >= 26) {
            String appName = getString(R.string.app_name);
            // The channel id is fixed, so every service instance reuses the same channel.
            String NOTIFICATION_CHANNEL_ID = "miscellaneous_playback";
            // Replaces the "miscellaneous" default that remains in use below API 26.
            notificationChannelId = NOTIFICATION_CHANNEL_ID;

            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // Shows a placeholder notification under id 100 right away; updatePlaybackNotification
            // later posts the real one under the same id.
            startForeground(100, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.ic_noti).build());
        }
    }

    /**
     * Builds the session with RemoteControlClientReceiver as its media button receiver, routes its
     * callbacks to MediaSessionCallback and publishes its token to browser clients.
     */
    private void initMediaSession() {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this,RemoteControlClientReceiver.class);
        PendingIntent pendingIntent = PendingIntents.getBroadcastPendingIntent(this, 0, mediaButtonIntent);

        ComponentName mediaButtonReceiver = new ComponentName(this, RemoteControlClientReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG, mediaButtonReceiver, pendingIntent);

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCallback());

        // If activation throws NullPointerException, the session is activated again with only
        // transport-control handling, dropping the media-button flag.
        try {
            mediaSession.setActive(true);
        }
        catch (NullPointerException e) {
            mediaSession.setActive(false);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }

        // Sets the session token so that clients can communicate with it.
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * One bitmap, possibly null, fills all three art keys, and the track number and count are
     * fixed at 1 of 1; createNotificationBuilder reads this metadata back through the session
     * controller.
     */
    private void updateMetadata(Bitmap bitmap, String title, String album, String artist)
	{
        MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
		
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, album);
        metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, artist);
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);
		
		mediaSession.setMetadata(metaData.build());
	}
	
	/**
	 * Registers only when SDK_INT is exactly 23; unregisterIdleReceiver uses the same test so
	 * registration and removal stay paired.
	 */
	private void registerIdleReceiver() {
        if(android.os.Build.VERSION.SDK_INT == 23) {
            IntentFilter intFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(idleModeReceiver, intFilter);
        }
    }

    private void unregisterIdleReceiver(){
        if(android.os.Build.VERSION.SDK_INT == 23) {
            unregisterReceiver(idleModeReceiver);
        }
    }
	
	/**
	 * When the device enters idle mode, starts MaskActivity in a new task; a broadcast for leaving
	 * idle mode does nothing.
	 */
	private BroadcastReceiver idleModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(pm.isDeviceIdleMode()) {
                Intent mintent = new Intent(context, com.peldavo.nplayer.activities.MaskActivity.class);
                mintent.addCategory(Intent.CATEGORY_DEFAULT);

                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver
                // context, not from an activity.
                mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mintent);
            }
        }
    };
	
	/**
	 * The teardown steps run in order inside one try block; if one of them throws, the steps after
	 * it are skipped and the exception is only printed.
	 */
	@Override
    public void onDestroy()
    {
    	

		super.onDestroy();
        stopProgressTimer();
        unregisterIdleReceiver();
        
       	try
        {
        	if (mediaSession != null) {
                mediaSession.setActive(false);
        		mediaSession.release();
        		mediaSession = null;
        	}
        	
			if(controlReceiver != null)
	            unregisterReceiver(controlReceiver);

            if(headsetReceiver != null)
                unregisterReceiver(headsetReceiver);

            releaseLocks();
            if (remoteControlReceiver != null) {
                unregisterReceiver(remoteControlReceiver);
                remoteControlReceiver = null;
            }

			unregisterReceiver(actionReceiver);
			
			unregisterReceiver(connectivityReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	
	/**
	 * Registered only while the notification is shown; on ACTION_HEADSET_PLUG the "state" extra is
	 * 0 when a headset is unplugged, and -1 here means the extra was missing.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action.equals(Intent.ACTION_HEADSET_PLUG) ) {
				int state = intent.getIntExtra("state", -1);
				switch(state) {
				case 0:
                    if(listener != null) {
                    }
					break;
				default:
					break;
				}
			}
		}
		
	}

    /**
     * Returning null refuses every media browser connection.
     */
    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle bundle) {
        return null;
    }

    /**
     * detach defers the reply; since onGetRoot refuses every client, no client reaches this
     * method.
     */
    @Override
    public void onLoadChildren(@NonNull String s, @NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.detach();
    }
	
    /**
     * Receives the notification's button and delete broadcasts; a state of -1 (no extra) matches
     * no branch and is ignored.
     */
    public BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	int state = intent.getIntExtra("state", -1);
            if(state == 0)
            {
                if(player != null) {
                    if (player.isPlaying())
                        player.pause();
                    else
                        player.start();
                }
            }
            else if (state == 1) {
                // Dismissing the notification stops the timer and asks the client to stop; this
                // branch neither cancels the notification nor leaves the foreground.
                stopProgressTimer();
                if(listener != null) {
                    listener.onStopRequested();
                }
            }
            else if (state == 2) {
                if(player != null) {
                    player.playNextFile();
                }
            }
            else if (state == 3) {
                if(player != null) {
                    player.playPrevFile();
                }
            }
        }
    };

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Scans up to 100 recent tasks and returns the first one whose base component has the given
     * package name. A base intent without a component throws NullPointerException, and that ends
     * the whole search with null.
     */
    private ActivityManager.RecentTaskInfo findRecentTask(String packageName) {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(100, 0);
            for (ActivityManager.RecentTaskInfo task : recentTasks)
            {
                if(task.baseIntent.getComponent().getPackageName().equals(packageName)) {
                    return task;
                }
            }
        }
        catch ( NullPointerException e) {
            return null;
        }
        return null;
    }

    /**
     * Rebuilt on each showNotification call; while it is null, updatePlaybackNotification and
     * updateNotificationActions return without posting.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The channel made in onCreate (API 26 on) that the playback notification is posted in.
     */
    private String notificationChannelId = "miscellaneous";

    /**
     * Stores the player, finds a matching recent task to build the tap intent, replaces the
     * artwork and metadata, and builds a new builder. It reposts only if the notification is
     * already shown; otherwise a later updatePlaybackNotification call displays it. With no
     * matching task it returns right after storing the player.
     */
    public void showNotification(String title,
		                 String rootActivityClassName,
                         PlaybackConfig playbackConfig,
		                 IMediaController.MediaPlayerControl player)
	{
        this.player = player;
        ActivityManager.RecentTaskInfo recentTaskInfo = findRecentTask(rootActivityClassName);
        if(recentTaskInfo == null) {
            return;
        }

        Intent intent = recentTaskInfo.baseIntent;
        PendingIntent appIntent = PendingIntents.getActivityPendingIntent(getApplicationContext(), 0, intent);

        // Recycles the previous artwork before decoding the next one, so only one artwork bitmap
        // is kept at a time.
        if(artwork != null) {
            artwork.recycle();
            artwork = null;
        }

        if(playbackConfig != null) {
            String thumbnail = playbackConfig.getThumbnail();
            // A null or empty path leaves artwork null, and decodeFile also returns null for a
            // file it cannot decode.
            if (thumbnail != null && thumbnail.length() > 0) {
                artwork = BitmapFactory.decodeFile(thumbnail);
            }
        }

        // The metadata has to be set before createNotificationBuilder, which reads it back; album
        // and artist are passed empty.
        updateMetadata(artwork, title, "", "");

        notificationBuilder = createNotificationBuilder(this, mediaSession);
        // The title and tap intent set here override the ones copied from metadata.
        notificationBuilder.setContentTitle(title)
                .setContentText("Preparing...")
                .setContentIntent(appIntent);

        // The large icon falls back from the thumbnail artwork to defaultArt, then to a freshly
        // decoded resource.
        if(artwork != null) {
            notificationBuilder.setLargeIcon(artwork);
        }
        else if(defaultArt != null) {
            notificationBuilder.setLargeIcon(defaultArt);
        }
        else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.musicplay_normal));
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_noti);

        if(isNotificationShown()) {
            updatePlaybackNotification(this.player.isPlaying());
        }
    }
    /**
     * Owned by showNotification, which recycles it on its next call.
     */
    private Bitmap artwork;
    /**
     * Both branches build an ongoing, non-auto-cancel, high-priority public notification whose
     * delete intent is the state-1 broadcast. With metadata present, the title, subtitle,
     * description, icon and session activity are copied from it; with the metadata from
     * showNotification the subtitle and sub text come out empty, because album and artist are
     * empty strings.
     */
    public NotificationCompat.Builder createNotificationBuilder(Context context, MediaSessionCompat mediaSession) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, notificationChannelId);

        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata == null) {
            b.setSmallIcon(R.drawable.ic_noti)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setWhen(System.currentTimeMillis())
                    .setDeleteIntent(deletePendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        else {
            MediaDescriptionCompat description = mediaMetadata.getDescription();

            b
                    .setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setLargeIcon(description.getIconBitmap())
                    .setContentIntent(controller.getSessionActivity())
                    .setDeleteIntent(deletePendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            b.setSmallIcon(R.drawable.ic_noti)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(deletePendingIntent);
        }

        // Below Android N (API 24) the accent color is set to black.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            b.setColor(Color.BLACK);
        }

        return b;
    }

    /**
     * Replaces the player without touching the notification, the locks or the timer.
     */
    public void setPlayer(IMediaController.MediaPlayerControl newPlayer) {
        player = newPlayer;
    }

    public void setListener(PlayerServiceListener newListener) {
        listener = newListener;
    }

    /**
     * The play list last played and its folder, kept while the process lives so the player can be
     * opened again on it without a list of its own.
     */
    private static MediaPlayerPlayList heldPlayList;
    private static String heldFolderPath;

    public void setMediaPlayerPlayList(MediaPlayerPlayList playList, String folderPath) {
        heldPlayList = playList;
        heldFolderPath = folderPath;
    }

    /**
     * The playing play list, or the one held from the last play.
     */
    public MediaPlayerPlayList getMediaPlayerPlayList() {
        // The player's list is used whenever it is non-null; the held list is only a fallback.
        if (player != null && player.getMediaPlayerPlayList() != null)
            return player.getMediaPlayerPlayList();
        return heldPlayList;
    }

    public String getFolderPath() {
        return heldFolderPath;
    }

    /**
     * The URL of the current item, or null.
     */
    public String getUrl() {
        MediaPlayerPlayList playList = getMediaPlayerPlayList();
        MediaPlayerItem item = playList != null ? playList.getCurrentItem() : null;
        return item != null ? item.getUrl() : null;
    }

    /**
     * Returns 0 when no player is set, as getMediaType does.
     */
    public int getOpenState() {
        return player != null ? player.getOpenState() : 0;
    }

    public int getMediaType() {
        return player != null ? player.getMediaType() : 0;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void start() {
        if (player != null)
            player.start();
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    /**
     * The only method that marks the notification as shown: it registers headsetReceiver, rebuilds
     * the three actions, posts id 100 and calls startForeground. With playing true it also takes
     * the locks and starts the timer; with false it releases neither.
     */
    public void updatePlaybackNotification(boolean playing)
    {
        if(notificationBuilder == null)
            return;

        if(this.headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
            IntentFilter intFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            this.registerReceiver(headsetReceiver, intFilter);
        }

        // mActions is the builder's action list; clearing it first keeps repeated calls at exactly
        // three actions.
        notificationBuilder.mActions.clear();
        notificationBuilder.setWhen(0);
        notificationBuilder.addAction(R.drawable.noti_prevfile_normal, null, prevPendingIntent);

        notificationBuilder.addAction(playing ? R.drawable.noti_pause_normal : R.drawable.noti_play_normal,
                null,
                playPausePendingIntent);

        notificationBuilder.addAction(R.drawable.noti_nextfile_normal, null, nextPendingIntent);

        // With no known duration the text is left as it was, such as "Preparing..." from
        // showNotification.
        if (player != null) {
            if (player.getDuration() > 0.0f) {
                String currentTime = Util.timeToString(player.getCurrentPosition());
                String durationTime = Util.timeToString(player.getDuration());
                notificationBuilder.setContentText(String.format("%s / %s", currentTime, durationTime));
            }
        }
        Notification notification = notificationBuilder.build();

        // getIdentifier returns 0 when the platform has no view named right_icon, and contentView
        // may be null, so both are checked before the view is hidden.
        int iconId = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        if(iconId != 0 && notification.contentView != null) {
            notification.contentView.setViewVisibility(iconId, View.INVISIBLE);
            if(notification.bigContentView != null) {
                notification.bigContentView.setViewVisibility(iconId, View.INVISIBLE);
            }
        }

        notificationManager.notify(100, notification);
        // startForeground is called on every update, so the service stays in the foreground with
        // the latest notification.
        startForeground(100, notification);

        if(playing) {
            acquireLocks();
            startProgressTimer();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, returns START_STICKY at once.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Hands media button intents to the session, which passes them to
            // MediaSessionCallback.onMediaButtonEvent.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
            return START_STICKY;
        }
        else if (ACTION_PLAY_PAUSE.equals(action)) {
            // Play/pause is dropped only for a negative duration; a duration of 0 still reaches
            // actionReceiver, which then toggles.
            if(this.player == null || this.player.getDuration() < 0.0) {
                return super.onStartCommand(intent, flags, startId);
            }
            actionReceiver.onReceive(this, intent);
        }
        else if (ACTION_PLAY.equals(action)) {
            // Play needs a positive duration and calls the player directly, so the call-state
            // check in actionReceiver does not apply to it.
            if(this.player != null && this.player.getDuration() > 0.0) {
                this.player.start();
            }
        }
        else if (ACTION_PLAY_FROM_SEARCH.equals(action)) {
        }
        else if (action != null && action.startsWith(REMOTE_ACTION_PREFIX)) {
            // The media button receiver sends the other remote actions as service commands.
            actionReceiver.onReceive(this, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the three actions only for codes 268435457, 268435473 and 268435474: the first two
     * get the pause icon and 268435474 the play icon. The result is posted only while the
     * notification is shown; otherwise it stays in the builder until the next post.
     */
    public void updateNotificationActions(int what) {
        if(this.notificationBuilder == null) {
            return;
        }
        if(what == 268435457 || what == 268435473 || what == 268435474) {
            notificationBuilder.mActions.clear();
            notificationBuilder.setWhen(0);
            notificationBuilder.addAction(R.drawable.noti_prevfile_normal, null, prevPendingIntent);


            switch(what) {
                case 268435457:
                case 268435473:
                    notificationBuilder.addAction(R.drawable.noti_pause_normal,
                            null,
                            playPausePendingIntent);
                    break;
                case 268435474:
                    notificationBuilder.addAction(R.drawable.noti_play_normal,
                            null,
                            playPausePendingIntent);
                    break;
            }

            notificationBuilder.addAction(R.drawable.noti_nextfile_normal, null, nextPendingIntent);
            if (isNotificationShown()) {
                notificationManager.notify(100, notificationBuilder.build());
            }
        }
    }
}
