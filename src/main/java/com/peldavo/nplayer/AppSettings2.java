package com.peldavo.nplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Certificate;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Static accessors over the app's paths, subtitle and theme settings, read and written through
 * Util like AppSettings. One instance per task answers for biometric unlock of locked items.
 */
public class AppSettings2
{
	public interface LockCallback
	{
		void onResult(boolean result);
	}

	private static final SparseArray<AppSettings2> instances = new SparseArray<AppSettings2>();

	private final int taskId;

	private AppSettings2(int taskId)
	{
		this.taskId = taskId;
	}

	public static AppSettings2 getInstance(int taskId)
	{
		synchronized (instances) {
			AppSettings2 instance = instances.get(taskId);
			if(instance == null) {
				instance = new AppSettings2(taskId);
				instances.put(taskId, instance);
			}
			return instance;
		}
	}

	/**
	 * The process's application, for checks made without a caller's context.
	 */
	public static Context getApplicationContext()
	{
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when the device has a biometric enrolled that the system prompt can check (API 29 on).
	 */
	public boolean isBiometricAvailable()
	{
		if(Build.VERSION.SDK_INT < 29)
			return false;
		Context context = getApplicationContext();
		if(context == null)
			return false;
		BiometricManager manager = context.getSystemService(BiometricManager.class);
		return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
	}

	/**
	 * Shows the system biometric prompt; the callback hears true on a match, false when the user
	 * cancels or the prompt fails.
	 */
	public void showBiometricPrompt(Context context, FragmentManager fragmentManager, final LockCallback callback)
	{
		if(Build.VERSION.SDK_INT < 28) {
			callback.onResult(false);
			return;
		}
		Executor executor = context.getMainExecutor();
		BiometricPrompt prompt = new BiometricPrompt.Builder(context)
				.setTitle(context.getString(R.string.app_name))
				.setNegativeButton(context.getString(android.R.string.cancel), executor, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(false);
					}
				})
				.build();
		prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				callback.onResult(true);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				callback.onResult(false);
			}
		});
	}

	/**
	 * The summary notification that groups the app's notifications on its channel.
	 */
	public static Notification getForegroundNotification(Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(AppSettings.getChannelName(), AppSettings.getChannelName(), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(context, AppSettings.getChannelName())
				.setSmallIcon(R.drawable.ic_noti)
				.setGroup(AppSettings.getGroupName())
				.setGroupSummary(true)
				.build();
	}

	/**
	 * Pro only with an activation code stored that the certificate accepts for this device.
	 */
	public static boolean isProVersion(Context context)
	{
		String authCode = AppSettings.getAuthCode(context);
		if(authCode == null)
			return false;
		return new Certificate().isValidCertificate(Util.getNewDeviceUUID(context), Build.MODEL, authCode);
	}

	/**
	 * Playback is refused once the app's using period has expired; with showAlert the message is
	 * shown then.
	 */
	public static boolean isPlaybackAllowed(Context context, String message, boolean showAlert)
	{
		if(AppSettings.isAppUsingPeriodExpired(context)) {
			if(showAlert && message != null)
				Util.showAlert(context, message);
			return false;
		}
		return true;
	}

	public static void showFileOpError(Context context)
	{
		Util.showAlert(context, context.getString(R.string.file_operation_failed));
	}

	// paths

	public static String getDataDirectoryPath(Context context)
	{
		return context.getFilesDir().getPath() + "/data";
	}

	public static String getThumbnailCachePath(Context context)
	{
		return context.getCacheDir().getPath() + "/thumbnails";
	}

	public static String getFontCachePath(Context context)
	{
		return context.getCacheDir().getPath() + "/fontcache";
	}

	/**
	 * "inner" stands for the public Downloads folder.
	 */
	public static String getDownloadSavePath(Context context)
	{
		return Util.getStringForKey(context, "download_save_path", "inner");
	}

	public static void setDownloadSavePath(Context context, String value)
	{
		Util.setStringForKey(context, "download_save_path", value);
	}

	/**
	 * The folder that subtitles are saved to and also looked up in; "" when the option is auto
	 * detect (0) or same as the video (1), a path when manual (2).
	 */
	public static String getDefaultSubtitleFolderPath(Context context)
	{
		return Util.getStringForKey(context, "default_subtitle_folder_path", "");
	}

	public static void setDefaultSubtitleFolderPath(Context context, String value)
	{
		Util.setStringForKey(context, "default_subtitle_folder_path", value);
	}

	public static int getDefaultSubtitleFolderOption(Context context)
	{
		return Util.getIntegerForKey(context, "default_subtitle_folder_option", 0);
	}

	public static void setDefaultSubtitleFolderOption(Context context, int value)
	{
		Util.setIntegerForKey(context, "default_subtitle_folder_option", value);
	}

	/**
	 * The folder whose .ttf and .otf files are offered as subtitle fonts.
	 */
	public static String getTypefaceFolderPath(Context context)
	{
		return Util.getStringForKey(context, "typeface_folder", "/system/fonts");
	}

	public static void setTypefaceFolderPath(Context context, String value)
	{
		Util.setStringForKey(context, "typeface_folder", value);
	}

	/**
	 * A font file path or one of the built-in names "Default", "Mono Space", "San Serif", "Serif".
	 */
	public static String getSubtitleTypefacePath(Context context)
	{
		return Util.getStringForKey(context, "select_subtitle_typeface", "Default");
	}

	public static void setSubtitleTypefacePath(Context context, String value)
	{
		Util.setStringForKey(context, "select_subtitle_typeface", value);
	}

	/**
	 * The chosen subtitle font, or null when its file is gone.
	 */
	public static Typeface getSubtitleTypeface(Context context)
	{
		String path = getSubtitleTypefacePath(context);
		if("Default".equals(path))
			return Typeface.DEFAULT;
		if("Mono Space".equals(path))
			return Typeface.MONOSPACE;
		if("San Serif".equals(path))
			return Typeface.SANS_SERIF;
		if("Serif".equals(path))
			return Typeface.SERIF;
		if(new File(path).exists()) {
			try {
				return Typeface.createFromFile(path);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The subtitle text charset, "auto" to detect it.
	 */
	public static String getTextEncoding(Context context)
	{
		return Util.getStringForKey(context, "text_encoding", "auto");
	}

	/**
	 * Path of the external FFmpeg codec library, null when none is chosen.
	 */
	public static String getCodecPath(Context context)
	{
		return Util.getStringForKey(context, "codec_path", null);
	}

	public static void setCodecPath(Context context, String value)
	{
		Util.setStringForKey(context, "codec_path", value);
	}

	/**
	 * 0 disabled, 1 default codec enabled, 2 default codec disabled.
	 */
	public static int getExternalCodec(Context context)
	{
		return Util.getIntegerForKey(context, "external_codec", 0);
	}

	public static void setExternalCodec(Context context, int value)
	{
		Util.setIntegerForKey(context, "external_codec", value);
	}

	// subtitle view

	public static double getSubtitleFontSize(Context context)
	{
		return Util.getDoubleForKey(context, "subtitle_font_size", 14.0);
	}

	public static void setSubtitleFontSize(Context context, double value)
	{
		Util.setDoubleForKey(context, "subtitle_font_size", value);
	}

	/**
	 * Height of the subtitle above the bottom, as a ratio of the view's height.
	 */
	public static float getSubtitlePosition(Context context)
	{
		return (float) Util.getDoubleForKey(context, "subtitle_position", 0.05);
	}

	public static void setSubtitlePosition(Context context, float value)
	{
		Util.setDoubleForKey(context, "subtitle_position", value);
	}

	public static boolean getShowPlayTime(Context context)
	{
		return Util.getBoolForKey(context, "show_play_time", false);
	}

	// theme

	public static int getTitleColor(Context context)
	{
		return ResourcesCompat.getColor(context.getResources(), R.color.title_text_color, null);
	}

	public static int getTitleBarColor(Context context)
	{
		return ResourcesCompat.getColor(context.getResources(), R.color.title_bar_color, null);
	}

	public static int getNameColor(Context context)
	{
		return ResourcesCompat.getColor(context.getResources(), R.color.list_name_color, null);
	}

	// media info

	/**
	 * The metadata server that media info is fetched from; unset (null) until configured.
	 */
	public static String getMediaInfoServerUrl(Context context)
	{
		return Util.getStringForKey(context, "media_info_server_url", null);
	}

	// where discovery and cloud drives are reached (settings let a run point them at one machine)

	/**
	 * "host:port" the UPnP search (SSDP M-SEARCH) is sent to; the multicast group by default.
	 */
	public static String getUPnPDiscoveryTarget()
	{
		Context context = getApplicationContext();
		return context == null ? "239.255.255.250:1900" : Util.getStringForKey(context, "upnp_discovery_target", "239.255.255.250:1900");
	}

	/**
	 * "host:port" the NetBIOS name query finding SMB hosts is sent to; null (the default) means the
	 * broadcast address of each network interface, port 137.
	 */
	public static String getSmbDiscoveryTarget()
	{
		Context context = getApplicationContext();
		return context == null ? null : Util.getStringForKey(context, "smb_discovery_target", null);
	}

	/**
	 * Scheme, host and port ("http://127.0.0.1:8080") that take the place of every cloud drive's own
	 * in its OAuth and API URLs; null (the default) keeps the drives' own.
	 */
	public static String getCloudServerUrl()
	{
		Context context = getApplicationContext();
		return context == null ? null : Util.getStringForKey(context, "cloud_server_url", null);
	}

	/**
	 * The tokens of one cloud drive account, as OAuth2 keeps them (JSON), or null.
	 */
	public static String getCloudTokens(String key)
	{
		Context context = getApplicationContext();
		return context == null ? null : Util.getStringForKey(context, "cloud_tokens_" + key, null);
	}

	public static void setCloudTokens(String key, String json)
	{
		Context context = getApplicationContext();
		if(context != null)
			Util.setStringForKey(context, "cloud_tokens_" + key, json);
	}

	// play lists handed over as files

	/**
	 * Writes a play list too large for an Intent extra to a new file in the cache; null on
	 * failure.
	 */
	public static File createPlayListFile(Context context, String json)
	{
		OutputStream out = null;
		try {
			File file = File.createTempFile("playlist", ".json", context.getCacheDir());
			out = new FileOutputStream(file);
			out.write(json.getBytes("UTF-8"));
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The text of a play list file written by createPlayListFile; null when it can't be read.
	 */
	public static String readJsonItems(Uri uri)
	{
		try {
			return Util.convert_stream_to_string(new FileInputStream(uri.getPath()));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The bundle the popup player starts from: "json_media_player_play_list_info" holds the play
	 * list ("json_media_player_play_list", or "url_media_player_play_list" naming a file when too
	 * large), "start_index", "pause", "position", "folder_path", "playbackrate" and the A-B
	 * repeat. Without a play list, videoPath makes a one-item list.
	 */
	public static android.os.Bundle createPopupPlayBundle(Context context, com.peldavo.nplayer.media.widget.VideoView videoView,
			com.peldavo.nplayer.media.MediaPlayerPlayList playList, String folderPath, String videoPath)
	{
		android.os.Bundle bundle = new android.os.Bundle();
		if(playList == null && videoPath != null) {
			playList = new com.peldavo.nplayer.media.MediaPlayerPlayList();
			playList.addItem(new com.peldavo.nplayer.media.MediaPlayerItem(videoPath, Util.getFileName(videoPath)));
			playList.next();
		}
		if(playList == null)
			return bundle;
		try {
			org.json.JSONArray items = new org.json.JSONArray();
			for(int i = 0; i < playList.getCount(); i++) {
				com.peldavo.nplayer.media.MediaPlayerItem item = playList.itemAtIndex(i);
				org.json.JSONArray subtitles = new org.json.JSONArray();
				for(com.peldavo.nplayer.media.SubtitleInfo subtitle : item.getSubtitles())
					subtitles.put(new org.json.JSONObject().put("subtitleURL", subtitle.getUrl()));
				items.put(new org.json.JSONObject().put("url", item.getUrl()).put("fileName", item.getFileName())
						.put("fileType", item.getFileType()).put("subtitleURLs", subtitles));
			}
			org.json.JSONObject info = new org.json.JSONObject();
			String json = items.toString();
			File file = json.length() >= AppSettings.MAX_JSON_EXTRA_LENGTH ? createPlayListFile(context, json) : null;
			if(file != null)
				info.put("url_media_player_play_list", Uri.fromFile(file).toString());
			else
				info.put("json_media_player_play_list", items);
			info.put("start_index", Math.max(0, playList.getCurrentIndex()));
			if(folderPath != null)
				info.put("folder_path", folderPath);
			if(videoView != null) { // without a view the list plays from its start item's beginning
			info.put("pause", !videoView.isPlaying());
			info.put("position", videoView.getCurrentPosition());
			info.put("playbackrate", videoView.getPlaybackRate());
			info.put("ab_repeat_mode", videoView.isABRepeatMode());
			}
			if(videoView != null && videoView.isABRepeatMode()) {
				info.put("ab_repeat_start", videoView.getABRepeatStartPosition());
				info.put("ab_repeat_end", videoView.getABRepeatEndPosition());
			}
			bundle.putString("json_media_player_play_list_info", info.toString());
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
}
