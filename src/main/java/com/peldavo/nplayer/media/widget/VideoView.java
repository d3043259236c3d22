/*
 * Hosts a player and every view layered over it: a SurfaceView or TextureView for video, bitmap
 * and text subtitles, lyrics, artwork, a progress spinner, a watermark and a short-lived text
 * overlay. It also drives the media controller and the system bars. A playback request goes
 * through setMediaPlayerList or a play method, which may ask an OnPrepareListener to accept the
 * item, then stopPlayback, then play. play registers subtitle sources and calls setVideoPath,
 * which builds a player through initMediaPlayer when none exists, attaches a surface, sets the
 * source and calls prepareAsync. Player callbacks update the child views and are forwarded to the
 * outside listeners held in fields. mediaPlayer is null between stopPlayback and the next
 * initMediaPlayer, so most delegates check it first. uiVisible, the auto-hide handler and
 * statusBarMode together decide what showUI and hideUI do to the controller and the window.
 */
package com.peldavo.nplayer.media.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.common.widget.NTextView;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data.AppSettings;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.res.ColorRes;
import com.peldavo.nplayer.res.Dimen;
import com.peldavo.nplayer.res.DrawableRes;
import com.peldavo.nplayer.res.StringRes;
import com.peldavo.nplayer.res.StyleableRes;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.Subtitle;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.net.CastRoute;
import com.peldavo.nplayer.net.NetworkDevice;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the controller-facing interfaces mostly by delegating to mediaPlayer. While no player
 * exists, most delegates do nothing or return a default such as null, -1, 0 or false; the
 * scrubbing, TTS, lyrics-availability and isLooping calls do not check and need a player.
 */
public class VideoView extends FrameLayout implements IMediaController.MediaPlayerControl, IMediaController.ABRepeatControl, IMediaController.HardwareDecoderControl, IVideoViewControl {
	/**
	 * Position names read from the watermark settings JSON; toWMOptions turns each value string
	 * into the integer option handed to WaterMarkView.
	 */
	private enum WaterMarkPosition {
		TopLeft("TopLeft"),
		TopRight("TopRight"),
		BottomLeft("BottomLeft"),
		BottomRight("BottomRight"),
		Center("Center"),
		RandomInRegion1("RandomInRegion1"),
		RandomInRegion2("RandomInRegion2"),
		RandomInRegion3("RandomInRegion3"),
		RandomInRegion4("RandomInRegion4"),
		RandomInRegion5("RandomInRegion5"),
		RandomInRegion6("RandomInRegion6"),
		RandomInRegionAll("RandomInRegionAll"),
		;
		private String value;

		WaterMarkPosition(String value) {
			this.value = value;
		}

		public String getValue(){
			return value;
		}
	}

	/**
	 * Values of subtitleLayoutType: setSubtitleLayoutType builds a SubtitleWebViewLayout for 0 and
	 * a SubtitleTextLayout for 1.
	 */
	public static final int SUBTITLE_LAYER_TYPE_WEBVIEW = 0;
	public static final int SUBTITLE_LAYER_TYPE_TEXTVIEW = 1;
	/**
	 * Values of statusBarMode, applied by setStatusBarMode, showUI and hideUI; isFullScreen is
	 * true for the first two and false for SHOW.
	 */
	public static final int STATUS_BAR_MODE_GONE = 0;
	public static final int STATUS_BAR_MODE_OVERLAY = 1;
	public static final int STATUS_BAR_MODE_SHOW = 2;

	public static final float MAX_PLAYBACK_RATE = 2.0f;
	public static final float MIN_PLAYBACK_RATE = 0.5f;

	/**
	 * Notification names used with NotificationCenter: init registers HideUIObserver under the
	 * first one, and the audio and video stream-changed callbacks post the last two with the new
	 * stream index boxed as an Integer.
	 */
	public static final String ON_UPATE_HIDE_UI_TIME = "onUpdateHideUITime";
	public static final String ON_SHOW_LYRICS = "onShowLyrics";
	public static final String ON_VIDEO_STREAM_CHANGED = "onVideoStreamIndexChange";
	public static final String ON_AUDIO_STREAM_CHANGED = "onAudioStreamIndexChange";

	/**
	 * Container for the video surface, bitmap subtitles, artwork and watermark; setResizeVideo
	 * sizes and centers it, so everything inside follows the displayed video area.
	 */
	protected FrameLayout rootLayout;
	private MediaPlayer mediaPlayer;
	protected SurfaceView surfaceView;
	protected TextureView textureView;
	/**
	 * Wraps the TextureView's SurfaceTexture; set when the texture becomes available and set back
	 * to null by stopPlayback on the TextureView path.
	 */
	private Surface surface;	
	private MediaPlayerPlayList playList;
	private IMediaController mediaController;
	protected String videoPath;
	private ISubtitleLayout subtitleLayout;
	private BitmapSubtitleView bitmapSubtitleView;
	private NTextView lyricsView;
	/**
	 * Finger span when the current pinch on the lyrics began; 0 means no baseline yet, and
	 * reiszeSubtitle captures one on the next two-finger move.
	 */
	private double savedDistance = 0;
	private String audioRenderer = "AudioTrack";
	/**
	 * Lyrics text size as a fraction of this view's width; 0.035 on a 1000 px wide view gives 35
	 * px text.
	 */
	private double textSizeRatio = 0.035;
	/**
	 * Non-null while an error dialog built here is up; the error handler returns early while it is
	 * set, so a burst of errors produces one dialog.
	 */
	private AlertDialog.Builder dialogBuilder;	
	private WaterMarkView waterMarkView;

	/**
	 * Runs after the auto-hide delay: it re-arms the delay while the controller refuses to hide or
	 * the hosting Activity's window has no focus, and hides the UI otherwise.
	 */
	private Runnable hideUIRunnable = new Runnable(){
		@Override
		public void run() {
			if (mediaController != null && !mediaController.isPossibleHideUI()) {
				updateHideUITime();
			}
			else if (getContext() instanceof Activity && !hasWindowFocus()) {
				updateHideUITime();
			}
			else {
				hideUI();
			}
		}	
	};
	/**
	 * Applies the same check to any message it receives. close removes message 1 and the runnable
	 * and then sets the handler to null, after which updateHideUITime and the timer step of hideUI
	 * do nothing.
	 */
	private Handler hideUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (mediaController != null && !mediaController.isPossibleHideUI()) {
				updateHideUITime();
			}
			else if (getContext() instanceof Activity && !hasWindowFocus()) {
				updateHideUITime();
			}
			else {
				hideUI();
			}
		}
	};
	/**
	 * Carries playTimeTimer ticks, which run on the Timer's own thread, over to the thread this
	 * handler was created on, where playTimeView is updated.
	 */
	private Handler timerHandler = new Handler();
	private double savedTextSize;

	/**
	 * Long-lived TextureView listener. The one-shot listener built in setVideoPath opens the
	 * source on the first surface and then swaps to this one, so later surfaces only rebind the
	 * player.
	 */
	private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			surface = new Surface(surfaceTexture);
			if (mediaPlayer != null) {
				mediaPlayer.setSurface(surface);
			}
		}

		// Returning true lets the TextureView release the SurfaceTexture; the Surface wrapping it
		// is released here.
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			// The Surface may be null if the texture is destroyed after stopPlayback dropped it.
			if (surface != null) {
				surface.release();
			}
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			// The player is given the new size together with the same Surface object.
			if (mediaPlayer != null) {
				mediaPlayer.setSurfaceChanged(surface, width, height);
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		}
	};
	private ProgressBar progressBar;
	private Timer playTimeTimer;
	/**
	 * Writes "position/duration" as player time strings; both parts read from getCurrentPosition
	 * and getDuration, which give 0 while no player exists.
	 */
	private Runnable updateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			String str = String.format("%s/%s", Util.timeToPlayerString(getCurrentPosition()), Util.timeToPlayerString(getDuration()));
			playTimeView.setText(str);
		}
	};

	private HideUIObserver hideUIObserver;

	private TextView playTimeView;
	private ImageView artworkView;
	/**
	 * Written by the capture thread and polled in a loop by capture(); volatile so the polling
	 * thread sees the write.
	 */
	private volatile boolean captureDone = false;
	private Bitmap captureBitmap = null;
	private boolean showPlayTimeFlag = false;
	private OnSubtitlePositionChangedListener onSubtitlePositionChangedListener;
	private OnSubtitleFontSizeChangedListener onSubtitleFontSizeChangedListener;

	private WindowInsets windowInsets;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
	private MediaPlayer.OnSubtitleDownloadListener onSubtitleDownloadListener;
	private MediaPlayer.OnVideoDecoderChangedListener onVideoDecoderChangedListener;
	private MediaPlayer.OnAudioStreamChangedListener onAudioStreamChangedListener;
	private MediaPlayer.OnVideoStreamChangedListener onVideoStreamChangedListener;
	private OnSubtitleTrackSelectedListener onSubtitleTrackSelectedListener;
	private OnVideoMirrorChangedListener onVideoMirrorChangedListener;
	private OnSubtitleShowChangedListener onSubtitleShowChangedListener;
	private OnScalingModeChangedListener onScalingModeChangedListener;
	private OnShowUIListener onShowUIListener;
	private OnShowLyricsListener onShowLyricsListener;
	private OnPrepareListener onPrepareListener;

	/**
	 * Looping choice carried across players: stopPlayback copies the old player's flag here, and
	 * initMediaPlayer applies it to the next player.
	 */
	private boolean looping = false;
	private int statusBarMode = STATUS_BAR_MODE_GONE;

	/**
	 * Forced aspect ratio; setScalingMode ignores it unless both parts are above 0, and
	 * initMediaPlayer resets both to 0 for each new player.
	 */
	private double aspectRatioWidth = 0;
	private double aspectRatioHeight = 0;
	private OnAspectRatioChagnedListener onAspectRatioChangedListener;
	/**
	 * Besides removing the text overlay on TEXT_OVERLAY, this handler runs posted resizes, error
	 * dialogs, layout passes and playlist restarts, all of which stopPlayback drops through
	 * removeCallbacksAndMessages.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (TEXT_OVERLAY == msg.what) {
				if (textOverlay != null) {
					removeView(textOverlay);
					textOverlay = null;
				}
			}
		}
	};
	private OnSubtitleLongPressedListener onSubtitleLongPressedListener;
	protected double playbackRate;

	/**
	 * Message id that removes textOverlay; setText schedules it 2000 ms ahead and clearText sends
	 * it at once.
	 */
	private static final int TEXT_OVERLAY = 0x1000;
	private MediaPlayerItem currentItem;

	private TextView textOverlay;
	/**
	 * 1 fits the video inside the view, 2 fills one axis and lets the other overflow, 3 stretches
	 * to the view; toggleScreen cycles 1 to 3 to 2 and back to 1.
	 */
	private int scalingMode = 1;
	/**
	 * 0 and 1 build a local player of that type, 2 and 3 build one bound to upnpDevice; 1 falls
	 * back to 0 when the SDK reports that only the embedded player is supported.
	 */
	private int decoderType = 1;
	private NetworkDevice upnpDevice = null;
	private OnDecoderTypeChangeListener onDecoderTypeChangeListener;
	/**
	 * Set by setDecoderType while a player exists; the next onPrepared clears it, hides the
	 * progress bar and reports the end of the change.
	 */
	private boolean decoderChanging = false;
	private boolean showLyrics = true;
	private boolean uiVisible;
	private boolean touchConsumed = false;
	/**
	 * The plain ScrollingMovementMethod created first; the lyrics touch handler restores it for
	 * lyrics taller than this view and removes scrolling for shorter ones.
	 */
	private MovementMethod savedMovementMethod = null;
	private String subtitleCharset;
	/**
	 * Chooses SurfaceView over TextureView: true from the one-argument constructor, the flag from
	 * the boolean constructor, or the useSurfaceView attribute (default false) from XML.
	 */
	private boolean useSurfaceView = true;
	private int subtitleLayoutType;
	private boolean showSubtitle = true;
	private boolean multiWindowMode = false;
	/**
	 * Controller child that had focus when hideUI last ran, kept so callers can restore focus.
	 */
	private View lastFocusChildView = null;
	/**
	 * Last playback-state info code handled: the info listener stores 268435473 when it starts the
	 * play-time timer and 268435474 for both 268435474 and 268435475.
	 */
	private int playbackState = 268435475;
	private boolean seekable;
	/**
	 * Whether a seek gesture may preview over cellular data.
	 */
	protected boolean allowCellularPreview = false;

	/**
	 * Track selection calls are ignored while no player exists.
	 */
	@Override
	public void selectAudioTrack(int index) {
		if (getMediaPlayer() != null) {
			getMediaPlayer().selectAudioTrack(index);
		}
	}

	@Override
	public void selectVideoTrack(int index) {
		if (getMediaPlayer() != null) {
			getMediaPlayer().selectVideoTrack(index);
		}
	}

	@Override
	public void selectTrack(int index) {
		if (getMediaPlayer() != null) {
			getMediaPlayer().selectTrack(index);
		}
	}

	@Override
	public void deselectTrack(int index) {
		if (getMediaPlayer() != null) {
			getMediaPlayer().deselectTrack(index);
		}
	}
	
	@Override
	public void selectSubtitleTrack(int index, boolean includeExkSubtitle) {
		if (getMediaPlayer() != null) {
			getMediaPlayer().selectSubtitleTrack(index, includeExkSubtitle);
		}
	}

	/**
	 * Returns null rather than an empty list when there is no player.
	 */
	@Override
	public ArrayList<TrackInfo> getSubtitleTrackInfos() {
		if (getMediaPlayer() != null) {
			return getMediaPlayer().getSubtitleTrackInfos();
		}
		return null;
	}

	@Override
	public ArrayList<TrackInfo> getTrackInfos() {
		if (getMediaPlayer() != null) {
			return getMediaPlayer().getTrackInfo();
		}
		return null;
	}

	/**
	 * -1 when there is no player.
	 */
	@Override
	public int getSelectedTrack(int trackType) {
		return getMediaPlayer() != null ? getMediaPlayer().getSelectedTrack(trackType) : -1;
	}

	/**
	 * Plays item when playList contains it, and otherwise advances the list with next() and plays
	 * that; nothing happens without a list or when next() gives null.
	 */
	public void play(MediaPlayerItem item) {	
		if (playList == null) {
			return;
		}
		if (playList.indexOfItem(item) != -1) {
			playList.setCurrentItem(item);
		} else {
			item = playList.next();
		}
		if (item == null) {
			return;
		}

		// The old player is released before anything else, so the first addTimedTextSource below
		// builds a fresh player through initMediaPlayer and the subtitle sources attach to it
		// rather than to the released one.
		stopPlayback();
		currentItem = item;
		// Both subtitle lists are registered on the new player before setVideoPath opens the
		// source.
		List<?> subtitles = item.getSubtitles();
		if (subtitles != null) {
			for (int i=0, size=subtitles.size(); i<size; ++i) {
				SubtitleInfo subtitle = (SubtitleInfo) subtitles.get(i);
				addTimedTextSource(subtitle.getPath(), subtitle.getLanguage(), subtitle.getMimeType());
			}
		}

		List<SubtitleInfo> subtitles2 = item.getExtSubtitles();
		if (subtitles2 != null) {
			for (int i=0, size=subtitles2.size(); i<size; ++i) {
				SubtitleInfo subtitle = subtitles2.get(i);
				addTimedTextSource(subtitle.getPath(), subtitle.getLanguage(), subtitle.getMimeType());
			}
		}

		// Failures from setVideoPath are printed and swallowed; the view keeps whatever surface
		// and player it had built up to that point.
		try {
			setVideoPath(item.getUrl());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Logger.logError("VideoView", "setVideoPath(mIsTryDecoderChange=" + decoderChanging + ") : ");
	}

	/**
	 * Wraps one path in a one-item playlist titled with its file name and starts it through
	 * setMediaPlayerList, so an OnPrepareListener still gets to accept or refuse it.
	 */
	public void play(String path) {
		MediaPlayerPlayList playList = new MediaPlayerPlayList();
		MediaPlayerItem item = new MediaPlayerItem(path, Util.getFileName(path));
		playList.addItem(item);
		setMediaPlayerList(playList, item);
	}


	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, boolean forSurfaceView) {
		super(context);
		this.useSurfaceView = forSurfaceView;
		init();
	}

	/**
	 * The XML constructor reads useSurfaceView before init runs, since later calls to setVideoPath
	 * and stopPlayback test it.
	 */
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.VideoView);
		useSurfaceView = ta.getBoolean(StyleableRes.VideoView_useSurfaceView, false);
		ta.recycle();
		init();
	}

	/**
	 * Straight-line distance between two touch points, used as the pinch span; (0,0) and (3,4)
	 * give 5.
	 */
	private double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2));
	}

	private void createSurfaceView() {
	}

	/**
	 * Builds the child view stack, wires the lyrics and subtitle gestures, the window-inset and
	 * system-UI listeners, and applies the saved status bar mode; no player is created here, so
	 * later scaling passes return early until one exists.
	 */
	private void init() {
		// Below API 17 the OpenSLES output is chosen, otherwise AudioTrack; initMediaPlayer hands
		// this name to MediaPlayer as the default renderer.
		audioRenderer = android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? "OpenSLES" : "AudioTrack";

		if (Util.isTabletDevice(getContext()) && Build.VERSION.SDK_INT < 19) {
			isStatusBarTop();
		}

		// From API 20 the latest insets are stored for recalcMediaControllerLayout to use as
		// controller margins; a relayout happens straight away only while the UI is visible.
		if (Build.VERSION.SDK_INT >= 20) {
			setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					int bottom = 0;
					int top = 0;
					int left = 0;
					int right = 0;

					if (Build.VERSION.SDK_INT >= 20) {
						bottom = insets.getSystemWindowInsetBottom();
						top = insets.getSystemWindowInsetTop();
						left = insets.getSystemWindowInsetLeft();
						right = insets.getSystemWindowInsetRight();
						Logger.logError("VideoView", "onApplyWindowInsets : " + top + " " + left + " "  + right + " " + bottom);
						windowInsets = insets;

						if (mediaController != null) {
							if (uiVisible) {
								recalcMediaControllerLayout(false);
							}
						}
					}
					return insets;
				}
			});
		}
		setBackgroundColor(0xff000000);
		subtitleLayoutType = SUBTITLE_LAYER_TYPE_WEBVIEW;

		hideUIObserver = new HideUIObserver();
		// close removes this registration; until then the notification center holds a reference to
		// this view through the observer.
		NotificationCenter.defaultCenter().addObserver(ON_UPATE_HIDE_UI_TIME, hideUIObserver);

		uiVisible = true;
		seekable = true;
		playbackRate = 1.0f;
		rootLayout = new FrameLayout(getContext());
		FrameLayout.LayoutParams rootLayoutLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayoutLayoutParams.gravity = Gravity.CENTER;
		rootLayoutLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		// rootLayout is added first, so the play-time text, lyrics, progress bar and, for output
		// setting 0, subtitles added later draw above the video.
		rootLayout.setLayoutParams(rootLayoutLayoutParams);
		addView(rootLayout);

		playTimeView = new TextView(getContext());
		playTimeView.setTextColor(Color.WHITE);
		playTimeView.setTextSize(Util.spToPixel(getContext(), 7));
		playTimeView.setShadowLayer(0.01f, -2, 2, Color.BLACK);
		FrameLayout.LayoutParams playTimeViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playTimeViewLayoutParams.gravity = Gravity.TOP| Gravity.RIGHT;
		playTimeViewLayoutParams.topMargin = Util.dpToPixel(getContext(), 5);
		playTimeViewLayoutParams.rightMargin = Util.dpToPixel(getContext(), 5);
		playTimeView.setText("00:00/00:00:00");
		playTimeView.setLayoutParams(playTimeViewLayoutParams);
		// Starts hidden; hideUI shows it only after showPlayTime enabled it.
		addView(playTimeView);
		playTimeView.setVisibility(View.GONE);

		// Besides bitmap subtitle frames, this view also draws an audio item's attached picture,
		// set in onPrepared.
		bitmapSubtitleView = new BitmapSubtitleView(getContext());
		bitmapSubtitleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.addView(bitmapSubtitleView);

		artworkView = new ImageView(getContext());
		artworkView.setScaleType(ImageView.ScaleType.CENTER);
		artworkView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.addView(artworkView);


		// Lyrics setup is wrapped so an exception here leaves the rest of the view usable.
		try {
			lyricsView = new NTextView(getContext());
			lyricsView.setGravity(Gravity.CENTER);
			lyricsView.setTextColor(Color.WHITE);
			lyricsView.setBackgroundColor(Color.argb(125, 0, 0, 0));
			lyricsView.setMovementMethod(new ScrollingMovementMethod());

			FrameLayout.LayoutParams lyricsViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			lyricsView.setLayoutParams(lyricsViewLayoutParams);
			addView(lyricsView);
			savedMovementMethod = lyricsView.getMovementMethod();
			// Single tap toggles the UI; it is used while tall lyrics take the touches for
			// scrolling.
			final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if (uiVisible) {
						hideUI();
					} else {
						showUI();
					}
					return true;
				}
			});

			// tracks a two finger pinch on the lyrics to resize their text
			final OnTouchListener touchListener = new OnTouchListener() {
				boolean twoFingerDown = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						twoFingerDown = false;
						savedDistance = 0;
						// A pinch is armed only when a down event leaves exactly two pointers; the
						// baseline span resets on every down so each pinch measures from its own
						// start.
						if (event.getPointerCount() == 2) {
							twoFingerDown = true;
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						twoFingerDown = false;
						break;
					case MotionEvent.ACTION_MOVE:
						if (event.getPointerCount() == 2) {
							if (twoFingerDown) {
								reiszeSubtitle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
							}
						}
						break;
					}
					// Returns false; the dispatch handler below decides what happens to the event.
					return false;	
				}			
			};

			// While the UI is visible the lyrics leave touches alone. Otherwise the pinch tracker
			// sees each event; lyrics shorter than this view lose scrolling and pass the event to
			// this view, while taller lyrics keep scrolling and use tap-to-toggle.
			lyricsView.setOnDispathTouchEventListener(new NTextView.OnDispatchTouchEventListener() {
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					if (uiVisible) {
						return false;
					}

					touchListener.onTouch(lyricsView, ev);
					if (lyricsView.getHeight() < VideoView.this.getHeight()) {
						lyricsView.setMovementMethod(null);
						VideoView.this.onTouchEvent(ev);
					} else {
						gestureDetector.onTouchEvent(ev);
						lyricsView.setMovementMethod(savedMovementMethod);
					}
					touchConsumed = true;
					return touchConsumed;
				}
			});
			// Blocks lyric scrolling while the UI is shown, so drags go to the controls.
			class ScrollLockMovementMethod extends ScrollingMovementMethod {
				@Override
				public boolean onTouchEvent(TextView widget, Spannable text,
						MotionEvent event) {
					if (uiVisible) {
						return false;
					}
					return super.onTouchEvent(widget, text, event);
				}
			}
			lyricsView.setMovementMethod(new ScrollLockMovementMethod());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// All three branches build a SubtitleTextLayout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && subtitleLayoutType != SUBTITLE_LAYER_TYPE_TEXTVIEW) {
			if (Build.MODEL.equalsIgnoreCase("LG-SU640") && Build.VERSION.SDK_INT <= 16) {
				subtitleLayout = new SubtitleTextLayout(getContext());
			} else {
				subtitleLayout = new SubtitleTextLayout(getContext());
			}
		} else {
			subtitleLayout = new SubtitleTextLayout(getContext());
		}

		// Output setting 0 puts subtitles on this view, over the whole screen; other values put
		// them inside rootLayout, so they move and resize with the video area.
		if (AppSettings.getInstance(getContext()).getOutputSubtitle() == 0) {
			addView(subtitleLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		} else {
			rootLayout.addView(subtitleLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
		subtitleLayout.setVisibility(View.GONE);

		subtitleLayout.setOnSubtitleClickListener(new ISubtitleLayout.OnSubtitleClickListener() {
			@Override
			public void onClick() {
				if (isShowUI()) {
					hideUI();
				} else {
					showUI();
				}
			}
		});

		// Subtitle swipes jump to the next or previous cue when seeking is allowed; a result of
		// -1.0 from the player leaves the controller's time unchanged.
		subtitleLayout.setOnSeekToSubtitlePosListener(new ISubtitleLayout.OnSeekToSubtitlePosListener() {
			@Override
			public void onWillSeekToNextSubtitlePos() {
				if (seekable == false) {
					return;
				}

				if (mediaPlayer != null) {
					double pos = mediaPlayer.seekToNextSubtitlePos();
					if (mediaController != null && pos != -1.0) {
						mediaController.setCurrentTime(pos);
					}
				}
			}

			@Override
			public void onWillSeekToPreviousSubtitlePos() {
				if (seekable == false) {
					return;
				}

				if (mediaPlayer != null) {
					double pos = mediaPlayer.seekToPreviousSubtitlePos();
					if (mediaController != null && pos != -1.0) {
						mediaController.setCurrentTime(pos);
					}
				}
			}
		});

		// Pauses during a subtitle edit and resumes afterwards only if playback was running when
		// the edit began.
		subtitleLayout.setOnSubtitleViewModifyListener(new ISubtitleLayout.OnSubtitleViewModifyListener() {
			boolean resumeAfterEdit;
			@Override
			public void onStart() {
				if (mediaPlayer != null) {
					resumeAfterEdit = mediaPlayer.isPlaying();
					if (resumeAfterEdit){
						mediaPlayer.pause();
					}	
				}
			}

			@Override
			public void onEnd() {
				if (mediaPlayer != null) {
					if (resumeAfterEdit) {
						mediaPlayer.start();
					}
				}
			}
		});

		// Size and position changes made by gestures on the subtitle layout are forwarded to the
		// outside listeners.
		subtitleLayout.setOnSubtitleSizeChangedListener(new ISubtitleLayout.OnSubtitleSizeChangedListener() {
			@Override
			public void onSizeChanged(double size) {
				if (onSubtitleFontSizeChangedListener != null) {
					onSubtitleFontSizeChangedListener.onFontChanged(size);
				}
			}
		});

		subtitleLayout.setOnSubtitlePositionChangedListener(new ISubtitleLayout.OnSubtitlePositionChangedListener() {
			@Override
			public void onPostionChanged(float position) {
				if (onSubtitlePositionChangedListener != null) {
					onSubtitlePositionChangedListener.onPositionChanged(position);
				}
			}
		});

		subtitleLayout.setOnSubtitleLongPressListener(new ISubtitleLayout.OnSubtitleLongPressListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (onSubtitleLongPressedListener != null) {
					onSubtitleLongPressedListener.onLongPressed();
				}
			}
		});

		// Shown for buffering and loading info codes and hidden on the matching end codes or when
		// a decoder change completes.
		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
		FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(progressBarLayoutParams);
		progressBar.setVisibility(View.GONE);
		addView(progressBar);

		// On API 17 and up, the system-UI listener shows the controls again when the bars come
		// back and redoes layout when navigation hides under a locked controller.
		if (isAvailableNavigationBar()) {

			setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (!(getContext() instanceof Activity)) {
						return;
					}
					View decorView = ((Activity)getContext()).getWindow().getDecorView();
					Rect rect = new Rect();
					decorView.getWindowVisibleDisplayFrame(rect);
					
					Logger.logError("VideoView", "onSystemUiVisibilityChange1 Handler (" + visibility + ") : " + rect + " " + getNavigationBarHeight(getContext()));

					// SYSTEM_UI_FLAG_VISIBLE is 0, so this test rests on the fullscreen bit being
					// clear, meaning the bars are back; the controller, the listener and the hide
					// timer then follow as in showUI.
					if ((visibility & View.SYSTEM_UI_FLAG_VISIBLE) == 0 && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						// FullScreen navigation
						recalcMediaControllerLayout(false);
						if (mediaController != null) {
							mediaController.show();

						}
						if (onShowUIListener != null) {
							onShowUIListener.onShowUI();
						}
						updateHideUITime();
						uiVisible = true;
					}
					else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
							? (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN
							: (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
						// UI hide
						Logger.logError("VideoView", "SYSTEM_UI_FLAG_HIDE_NAVIGATION ");

						// With a locked controller, hiding navigation changes the usable area, so
						// the controller layout and scaling are redone in posted passes.
						if (getMediaController() != null && getMediaController().isLockUI()) {
							recalcLayout(true);
						}
					}
				}});
		}

		// Applying the saved mode also runs recalcLayout and showUI, so the view starts with the
		// UI shown and the auto-hide timer armed.
		setStatusBarMode(SettingManager.getStatusBarMode(getContext()));
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// Takes focus so this view receives key events.
		this.requestFocus();
	}

	/**
	 * True when the visible display frame of the hosting Activity starts below the window top;
	 * false when the context is not an Activity.
	 */
	private boolean isStatusBarTop() {

		if (getContext() instanceof Activity) {
			boolean ret = false;
			Rect rect = new Rect();
			((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			if (rect.top != 0) {
				ret = true;
			}
			return ret;
		}
		return false;
	}

	/**
	 * Builds a player for decoderType and wires every player callback to this view; if
	 * construction throws, the method returns and mediaPlayer stays as it was, which is why
	 * callers check it for null afterwards.
	 */
	private void initMediaPlayer() {
		try {
			if (decoderType == 1 && nPlayerSDK.isOnlyEmbeddedPlayerSupported()) {
				decoderType = 0;
			}			
			if (decoderType == 0 || decoderType == 1) {
				mediaPlayer = new MediaPlayer(getContext(), decoderType);
			}
			else if (decoderType == 2 || decoderType == 3) {
				mediaPlayer = new MediaPlayer(getContext(), upnpDevice);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The renderer, the external-subtitle setting, the saved looping flag and the saved
		// subtitle charset are applied before any source is set, so they carry over from earlier
		// players.
		MediaPlayer.setDefaultAudioRenderer(audioRenderer);
		mediaPlayer.onPause();
		mediaPlayer.setExternalSubtitleEnabled(AppSettings.getInstance(getContext()).isExternalSubtitle());
		mediaPlayer.setLooping(looping);
		if (subtitleCharset != null) {
			mediaPlayer.setTimedTextCharset(subtitleCharset);
		}
		// After forwarding, picks what plays next unless the player loops: NONE stops at the end
		// of the list, ONE seeks to 0 and restarts the same item, ALL goes on to playNext, and any
		// other mode stops.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}

				if ( mp.isLooping() == false ) {
					if (playList != null) {
						MediaPlayerPlayList.RepeatMode mode = playList.getRepeatMode();
						if (mode == MediaPlayerPlayList.RepeatMode.REPEAT_MODE_NONE) {
							if ( playList.hasNext() == false ) {
								return;
							}	
						}
						else if (mode == MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE) {
							seekTo(0.0);
							start();
							return;
						}
						else if (mode == MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ALL) {

						}
						else {
							return;
						}

						playNext();
					}
				}
			}});

		// Detaches completion handling first so a failed item does not advance the playlist, then
		// posts the UI work: hide the UI, let the outside listener handle the error, and build a
		// dialog only when that listener returns false.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				mp.setOnCompletionListener(null);
				VideoView.this.setOnCompletionListener(null);

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						hideUI();
						if (dialogBuilder != null) {
							return;
						}
						boolean result = false;
						if (onErrorListener != null) {
							result = onErrorListener.onError(mp, what, extra);
						}
						// Decoder type 0 maps codes to resource messages: what 100 with extra -110
						// gives the server-died text, " : " and the timed-out text; what 42 with
						// an unknown extra gives the unknown-error text followed by "(42)".
						if (decoderType == 0) {
							if (result == false) {
								String errorMsg = "";
								String extraMsg = "";

								dialogBuilder = new AlertDialog.Builder(getContext());
								dialogBuilder.setCancelable(false);
								switch (what) {
								case 100:
									errorMsg = getContext().getString(StringRes.media_error_server_died);
									break;
								case 1:
									errorMsg = getContext().getString(StringRes.media_error_unknown);
									break;
								default:
									errorMsg = getContext().getString(StringRes.media_error_unknown) + "(" + what + ")";
									break;
								}

								switch (extra) {
								case -1004:
									extraMsg = getContext().getString(StringRes.media_error_io);
									break;
								case -1007:
									extraMsg = getContext().getString(StringRes.media_error_malformed);
									break;
								case -110:
									extraMsg = getContext().getString(StringRes.media_error_timed_out);
									break;
								case -1010:
									extraMsg = getContext().getString(StringRes.media_error_unsupported);
									break;
								default:
									break;
								}

								if (extraMsg.length() > 0) {
									dialogBuilder.setMessage(errorMsg + " : " + extraMsg);
								}
								else {
									dialogBuilder.setMessage(errorMsg);
								}

								// The OK button clears dialogBuilder and finishes the hosting
								// Activity in a posted step.
								dialogBuilder.setPositiveButton(getContext().getString(StringRes.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialogBuilder = null;
										dialog.dismiss();
										if (getContext() instanceof Activity) {
											mainHandler.post(new Runnable(){
												@Override
												public void run() {
													((Activity)getContext()).finish();
												}});
										}
									}});

								dialogBuilder.show();
							}
						} else if (result == false) {
							// Other decoder types skip what -38; other codes get a message chosen
							// from what alone, and the dialog is built in a second posted step.
							if (what != -38) {
								mainHandler.post(new Runnable(){
									@Override
									public void run() {
										dialogBuilder = new AlertDialog.Builder(getContext());
										dialogBuilder.setCancelable(false);
										switch (what) {
										case 1003001:
											dialogBuilder.setMessage("Media Not Found");
											break;
										case 1004004:
											// For this code the player's own last error text
											// becomes the message.
											dialogBuilder.setMessage(mediaPlayer.getLastError());
											break;
										case -38:
											break;
										case -10003:
											// These two codes and the default case use fixed
											// literal messages instead of string resources.
											dialogBuilder.setMessage("사용자 아이디가 다른 장치에서 사용 중 입니다.");
											break;
										case -10002:
											dialogBuilder.setMessage("인증 요청을 실패 하였습니다. 관리자에게 문의 하거나 다시 시도하여 주십시오.");
											break;
										case 1:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_1));
											break;
										case 2:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_2));
											break;
										case 3:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_3));
											break;
										case 4:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_4));
											break;
										case 5:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_5));
											break;
										case 6:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_6));
											break;
										case 7:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_7));
											break;
										case 8:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_8));
											break;
										case 9:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_9));
											break;
										case 10:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_10));
											break;
										case 11:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_11));
											break;
										case 13:
											dialogBuilder.setMessage(getContext().getString(StringRes.media_error_13));
											break;
										default:
											dialogBuilder.setMessage("알수 없는 에러 " + what);
											break;
										}
										
										dialogBuilder.setPositiveButton(getContext().getString(StringRes.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialogBuilder = null;
												dialog.dismiss();
												if (getContext() instanceof Activity) {
													mainHandler.post(new Runnable(){
														@Override
														public void run() {
															((Activity)getContext()).finish();
														}});
												}
											}});

										dialogBuilder.show();
									}});
							}
						}
					}});

				// Returns true so the player treats the error as handled.
				return true;
			}});

		// Updates the progress bar and the play-time timer for the codes below, then forwards to
		// onInfo, the controller and the outside listener; the outside listener's result is
		// returned, false when there is none.
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {

				switch (what) {
				// 701 and 702 are the platform's buffering start and end codes; 268435458 and
				// 268435461 also hide the spinner.
				case 701:
					progressBar.setVisibility(View.VISIBLE);
					break;
				case 702:
				case 268435458:
				case 268435461:
					progressBar.setVisibility(View.GONE);
					break;
				// Besides showing the spinner, this code clears the bitmap subtitle and hides the
				// lyrics.
				case 268435457:
					progressBar.setVisibility(View.VISIBLE);
					bitmapSubtitleView.setBitmap(null);
					lyricsView.setVisibility(View.GONE);
					break;
				case 268435460:
					progressBar.setVisibility(View.VISIBLE);
					// Resets the spinner's layout to centered wrap-content.
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layout.gravity = Gravity.CENTER;
					progressBar.setLayoutParams(layout );
					break;
				// Starts the 100 ms play-time timer; 268435474 and 268435475 stop it.
				case 268435473:
					playbackState = 268435473;
					startTimer();
					break;
				case 268435474:
				case 268435475:
					playbackState = 268435474;
					stopTimer();
					break;
				default:
					break;
				}

				VideoView.this.onInfo(mp, what, extra);
				if (mediaController != null) {
					mediaController.onInfo(VideoView.this, what, extra);
				}

				if (onInfoListener != null) {
					return onInfoListener.onInfo(mp, what, extra);
				}

				return false;
			}});

		// Decoder types 2 and 3 show the connected artwork. Locally, mediaType 2 shrinks the video
		// surface and shows the attached picture or the default artwork plus optional lyrics, and
		// other media types make the surface visible.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp.getDecoderType() == 2 || mp.getDecoderType() == 3) {
					artworkView.setVisibility(View.VISIBLE);
					artworkView.setImageResource(DrawableRes.connected_normal);
				} else {
					bitmapSubtitleView.setBitmap(null);
					artworkView.setVisibility(View.GONE);
					lyricsView.setVisibility(View.GONE);
					if (mp.getMediaType() == 2) {
						hideSurfaceiView();
						if (mp.getAttachedPicture() != null) {
							bitmapSubtitleView.setBitmap(mp.getAttachedPicture());
							// Reruns scaling so rootLayout, which holds the picture, is sized for
							// the new item.
							setScalingMode(scalingMode, false);
						}
						else {
							artworkView.setVisibility(View.VISIBLE);
							artworkView.setImageResource(DrawableRes.musicplay_normal);
						}

						if (showLyrics) {

							String lyrics = mp.getLyrics();
							if (lyrics != null && lyrics.length() > 0) {
								// CRLF and bare CR become single line breaks, so "a\r\nb\rc" shows
								// as three lines.
								lyrics = lyrics.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
								lyricsView.setText(lyrics);
								lyricsView.setVisibility(View.VISIBLE);
							}
							else {
								lyricsView.setText("");
								lyricsView.setVisibility(View.GONE);
							}


						}
						else {
							lyricsView.setVisibility(View.GONE);
						}
					}
					else {
						if (surfaceView != null) {
							surfaceView.setVisibility(View.VISIBLE);
						}
					}
				}
				// Reapplies the rate kept in playbackRate, which onInfo refreshes, so a rate
				// chosen earlier carries into each newly prepared player.
				mp.setPlaybackRate(playbackRate);

				// Ends a decoder change started by setDecoderType.
				if (decoderChanging) {
					decoderChanging = false;
					progressBar.setVisibility(View.GONE);
					if (onDecoderTypeChangeListener != null) {
						onDecoderTypeChangeListener.onDecoderTypeChangeEnd();
					}
				}
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}

				if (mediaController != null) {
					// Brings the controller's position display in line with where the player
					// starts.
					mediaController.setCurrentTime(mp.getCurrentPosition());
				}

			}});

		mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedText(MediaPlayer mp, String text) {
				// Text cues show only while showSubtitle is true; a cue that arrives while
				// subtitles are off hides the layout instead.
				if (showSubtitle == true) {
					subtitleLayout.setText(text);
					subtitleLayout.setVisibility(View.VISIBLE);
				}
				else {
					subtitleLayout.setVisibility(View.GONE);
				}
			}});

		mediaPlayer.setOnTimedBitmapListener(new MediaPlayer.OnTimedBitmapListener() {

			@Override
			public void onTimedBitmap(MediaPlayer mp, Bitmap bitmap) {
				// Bitmap cues are dropped while subtitles are off, leaving the last bitmap in
				// place.
				if (showSubtitle == true) {
					bitmapSubtitleView.setBitmap(bitmap);
					bringChildToFront(bitmapSubtitleView);
				}
			}
		});

		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// A new video size recomputes the display size with the current scaling mode.
				setScalingMode(scalingMode, false);
				if (onVideoSizeChangedListener != null) {
					onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
				}
			}
		});

		mediaPlayer.setOnSubtitleDownloadListener(new MediaPlayer.OnSubtitleDownloadListener() {
			@Override
			public void onSubtitleDownloadComplete() {
				if (onSubtitleDownloadListener != null) {
					onSubtitleDownloadListener.onSubtitleDownloadComplete();
				}
			}
		});

		mediaPlayer.setOnVideoDecoderChangedListener(new MediaPlayer.OnVideoDecoderChangedListener() {
			@Override
			public void onVideoDecoderChanged(MediaPlayer mp,
					boolean hardwareDecodingEnabled) {
				if (onVideoDecoderChangedListener != null) {
					onVideoDecoderChangedListener.onVideoDecoderChanged(mp, hardwareDecodingEnabled);
				}
			}});

		mediaPlayer.setOnAudioStreamChangedListener(new MediaPlayer.OnAudioStreamChangedListener() {
			@Override
			public void onAudioStreamChanged(MediaPlayer mp, int current) {
				// Also posted through NotificationCenter so observers other than this view's
				// listener hear about stream changes.
				NotificationCenter.defaultCenter().postNotification(ON_AUDIO_STREAM_CHANGED, Integer.valueOf(current));
				if (onAudioStreamChangedListener != null) {
					onAudioStreamChangedListener.onAudioStreamChanged(mp, current);
				}
			}
		});

		mediaPlayer.setOnVideoStreamChangedListener(new MediaPlayer.OnVideoStreamChangedListener() {
			@Override
			public void onVideoStreamChanged(MediaPlayer mp, int current) {
				NotificationCenter.defaultCenter().postNotification(ON_VIDEO_STREAM_CHANGED, Integer.valueOf(current));
				if (onVideoStreamChangedListener != null) {
					onVideoStreamChangedListener.onVideoStreamChanged(mp, current);
				}
			}
		});

		mediaPlayer.setOnSubtitleTrackSelectedListener(new MediaPlayer.OnSubtitleTrackSelectedListener() {
			@Override
			public void onTrackSelected(MediaPlayer mp, int index, boolean embedded) {
				if (onSubtitleTrackSelectedListener != null) {
					onSubtitleTrackSelectedListener.onTrackSelected(VideoView.this, index, embedded);
				}
			}
		});

		// Clears text left over from an earlier player.
		if (subtitleLayout != null) {
			subtitleLayout.setText("");
		}
		// Each new player starts with the video's own aspect ratio.
		aspectRatioWidth = 0;
		aspectRatioHeight = 0;
	}

	/**
	 * Looks up the platform dimension by name; 0 when the resource does not exist.
	 */
	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height",
	            "dimen", "android");
	    if (resourceId > 0) {
	        return resources.getDimensionPixelSize(resourceId);
	    }
	    return 0;
	}
	
	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height",
	            "dimen", "android");
	    if (resourceId > 0) {
	        return resources.getDimensionPixelSize(resourceId);
	    }
	    return 0;
	}

	/**
	 * Compares the usable display size with the real size; 1080x1920 real against 1080x1794 usable
	 * gives true because something takes screen space.
	 */
	@TargetApi(17)
	public static boolean hasNavBar(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point realSize = new Point();
		windowManager.getDefaultDisplay().getRealSize(realSize);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels + metrics.widthPixels != realSize.y + realSize.x;
	}

	/**
	 * False in multi-window mode on API 25 and up. Otherwise the bar counts as bottom when the
	 * screen cannot move it aside (square display or smallest width of 600 dp or more) or when the
	 * display is portrait.
	 */
	@TargetApi(17)
	public static boolean isSystemBarOnBottom(Context context) {
		if (Build.VERSION.SDK_INT > 24 && context instanceof Activity && ((Activity) context).isInMultiWindowMode()) {
			return false;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point realSize = new Point();
		windowManager.getDefaultDisplay().getRealSize(realSize);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		Configuration configuration = context.getResources().getConfiguration();
		boolean canMove = metrics.widthPixels != metrics.heightPixels && configuration.smallestScreenWidthDp < 600;
		return !canMove || metrics.widthPixels < metrics.heightPixels;
	}

	/**
	 * Shrinks the SurfaceView to 1x1 px while leaving it attached and visible.
	 */
	private void hideSurfaceiView() {
		if (surfaceView != null) {
			surfaceView.getLayoutParams().height = 1;
			surfaceView.getLayoutParams().width = 1;
			surfaceView.requestLayout();
		}
	}

	/**
	 * Scales the size saved at pinch start by the span ratio, clamped to 0.02 through 1; starting
	 * at 0.035 with a 200 px span, a 400 px span gives 0.07.
	 */
	private void reiszeSubtitle(float x1, float y1, float x2, float y2) {
		double distance = distance(x1, y1, x2, y2);
		if (savedDistance == 0) {
			savedDistance = distance;
			savedTextSize = textSizeRatio;
		} 

		double d = distance / savedDistance;
		double textSize = savedTextSize * d;
		
		if (textSize > 1) {
			textSize = 1;
		}
		else if (textSize < 0.02) {
			textSize = 0.02;
		}
		
		setTextSize(textSize);
	}

	/**
	 * Creates the watermark view on first use, configures it from the "watermark" object, and then
	 * seeks to content.lastPlayedTime; a JSON error in one section is printed and the other
	 * section still runs.
	 */
	private void setB2bSettings(int videoHeight, int videoWidth, HashMap<String, Object> aiSetting) {

		if (waterMarkView == null) {
			waterMarkView = new WaterMarkView(getContext());
			rootLayout.addView(waterMarkView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		JSONObject aiSettingObj = new JSONObject(aiSetting);
		try {
			JSONObject wmObj = aiSettingObj.getJSONObject("watermark");
			Double duration = wmObj.getDouble("duration");
			Double textSize = wmObj.getDouble("textSize");
			Double interval = wmObj.getDouble("interval");
			String text = wmObj.getString("text");
			String position = wmObj.getString("position");
			// An unknown position makes toWMOptions throw IllegalArgumentException, which the
			// JSONException handler below does not catch.
			int wmPos = toWMOptions(position);
			String tmpTextColor = wmObj.getString("textColor");
			double alpha = 1.0f;
			String textColor = "#FFFFFF";
			// "#AARRGGBB": the first byte is the alpha
			if (tmpTextColor.startsWith("#") && tmpTextColor.length() >= 9){
				// "#80FFFFFF" gives alpha 128/255, about 0.502, and color "#FFFFFF"; shorter
				// strings or strings without "#" keep alpha 1 and white.
				alpha =  (float)Integer.parseInt(tmpTextColor.substring(1, 3), 16) / 255 ;
				textColor = "#" + tmpTextColor.substring(3,9);
			}


			// Interval and duration are cut to whole ints before being handed to the watermark
			// view.
			waterMarkView.setProperty(wmPos, text, textColor, alpha, textSize, interval.intValue(), duration.intValue());
			waterMarkView.setText(text);
			waterMarkView.setVideoSize(videoWidth, videoHeight);
			waterMarkView.startMarking();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONObject contentObj = aiSettingObj.getJSONObject("content");
			double lastPlayedTime = contentObj.getDouble("lastPlayedTime");
			seekTo(lastPlayedTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Corner and center names map to 1 through 5 and the random regions to 20 through 26; matching
	 * is exact and case-sensitive, and a null position matches nothing.
	 */
	private int toWMOptions(String position) {
		if (Objects.equals(WaterMarkPosition.TopLeft.getValue(), position))
			return 1;
		else if (Objects.equals(WaterMarkPosition.TopRight.getValue(), position))
			return 2;
		else if (Objects.equals(WaterMarkPosition.BottomLeft.getValue(), position))
			return 3;
		else if (Objects.equals(WaterMarkPosition.BottomRight.getValue(), position))
			return 4;
		else if (Objects.equals(WaterMarkPosition.Center.getValue(), position))
			return 5;
		else if (Objects.equals(WaterMarkPosition.RandomInRegion1.getValue(), position))
			return 20;
		else if (Objects.equals(WaterMarkPosition.RandomInRegion2.getValue(), position))
			return 21;
		else if (Objects.equals(WaterMarkPosition.RandomInRegion3.getValue(), position))
			return 22;
		else if (Objects.equals(WaterMarkPosition.RandomInRegion4.getValue(), position))
			return 23;
		else if (Objects.equals(WaterMarkPosition.RandomInRegion5.getValue(), position))
			return 24;
		else if (Objects.equals(WaterMarkPosition.RandomInRegion6.getValue(), position))
			return 25;
		else if (Objects.equals(WaterMarkPosition.RandomInRegionAll.getValue(), position))
			return 26;
		else
			throw new IllegalArgumentException("not support " + position);
	}


	/**
	 * When the navigation setting is 0, the direction of travel gets Double.MAX_VALUE and the
	 * other stays 0, and an equal target gets both; at 10,000 seeking to 4,000 gives backward MAX
	 * and forward 0. Other settings pass 0 for both.
	 */
	public void _seekTo(double pos) {
		if (seekable == false) {
			return;
		}
		
		double backward = 0;
		double forward = 0;

		if ( AppSettings.getInstance(getContext()).getNavigation() == 0 ) {
			if ( getCurrentPosition() > pos ) {
				backward = Double.MAX_VALUE;
			}
			else if (getCurrentPosition() < pos) {
				forward = Double.MAX_VALUE;
			}
			else {
				backward = Double.MAX_VALUE;
				forward = Double.MAX_VALUE;
			}
		}

		seekTo(pos, backward, forward);

		//시크시, 동기
		if (this.mediaPlayer != null) {
			List<Subtitle> list = mediaPlayer.getSubtitleList();
			if (list != null ) {
				for (Subtitle info : list) {
					info.sync(pos);
				}		
			}
		}
	}

	/**
	 * Builds the player on demand so subtitle sources can be registered before a path is set.
	 */
	public void addSubtitleSource(String subtitleFile, String language, String mimeType) {
		if (mediaPlayer == null) {
			initMediaPlayer();
		}
		if (mediaPlayer != null) {
			mediaPlayer.addTimedTextSource(subtitleFile, language, mimeType);
		}
	}

	@Override
	public void addTimedTextSource(String subtitleFile, String language,
			String mimeType) {
		if (mediaPlayer == null) {
			initMediaPlayer();
		}
		if (mediaPlayer != null) {
			mediaPlayer.addTimedTextSource(subtitleFile, language, mimeType);
		}
	}

	@Override
	public void beginPreview() {
	}

	@Override
	public void endPreview() {
	}

	/**
	 * True only while the player is playing; false without a player.
	 */
	@Override
	public boolean canPause() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Draws the SurfaceView into a bitmap the size of this view on a worker thread while the
	 * calling thread spins until captureDone is set. With no SurfaceView, the previous
	 * captureBitmap, null at first, is returned.
	 */
	public Bitmap capture() {
		captureDone = false;
		Thread videoCaptureThread = new Thread() {
			public void run() {
				try {
					if (surfaceView != null) {
						captureBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);	
						Canvas canvas = new Canvas(captureBitmap);

						Canvas c = surfaceView.getHolder().lockCanvas();
						surfaceView.draw(canvas);
						if(c!=null) {
							surfaceView.getHolder().unlockCanvasAndPost(c);
						} 
					}
				} finally {
					captureDone = true;
				}
			}
		};
		videoCaptureThread.start();
		while(captureDone == false) {
		}

		return captureBitmap;
	}

	/**
	 * Replaces a pending delayed removal with an immediate one.
	 */
	protected void clearText() {
		if (textOverlay != null) {
			mainHandler.removeMessages(TEXT_OVERLAY);
			mainHandler.sendEmptyMessage(TEXT_OVERLAY);
		}
	}

	/**
	 * Final teardown: stops playback, unregisters the observer, closes the controller and drops
	 * the playlist, surfaces and most listeners. After it, hideUIHandler is null, so the auto-hide
	 * timer stays off.
	 */
	public void close() {
		stopPlayback();
		NotificationCenter.defaultCenter().removeObserver(ON_UPATE_HIDE_UI_TIME, hideUIObserver);
		hideUIObserver = null;

		if (mediaController != null) {
			mediaController.close();
			mediaController = null;
		}

		if (playList != null) {
			playList = null;
		}

		if (hideUIHandler != null) {
			hideUIHandler.removeCallbacks(hideUIRunnable);
			hideUIHandler.removeMessages(1);
			hideUIHandler = null;
		}

		if (textureView != null) {
			textureView = null;
		}

		if (surfaceView != null) {
			surfaceView = null;
		}
	
		onAudioStreamChangedListener = null;
		onVideoStreamChangedListener = null;
		onVideoDecoderChangedListener = null;
		onErrorListener = null;
		onInfoListener = null;
		onPreparedListener = null;
		onPrepareListener = null;
		onScalingModeChangedListener = null;
		onShowLyricsListener = null;
		onShowUIListener = null;
		onSubtitleDownloadListener = null;
		onSubtitleFontSizeChangedListener = null;
		onVideoSizeChangedListener = null;
	}


	@Override
	public void doBackward() {
		// The setting is in seconds and is converted to ms: a 10 s step from 4,000 ms clamps to 0.
		// The result is truncated to a whole number before seeking.
		double seekTime = AppSettings.getInstance(getContext()).getFastBackward() * 1000.0f;
		double pos = getCurrentPosition() - seekTime;
		if (pos < 0) {
			pos = 0;
		}
		VideoView.this.seekTo((int) pos);
	}


	@Override
	public void doForward() {

		double seekTime = AppSettings.getInstance(getContext()).getFastForward() * 1000.0f;

		double pos = getCurrentPosition() + seekTime;

		// A jump past the end lands 5,000 ms before it, but never behind the current position.
		// Example: duration 60,000, position 55,000 and a 10,000 step give 65,000, so the seek goes
		// to 55,000.
		if (pos > this.getDuration()) {
			pos = Math.max(getCurrentPosition(), this.getDuration() - 5000);
		}
		VideoView.this.seekTo((int) pos);
	}

	@Override
	public void doVolumeDown() {
	}

	@Override
	public void doVolumeUp() {
	}


	protected MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	@Override
	public MediaPlayerPlayList getMediaPlayerPlayList() {
		return playList;
	}

	public void resume() {
	}

	/**
	 * Unlike most delegates, the scrubbing calls here and below call the player directly and need
	 * one to exist.
	 */
	@Override
	public void scrubToTime(double scrubTime) {
		mediaPlayer.scrubToTime(scrubTime);
	}

	/**
	 * After removal the remaining subtitles are resynced to the current position; when none
	 * remain, visible text and bitmap are cleared. Nothing is refreshed while subtitles are
	 * hidden.
	 */
	@Override
	public void removeTimedTextSource(String fileName) {
		if (mediaPlayer != null) {
			mediaPlayer.removeTimedTextSource(fileName);
		}
		if (this.showSubtitle == true) {
		if (mediaPlayer != null) {
			List<Subtitle> list = mediaPlayer.getSubtitleList();
			if (list != null && list.size() > 0) {		
				for (Subtitle info : list) {
					info.sync(getCurrentPosition());
				}		
			}
			else {
				if (subtitleLayout != null) {
					subtitleLayout.setText("");
				}

				if (bitmapSubtitleView != null) {
					bitmapSubtitleView.setBitmap(null);
				}
			}
		}
	}
	}

	/**
	 * Goes through _seekTo so the navigation setting picks the seek ranges.
	 */
	@Override
	public void seekTo(final double mesc) {
		_seekTo(mesc);
	}

	/**
	 * Ranges are forwarded unchanged; each subtitle track is then synced to the target so the
	 * right cue shows without waiting for playback.
	 */
	@Override
	public void seekTo(final double mesc, final double fastForwardRange, final double fastBackwardRange) {
		if (seekable == false) {
			return;
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(mesc, fastForwardRange, fastBackwardRange);
		}

		if (mediaPlayer != null) {
			List<Subtitle> trackInfo = mediaPlayer.getSubtitleList();
			if (trackInfo != null) {		
				for (Subtitle info : trackInfo) {
					info.sync(mesc);
				}		
			}
		}
	}

	@Override
	public double seekToNextSubtitlePos() {
		if (mediaPlayer != null) {
			return mediaPlayer.seekToNextSubtitlePos();
		}
		return 0;
	}

	@Override
	public double seekToPreviousSubtitlePos() {
		if (mediaPlayer != null) {
			return mediaPlayer.seekToPreviousSubtitlePos();
		}
		return 0;
	}

	@Override
	public void setABRepeatEndPostion(double postion) {
		if (mediaPlayer != null) {
			mediaPlayer.setABRepeatEndPosition(postion);
		}
	}


	/**
	 * Changing the mode also refreshes the controller's buttons.
	 */
	@Override
	public void setABRepeatMode(int mode) {
		if (mediaPlayer != null) {
			mediaPlayer.setABRepeatMode(mode);
		}
		updateMediaControllerButton();
	}

	@Override
	public void setABRepeatStartPosition(double postion) {
		if (mediaPlayer != null) {
			mediaPlayer.setABRepeatStartPosition(postion);
		}
	}

	@Override
	public void setEnabledEmbeddedSubtitleFonts(boolean enabledEmbeddedSubtitleFonts) {
		if (mediaPlayer != null) {
			mediaPlayer.setEnabledEmbeddedSubtitleFonts(enabledEmbeddedSubtitleFonts);
		}
	}

	@Override
	public void setHardwareVideoDecodingEnabled(boolean enabledHardwareDecoding) {
		if (mediaPlayer != null) {
			mediaPlayer.setHardwareVideoDecodingEnabled(enabledHardwareDecoding);
		}
	}

	/**
	 * Stores the ratio, notifies the listener and reruns scaling through the public
	 * setScalingMode, which also tells the controller the mode.
	 */
	@Override
	public void setAspectRatio(double aspectRatioWidth,
			double aspectRatioHeight) {
		this.aspectRatioWidth = aspectRatioWidth;
		this.aspectRatioHeight = aspectRatioHeight;
		if (onAspectRatioChangedListener != null) {
			onAspectRatioChangedListener.onAspectRatioChanged(this, aspectRatioWidth, aspectRatioHeight);
		}
		this.setScalingMode(getScalingMode());
	}

	/**
	 * Same as above, but runListener false lets a caller apply a ratio without firing the
	 * listener.
	 */
	public void setAspectRatio(double aspectRatioWidth,
			double aspectRatioHeight, boolean runListener) {
		this.aspectRatioWidth = aspectRatioWidth;
		this.aspectRatioHeight = aspectRatioHeight;
		if (runListener && onAspectRatioChangedListener != null) {
			onAspectRatioChangedListener.onAspectRatioChanged(this, aspectRatioWidth, aspectRatioHeight);
		}
		this.setScalingMode(getScalingMode());
	}

	@Override
	public void setAudioBoost(double boost) {
		if (mediaPlayer != null) {
			mediaPlayer.setAudioBoost(boost);
		}
	}

	@Override
	public void setAudioDelayTime(double delay) {
		if (mediaPlayer != null) {
			mediaPlayer.setAudioDelayTime(delay);
		}
	}

	/**
	 * The downmix flag is a static setting on MediaPlayer, but this only sets it while a player
	 * exists.
	 */
	public void setAudioOutputStereoDownmix(boolean enabled) {
		if (mediaPlayer != null) {
			MediaPlayer.setAudioOutputStereoDownmix(enabled);
		}
	}

	@Override
	public void setDrillMode(boolean enable) {
	}

	/**
	 * Stored even without a player, so initMediaPlayer applies it to the next one.
	 */
	public void setDefaultAudioRenderer(String name) {
		audioRenderer = name;
		if (mediaPlayer != null) {
			MediaPlayer.setDefaultAudioRenderer(name);
		}
	}

	@Override
	public void setBuffering(boolean buffering, boolean restoringState) {
	}

	/**
	 * Records the type for the next player built by initMediaPlayer. With a player present it
	 * reports the start of a change and sets decoderChanging for the next onPrepared. The equality
	 * check comes before the fallback, so asking for 1 while at 0 under embedded-only support
	 * still reports a change.
	 */
	public void setDecoderType(int decoderType) {
		if (this.decoderType == decoderType) {
			return;
		}

		if (decoderType == 1 && nPlayerSDK.isOnlyEmbeddedPlayerSupported()) {
			decoderType = 0;
		}

		if (decoderType == 2 || decoderType == 3) {
			artworkView.setVisibility(View.VISIBLE);
			artworkView.setImageResource(DrawableRes.connected_normal);
		}
		else {
			artworkView.setVisibility(View.GONE);
		}

		if (mediaPlayer != null) {
			if (onDecoderTypeChangeListener != null) {
				onDecoderTypeChangeListener.onDecoderTypeChangeStart();
			}
			decoderChanging = true;
		}
		this.decoderType = decoderType;
	}

	@Override
	public void setShowDrillModeSubtitle(boolean showSub) {

	}

	@Override
	public void setMaxDrillCount(int maxDrillCount) {
	}

	@Override
	public boolean isDrillMode() {
		return false;
	}

	@Override
	public boolean isShowDrillModeSubtitle() {
		return false;
	}

	@Override
	public int getMaxDrillCount() {
		return 0;
	}

	/**
	 * Only records the mode; unlike setStatusBarMode it applies no window flags, layout or UI
	 * change.
	 */
	public void setFullScreenMode(boolean enable) {

		if (enable) {
			statusBarMode = STATUS_BAR_MODE_OVERLAY;
		}
		else {
			statusBarMode = STATUS_BAR_MODE_SHOW;
		}
	}

	@Override
	public boolean getHardwareCodecEnabled(String filter) {
		if (mediaPlayer != null) {
			return mediaPlayer.getHardwareCodecEnabled(filter);
		}
		return false;
	}

	@Override
	public void setHardwareCodecEnabled(String filter, boolean enabled) {
		if (mediaPlayer != null) {
			mediaPlayer.setHardwareCodecEnabled(filter, enabled);
		}
	}

	/**
	 * Ratios above 1 reset to the 0.035 default, and nothing raises small ratios here; pixel size
	 * is width times ratio, so 0.05 on a 1280 px view gives 64 px.
	 */
	public void setTextSize(double ratio) {
		if (ratio > 1) {
			ratio = 0.035;
		}
		textSizeRatio = ratio;
		lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(getWidth() * ratio));
	}

	/**
	 * Stops playback, ends the session of a previous device of type 2 through CastRoute, builds a
	 * player for the current decoderType, and posts a restart of the playlist's current item.
	 */
	public void setUPnPDevice(NetworkDevice device) {
		stopPlayback();
		if ( this.upnpDevice != null ) {
			if (this.upnpDevice.getDeviceType() == 2) {
				((CastRoute)upnpDevice).endSession();
			}
		}

		upnpDevice = device;
		initMediaPlayer();
		updateMediaControllerButton();

		synchronized (VideoView.class) {
			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					if (getMediaPlayerPlayList() == null) {
						return;
					}
					MediaPlayerItem item = getMediaPlayerPlayList().getCurrentItem();
					if (item != null) {
						setMediaPlayerList(getMediaPlayerPlayList(), item);
					}
				}};
				if (mainHandler != null) {
					mainHandler.post(runnable);
				}
		}
	}

	/**
	 * Closes any previous controller, binds the new one for playback, AB repeat and decoder
	 * control, and syncs its visibility, scaling mode and status bar mode. The argument must not
	 * be null, since methods are called on it straight away.
	 */
	public void setMediaController(IMediaController mediaController) {
		if (this.mediaController != null) {
			this.mediaController.close();
			this.mediaController = null;
		}
		this.mediaController = mediaController;
		this.mediaController.setMediaPlayer(this);
		this.mediaController.setABRepeatControl(this);
		this.mediaController.setHardwareDecoderControl(this);
		this.mediaController.setAnchorView(this);
		if (uiVisible) {
			this.mediaController.show();
		} else {
			this.mediaController.hide();
		}

		if (this.mediaController != null) {
			this.mediaController.onScalingModeChanged(getScalingMode());
			this.mediaController.setStatusBarMode(statusBarMode);
		}
	}

	@Override
	public void setMediaListRepeat(boolean enable) {
		if (playList != null) {
			playList.setMediaListRepeat(enable);
		}
		updateMediaControllerButton();
	}

	public void setMediaPlayerList(MediaPlayerPlayList list) {
		setMediaPlayerList(list, null);
	}

	/**
	 * Without an OnPrepareListener, the given item goes straight to play, and a null item lets
	 * play advance the list. With a listener, an item must be accepted before it plays; a refusal
	 * is handled as below.
	 */
	public void setMediaPlayerList(final MediaPlayerPlayList list1, final MediaPlayerItem currentItem) {
		this.playList = list1;
		MediaPlayerItem item2 = currentItem;
		if (onPrepareListener != null) {
			if (item2 == null) {
				item2 = list1.next();
			}
			else {
				list1.setCurrentItem(item2);
			}
			if (item2 == null) {
				return;
			}

			// For one specific package name a refused item is not skipped: playback stops and
			// nothing plays.
			if (getContext().getPackageName().equalsIgnoreCase("com.peldavo.nplayer.pro")) {
				if (onPrepareListener.onPrepare(VideoView.this, item2) == false) {
					if (mediaPlayer != null) {
						stopPlayback();
					}
					return;
				}
			}
			else {
				final MediaPlayerItem firstItem = item2;
				// Other packages step through the list until an item is accepted, stopping at the
				// end of the list unless repeat is on.
				while (onPrepareListener.onPrepare(VideoView.this, item2) == false) {
					if (playList.hasNext() == false && playList.isMediaListRepeat() == false) {
						stopPlayback();
						return;
					}
					playList.next();

					item2 = playList.getCurrentItem();
					// Coming back around to the first refused item means no item was accepted.
					if (item2 == firstItem) {
						stopPlayback();
						return;
					}
				}
				if (item2 == null) {
					return;
				}
			}
		}

		// play sets this item as the list's current item again before starting it.
		play(item2);
	}

	public void setMultiWindowMode(boolean multiWindowMode) {
		this.multiWindowMode = multiWindowMode;
	}
	
	public void setNetworkBufferTime(double sec) {
		if (mediaPlayer != null) {
			mediaPlayer.setNetworkBufferTime(sec);
		}
	}

	@Override
	public void setOnABRepeatListener(MediaPlayer.OnABRepeatListener listener) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnABRepeatListener(listener);
		}
	}

	public void setOnAspectRatioChagnedListener(OnAspectRatioChagnedListener onAspectRatioChangedListener) {
		this.onAspectRatioChangedListener = onAspectRatioChangedListener;
	}

	public void setOnAudioStreamChangedListener(MediaPlayer.OnAudioStreamChangedListener onAudioStreamChangedListener) {
		this.onAudioStreamChangedListener = onAudioStreamChangedListener;

	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	public void setOnDecoderChangeListener(OnDecoderTypeChangeListener listener) {
		onDecoderTypeChangeListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		this.onInfoListener = listener;
	}

	public void setOnPrepareListener(OnPrepareListener listener) {
		this.onPrepareListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		this.onPreparedListener = onPreparedListener;
	}

	public void setOnScalingModeChangedListener(OnScalingModeChangedListener listener) {
		this.onScalingModeChangedListener = listener;
	}

	public void setOnShowLyricsListener(OnShowLyricsListener listener) {
		this.onShowLyricsListener = listener;
	}

	public void setOnShowUIListener(OnShowUIListener listener) {
		this.onShowUIListener = listener;
	}

	public void setOnSubtitleDownloadListener(MediaPlayer.OnSubtitleDownloadListener listener) {
		onSubtitleDownloadListener = listener;
	}

	public void setOnSubtitleFontSizeChangedListener(OnSubtitleFontSizeChangedListener listener) {
		onSubtitleFontSizeChangedListener = listener;
	}

	public void setOnSubtitleLongPressedListener(OnSubtitleLongPressedListener l) {
		this.onSubtitleLongPressedListener = l;
	}

	public void setOnSubtitlePositionChangedListener(OnSubtitlePositionChangedListener listener) {
		onSubtitlePositionChangedListener = listener;
	}

	public void setOnSubtitleShowChangedListener(OnSubtitleShowChangedListener listener) {
		onSubtitleShowChangedListener = listener;
	}

	public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
		onSubtitleTrackSelectedListener = listener;

	}

	public void setOnVideoDecoderChangedListener(MediaPlayer.OnVideoDecoderChangedListener listener) {
		this.onVideoDecoderChangedListener = listener;
	}

	public void setOnVideoMirrorChangedListener(OnVideoMirrorChangedListener listener) {
		onVideoMirrorChangedListener = listener;
	}

	public void setOnVideoSizeChanged(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
		this.onVideoSizeChangedListener = onVideoSizeChangedListener;
	}

	public void setOnVideoStreamChangedListener(MediaPlayer.OnVideoStreamChangedListener onVideoStreamChangedListener) {
		this.onVideoStreamChangedListener = onVideoStreamChangedListener;
	}

	@Override
	public void setPlaybackRate(double rate) {
		if (mediaPlayer != null) {
			mediaPlayer.setPlaybackRate(rate);  
		}
	}

	/**
	 * Sizes rootLayout to the display size and centers it with margins; a 1920x1080 view and a
	 * 1440x1080 video get left and right margins of 240. The work is posted, so stopPlayback can
	 * drop it before it runs.
	 */
	protected void setResizeVideo(final int width, final int height, boolean runAtOnce) {
		if (runAtOnce == false) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)VideoView.this.rootLayout.getLayoutParams();
					layoutParams.height = height;
					layoutParams.width = width;
					layoutParams.leftMargin = (VideoView.this.getWidth() - layoutParams.width) / 2;
					layoutParams.topMargin = (VideoView.this.getHeight() - layoutParams.height) / 2;
					layoutParams.rightMargin = VideoView.this.getWidth() - (layoutParams.width + layoutParams.leftMargin);
					layoutParams.bottomMargin = VideoView.this.getHeight() - (layoutParams.height + layoutParams.topMargin);

					if (surfaceView != null) {
						surfaceView.getLayoutParams().width = width;
						surfaceView.getLayoutParams().height = height;
						surfaceView.requestLayout();
					}
					VideoView.this.rootLayout.requestLayout();
					// Subclasses receive the final display size through this hook once layout has
					// been requested.
					onVideoSizeChanged(width, height, true);
				}

			});
		}
	}

	@Override
	public void setSPDIFOutput(boolean use) {
		if (mediaPlayer != null) {
			mediaPlayer.setSPDIFOutput(use);
		}
	}

	/**
	 * Affects only a SurfaceView that exists now; a surface created by a later setVideoPath does
	 * not get the flag, and the TextureView path is not touched.
	 */
	public void setSecure(boolean secure) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (surfaceView != null) {
				surfaceView.setSecure(secure);
			}
		}
	}
	
	/**
	 * The subtitle layout is told too, so its swipe-to-seek follows the same flag.
	 */
	public void setSeekable(boolean seekable) {
		this.seekable = seekable;
		if (subtitleLayout != null) {
			subtitleLayout.setSeekable(seekable);
		}
	}

	/**
	 * Recomputes the display size, then tells the controller the mode so its indicator matches.
	 */
	@Override
	public void setScalingMode(int scalingMode) {
		setScalingMode(scalingMode, false);
		if (mediaController != null) {
			mediaController.onScalingModeChanged(getScalingMode());
		}
	}

	/**
	 * Computes the displayed video size from the player's video size, adjusted by any forced
	 * aspect ratio, and from this view's size, then hands it to setResizeVideo.
	 */
	@SuppressLint("NewApi")
	public void setScalingMode(int scalingMode, boolean runAtOnce) {

		// With no player the mode is only stored; the next prepare or size change applies it.
		this.scalingMode = scalingMode;
		if (mediaPlayer == null) {
			return;
		}

		double videoWidth = mediaPlayer.getVideoWidth();
		double videoHeight = mediaPlayer.getVideoHeight();

		// With a forced 4:3 ratio, a 1920x1080 video is treated as 1920x1440, and a portrait
		// 1080x1920 video as 2560x1920.
		if (aspectRatioWidth > 0 && aspectRatioHeight > 0) {
			if (videoWidth >= videoHeight) {
				videoHeight = videoWidth * aspectRatioHeight / aspectRatioWidth;
			}
			else {
				videoWidth = videoHeight * aspectRatioWidth / aspectRatioHeight;
			}
		}

		// Before the video size is known, zero sizes become 1 so the divisions below stay finite.
		if (videoWidth == 0) {
			videoWidth = 1;
		}
		if (videoHeight == 0) {
			videoHeight = 1;
		}

		int resultHeight = 0;
		int resultWidth = 0;
		double viewHeight = getHeight();
		double viewWidth = getWidth();



		switch (scalingMode) {
		case 1:
			// fit the whole video inside the view
			if (videoHeight < videoWidth) {
				// A 1920x1080 video in a 1280x1000 view gives a = 720, which fits, so 1280x720; in
				// a 1280x600 view a = 720 is too tall, so 1066x600.
				double a = (viewWidth / videoWidth) * videoHeight;
				if (a > viewHeight) {
					resultWidth = (int)(videoWidth  *  (viewHeight / videoHeight));
					resultHeight = (int)viewHeight;
				}
				else {
					resultHeight = (int)a;
					resultWidth = (int)viewWidth;
				}
			}
			else {
				double a = (viewHeight / videoHeight) * videoWidth;
				if (a > viewWidth) {
					resultHeight = (int)(videoHeight * (viewWidth / videoWidth));
					resultWidth = (int)viewWidth;
				}
				else {
					resultHeight = (int)viewHeight;
					resultWidth = (int)a;
				}
			}
			break;

		case 2:

			// Fills along the axis with more spare pixels and lets the other overflow; a 1920x1080
			// video in a 2400x1080 view has 480 spare against 0, so it becomes 2400x1350.
			if ((viewWidth - videoWidth) > (viewHeight - videoHeight)) {
				resultHeight = (int)((viewWidth / videoWidth ) *  videoHeight);
				resultWidth = (int)viewWidth;
			}
			else {
				resultHeight = (int)viewHeight;
				resultWidth = (int)((viewHeight / videoHeight) * videoWidth);
			}
			break;

		case 3:
			// stretch to the view
			resultHeight = (int)viewHeight;
			resultWidth = (int)viewWidth;
			break;
		}

		setResizeVideo(resultWidth, resultHeight, runAtOnce);

		this.scalingMode = scalingMode;
	}

	/**
	 * Visibility follows the flag at once even when no lyrics are loaded; onPrepared later hides
	 * the view for items without lyrics.
	 */
	@Override
	public void setShowLyrics(boolean showLyrics) {
		this.showLyrics = showLyrics;
		lyricsView.setVisibility(showLyrics == true ? View.VISIBLE : View.GONE);
		if (onShowLyricsListener != null) {
			onShowLyricsListener.onShowLyrics(showLyrics);
		}
	}


	/**
	 * Turning subtitles off hides the layout at once; turning them on waits for the next cue from
	 * the player.
	 */
	@Override
	public void setShowSubtitle(boolean showSubtitle, boolean embedded) {
		this.showSubtitle = showSubtitle;
		if (showSubtitle == false) {
			subtitleLayout.setVisibility(View.GONE);
		}
		if (onSubtitleShowChangedListener != null) {
			onSubtitleShowChangedListener.onShowSubtitle(showSubtitle, embedded);
		}
	}


	/**
	 * The current item is passed to the playlist's shuffle, and the controller buttons are
	 * refreshed.
	 */
	@Override
	public void setShuffle(boolean random) {
		if (playList != null) {
			playList.setShuffle(random, playList.getCurrentItem());
		}
		updateMediaControllerButton();
	}

	/**
	 * GONE adds the no-limits and fullscreen window flags; OVERLAY adds them only when
	 * isAvailableNavigationBar is false, below API 17; SHOW clears fullscreen and resets system UI
	 * visibility on API 17 and up. Each call then redoes layout and shows the UI.
	 */
	public void setStatusBarMode(int mode) {

		statusBarMode = mode;
		switch (statusBarMode) {
		case STATUS_BAR_MODE_GONE:
			if (getContext() instanceof Activity) {
				((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			break;
		case STATUS_BAR_MODE_OVERLAY:
			if (getContext() instanceof Activity) {
				if (!isAvailableNavigationBar()) {
					((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
				}
			}
			break;
		case STATUS_BAR_MODE_SHOW:
			if (getContext() instanceof Activity) {
				((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			if (isAvailableNavigationBar()) {
				setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
			}
			break;
		default:
			break;
		}
		recalcLayout(false);
		showUI();
	}


	@Override
	public void setStreamVolume(double volume) {
		if (mediaPlayer != null) {
			mediaPlayer.setStreamVolume(volume);
		}
	}

	/**
	 * Kept in subtitleCharset so players built later by initMediaPlayer use the same charset.
	 */
	public void setSubtitleCharset(String charset) {	
		if (mediaPlayer == null) {
			initMediaPlayer();
		}
		subtitleCharset = charset;

		if (mediaPlayer != null) {
			mediaPlayer.setTimedTextCharset(charset);
		} 
	}

	@Override
	public void setSubtitleDelay(double delay) {
		if (mediaPlayer != null) {
			mediaPlayer.setSubtitleDelay(delay);
		}
	}

	/**
	 * The listener gets the position read back from the layout after it was set.
	 */
	@Override
	public void setSubtitleFontPosition(float position) {
		subtitleLayout.setPosition(position);
		if (onSubtitlePositionChangedListener != null) {
			onSubtitlePositionChangedListener.onPositionChanged(subtitleLayout.getPosition());
		}
	}

	@Override
	public double getSubtitleFontSize() {
		return subtitleLayout.getTextSize();
	}

	@Override
	public void setSubtitleFontSize(double fontSize) {
		subtitleLayout.setTextSize(fontSize);
		if (onSubtitleFontSizeChangedListener != null) {
			onSubtitleFontSizeChangedListener.onFontChanged(subtitleLayout.getTextSize());
		}
	}

	/**
	 * Needs an existing player; there is no null check.
	 */
	@Override
	public void setTTSEnabled(boolean use) {
		mediaPlayer.setTTSEnabled(use);
	}



	/**
	 * Swaps in a new subtitle layout of the requested kind, detaching the old one from the parent
	 * chosen by the output setting; asking for the current type does nothing.
	 */
	protected void setSubtitleLayoutType(int type) {
		if (type == subtitleLayoutType) {
			return;
		}
		subtitleLayoutType = type;

		if (AppSettings.getInstance(getContext()).getOutputSubtitle() == 0) {
			if (subtitleLayout.getParent() != null) {
				removeView(subtitleLayout);
			}
		} else {
			if (subtitleLayout.getParent() != null) {
				rootLayout.removeView(subtitleLayout);
			}			
		}

		if (subtitleLayoutType == SUBTITLE_LAYER_TYPE_WEBVIEW) {
			subtitleLayout = new SubtitleWebViewLayout(getContext());
		} 
		else if (subtitleLayoutType == SUBTITLE_LAYER_TYPE_TEXTVIEW) {
			subtitleLayout = new SubtitleTextLayout(getContext());
		}

		subtitleLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (AppSettings.getInstance(getContext()).getOutputSubtitle() == 0) {
			addView(subtitleLayout);
		} else {
			rootLayout.addView(subtitleLayout);
		}
		subtitleLayout.setVisibility(View.GONE);

	}

	public void setSubtitleTypeface(Typeface tf, int style) {
		subtitleLayout.setTypeface(tf, style);
	}

	
	/**
	 * Mirroring uses a negative scale on the TextureView, so on the SurfaceView path nothing
	 * changes and no listener is called.
	 */
	@Override
	public void setHorizontalMirror(boolean flip, boolean performCommit) {
		if (textureView != null) {
			textureView.setScaleX(flip == true ? -1 : 1);
			if (onVideoMirrorChangedListener != null) {
				onVideoMirrorChangedListener.onHorizontalMirrorChanged(this, flip, performCommit);
			}
		}
	}
	@Override
	public void setVerticalMirror(boolean flip, boolean performCommit) {
		if (textureView != null) {
			textureView.setScaleY(flip == true ? -1 : 1);
			if (onVideoMirrorChangedListener != null) {
				onVideoMirrorChangedListener.onVerticalMirrorChanged(this, flip, performCommit);
			}
		}
	}
	/**
	 * Reads the mirror state from the sign of the scale; false on the SurfaceView path.
	 */
	@Override
	public boolean isHorizontalMirror() {
		if (textureView != null) {
			return textureView.getScaleX() == -1;
		}
		return false;
	}
	@Override
	public boolean isVerticalMirror() {
		if (textureView != null) {
			return textureView.getScaleY() == -1;
		}
		return false;
	}

	/**
	 * Shows a centered message, creating the overlay on first use; each call restarts the 2000 ms
	 * removal, so repeated messages stay up until 2 s after the last one.
	 */
	public void setText(String text) {
				if (textOverlay == null) {
					textOverlay = new TextView(getContext());
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
					textOverlay.setTextColor(getContext().getResources().getColor(ColorRes.menu_text_color));
					textOverlay.setBackgroundColor(Color.argb(100, 30, 30, 30));
					textOverlay.setPadding(20, 10, 20, 10);
					textOverlay.setGravity(Gravity.CENTER);
					addView(textOverlay);
					textOverlay.setLayoutParams(layoutParams );
				}
				mainHandler.removeMessages(TEXT_OVERLAY);
				textOverlay.setText(text);
				mainHandler.sendEmptyMessageDelayed(TEXT_OVERLAY, 2000);
	}

	@Override
	public boolean useSurfaceView() {
		return useSurfaceView;
	}
	
	/**
	 * Builds a player if needed and opens path on the right kind of surface. The SurfaceView path
	 * (below API 14, one specific package, or useSurfaceView) adds a fresh SurfaceView and opens
	 * at once. The TextureView path either waits for a texture or reuses the existing surface.
	 */
	protected void setVideoPath(String path) throws MediaPlayer.NewinAuthException, IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{	
		if (mediaPlayer == null) {
			initMediaPlayer();
		}

		updateMediaControllerButton();
		videoPath = path;


		if ((Build.VERSION.SDK_INT < 14 || getContext().getPackageName().equalsIgnoreCase("com.peldavo.newcam") ||  useSurfaceView)) 
		{
			surfaceView = new SurfaceView(getContext());

			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Index 0 keeps the video below the subtitle, artwork and watermark children of
			// rootLayout.
			rootLayout.addView(surfaceView, 0, layoutparams);
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceView.getHolder());
			}

			if (mediaPlayer == null) {
				return;
			}
			mediaPlayer.setDataSource(path);
		}
		else {
			if (surface == null) {
				// streaming types wait for the texture surface before opening the source
				if (currentItem == null || currentItem.getFileType() == FileItem.FOLDER_VIDEO_TYPE
						||currentItem.getFileType() == FileItem.FOLDER_FILE_TYPE
						||currentItem.getFileType() == FileItem.FOLDER_DIRECT_URL_TYPE
						||currentItem.getFileType() == FileItem.FOLDER_PLAY_LIST_TYPE)
				{
					// The one-shot listener sets the source and prepares once the texture arrives,
					// then hands over to surfaceTextureListener so later surface changes do not
					// reopen the source.
					textureView = new TextureView(getContext());
					FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					textureView.setLayoutParams(layoutparams);
					rootLayout.addView(textureView, 0);
					textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
							surface = new Surface(surfaceTexture);
							if (mediaPlayer != null) {
								mediaPlayer.setSurface(surface);	
								try {
									mediaPlayer.setDataSource(path);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (MediaPlayer.NewinAuthException e) {
									e.printStackTrace();
								}
								mediaPlayer.prepareAsync();
								textureView.setSurfaceTextureListener(surfaceTextureListener);
							}
						}

						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
							if (surface != null) {
								surface.release();
							}
							return true;
						}

						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
							if (mediaPlayer != null) {
								mediaPlayer.setSurfaceChanged(surface, width, height);
							}
						}

						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
						}
					});
					// Returns before the prepareAsync below, because the listener prepares once
					// the surface exists.
					return;
				}
				else
				{
					if(mediaPlayer == null)
						return;

					mediaPlayer.setSurface(surface);

					try {
						mediaPlayer.setDataSource(path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else
			{
				if(mediaPlayer == null)
					return;

				mediaPlayer.setSurface(surface);

				try {
					mediaPlayer.setDataSource(path);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		}

		// Preparation runs asynchronously; the prepared callback wired in initMediaPlayer finishes
		// the setup.
		mediaPlayer.prepareAsync();
	}
	/**
	 * Forwards the pause to the player, the controller and the watermark timer.
	 */
	public void onPause(){
		if (mediaPlayer != null) {
			mediaPlayer.onPause();
		}	

		if (mediaController != null) {
			mediaController.onPause();
		}

		if (waterMarkView != null) {
			waterMarkView.pauseMarking();
		}
	}

	/**
	 * Forwards the resume and then redoes layout and scaling against the current size.
	 */
	public void onResume() {
		if (mediaPlayer != null) {
			mediaPlayer.onResume();
		}

		if (mediaController != null) {
			mediaController.onResume();
		}

		if (waterMarkView != null) {
			waterMarkView.startMarking();
		}

		recalcLayout(false);
	}

	public void setVideoURI(Uri uri) throws MediaPlayer.NewinAuthException, IllegalArgumentException, SecurityException, IllegalStateException, IOException {

		setVideoPath(uri.toString());
	}

	@Override
	public void setVolume(double volume) {
	}

	/**
	 * Adds a caller-supplied watermark view to rootLayout; it is not stored in waterMarkView, so
	 * stopPlayback does not remove it.
	 */
	public void setWaterMarkView(WaterMarkView view) {
		rootLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Takes effect at once only while the UI is hidden; otherwise the next hideUI shows the play
	 * time.
	 */
	public void showPlayTime(boolean enable) {
		showPlayTimeFlag = enable;
		if (uiVisible == false && enable) {
			playTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void showSubtitle(boolean uri) {
		mediaPlayer.showSubtitle(uri);
	}

	/**
	 * Hides the play-time text and, unless the controller is locked, sets the system-bar layout
	 * flags for the current mode; then it shows the controller, marks the UI visible and re-arms
	 * the auto-hide timer.
	 */
	public void showUI() {

		playTimeView.setVisibility(View.GONE);
		if (getMediaController() != null && getMediaController().isLockUI()) {

		}
		else {
			switch (statusBarMode) {
			case STATUS_BAR_MODE_GONE:
				if (isAvailableNavigationBar() && Build.VERSION.SDK_INT < 19 && Util.isTabletDevice(getContext())) {
					setSystemUiVisibility(	 
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				}
				else {
					if (isAvailableNavigationBar()) {
						setSystemUiVisibility(	 
										 View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					}
				}

				break;
			case STATUS_BAR_MODE_OVERLAY:
				if (getContext() instanceof Activity) {
					((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				if (isAvailableNavigationBar() && Build.VERSION.SDK_INT < 19 && Util.isTabletDevice(getContext())) {
					setSystemUiVisibility(	 
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				}
				else {

					if (isAvailableNavigationBar()) {
						setSystemUiVisibility( 
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
								View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								);
					}
				}

				break;
			}

		}

		if (mediaController != null) {
			mediaController.show();
		}

		uiVisible = true;
		if (onShowUIListener != null) {
			onShowUIListener.onShowUI();
		}

		updateHideUITime();

	}


	/**
	 * With no player, replays the playlist's current item through setMediaPlayerList, so a start
	 * after stopPlayback rebuilds the player and surface.
	 */
	@Override
	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		else if (playList != null) {
			setMediaPlayerList(playList, playList.getCurrentItem());
		}
	}

	@Override
	public void startScrubbing(boolean fastBackward) {
		mediaPlayer.startScrubbing(fastBackward);
	}

	/**
	 * Replaces any running timer with one that ticks every 100 ms from the start; removing the
	 * earlier post before each new one keeps at most one update queued.
	 */
	protected void startTimer() {
		stopTimer();

		playTimeTimer = new Timer();
		playTimeTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				timerHandler.removeCallbacks(updateTimeRunnable);
				timerHandler.post(updateTimeRunnable);
			}}
				, 0, 100);
	}

	/**
	 * Clears every posted resize, error dialog and overlay removal first, so none of them runs
	 * against a released player or a removed view; a text overlay still shown gets its removal
	 * posted again. looping is saved so the next player made by
	 * initMediaPlayer inherits it. The prepared, completion and error listeners are detached
	 * before stop and release, so teardown triggers none of them.
	 */
	public void stopPlayback() {

		mainHandler.removeCallbacksAndMessages(null);
		if (textOverlay != null) {
			mainHandler.sendEmptyMessageDelayed(TEXT_OVERLAY, 2000);
		}
		// Uses the same test as setVideoPath, so the kind of surface created there is the one
		// removed here.
		if (Build.VERSION.SDK_INT < 14 || getContext().getPackageName().equalsIgnoreCase("com.peldavo.newcam") ||  useSurfaceView) 
		{
			if (surfaceView != null) {
				rootLayout.removeView(surfaceView);
				surfaceView = null;
			}	
		}
		else {
			if (textureView != null) {
				rootLayout.removeView(textureView);
				textureView = null;
			}
			surface = null;
		}

		if (waterMarkView != null) {
			rootLayout.removeView(waterMarkView);
			waterMarkView = null;
		}

		if (subtitleLayout != null) {
			subtitleLayout.setText("");
		}
		
		if (bitmapSubtitleView != null) {
			bitmapSubtitleView.setBitmap(null);
		}

		if (mediaPlayer != null) {
			looping = mediaPlayer.isLooping();
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void stopScrubbing() {
		mediaPlayer.stopScrubbing();
	}

	/**
	 * Also removes a queued update, so the text stops changing once the timer is stopped.
	 */
	protected void stopTimer() {
		if (playTimeTimer != null) {
			playTimeTimer.purge();
			playTimeTimer.cancel();
			playTimeTimer = null;
			this.timerHandler.removeCallbacks(updateTimeRunnable);
		}
	}

	public void suspend() {
	}

	/**
	 * Decoder types 2 and 3 keep playing through a suspend; other types pause here and start again
	 * in suspendResume.
	 */
	@Override
	public void suspendPause() {
		if (getDecoderType() == 2) {
			return;
		}
		else if (getDecoderType() == 3){
			return;
		}

		pause();
	}

	@Override
	public void suspendResume() {
		if (getDecoderType() == 2) {
			return;
		}
		else if (getDecoderType() == 3){
			return;
		}

		start();
	}

	@Override
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Uses the same acceptance rules as setMediaPlayerList but without the check for coming back
	 * to the first item; playList must be set when an OnPrepareListener exists.
	 */
	@Override
	public void playMediaPlayItem(MediaPlayerItem item) {
		if (onPrepareListener != null) {
			playList.setCurrentItem(item);
			if (getContext().getPackageName().equalsIgnoreCase("com.peldavo.nplayer.pro")) {
				if (onPrepareListener.onPrepare(VideoView.this, item) == false) {
					if (mediaPlayer != null) {
						stopPlayback();
					}
					return;
				}
			}
			else {
				while (onPrepareListener.onPrepare(VideoView.this, item) == false) {
					if (playList.hasNext() == false && playList.isMediaListRepeat() == false) {
						stopPlayback();
						return;
					}
					playList.next();

					item = playList.getCurrentItem();
				}
				if (item == null) {
					return;
				}
			}
		}

		play(item);
	}

	@Override
	public void playNextFile() {
		playNext();
	}

	/**
	 * Advances the list and plays the next accepted item. When the list runs out before any item
	 * is accepted, playback stops and the controller buttons are refreshed. For one specific
	 * package, a refused item leaves the current playback running.
	 */
	public void playNext() {
		if (playList == null) {
			return;
		}
		MediaPlayerItem item = playList.next();
		if (item == null) {
			return;
		}

		if (onPrepareListener != null) {
			if (getContext().getPackageName().equalsIgnoreCase("com.peldavo.nplayer.pro")) {
				if (onPrepareListener.onPrepare(VideoView.this, item) == false) {
					return;
				}
			}
			else {
				while (onPrepareListener.onPrepare(VideoView.this, item) == false) {
					if (playList.hasNext() == false && playList.isMediaListRepeat() == false) {
						pause();
						stopPlayback();
						updateMediaControllerButton();
						return;
					}
					playList.next();

					item = playList.getCurrentItem();
				}
				if (item == null) {
					return;
				}
			}
		}

		play(item);
	}

	@Override
	public void playPrevFile() {
		playPrevious();
	}

	/**
	 * Works like playNext but uses previous and hasPrevious, and has no package-specific branch.
	 */
	public void playPrevious() {
		if (playList == null) {
			return;
		}
		MediaPlayerItem item = playList.previous();
		if (item == null) {
			return;
		}

		if (onPrepareListener != null) {
			while (onPrepareListener.onPrepare(VideoView.this, item) == false) {
				if (playList.hasPrevious() == false && playList.isMediaListRepeat() == false) {
					pause();
					stopPlayback();
					updateMediaControllerButton();
					return;
				}
				playList.previous();

				item = playList.getCurrentItem();
			}
			if (item == null) {
				return;
			}
		}

		play(item);
	}

	/**
	 * Cycles 1 to 3 to 2 to 1 and reports the mode to the listener; any other mode is left
	 * unchanged but still reported.
	 */
	@Override
	public void toggleScreen() {
		if (getScalingMode() == 2) {
			setScalingMode(1);	
		}
		else if (getScalingMode() == 1) {
			setScalingMode(3);
		}
		else if (getScalingMode() == 3) {
			setScalingMode(2);	
		}

		if (onScalingModeChangedListener != null) {
			onScalingModeChangedListener.onScalingModeChanged(scalingMode);
		}
	}

	/**
	 * Stored so players built later get the same setting through initMediaPlayer.
	 */
	@Override
	public void setLooping(boolean loop) {
		looping = loop;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(loop);
		}
	}

	/**
	 * Needs an existing player.
	 */
	@Override
	public boolean isLooping() {
		return mediaPlayer.isLooping();
	}

	@Override
	public double getABRepeatEndPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getABRepeatEndPosition();
		}
		return -1;
	}

	@Override
	public double getABRepeatStartPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getABRepeatStartPosition();
		}
		return -1;
	}

	@Override
	public boolean isABRepeatMode() {
		if (mediaPlayer != null) {
			return mediaPlayer.isABRepeatMode();
		}
		return false;
	}

	@Override
	public double getAspectRatioHeight() {
		return aspectRatioHeight;
	}

	@Override
	public double getAspectRatioWidth() {
		return aspectRatioWidth;
	}

	@Override
	public Bitmap getAttachedPicture() {
		if (mediaPlayer != null) {
			return mediaPlayer.getAttachedPicture();
		}
		return null;
	}

	/**
	 * Returns 100 when there is no player.
	 */
	@Override
	public double getAudioBoost() {
		if (mediaPlayer == null) {
			return 100;
		}
		return mediaPlayer.getAudioBoost();
	}

	@Override
	public double getAudioDelayTime() {
		if (mediaPlayer == null) {
			return 0;
		}
		return mediaPlayer.getAudioDelayTime();
	}

	@Override
	public MediaPlayer.ABRepeatInfo getCurABRepeatInfo() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurABRepeatInfo();
		}
		return null;
	}

	@Override
	public double getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public String getDecoderName() {
		return mediaPlayer != null ? mediaPlayer.getDecoderName() : "";
	}

	@Override
	public int getDecoderType() {
		return decoderType;
	}

	@Override
	public double getDuration() {
		if (mediaPlayer == null) {
			return 0;
		}

		return mediaPlayer.getDuration();
	}

	@Override
	public double getSubtitleDelay() {
		if (mediaPlayer == null) {
			return 0;
		}

		return mediaPlayer.getSubtitleDelay();
	}

	/**
	 * Null on the TextureView path and after stopPlayback.
	 */
	public SurfaceHolder getHolder() {
		if (surfaceView == null ) {
			return null;
		}
		return surfaceView.getHolder();
	}

	public View getLastFocusChildView() {
		return lastFocusChildView;
	}
	
	@Override
	public String getLyrics() {
		if (mediaPlayer != null) {
			return mediaPlayer.getLyrics();
		}
		return null;
	}

	protected IMediaController getMediaController() {
		return mediaController;
	}

	@Override
	public int getMediaType() {
		if (mediaPlayer != null) {
			return mediaPlayer.getMediaType();
		}
		return 0;
	}

	public double getNetworkBufferTime() {
		if (mediaPlayer != null) {
			return mediaPlayer.getNetworkBufferTime();
		}
		return 0;
	}

	@Override
	public int getOpenState() {
		if (mediaPlayer != null) {
			return mediaPlayer.getOpenState();
		}
		return 0;
	}

	@Override
	public double getPlayTime() {
		if (mediaPlayer != null) {
			return mediaPlayer.getPlayTime();
		}
		return -1;
	}

	@Override
	public double getPlaybackRate() {
		if (mediaPlayer != null) {
			return mediaPlayer.getPlaybackRate();
		}
		return 1;
	}

	/**
	 * Starts at 268435475 until the info listener stores a code.
	 */
	@Override
	public int getPlaybackState() {
		return playbackState;
	}
	
	@Override
	public double getRealPlayTime() {
		if (mediaPlayer != null) {
			return mediaPlayer.getRealPlayTime();
		}
		return -1;
	}

	@Override
	public int getScalingMode() {
		return this.scalingMode;
	}

	public int getStatusBarMode() {
		return statusBarMode;
	}

	@Override
	public boolean getTTSEnabled() {
		return mediaPlayer.getTTSEnabled();
	}

	@Override
	public float getSubtitleFontPosition() {
		return subtitleLayout.getPosition();
	}

	@Override
	public int getSubtitleLayoutType() {
		return subtitleLayoutType;
	}

	@Override
	public List<Subtitle> getSubtitleList() {
		if (mediaPlayer != null) {
			return mediaPlayer.getSubtitleList();
		}
		return null;
	}

	public ISubtitleLayout getSubtitleView() {
		return subtitleLayout;
	}

	@Override
	public double getVideoHeight() {
		return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public double getVideoWidth() {
		return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public double getVolume() {
		return 1.0f;
	}

	public float getStreamVolume() {
		return 1.0f;
	}

	/**
	 * If the controller has a child view open, only that child closes. Otherwise the focused child
	 * is remembered, the auto-hide timer is cancelled, the play-time text follows showPlayTime,
	 * system bars are hidden in GONE and OVERLAY modes, and the controller hides.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideUI() {

		if (mediaController != null) {
			if (mediaController.isShowChildeView()) {
				mediaController.hideChildeView();
				return;
			}
		}

		if (mediaController != null) {
			lastFocusChildView = mediaController.getFocusedChild();
		}
		
		if (hideUIHandler != null) {
			if (getContext().getResources().getInteger(Dimen.mc_ui_hide_time) != 0) {
				hideUIHandler.removeCallbacks(hideUIRunnable);
			}
		}

		if (showPlayTimeFlag) {
			playTimeView.setVisibility(View.VISIBLE);
		}
		else {
			playTimeView.setVisibility(View.GONE);
		}

		if (statusBarMode == STATUS_BAR_MODE_GONE || statusBarMode == STATUS_BAR_MODE_OVERLAY) {
			if (getContext() instanceof Activity) {
				((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			// Below KitKat on tablets, only layout and fullscreen flags are set; otherwise
			// immersive flags also hide navigation, with sticky immersion above KitKat.
			if (isAvailableNavigationBar()) {
				if (Build.VERSION.SDK_INT >= 14) {
					setSystemUiVisibility(

							Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Util.isTabletDevice(getContext()) ?
									View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN :

										( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0)
										| View.SYSTEM_UI_FLAG_IMMERSIVE
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
										| View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_FULLSCREEN 
					);
				}
			}
		}

		if (mediaController != null) {
			mediaController.hide();
		}
		uiVisible = false;
		if (onShowUIListener != null) {
			onShowUIListener.onHideUI();
		}
	}

	/**
	 * Needs an existing player; false for null or empty lyrics.
	 */
	@Override
	public boolean isAvaiableLyrics() {
		if ( mediaPlayer.getLyrics() == null ) {
			return false;
		}
		return mediaPlayer.getLyrics().length() > 0;
	}

	/**
	 * True on API 17 and up; gates the system-UI visibility handling throughout.
	 */
	protected boolean isAvailableNavigationBar() {
		return Build.VERSION.SDK_INT > 16;
	}

	@Override
	public boolean isBuffering() {
		return true;
	}

	@Override
	public boolean isHardwareVideoDecodingAvailable() {
		if (mediaPlayer != null) {
			return mediaPlayer.isHardwareVideoDecodingAvailable();
		}
		return false;
	}

	@Override
	public boolean isHardwareVideoDecodingEnabled() {
		if (mediaPlayer != null) {
			return mediaPlayer.isHardwareVideoDecodingEnabled();
		}
		return false;
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	@Override
	public boolean isSPDIFOutput() {
		if (mediaPlayer != null) {
			return mediaPlayer.isSPDIFOutput();
		}
		return false;
	}

	@Override
	public boolean isScrubbing() {
		return mediaPlayer.isScrubbing();
	}

	public boolean isSeekable() {
		return seekable;
	}

	@Override
	public boolean isShowLyrics() {
		return showLyrics;
	}

	@Override
	public boolean isShowSubtitle() {
		return showSubtitle;
	}

	public boolean isShowUI() {
		return uiVisible;
	}

	/**
	 * Called once the video's display size on the view is set.
	 */
	protected void onVideoSizeChanged(int width, int height, boolean uiCallback) {
	}

	/**
	 * Full screen unless the status bar is shown (STATUS_BAR_MODE_SHOW).
	 */
	public boolean isFullScreen() {
		return statusBarMode != STATUS_BAR_MODE_SHOW;
	}

	/**
	 * Subclasses may extend this; info code 268435488 saves the player's current rate so
	 * onPrepared reapplies it to later players.
	 */
	protected void onInfo(MediaPlayer mp, int what, int extra) {
		if (what == 268435488) {
			playbackRate = mp.getPlaybackRate();
		}
	}

	/**
	 * Passes force true, so the controller and scaling updates are posted to mainHandler rather
	 * than applied inside the size change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		recalcLayout(true);
	}

	/**
	 * Before Lollipop it sizes the controller to this view, or in OVERLAY mode to the visible
	 * display frame, or below the status bar when isAvailableNavigationBar is false. From Lollipop
	 * on it fills the parent and uses the stored insets as margins, keeping only the top inset
	 * while navigation is hidden.
	 */
	private void recalcMediaControllerLayout(boolean forceUpdateMediaController) {
		if (mediaController != null) {
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				final FrameLayout.LayoutParams mcLayoutparams = (FrameLayout.LayoutParams)mediaController.getLayoutParams();
				mcLayoutparams.width = getWidth();
				mcLayoutparams.height = getHeight();

				if (statusBarMode == STATUS_BAR_MODE_OVERLAY) {
					if (getContext() instanceof Activity) {
						if (isAvailableNavigationBar()) {
							View decorView = ((Activity)getContext()).getWindow().getDecorView();
							Rect rect = new Rect();
							decorView.getWindowVisibleDisplayFrame(rect);

							mcLayoutparams.width = rect.width();
							mcLayoutparams.height = rect.height();
							mcLayoutparams.leftMargin = rect.left;
							mcLayoutparams.topMargin = rect.top;
							
							
							// The multiWindowMode flag set by the caller overrides the frame with
							// this view's full size.
							if (multiWindowMode) {
								mcLayoutparams.topMargin = 0;
								mcLayoutparams.leftMargin = 0;
								mcLayoutparams.width = getWidth();
								mcLayoutparams.height = getHeight();
							}
						} else {
							mcLayoutparams.topMargin = getStatusBarHeight(getContext());
							mcLayoutparams.height -= getStatusBarHeight(getContext());
						}
					}

					// On API 25 and up in multi-window mode, the controller fills its parent with
					// no margins.
					if (Build.VERSION.SDK_INT > 24 && getContext() instanceof Activity && ((Activity)getContext()).isInMultiWindowMode()) {
						mcLayoutparams.leftMargin = 0;
						mcLayoutparams.topMargin = 0;
						mcLayoutparams.bottomMargin = 0;
						mcLayoutparams.width = -1;
						mcLayoutparams.height = -1;
					}
				}

				// When forced, the params are applied in a posted step; otherwise they are applied
				// now.
				if (forceUpdateMediaController) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mediaController != null) {
								mediaController.setLayoutParams(mcLayoutparams);
							}
						}
					});
				}
				else {
					mediaController.setLayoutParams(mcLayoutparams);
				}
			}
			else {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mediaController.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.width = LayoutParams.MATCH_PARENT;
					layoutParams.height = LayoutParams.MATCH_PARENT;
					if (windowInsets != null) {
						String msg;
						if ((getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
							layoutParams.leftMargin = 0;
							layoutParams.topMargin = windowInsets.getSystemWindowInsetTop();
							layoutParams.leftMargin = 0;
							layoutParams.bottomMargin = 0;
							msg = "recalcMediaControllerLayout : HIDE_NAVI";
						}
						else {
							layoutParams.leftMargin = windowInsets.getSystemWindowInsetLeft();
							layoutParams.rightMargin = windowInsets.getSystemWindowInsetRight();
							layoutParams.topMargin = windowInsets.getSystemWindowInsetTop();
							layoutParams.bottomMargin = windowInsets.getSystemWindowInsetBottom();
							msg = "recalcMediaControllerLayout : SHOW_NAVI";
						}
						Logger.logError("VideoView", msg);
					}
					mediaController.setLayoutParams(layoutParams);
					mediaController.requestLayout();
				}
			}
		}
	}

	/**
	 * Refreshes the controller layout, then reruns scaling, posting both when
	 * forceUpdateMediaController is true.
	 */
	public void recalcLayout(boolean forceUpdateMediaController) {

		recalcMediaControllerLayout(forceUpdateMediaController);

		if (forceUpdateMediaController) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setScalingMode(getScalingMode());
				}
			});
		}
		else {
			setScalingMode(getScalingMode());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Reacts only to the hide-time notification; data must be a map that holds a
	 * "notificationName" string.
	 */
	private class HideUIObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			HashMap<String, Object> temp = (HashMap<String, Object>) data;
			String notificationName = (String)temp.get("notificationName");
			
			if ( notificationName.equalsIgnoreCase(ON_UPATE_HIDE_UI_TIME) ) {
				updateHideUITime();
			}
		}
	}

	/**
	 * Draws the bitmap stretched over the whole view; dstRect follows the size reported to
	 * onSizeChanged, and a null bitmap draws nothing.
	 */
	private class BitmapSubtitleView extends View {
		private Bitmap bitmap;
		private Rect dstRect;

		public BitmapSubtitleView(Context context) {
			super(context);
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap != null) {
				try {
					// A bitmap that throws while drawing is skipped for this frame.
					canvas.drawBitmap(bitmap, null, dstRect, null);
				} catch (RuntimeException e) {
					// a bitmap that can no longer be drawn is skipped
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			dstRect = new Rect(0, 0, w, h);
		}
	}
   
	/**
	 * Re-arms the hide timer with the configured delay; it does nothing when auto-hide is off in
	 * settings, when the delay resource is 0, or after close.
	 */
	public void updateHideUITime() {
		int hideTime = 0;
		
		if (hideUIHandler != null) {
			if (SettingManager.getAutoHideMenu(getContext()) == false) {
				return;
			}

			hideTime = getContext().getResources().getInteger(Dimen.mc_ui_hide_time);
			if (hideTime != 0) {
				hideUIHandler.removeCallbacks(hideUIRunnable);
				hideUIHandler.postDelayed(hideUIRunnable, hideTime);
			}
		}
	}

	/**
	 * Asks the controller to refresh its buttons; does nothing without a controller.
	 */
	protected void updateMediaControllerButton() {
		if (mediaController == null) {
			return;
		}

		mediaController.updateControlls();
	}

	public interface OnSubtitleLongPressedListener {
		void onLongPressed();
	}

	public interface OnAspectRatioChagnedListener {
		void onAspectRatioChanged(VideoView videoView, double aspectRatioWidth, double aspectRatioHeight);
	}

	public interface OnSubtitleShowChangedListener {
		void onShowSubtitle(boolean showSubtitle, boolean embedded);
	}

	public interface OnVideoMirrorChangedListener {
		void onHorizontalMirrorChanged(VideoView videoView, boolean flip, boolean performCommit);

		void onVerticalMirrorChanged(VideoView videoView, boolean flip, boolean performCommit);
	}

	public interface OnSubtitleTrackSelectedListener {
		void onTrackSelected(VideoView videoView, int index, boolean embedded);
	}

	public interface OnSubtitlePositionChangedListener {
		void onPositionChanged(float position);
	}

	public interface OnSubtitleFontSizeChangedListener {
		void onFontChanged(double size);
	}

	public interface OnShowLyricsListener {
		void onShowLyrics(boolean showLyrics);
	}

	public interface OnStopCompleteListener {
		void onStopComplete();
	}

	public interface OnResizeVideoListener {
		void onResizeVideo(View view, int width, int height);
	}

	public interface OnShowUIListener {
		void onHideUI();

		void onShowUI();
	}

	public interface OnScalingModeChangedListener {
		void onScalingModeChanged(int scalingMode);
	}

	/**
	 * Returning false refuses an item; setMediaPlayerList and the play methods then skip it or
	 * stop as their own rules say.
	 */
	public interface OnPrepareListener {
		boolean onPrepare(VideoView videoView, MediaPlayerItem item);
	}

	/**
	 * Start is reported from setDecoderType and end from the next prepared callback.
	 */
	public interface OnDecoderTypeChangeListener {
		void onDecoderTypeChangeEnd();

		void onDecoderTypeChangeStart();
	}

}
