/*
 * Adds touch gestures, on-screen hints and popup setting panels to a video view: drags change
 * brightness, volume, playback rate or position, switch files or pan the picture, taps run
 * configurable commands, and a pinch zooms. onTouchEvent is the entry point: ACTION_DOWN records
 * the start point and position, the first move past a 50-pixel threshold picks the swipe direction
 * and the screen half, and later moves go to updateSwipe or updateHorizontalSwipe, which turn the
 * configured mode numbers into actions. Taps go through handleGesture, which first offers the mode
 * to an optional listener. Zoom and pan share zoomScale, baseWidth and baseHeight and all edit the
 * FrameLayout margins of rootLayout. A single hint view is shared by every gesture and removed by
 * hideHandler 500 ms after its last update.
 */
package com.peldavo.nplayer.media.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldavo.nplayer.resources.ResourceIds;
import com.peldavo.nplayer.data.AppSettings;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.GestureHelper;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.widget.setting.DecoderSettingView;
import com.peldavo.nplayer.widget.setting.PlaySettingView;
import com.peldavo.nplayer.widget.setting.PlayerSettingView;
import com.peldavo.nplayer.widget.setting.RepeatSettingView;
import com.peldavo.nplayer.widget.setting.ScreenSettingView;
import com.peldavo.nplayer.widget.setting.SubtitleSettingView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NPlayervideoViewV2 extends VideoView 
{
	/**
	 * Log tag for every Logger call in this class and in its inner classes.
	 */
	public final String tag = "NPlayerVideoViewV2";
	
    /**
     * Names the inner RemoteControlReceiver inside this app's package; it is the argument passed
     * to registerMethod and unregisterMethod.
     */
    private ComponentName remoteComponent;
    /**
     * Invoked reflectively on audioManager with remoteComponent; while it is null,
     * registerRemoteControl does nothing.
     */
    private Method registerMethod;
    private Method unregisterMethod;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the view. A message with what 0 removes the hint, and the brightness timer and
     * onVideoSizeChanged also post their work here to get back onto that thread.
     */
    private Handler hideHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) {
			// The null check makes a repeated or late message harmless, and clearing the field
			// makes the next show*Hint call build a fresh hint view.
			if (gestureHint != null)
			{
				removeView(gestureHint);
				gestureHint = null;
			}
		}
    };
    
    /**
     * Longest span, in seconds, that one full-width or full-height drag can cover; shorter media
     * use their own length. With a 1800-pixel-wide view and a 600 s video, the scale is 1800 / 180
     * = 10 pixels per second, so a 100-pixel drag moves 10 s; for a 60 s clip it is 30 pixels per
     * second.
     */
    private final double maxSeekSpan = 180.0;
    /**
     * Pixels a finger must travel along its main axis before a move counts as a swipe; shorter
     * moves return early so they can still be taps.
     */
    private final double swipeThreshold = 50.0;
    /**
     * Brightness fractions from 0 to 1 are multiplied by this to get the integer given to
     * Util.setScreenBrightness, and readings from Util.getScreenBrightness are divided by it.
     */
    private final float maxBrightness = 255.0f;
    
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    
    /**
     * Non-null only while repeated seeking runs; seekHandler identifies the current run so ticks
     * of a cancelled timer can be recognised and dropped.
     */
    private Timer seekTimer;
    private Handler seekHandler;
    /**
     * Non-null only while a repeated brightness change runs; startBrightnessChange refuses to
     * start a second one.
     */
    private Timer brightnessTimer;
    

    private OnGestureCommandListener gestureCommandListener;
    
    
    private AudioManager audioManager;
    /**
     * Top of the STREAM_MUSIC index range, or 1 when the system volume is fixed, so that
     * startVolume / maxVolume is a 0 to 1 fraction in both cases.
     */
    private int            maxVolume;

    /**
     * Per-gesture flags set once, when the first move passes the threshold. volumeSwipe and
     * brightnessSwipe only record that the touch began on the right or left half; the action
     * itself comes from the drag-mode fields, and seekSwipe takes precedence over both.
     */
    private boolean volumeSwipe 			= false;
    /**
     * Point the current swipe is measured from; null between gestures. Pan mode 9 moves it to the
     * latest point so that each pan step uses only the new movement.
     */
    private PointF touchStart 			= null;
    private double initialVolume;
    /**
     * startVolume, startRate, startBrightness and startPosition are captured at the start of a
     * gesture, so each move computes an absolute value from the total finger travel instead of
     * adding up small changes.
     */
    private double startVolume;
    private double startRate;
    private double startPosition;
    private boolean seekSwipe 			= false;
    private boolean brightnessSwipe		= false;
    private int startBrightness;
    private boolean gestureStart 		= false;
    /**
     * Set when a seek swipe paused playback, so the finger-up handler knows to call suspendResume.
     */
    private boolean pausedBySeek		= false;
    
    /**
     * Zoom factor applied to baseWidth and baseHeight; 1 means unzoomed, and pinching keeps it
     * between 0.1 and 3.
     */
    private float zoomScale = 1.f;

    /**
     * Gesture phase: 0 after reset, 1 after one finger goes down, 2 after a second finger goes
     * down, 3 once a pinch passes its threshold. Moves are handled only in phases 1 and 2, so
     * setting 0 or 3 stops swipe handling until the next ACTION_DOWN, and onScale ignores phase 4.
     */
    private int gestureState = 0;
    /**
     * Midpoint of the two fingers when the second one landed; it also becomes touchStart.
     */
    private PointF midPoint = null;

    private boolean zoomEnabled = true;
    private int displayTextColor;

	private GestureHelper gestureHelper;
    
	private GestureHintView gestureHint;
	
	/**
	 * True once a horizontal seek drag has called beginPreview on the controller, so that call
	 * happens only once per drag; endHorizontalSwipe and resetSwipeState clear it.
	 */
	private boolean previewing = false;
	
	/**
	 * Icon resources handed to the hint view; the public setters replace them for hints shown
	 * later.
	 */
	private int volumeIconRes = ResourceIds.DrawableIds.gesture_speaker;
	private int brightnessIconRes = ResourceIds.DrawableIds.gesture_bright;
	private int forwardIconRes = ResourceIds.DrawableIds.gesture_right;
	private int backwardIconRes = ResourceIds.DrawableIds.gesture_left;
	
	/**
	 * Drag-mode numbers, overwritten in initSettings from SettingManager. Vertical drags: 1
	 * brightness, 2 volume, 3 seek, 9 pan, 10 playback rate, 11 reset rate. Horizontal drags add 3
	 * and 4 for continuous seek, 5 and 6 for one step, and 7 and 8 for next or previous file.
	 */
	private int leftDragMode = 1;
	private int rightDragMode = 2;
	private int horizontalDragMode = 3;
	
	private int twoFingerLeftDragMode = 9;
	private int twoFingerRightDragMode = 9;
	private int twoFingerHorizontalMode = 9;
	
	/**
	 * Tap-mode numbers for handleGesture, read again from SettingManager on every tap: 1 toggles
	 * the UI, 2 play or pause, 3 toggles the screen, 4 locks the UI, 6 steps back or forward, 7
	 * previous or next file, 8 resets the rate.
	 */
	private int singleTapMode = 1;
	private int doubleTapMode = 3;
	private int longPressMode = 4;
	
	/**
	 * Open setting popups, at most one of each kind; each is non-null only while shown, because
	 * its dismiss listener clears it.
	 */
	private PlayerSettingView playerSettings;
	private DecoderSettingView decoderSettings;
	private ScreenSettingView screenSettings;
	
	private SubtitleSettingView subtitleSettings;
	
	private TextView hintView;

	private PlaySettingView playSettings;

	private RepeatSettingView repeatSettings;

	/**
	 * Unscaled video size from the last onVideoSizeChanged; applyScale multiplies both sides by
	 * the zoom factor.
	 */
	private int baseWidth;

	private int baseHeight;

	/**
	 * Each constructor calls initSettings after super, so detectors, the audio manager and the
	 * drag modes are ready before any touch arrives.
	 */
	public NPlayervideoViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings();
	}
	
	public NPlayervideoViewV2(Context context) {
		super(context);
		initSettings();
	}
	
	/**
	 * The forSurfaceView flag is only passed on to the superclass constructor.
	 */
	public NPlayervideoViewV2(Context context, boolean forSurfaceView) {
		super(context, forSurfaceView);
		initSettings();
	}
	
	/**
	 * Replaces the volume icon; a hint already on screen picks it up on its next update.
	 */
	public void setGestureVolumeResourceId(int id)
	{
		volumeIconRes = id;
	}
	
	public void setGestureBrightnessResourceId(int id)
	{
		brightnessIconRes = id;
	}
	
	public void setGestureForwardResourceId(int id)
	{
		forwardIconRes = id;
	}
	
	public void setGestureBackwardRecsoureId(int id)
	{
		backwardIconRes = id;
	}
	
	/**
	 * Applied only when a hint view is created, so a hint already visible keeps its old color
	 * until it is removed.
	 */
	public void setDisplayTextColor(int color)
	{
		displayTextColor = color;
	}
	
	/**
	 * Shows the playback rate over the video for a moment, for example "x1.5".
	 */
	public void showPlaybackRateText(double rate)
	{
		// Locale.US keeps a dot as the decimal separator, and %.1f rounds, so a rate of 0.75 is
		// shown as "x0.8".
		setText(String.format(Locale.US, "x%.1f", rate));
	}
	
	private boolean ready = true;
	
	/**
	 * Cancels the timer and then clears the handler, so pending ticks are removed and any tick
	 * still running fails its seekHandler identity check.
	 */
	private void stopSeekTimer()
	{
    	if (seekTimer != null)
    	{
    		seekTimer.purge();
    		seekTimer.cancel();
    		seekTimer = null;
    	}
    	if (seekHandler != null)
    	{
    		seekHandler.removeCallbacksAndMessages(null);
    		seekHandler = null;
    	}
	}
	
	/**
	 * Returns the volume in the same units as maxVolume: the stream index normally, or the
	 * player's volume when the system volume is fixed.
	 */
	private double getCurrentSwipeVolume()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed())
			return getMediaPlayer().getVolume();
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Starts a press-and-hold seek that lasts until the matching stop call; calling it while a
	 * seek runs has no effect.
	 */
	public void startForwardSeeking()
	{
        startSeeking(true);
	}
	
	public void stopForwardSeeking()
	{
		stopSeekTimer();
	}
	
	public void startBackwardSeeking()
	{
		startSeeking(false);
	}
	
	public void stopBackwardSeeking()
	{
		stopSeekTimer();
	}
	
	
	public void setOnGestureCommandListener(OnGestureCommandListener listener)
	{
		gestureCommandListener = listener;
	}
	
	/**
	 * Closes every tracked setting popup that is open and clears its field, so a later show call
	 * starts fresh.
	 */
	public void releaseSettingViews()
	{
		if (playerSettings != null)
		{
			playerSettings.close();
			playerSettings = null;
		}
		if (decoderSettings != null)
		{
			decoderSettings.close();
			decoderSettings = null;
		}
		if (playSettings != null)
		{
			playSettings.close();
			playSettings = null;
		}
		if (repeatSettings != null)
		{
			repeatSettings.close();
			repeatSettings = null;
		}
		if (screenSettings != null)
		{
			screenSettings.close();
			screenSettings = null;
		}
	}
	
	/**
	 * Closes only the player settings panel.
	 */
	public void releaseSettings()
	{
		if (playerSettings != null)
		{
			playerSettings.close();
			playerSettings = null;
		}
	}
	
	/**
	 * Steps brightness by a tenth of the full range immediately and then every 200 ms until
	 * stopBrightnessChange. The timer thread only posts to hideHandler, so the brightness write
	 * and the hint run on the view's thread. Nothing happens if a run is already active or the
	 * view is disabled.
	 */
	public void startBrightnessChange(final boolean increase)
	{
		if (brightnessTimer != null)
			return;
		
		if (!isEnabled())
			return;
		
		brightnessTimer = new Timer();
		brightnessTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				hideHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Each step starts from the current reading. For example, a reading of 128
						// gives 0.502, one increase gives 0.602, the value written is 153, and the
						// hint shows 60.2.
						float currentBrightness = Util.getScreenBrightness(getContext()) / maxBrightness;
						if (increase)
						{
							currentBrightness += .1f;
							if (currentBrightness > 1.0f)
								currentBrightness = 1.0f;
							float brightnessValue = currentBrightness * maxBrightness;
							Util.setScreenBrightness(getContext(), (int)brightnessValue);
							// The new level is also stored in AppSettings, not only applied to the
							// screen.
							AppSettings.getInstance(getContext()).setBrightness((int)brightnessValue);
							showBrightnessHint(currentBrightness * 100.0f);
						}
						else
						{
							currentBrightness -= .1f;
							if (currentBrightness < .0f)
								currentBrightness = .0f;
							float brightnessValue = currentBrightness * maxBrightness;
							// A decrease that reaches zero writes 1, so a step never writes a
							// brightness of 0.
							if (brightnessValue == 0)
								brightnessValue = 1;
							Util.setScreenBrightness(getContext(), (int)brightnessValue);
							AppSettings.getInstance(getContext()).setBrightness((int)brightnessValue);
							showBrightnessHint(currentBrightness * 100.0f);
						}
					}
				});
				
			}
		}, 0, 200);
	}
	
	public void stopBrightnessChange()
	{
		if (brightnessTimer != null)
		{
			brightnessTimer.purge();
			brightnessTimer.cancel();
			brightnessTimer = null;
		}
	}
	
	/**
	 * Builds the shared hint view on first use, shows the volume on it and restarts the 500 ms
	 * hide timer; while updates keep arriving the hint stays, and it disappears 500 ms after the
	 * last one.
	 */
	public void showVolumeHint(double value)
	{
		if (gestureHint == null) {
			gestureHint = new GestureHintView(getContext());
			gestureHint.setDisplayTextColor(displayTextColor);
			addView(gestureHint);
		}

		// Removing the pending hide message first leaves only one hide timer running.
		hideHandler.removeMessages(0);
		gestureHint.showVolume(value, volumeIconRes);
		hideHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Same pattern as showVolumeHint, but showing a plain percentage without an icon.
	 */
	public void showPercentHint(double value)
	{
		if (gestureHint == null) {
			gestureHint = new GestureHintView(getContext());
			gestureHint.setDisplayTextColor(displayTextColor);
			addView(gestureHint);
		}
		
		hideHandler.removeMessages(0);
		gestureHint.showPercent(value);
		hideHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Shows the zoom factor from the pinch listener and the double-tap reset.
	 */
	private void showZoomHint(float value)
	{
		if (gestureHint == null) {
			gestureHint = new GestureHintView(getContext());
			gestureHint.setDisplayTextColor(displayTextColor);
			addView(gestureHint);
		}
		
		hideHandler.removeMessages(0);
		gestureHint.showZoom(value);
		hideHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Called with a 0 to 100 value from both the repeating brightness change and brightness drags.
	 */
	private void showBrightnessHint(float value)
	{
		if (gestureHint == null) {
			gestureHint = new GestureHintView(getContext());
			gestureHint.setDisplayTextColor(displayTextColor);
			addView(gestureHint);
		}
		
		hideHandler.removeMessages(0);
		gestureHint.showBrightness(value, brightnessIconRes);
		hideHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Closes any decoder popup that is already open, so only one exists at a time, and clears the
	 * field when this one is dismissed.
	 */
	public void showDecoderSettings(final DecoderSettingView.OnDecoderSelectedListener listener)
	{
		if (decoderSettings != null)
		{
			decoderSettings.close();
			decoderSettings = null;
		}
		
		decoderSettings = new DecoderSettingView(getContext(), this, listener);
		decoderSettings.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				decoderSettings = null;
			}
		});
		decoderSettings.show(this);
	}
	
	/**
	 * Same close-and-recreate pattern for the repeat settings popup.
	 */
	public void showRepeatSettings()
	{
		if (repeatSettings != null)
		{
			repeatSettings.close();
			repeatSettings = null;
		}
		
		repeatSettings = new RepeatSettingView(getContext(), this);
		repeatSettings.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				repeatSettings = null;
			}
		});
		repeatSettings.show(this);
	}
	
	/**
	 * Same close-and-recreate pattern for the screen settings popup.
	 */
	public void showScreenSettings()
	{
		if (screenSettings != null)
		{
			screenSettings.close();
			screenSettings = null;
		}
		
		screenSettings = new ScreenSettingView(getContext(), this);
		screenSettings.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				screenSettings = null;
			}
		});
		screenSettings.show(this);
	}
	
	/**
	 * The panel is built with the application context rather than the view's context, and it
	 * receives the subtitle list and the add-subtitle listener before it is shown.
	 */
	public void showPlayerSettings(PlayerSettingView.OnWillSubtitleListener onWillAddSubtitleListener, ArrayList<SubtitleInfo> subtitles)
	{
		if (playerSettings != null)
		{
			playerSettings.close();
			playerSettings = null;
		}
		playerSettings = new PlayerSettingView(getContext().getApplicationContext(), this, this, this);
		playerSettings.setOnWillAddSubtitleListener(onWillAddSubtitleListener);
		playerSettings.setSubtitleInfos(subtitles);
		playerSettings.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				playerSettings = null;
			}
		});
		playerSettings.show(this);
	}
	
	/**
	 * Same close-and-recreate pattern for the playback settings popup.
	 */
	public void showPlaySettings()
	{
		if (playSettings != null)
		{
			playSettings.close();
			playSettings = null;
		}
		playSettings = new PlaySettingView(getContext(), this, this);
		playSettings.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				playSettings = null;
			}
		});
		playSettings.show(this);
	}
	
	/**
	 * Returns without starting when a seek is already running, when the duration is unknown (not
	 * above 0), or when there is no enabled controller. Otherwise one step runs at once and then
	 * every 200 ms, each posted to a Handler on the calling thread, and each step also posts the
	 * onUpdateHideUITime notification.
	 */
	private void startSeeking(final boolean forward)
	{
        if (seekTimer != null)
            return;
        
        boolean isValidState  = (getDuration() > 0);
        if (!isValidState || getMediaController() == null || !getMediaController().isEnabled())
        	return;
        
        seekTimer = new Timer();
        final Handler handler = new Handler();
        seekHandler = handler;
        seekTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Ticks that were already queued when stopSeekTimer cleared or replaced
						// seekHandler find a different handler and do nothing.
						if (seekHandler != handler)
							return;
						if (forward)
							doForward();
						else
							doBackward();
						NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
					}
				});
			}
		}, 0, 200);
	}
	
    /**
     * Reads the drag modes and zoom setting once, when the view is built, and sets up the
     * detectors. The double-tap and single-tap listeners of gestureHelper read the TwoFinger tap
     * settings, and gestureDetector reads the normal ones; onTouchEvent feeds every event to both.
     */
    private void initSettings()
    {
    	zoomEnabled = SettingManager.getVideoScalable(getContext()) == 1;
    	
    	horizontalDragMode = SettingManager.getScreenHorizontalDragMode(getContext());
    	leftDragMode = SettingManager.getScreenLeftVerticalDrag(getContext());
    	rightDragMode = SettingManager.getScreenRightVerticalDrag(getContext());
    	
    	twoFingerHorizontalMode = SettingManager.getTwoFingerScreenHorizontalDragMode(getContext());
    	twoFingerLeftDragMode = SettingManager.getTwoFingerScreenLeftVerticalDrag(getContext());
    	twoFingerRightDragMode = SettingManager.getTwoFingerScreenRightVerticalDrag(getContext());
    	
    	
    	scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    	
        audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        remoteComponent = new ComponentName(
                getContext().getPackageName(),
                RemoteControlReceiver.class.getName());
        
		// A fixed system volume makes maxVolume 1, so the player's 0 to 1 volume goes through the
		// same fraction formulas as a stream index.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed())
			maxVolume = 1;
        
		displayTextColor = getContext().getResources().getColor(ResourceIds.ColorIds.menu_text_color);
		
		
		getSubtitleView().setTextSize(com.peldavo.nplayer.AppSettings2.getSubtitleFontSize(getContext()));
		getSubtitleView().setSubtitleColor(SettingManager.getSubtitleColor(getContext()));
		getSubtitleView().setLineSpacing(SettingManager.getSubtitleLineSpacing(getContext()));
		getSubtitleView().setOnSubtitleLongPressListener(new ISubtitleLayout.OnSubtitleLongPressListener() {
			
			@Override
			public void onLongPress(MotionEvent event) {
			}
		});
		
		subtitleSettings = null;
		
		gestureHelper = new GestureHelper(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				int doubleTapMode = SettingManager.getTwoFingerDoubleTapMode(getContext());
				handleGesture(doubleTapMode, e.getX(), e.getY());
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Logger.logDebug(tag, "onSingleTapConfirmed");
				int singleTapMode = SettingManager.getTwoFingerSingleTapMode(getContext());
				handleGesture(singleTapMode, e.getX(), e.getY());
				return true;
			}
		});
		
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	// A double tap while zoomed and unlocked only resets the zoom to 1; the configured
            	// double-tap command runs only when there is nothing to reset, when the UI is
            	// locked or when there is no controller.
            	if (getMediaController() != null && !getMediaController().isLockUI() && zoomScale != 1.0f)
            	{
            		zoomScale = 1.f;
            		
            		showZoomHint(zoomScale);
            		applyScale(zoomScale);
            	}
            	else
            	{
            		doubleTapMode = SettingManager.getDoubleTapMode(getContext());
                	handleGesture(doubleTapMode, e.getX(), e.getY());
            	}
            	return true;
            }
            
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
            	Logger.logDebug(tag, "onSingleTapConfirmed");
            	
            	singleTapMode = SettingManager.getSingleTapMode(getContext());
            	handleGesture(singleTapMode, e.getX(), e.getY());
                return true;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
            	// A long press counts only with one finger down.
            	if (e.getPointerCount() == 1)
            	{
                	longPressMode = SettingManager.getLongPressMode(getContext());
                	handleGesture(longPressMode, e.getX(), e.getY());
            	}
            }
        });

        hintView = new TextView(getContext());
    }
    
    /**
     * When a controller exists and the UI is unlocked, the listener gets the mode first and
     * returning true consumes it. Otherwise the built-in switch runs, and any mode it does not
     * list does nothing. Modes 6 and 7 split at half the width: with a 1080-pixel-wide view, a tap
     * at x 700 goes forward or to the next file.
     */
    private void handleGesture(int mode, float x, float y)
    {
    	if (gestureCommandListener != null)
        {
        	if (getMediaController() != null && !getMediaController().isLockUI())
        	{
        		if (gestureCommandListener.onGestureCommand(mode))
        		{
        			return;
        		}
        	}
        }
    	
    	switch (mode) {
		case 2:
        	if (isPlaying())
        		pause();
        	else
        		start();
			break;
		case 7:
    		if (x > getWidth() / 2)
    			playNextFile();
    		else
    			playPrevFile();
			break;
		case 6:
			if (x > getWidth() / 2)
				doForward();
			else
				doBackward();
			break;
		case 3:
			if (getMediaController() != null && !getMediaController().isLockUI())
			{
				toggleScreen();
			}
			break;
		case 1:
	    	if (getMediaController() != null)
	    	{
	    		if (getMediaController().getVisibility() == View.VISIBLE)
	    			hideUI();
	    		else
	    			showUI();
	    	}
			break;
		case 8:
			setPlaybackRate(1.0);
			break;
		case 4:
			// Locks the UI if it is not already locked and shows the UI in either case.
			if (getMediaController() != null)
			{
				if (!getMediaController().isLockUI())
					getMediaController().lockUI();
				
				showUI();
			}
			break;
		}
    }

	/**
	 * The rootLayout margins give the top-left offset of the video inside this view.
	 */
	private Point getPos()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
		return new Point(params.leftMargin, params.topMargin);
	}
	
	/**
	 * Sets the requested offset and then keeps the video in view on each axis: content larger than
	 * the view keeps its margin between (view minus content) and 0, and smaller content is
	 * centered. With a 1080-pixel view and a 1620-pixel video, x 100 becomes 0 and x -700 becomes
	 * -540. The right and bottom margins are set so that the margins plus the size equal the view
	 * size.
	 */
	private void moveVideoView(int x, int y)
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
		params.leftMargin = x;
		params.topMargin = y;
		
		if (params.leftMargin > 0 && getWidth() < params.width)
			params.leftMargin = 0;
		else if (getWidth() > params.width)
			params.leftMargin = (getWidth() - params.width) / 2;
		else if (params.leftMargin < getWidth() - params.width)
			params.leftMargin = getWidth() - params.width;
		
		if (params.topMargin > 0 && getHeight() < params.height)
			params.topMargin = 0;
		else if (getHeight() > params.height)
			params.topMargin = (getHeight() - params.height) / 2 ;
		else if (params.topMargin < getHeight() - params.height)
			params.topMargin = getHeight() - params.height;
		
		params.rightMargin = getWidth() - (params.width + params.leftMargin);
		params.bottomMargin = getHeight() - (params.height + params.topMargin);
		
		// The surface view gets the same size as rootLayout so that the picture scales with it.
		if (surfaceView != null)
		{
			surfaceView.getLayoutParams().width = params.width;
			surfaceView.getLayoutParams().height = params.height;
			surfaceView.requestLayout();
		}
		rootLayout.requestLayout();
	}
	
	/**
	 * Handles a vertical swipe. The mode comes from the screen half and the finger count, and
	 * values come from the total travel since touchStart added to the start value, with upward
	 * movement counting as positive.
	 */
	void updateSwipe(boolean left, PointF point, boolean twoFingers)
	{
    	int dragMode = leftDragMode;
    	if (!left)
    		dragMode = rightDragMode;
    	
    	if (twoFingers)
    	{
    		if (left)
    			dragMode = twoFingerLeftDragMode;
    		else
    			dragMode = twoFingerRightDragMode;
    	}
		
		switch (dragMode) {
		case 1:
			// With a height of 1000, a start reading of 102 (0.4) and a 200-pixel upward drag, the
			// result is 0.6 and the value written is 153.
			float brightness = (touchStart.y - point.y) / getHeight() + (startBrightness / maxBrightness);
			if (brightness > 1.0f)
				brightness = 1.0f;
			if (brightness < 0.0f)
				brightness = 0.0f;
			float brightnessValue = brightness * maxBrightness;
			if (brightnessValue == 0)
				brightnessValue = 1;
			Util.setScreenBrightness(getContext(), (int)brightnessValue);
			AppSettings.getInstance(getContext()).setBrightness((int)brightnessValue);
			
			showBrightnessHint(brightness * 100.0f);
			break;
		case 2:
            // The system volume panel is shown only when Bluetooth A2DP audio or a wired headset
            // is on.
            int flag = 0;
            if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn())
            {
                flag = AudioManager.FLAG_SHOW_UI;
            }

            // With maxVolume 15, a start of 6 (0.4) and a 300-pixel upward drag on a
            // 1000-pixel-high view, the result is 0.7, the stream index set is 10, and the player
            // receives 0.7.
            double volume = (double)(touchStart.y - point.y) / getHeight() + (startVolume / maxVolume);
            if (volume < 0)
            	volume = 0;
            if (volume > 1)
            	volume = 1;
            
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxVolume * volume), flag);
            setStreamVolume(volume);
            showVolumeHint(100.0 * volume);
			break;
		case 3:
        	if (getDuration() <= 0)
        		return;
        	
        	if (!isSeekable())
        		return;
        	
           	// Playback is paused at most once per gesture, and pausedBySeek makes finger-up resume
           	// it.
           	if (isPlaying() && !pausedBySeek)
           	{
           		suspendPause();
           		pausedBySeek = true;
           	}
            if (!previewing)
            {
            	previewing = true;
            }
    		
         	
    		// Pixels per second of media, found the same way as for horizontal seeks; dragging
    		// down moves forward. With a height of 900 and a 600 s video, this is 900 / 180 = 5,
    		// so 100 pixels down seeks 20 s ahead.
    		double scale = (float)getHeight() / Math.min(maxSeekSpan, getDuration() / 1000);

    		double newPosition = (point.y - touchStart.y) / scale * 1000 + startPosition;
            if (newPosition > getDuration())
                    newPosition = getDuration();
            if (newPosition < 0)
                    newPosition = 0;
            seekTo(newPosition);
            // The hint shows the offset from the start position and then, in brackets, the new
            // absolute time.
            String seekText = String.format("%s\r\n[%s]", Util.timeToString(newPosition - startPosition), Util.timeToString(newPosition));
            if (newPosition - startPosition < 0)
                    showSeekHint(seekText, true);
            else
            	showSeekHint(seekText, false);
            if (getMediaController() != null)
            	getMediaController().setCurrentTime((int)newPosition);
			break;
		case 9:
			// Pan mode: a smaller axis stays centered, and a larger one moves by the finger delta,
			// limited to the range from (view minus content) to 0.
			float dx = point.x - touchStart.x;
			float dy = point.y - touchStart.y;
			float leftMargin = 0;
			float topMargin = 0;
			
			Point pos = getPos();
			float originMarginX = pos.x;
			float originMarginY = pos.y;
			
			if (rootLayout.getWidth() < getWidth())
				leftMargin = (getWidth() - rootLayout.getWidth()) / 2.0f;
			else
			{
				leftMargin = originMarginX + dx;
				if (leftMargin > 0)
					leftMargin = 0;
				if (leftMargin < getWidth() - rootLayout.getWidth())
					leftMargin = getWidth() - rootLayout.getWidth();
			}
			if (rootLayout.getHeight() < getHeight())
				topMargin = (getHeight() - rootLayout.getHeight()) / 2.0f;
			else
			{
				topMargin = originMarginY + dy;
				if (topMargin > 0)
					topMargin = 0;
				if (topMargin < getHeight() - rootLayout.getHeight())
					topMargin = getHeight() - rootLayout.getHeight();
			}
			moveVideoView((int)leftMargin, (int)topMargin);
			
			// Moving the reference point makes the next move's delta count only new travel,
			// because the margins already hold the earlier movement.
			touchStart = point;
			break;
		case 10:
			// Equals startRate + 4 × (upward travel / height), so a full-height drag changes the
			// rate by 4. Starting at 1.0, 125 pixels up on a 1000-pixel view gives 1.5 before the
			// 0.5 to 2.0 limit is applied.
			double rate = ((touchStart.y - point.y) / getHeight() + startRate / 4.0) * 4.0;
			if (rate < 0.5)
				rate = 0.5;
			if (rate > 2.0)
				rate = 2.0;
			// Round to one decimal; a fixed locale keeps the text parseable.
			setPlaybackRate(Float.valueOf(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(rate)).floatValue());
			break;
		// Resets the rate and ends the gesture phase, so later moves in the same gesture no longer
		// reach updateSwipe.
		case 11:
			setPlaybackRate(1.0);
			gestureState = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing touchStart makes a later finger-up do no swipe work until the next ACTION_DOWN sets
	 * a new start.
	 */
	void resetSwipeState(boolean left, PointF point) {
		WindowManager wm = ((Activity)getContext()).getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		touchStart = null;
		
		previewing = false;
	}

	/**
	 * For the continuous seek modes 3 and 4, ends the controller's preview; the drag itself only
	 * moved the controller's time and the hint, and no seekTo call is made here.
	 */
	void endHorizontalSwipe(PointF point, boolean twoFingers)
	{
		
		int horizontalMode = horizontalDragMode;
		if (twoFingers)
			horizontalMode = twoFingerHorizontalMode;
		
		switch (horizontalMode) {
		case 3:
		case 4:
    		if (getDuration() <= 0)
    			return;
    	
    		if (getMediaController() != null)
        	{
    			getMediaController().endPreview();
        	}
    		
			previewing = false;
			break;
		default:
			break;
		}
		
		touchStart = null;
		previewing = false;
	}
	
	/**
	 * Runs only on HONEYCOMB and later. Resizes rootLayout to the base size times the scale around
	 * the center of its current box, then keeps it in view the same way moveVideoView does. It
	 * returns early if the size already matches. A scale of 1 calls recalcLayout(false) instead of
	 * placing the box itself.
	 */
	private void applyScale(float scale)
	{
		Logger.logDebug(tag, "applyScale : " + scale);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
	    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
			if (params.height == (int)(baseHeight * scale) && params.width == (int)(baseWidth * scale))
				return;
			
			// The center is taken before the size changes so that the zoom stays anchored on what
			// was in the middle. With a 1280x720 base in a 1280x720 view, scale 1.5 gives
			// 1920x1080 and margins of -320 and -180.
			int centerX = params.leftMargin + params.width / 2;
			int centerY = params.topMargin + params.height / 2;
			params.height = (int)(baseHeight * scale);
			params.width = (int)(baseWidth * scale);
			
			
			if (scale == 1.0f)
			{
				if (surfaceView != null)
				{
					surfaceView.getLayoutParams().width = params.width;
					surfaceView.getLayoutParams().height = params.height;
					surfaceView.requestLayout();
				}
				rootLayout.requestLayout();
				recalcLayout(false);
				Logger.logInfo(tag, "applyScale");
				return;
			}
			
			if (getWidth() < params.width)
			{
				params.leftMargin = centerX - params.width / 2; 
				if (params.leftMargin < getWidth() - params.width)
					params.leftMargin = getWidth() - params.width;
				else if (params.leftMargin > 0)
					params.leftMargin = 0;
			}
			else if (getWidth() > params.width)
			{
				params.leftMargin = (getWidth() - params.width) / 2;
			}
			else if (params.leftMargin < getWidth() - params.width)
			{
				params.leftMargin = getWidth() - params.width;
			}
			
			
			if (getHeight() < params.height)
			{
				params.topMargin = centerY - params.height / 2;
				if (params.topMargin < getHeight() - params.height)
					params.topMargin = getHeight() - params.height;
				else if (params.topMargin > 0)
					params.topMargin = 0;
			}
			else if (getHeight() > params.height)
			{
				params.topMargin = (getHeight() - params.height) / 2 ;
			}
			else if (params.topMargin < getHeight() - params.height)
			{
				params.topMargin = getHeight() - params.height;
			}
			if (surfaceView != null)
			{
				surfaceView.getLayoutParams().width = params.width;
				surfaceView.getLayoutParams().height = params.height;
				surfaceView.requestLayout();
			}
			rootLayout.requestLayout();
			Logger.logDebug(tag, String.format("applyScale size : %d %d %d %d", getWidth(), getHeight(), params.width, params.height));
			Logger.logDebug(tag, String.format("applyScale margin : %d %d %d %d", params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
		}
	}
	
	
	/**
	 * Uses the backward icon for a negative offset and the forward icon otherwise.
	 */
	private void showSeekHint(String text, boolean backward)
	{
		if (gestureHint == null) {
			gestureHint = new GestureHintView(getContext());
			gestureHint.setDisplayTextColor(displayTextColor);
			addView(gestureHint);
		}

		hideHandler.removeMessages(0);
		gestureHint.showSeek(text, backward, backwardIconRes, forwardIconRes);
		hideHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Handles a horizontal swipe using the one-finger or two-finger horizontal mode. Brightness
	 * rises when dragging right, but volume rises when dragging left, because its formula
	 * subtracts the current x from the start x.
	 */
	void updateHorizontalSwipe(PointF point, boolean twoFingers) {
		
		int horizontalMode = horizontalDragMode;
		if (twoFingers)
			horizontalMode = twoFingerHorizontalMode;
		
		switch (horizontalMode) {
		case 1:
			float brightness = (point.x - touchStart.x) / getWidth() + (startBrightness / maxBrightness);
			if (brightness > 1.0f)
				brightness = 1.0f;
			if (brightness < 0.0f)
				brightness = 0.0f;
			float brightnessValue = brightness * maxBrightness;
			if (brightnessValue == 0)
				brightnessValue = 1;
			Util.setScreenBrightness(getContext(), (int)brightnessValue);
			AppSettings.getInstance(getContext()).setBrightness((int)brightnessValue);
			
			showBrightnessHint(brightness * 100.0f);
			break;
		case 2:
            int flag = 0;
            if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn())
            {
                flag = AudioManager.FLAG_SHOW_UI;
            }

            double volume = (touchStart.x - point.x) / getWidth() + (startVolume / maxVolume);
            if (volume < 0)
            	volume = 0;
            if (volume > 1)
            	volume = 1;
            
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxVolume * volume), flag);
            setStreamVolume(volume);
            showVolumeHint(100.0 * volume);
			break;
		case 3:
		case 4:
        	if (getDuration() <= 0)
        		return;
        	
        	if (!isSeekable())
        		return;
        	
        	// Pauses while playing on each move of a continuous seek, marking pausedBySeek for the
        	// resume on finger-up.
        	if (isPlaying())
        	{
                suspendPause();
                pausedBySeek = true;
        	}
            if (!previewing)
            {
    			Logger.logDebug(tag, "isCellular : " + Util.isCellular(getContext()));
    			Logger.logDebug(tag, "isWifi : " + Util.isWifi(getContext()));
        		
            	// Preview starts only with a controller, and on a cellular network only when
            	// allowCellularPreview is set; without it the drag still updates the time and the
            	// hint.
            	if (this.getMediaController() != null && (this.allowCellularPreview || !Util.isCellular(getContext())))
            	{
            		getMediaController().beginPreview();
            		previewing = true;
            	}
            }
    		
         	
    		double scale = (float)getWidth() / Math.min(maxSeekSpan, getDuration() / 1000);
    		double newPosition;
        	// Mode 3 seeks forward when dragging right; mode 4 reverses the direction.
        	if (horizontalMode == 3)
        		newPosition = (point.x - touchStart.x) / scale * 1000 + startPosition;
        	else
        		newPosition = (touchStart.x - point.x) / scale * 1000 + startPosition;
            
            if (newPosition > getDuration())
                    newPosition = getDuration();
            if (newPosition < 0)
                    newPosition = 0;
            
            
            String seekText = String.format("%s\r\n[%s]", Util.timeToString(newPosition - startPosition), Util.timeToString(newPosition));
            
        	if (newPosition - startPosition < 0)
                showSeekHint(seekText, true);
        	else
        		showSeekHint(seekText, false);
        	
        	if (getMediaController() != null)
        		getMediaController().setCurrentTime((int)newPosition);
			break;
		// One step per gesture: setting gestureState to 0 afterwards stops further moves until the
		// next touch. A drag spanning fewer than 10 seconds of the scale returns without acting;
		// with a 1800-pixel width and a 180 s span, that is anything under 100 pixels.
		case 5:
		case 6:
			if (!isSeekable())
				return;
			double newScale = (float)getWidth() / Math.min(maxSeekSpan, getDuration() / 1000);
			double widthPerSecond = (point.x - touchStart.x) / newScale;
			if (Math.abs(widthPerSecond) < 10)
				return;
			float forwardMillis = AppSettings.getInstance(getContext()).getFastForward() * 1000;
			float backwardMillis = AppSettings.getInstance(getContext()).getFastBackward() * 1000;
			double newPlayPosition;
        	// In mode 5, dragging right steps forward by the forward setting and dragging left
        	// steps back. Mode 6 reverses the directions.
        	if (horizontalMode == 5)
        	{
        		if (widthPerSecond > 0)
        			newPlayPosition = getCurrentPosition() + forwardMillis;
        		else
        			newPlayPosition = getCurrentPosition() - backwardMillis;
        	}
        	else
        	{
        		if (widthPerSecond > 0)
        			newPlayPosition = getCurrentPosition() - backwardMillis;
        		else
        			newPlayPosition = getCurrentPosition() + forwardMillis;
        	}
    		
            if (newPlayPosition > getDuration())
            	newPlayPosition = getDuration();
            if (newPlayPosition < 0)
            	newPlayPosition = 0;
            if (getMediaController() != null)
            	getMediaController().setCurrentTime((int)newPlayPosition);
			
            // With navigation setting 0, only the bound for the direction of travel is set to 0
            // and the other stays at Double.MAX_VALUE; any other setting sets both to 0.
            double backwardSeek = Double.MAX_VALUE;
            double forwardSeek = Double.MAX_VALUE;
            
            if (AppSettings.getInstance(getContext()).getNavigation() == 0)
            {
            	if ((newPlayPosition - startPosition) > 0)
            		forwardSeek = 0;
            	else if ((newPlayPosition - startPosition) < 0)
            		backwardSeek = 0;
            }
            else
            {
            	forwardSeek = 0;
            	backwardSeek = 0;
            }
            
            seekTo(newPlayPosition, forwardSeek, backwardSeek);
            
            gestureState = 0;
			break;
		// Mode 7 goes to the next file when dragging right; mode 8 reverses this. Both end the
		// gesture phase, so a drag changes the file only once.
		case 7:
			if (touchStart.x - point.x < 0)
				playNextFile();
			else
				playPrevFile();
			gestureState = 0;
			break;
		case 8:
			if (touchStart.x - point.x > 0)
				playNextFile();
			else
				playPrevFile();
			gestureState = 0;
			break;
			
		// Same pan as in updateSwipe, except that touchStart gets a copy of the point.
		case 9:
			PointF curPoint = new PointF(point.x, point.y);

			float dx = point.x - touchStart.x;
			float dy = point.y - touchStart.y;
			float leftMargin = 0;
			float topMargin = 0;
			
			Point pos = getPos();
			float originMarginX = pos.x;
			float originMarginY = pos.y;
			
			if (rootLayout.getWidth() < getWidth())
				leftMargin = (getWidth() - rootLayout.getWidth()) / 2.0f;
			else
			{
				leftMargin = originMarginX + dx;
				if (leftMargin > 0)
					leftMargin = 0;
				if (leftMargin < getWidth() - rootLayout.getWidth())
					leftMargin = getWidth() - rootLayout.getWidth();
			}
			if (rootLayout.getHeight() < getHeight())
				topMargin = (getHeight() - rootLayout.getHeight()) / 2.0f;
			else
			{
				topMargin = originMarginY + dy;
				if (topMargin > 0)
					topMargin = 0;
				if (topMargin < getHeight() - rootLayout.getHeight())
					topMargin = getHeight() - rootLayout.getHeight();
			}
			moveVideoView((int)leftMargin, (int)topMargin);
			
			touchStart = curPoint;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Steps back by the configured seconds, stopping at 0: at 4000 ms with a 10 s step, the new
	 * position is 0.
	 */
	@Override
	public void doBackward() {
		double newPosition = 0.0;
		double backwardMillis = AppSettings.getInstance(getContext()).getFastBackward() * 1000.0f;
		double currentPosition = getCurrentPosition();
		if (!(currentPosition - backwardMillis < 0.0))
			newPosition = currentPosition - backwardMillis;
		seekTo((int)newPosition);
		showSeekHint(String.format("%s\r\n[%s]", Util.timeToString(newPosition - currentPosition), Util.timeToString(newPosition)), true);
		if (getMediaController() != null)
			getMediaController().setCurrentTime((int)newPosition);
	}
	
	@Override
	public void doForward() {
		double forwardMillis = AppSettings.getInstance(getContext()).getFastForward() * 1000.0f;
		double currentPosition = getCurrentPosition();
		double newPosition;
		// A step that would pass the end lands 5 s before the end instead, but never behind the
		// current position. For example, with a
		// 60000 ms duration at 55000 ms and a 10 s step, the new position is 55000.
		if (currentPosition + forwardMillis > getDuration())
			newPosition = Math.max(currentPosition, getDuration() - 5000.0);
		else
			newPosition = forwardMillis + currentPosition;
		seekTo((int)newPosition);
		showSeekHint(String.format("%s\r\n[%s]", Util.timeToString(newPosition - currentPosition), Util.timeToString(newPosition)), false);
		if (getMediaController() != null)
			getMediaController().setCurrentTime((int)newPosition);
	}
	
	/**
	 * With a normal stream it lowers the index by 1, and the ratio becomes newVolume / maxVolume:
	 * with maxVolume 15 and index 6, the index becomes 5 and the hint shows 33.3. With a fixed
	 * volume, step is 0.01, so the ratio equals the player volume lowered by 0.05, for example 0.5
	 * becomes 0.45.
	 */
	@Override
	public void doVolumeDown() {
		double volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		double step = maxVolume / 100.0f;
		boolean fixedVolume;
		// With a fixed system volume only the player volume is changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed())
		{
			volume = getMediaPlayer().getVolume();
			fixedVolume = true;
			step = 0.01;
		}
		else
		{
			fixedVolume = false;
		}
		double newVolume;
		if (!fixedVolume)
			newVolume = volume - 1.0;
		else
			newVolume = volume - 0.05f;
		if (newVolume < 0.0)
			newVolume = 0.0;
		double ratio = newVolume / step / 100.0;
		if (ratio < 0.0)
			ratio = 0.0;
		if (ratio > 1.0)
			ratio = 1.0;
		if (!fixedVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVolume, (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) ? AudioManager.FLAG_SHOW_UI : 0);
		else
			setVolume(ratio);
		double percent = 100.0 * ratio;
		// The 0 to 1 ratio is recorded for the player in both branches, so later swipes and hints
		// start from it.
		setStreamVolume(ratio);
		showVolumeHint(percent);
	}
	
	/**
	 * Mirror of doVolumeDown; the cap at maxVolume keeps the index in range, and with a fixed
	 * volume maxVolume is 1, so the player volume stops at 1.0.
	 */
	@Override
	public void doVolumeUp() {
		double volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		double step = maxVolume / 100.0f;
		boolean fixedVolume;
		// With a fixed system volume only the player volume is changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed())
		{
			volume = getMediaPlayer().getVolume();
			fixedVolume = true;
			step = 0.01;
		}
		else
		{
			fixedVolume = false;
		}
		double newVolume;
		if (!fixedVolume)
			newVolume = volume + 1.0;
		else
			newVolume = volume + 0.05f;
		if (newVolume > maxVolume)
			newVolume = maxVolume;
		double ratio = newVolume / step / 100.0;
		if (ratio < 0.0)
			ratio = 0.0;
		if (ratio > 1.0)
			ratio = 1.0;
		if (!fixedVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVolume, (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) ? AudioManager.FLAG_SHOW_UI : 0);
		else
			setVolume(ratio);
		double percent = 100.0 * ratio;
		setStreamVolume(ratio);
		showVolumeHint(percent);
	}
	
    /**
     * Stores the new base size and posts applyScale, so the current zoom is reapplied to the new
     * size after this callback returns.
     */
    @Override
    protected void onVideoSizeChanged(int width, int height,
    		boolean uiCallback) {
    	super.onVideoSizeChanged(width, height, uiCallback);
    	baseHeight = height;
    	baseWidth = width;
    	hideHandler.post(new Runnable() {
			
			@Override
			public void run() {
				applyScale(zoomScale);
			}
		});
    	
    }
    
    /**
     * Closes the open setting popups on one particular info code and otherwise only passes the
     * event to the superclass.
     */
    @Override
	protected void onInfo(MediaPlayer mp, int what, int extra) {
		super.onInfo(mp, what, extra);
		switch (what) {
		case 268435475:
			releaseSettingViews();
			break;
		}
	}

	/**
	 * Every event goes to the superclass and to both tap detectors first, so taps still work while
	 * the UI is locked; swipes and pinch zoom are skipped when locked. Pinch zoom needs
	 * zoomEnabled, HONEYCOMB or later, and media type 1.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
 
        gestureDetector.onTouchEvent(event);
        gestureHelper.onTouchEvent(event);
        
        if (getMediaController() != null)
        {
        	if (getMediaController() != null && getMediaController().isLockUI())
        		return true;
        }
        
        if (zoomEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getMediaType() == 1)
        	scaleDetector.onTouchEvent(event);
        
        WindowManager wm = ((Activity)getContext()).getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
            	// A second finger starts a two-finger gesture only if no one-finger swipe has been
            	// chosen yet, and touchStart moves to the midpoint of the two fingers.
            	if (!seekSwipe && !volumeSwipe && !brightnessSwipe)
            	{
            		gestureState = 2;
	                if (event.getPointerCount() == 2)
	        		{
	        			touchStart = new PointF(event.getX(0), event.getY(0));
	        			float x = (event.getX(0)+event.getX(1))/2.0f;
	        			float y = (event.getY(0)+event.getY(1))/2.0f;
	        			midPoint = new PointF(x, y);
	        			touchStart = midPoint;
	        		}
            	}
                break;
            case MotionEvent.ACTION_MOVE:
            	// Two-finger moves are tracked by their midpoint and handled only in phase 2, so a
            	// pinch that reached phase 3 no longer drives swipes.
            	if (event.getPointerCount() == 2)
	        	{
            		float midX2 = (event.getX(0) + event.getX(1))/2.0f;
            		float midY2 = (event.getY(0) + event.getY(1))/2.0f;
            		PointF ptMid2 = new PointF(midX2, midY2);
            		if (gestureState == 2)
            		{
            			double deltaX = Math.abs(touchStart.x - ptMid2.x);
            			double deltaY = Math.abs(touchStart.y - ptMid2.y);
	        			if (gestureStart)
	        			{
	        				// The larger axis decides the swipe, and it must exceed
	        				// swipeThreshold; a horizontal winner becomes a seek swipe. Both paths
	        				// still record which half the touch began on.
	        				if (deltaX < deltaY)
	        				{
	        					if (deltaY < swipeThreshold)
	        						return true;
	        				}
	        				else
	        				{
	        					if (deltaX < swipeThreshold)
	        						return true;
	        					seekSwipe = true;
	        				}
	        				// Start values are captured only once, when the swipe is decided, so
	        				// the mode formulas measure from this moment.
	        				startVolume        = getCurrentSwipeVolume();
	        				startRate 		   = getPlaybackRate();
	        				startBrightness  = Util.getScreenBrightness(this.getContext());
	        				Logger.logDebug(tag, "StartBrightness " + startBrightness);
	                        if (touchStart.x > this.getWidth() / 2)
	                        {
	                                volumeSwipe = true;
	                                brightnessSwipe = false;
	                        }
	                        else
	                        {
	                                volumeSwipe = false;
	                                brightnessSwipe = true;
	                        }
	        				gestureStart = false;
	        			}
	                    if (!seekSwipe)
	                    {
	                            if (volumeSwipe)
	                            {
	                            	// A right-half two-finger swipe uses twoFingerRightDragMode
	                            	// and a left-half one uses twoFingerLeftDragMode.
	                            	updateSwipe(false, ptMid2, true);
	                            }
	                            else
	                            {
	                            	updateSwipe(true, ptMid2, true);
	                            }
	                    }
	                    else
	                    {
	                    	updateHorizontalSwipe(ptMid2, true);
	                    }
            		}
	        	}
            	else if (touchStart != null && gestureState == 1)
                {
                	// The one-finger path needs phase 1 and a start point, so a touch ignored at
                	// ACTION_DOWN or already reset makes no swipe.
                	double deltaX = Math.abs(touchStart.x - event.getX());
                	double deltaY = Math.abs(touchStart.y - event.getY());
                	if (gestureStart)
        			{
                		if (deltaX < deltaY)
                		{
                			if (deltaY < swipeThreshold)
                				return true;
                		}
                		else
                		{
                			if (deltaX < swipeThreshold)
                				return true;
                			seekSwipe = true;
                		}
        				startVolume        = getCurrentSwipeVolume();
    	                initialVolume	   = startVolume;
    	                startRate		   = getPlaybackRate();
    	                startBrightness  = Util.getScreenBrightness(this.getContext());
    	                
    	                Logger.logDebug(tag, "StartBrightness " + startBrightness);
    	                if (touchStart.x > this.getWidth() / 2)
    	                {
    	                        volumeSwipe = true;
    	                        brightnessSwipe = false;
    	                }
    	                else
    	                {
    	                        volumeSwipe = false;
    	                        brightnessSwipe = true;
    	                }
    	                gestureStart = false;
        			}
                    if (!seekSwipe)
                    {
                            if (volumeSwipe)
                            {
                            	updateSwipe(false, new PointF(event.getX(), event.getY()), false);
                            }
                            else
                            {
                            	updateSwipe(true, new PointF(event.getX(), event.getY()), false);
                            }
                    }
                    else
                    {
                    	updateHorizontalSwipe(new PointF(event.getX(), event.getY()), false);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Touches on the visible status bar are ignored.
                if (getStatusBarMode() != 0 || event.getY(0) >= VideoView.getStatusBarHeight(getContext()))
                {
                	// Starts a one-finger gesture and clears every per-gesture flag, so nothing
                	// carries over from the previous touch.
                	gestureState = 1;
                	touchStart = new PointF(event.getX(), event.getY());
                	startPosition = getCurrentPosition();
                	gestureStart = true;
                	seekSwipe = false;
        			volumeSwipe = false;
        			brightnessSwipe = false;		                			
        			pausedBySeek = false;		
                }
                
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            	
            	// For ACTION_POINTER_UP the pointer count still includes the finger being lifted,
            	// so a count of 2 means a two-finger gesture is ending.
            	if (event.getPointerCount() == 2)
            	{
            		if (gestureState == 2)
            		{
	            		float midX2 = (event.getX(0) + event.getX(1))/2.0f;
	            		float midY2 = (event.getY(0) + event.getY(1))/2.0f;
	            		PointF ptMid2 = new PointF(midX2, midY2);	            		
	            		
	            		if (seekSwipe)
	            		{
	            			endHorizontalSwipe(ptMid2, true);
	            		}
	            		else if (brightnessSwipe)
	            		{
	            			resetSwipeState(true, ptMid2);
	            		}
	            		else if (volumeSwipe)
	            		{
	            			resetSwipeState(false, ptMid2);
	            		}
		    			
		    			// Playback resumes only if this gesture paused it for seeking.
		    			if (pausedBySeek)
		    			{
		    				suspendResume();
		    			}
            		}
	    			
            	}
            	else
            	{
                	// Without a start point no one-finger swipe was running, so there is nothing
                	// to end.
                	if (touchStart == null)
                		break;
                	
                	if (seekSwipe)
            		{
            			endHorizontalSwipe(new PointF(event.getX(), event.getY()), false);
            		}
            		else if (brightnessSwipe)
            		{
            			resetSwipeState(true, new PointF(event.getX(), event.getY()));
            		}
            		else if (volumeSwipe)
            		{
            			resetSwipeState(false, new PointF(event.getX(), event.getY()));
            		}
	    			
	    			if (pausedBySeek)
	    			{
	    				suspendResume();
	    			}
            	}
                // Every finger-up resets the phase, so a new gesture needs a new ACTION_DOWN.
                gestureState = 0;
        }
        return true;
    }


	/**
	 * onStart and onStop register and unregister the remote control component and should be called
	 * as a pair.
	 */
	public void onStart()
	{
		registerRemoteControl();
	}
	
	
	public void onStop()
	{
		unregisterRemoteControl();
	}

	/**
	 * When the reflective call fails inside the invoked method, the cause is rethrown directly if
	 * it is a RuntimeException or an Error, and wrapped otherwise; an access failure is only
	 * printed.
	 */
	private void registerRemoteControl()
	{
        try {
            if (registerMethod != null)
            {
            	registerMethod.invoke(audioManager, remoteComponent);
            }
        } catch (InvocationTargetException ite) {
            /* unpack original exception when possible */
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                /* unexpected checked exception; wrap and re-throw */
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            ie.printStackTrace();
        }
	}
	
	/**
	 * Mirror of registerRemoteControl with the same exception handling.
	 */
	private void unregisterRemoteControl()
	{
        try {
            if (unregisterMethod != null) {
            	unregisterMethod.invoke(audioManager, remoteComponent);
            }
        } catch (InvocationTargetException ite) {
            /* unpack original exception when possible */
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                /* unexpected checked exception; wrap and re-throw */
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
	}

	/**
	 * The zoom is reset before the superclass switches screens, so the new layout starts unzoomed.
	 */
	@Override
	public void toggleScreen() {
		zoomScale = 1.f;
		applyScale(zoomScale);
		super.toggleScreen();
	}

	/**
	 * The controller must not be null, because a lock listener is attached to it at once. Locking
	 * disables the subtitle view and, in full screen on ICE_CREAM_SANDWICH or later, hides the
	 * system bars: tablets before KITKAT get a stable full-screen layout, and all others hide the
	 * navigation bar in immersive mode. Unlocking re-enables subtitles and shows the UI.
	 */
	@Override
	public void setMediaController(IMediaController controller) {
		super.setMediaController(controller);
		controller.setOnLockListener(new IMediaController.OnLockListener() {
			
			@Override
			public void onLock(boolean lock) {
				if (lock)
				{
					getSubtitleView().setEnabled(false);
					if (isFullScreen())
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Util.isTabletDevice(NPlayervideoViewV2.this.getContext()))
							{
			        			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
							}
							else
							{
								setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
							}
							if(isShowUI())
								recalcLayout(false);
						}
					}
				}
				else
				{
					getSubtitleView().setEnabled(true);
					showUI();
				}
			}
		});
	}

	
	/**
	 * Only logs the received action, with an extra log line for media-button intents; as an inner
	 * class it uses the outer view's tag.
	 */
	public class RemoteControlReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Logger.logDebug(tag, "RemoteControlReceiver : " + intent.getAction());
	        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
	        	Logger.logDebug(tag, "Intent.ACTION_MEDIA_BUTTON");
	        }
	    }
	}

	/**
	 * Changes zoom for this view and also saves the choice, so views built later read it in
	 * initSettings.
	 */
	public void setZoomInOutEnable(boolean isEnable) {
		zoomEnabled = isEnable;
		SettingManager.setVideoScalable(getContext(), isEnable?1:0);
	}
	
    /**
     * Turns pinch gestures into zoomScale changes once the pinch passes a small threshold;
     * onScaleBegin snapshots the zoom for each new pinch.
     */
    private class ScaleListener
	        extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	
    	private float scaleFactorAccum = 1.f;
    	private float scaleStart;
    	private int scaleStartPercent;
    	
    	/**
    	 * Moves scaleStart toward zoomScale in 0.01 steps, applying and showing each step and
    	 * reposting itself until the two are within 0.01, then sets them equal.
    	 */
    	private Runnable scaleAnimator = new Runnable() {
			
			@Override
			public void run() {
				Logger.logDebug(tag, "onScale - " + scaleStart + " / " + zoomScale + " " + Math.abs(zoomScale - scaleStart));
				if (scaleStart > zoomScale)
					scaleStart -= 0.01f;
				else
					scaleStart += 0.01f;
				if (Math.abs(zoomScale - scaleStart) > 0.01f)
				{
					applyScale(scaleStart);
					Logger.logDebug(tag, "onScale :" + scaleStart + " / " + zoomScale);
					showZoomHint(scaleStart);
					post(scaleAnimator);
				}
				else
				{
					scaleStart = zoomScale;
				}
				
			}
		};
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {  
        	// A pinch is ignored while any swipe is active or in phase 4.
        	if (seekSwipe || volumeSwipe || brightnessSwipe || gestureState == 4)
        		return true;
        	
        	// Zooming starts only after the pinch passes a small threshold.
        	if (gestureState != 3) 
        	{
        		// Scale factors are multiplied together until they differ from 1 by more than 0.1:
        		// 1.05 × 1.06 = 1.113 starts the zoom. Phase 3 then also blocks two-finger swipe
        		// moves.
        		scaleFactorAccum *= detector.getScaleFactor();
        		if (!(Math.abs(1.0f - scaleFactorAccum) > 0.1f))
        			return true;
        		gestureState  = 3;
        	}
        	
        	Logger.logDebug(tag, "onScale start : " + (Math.abs(zoomScale - scaleStart) < 0.01f));
            // The zoom is multiplicative, so a factor of 1.2 applied to 1.5 gives 1.8, and the
            // result is kept between 0.1 and 3.
            zoomScale *= detector.getScaleFactor();
                // Don't let the object get too small or too large.
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 3.0f));

    		applyScale(zoomScale);
            showZoomHint(zoomScale);
        	
            return true;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
        	// Each new pinch restarts the threshold count and records the zoom it started from.
        	scaleFactorAccum = 1.0f;
        	scaleStart = zoomScale;
        	scaleStartPercent = (int)(zoomScale * 100);
        	return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Callbacks for the start and end of a seek touch, each given this view.
     */
    public interface OnSeekChangeListener {
        void onSeekEndTouch(NPlayervideoViewV2 view);

        void onSeekStartTouch(NPlayervideoViewV2 view);
    }

    /**
     * Returning true means the command was handled, and handleGesture skips its built-in action
     * for that mode.
     */
    public interface OnGestureCommandListener {
        boolean onGestureCommand(int command);
    }
}
