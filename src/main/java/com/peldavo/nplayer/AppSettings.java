/*
 * Static getters and setters for the app's preferences, mostly one per key, read and written
 * through Util's typed key helpers with a fixed default for an absent key. No instance state is
 * kept: each value lives in the preference store, and a setter and its getter are tied only by
 * sharing the same key string. Several getters catch ClassCastException, either returning their
 * default or reading the key again as a string and parsing it, for keys whose stored type may
 * differ. The audio delay and screen brightness getters work out a key or a fallback value before
 * they read.
 */
package com.peldavo.nplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class AppSettings
{
	/**
	 * Private key shared only by isDtsHeadphoneXEnabled and setDtsHeadphoneXEnabled, which reads
	 * false until set.
	 */
	private static String dtsHeadphoneXEnableKey = "dts_headphone_x_enable";

	public static final byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Public key names let other code reach the same preference entries; changing a string orphans
	 * any value already stored under the old one.
	 */
	public static String uriExternalCardKey = "uri_external_card";
    public static String showLocalTabKey = "show_local_tab";
    public static String showNetworkTabKey = "show_network_tab";
	public static String showDirectUrlKey = "show_direct_url";
    public static String showPlaylistTabKey = "show_playlist_tab";
    public static String showDownloadTabKey = "show_download_tab";
    public static String showBrowserTabKey = "show_browser_tab";
	/**
	 * Base key for audio delay; the per-device variants append "_headset" or "_" plus the device
	 * name to it.
	 */
	public static String audioDelayTimeKey = "audio_delay_time";

	/**
	 * Holds the RepeatMode's toString text, written by setRepeatMode and matched back to a
	 * constant by getRepeatMode.
	 */
	public static String repeatModeKey = "repeatMode";
    /**
     * The literal string is the stored key, read by isSpdifOutputEnabled with a default of false,
     * so it must stay exactly as written.
     */
    public static String spdifOutputEnableKey = "spdif_ouput_enable";
    public static String scaleModeKey = "scale_mode";
	public static String bufferSizeKey = "buffer_size";
	/**
	 * 240 * 1024 = 245,760; nothing in this class reads it.
	 */
	public static int defaultBufferSize = 240 * 1024;
	/**
	 * A play list JSON this long or longer goes to a file instead of an Intent extra.
	 */
	public static final int MAX_JSON_EXTRA_LENGTH = 100 * 1024;
	/**
	 * Backs getLastSlideshowIndex and setLastSlideshowIndex, which default to 0.
	 */
	private static String lastSlideshowIndexKey = "last_slideshow_index";
	/**
	 * Backs the saved brightness, where a stored 0 is treated as unset by
	 * getSavedScreenBrightness.
	 */
	private static String screenBrightnessKey = "screen_brightness";
	private static String saveScreenBrightnessKey = "save_screen_brightness";
	/**
	 * Backs getSoftwareVolume, which defaults to 1.0 until setSoftwareVolume stores a value.
	 */
	private static String softwareVolumeKey = "software_volume";

	public static boolean isNomediaRecognition(Context context)
	{
		return Util.getBoolForKey(context, "nomedia_recognition", false);
	}

	/**
	 * A constant, not a preference lookup; getChannelName is likewise fixed.
	 */
	public static String getGroupName()
	{
		return "nPlayer Group";
	}

	public static String getChannelName()
	{
		return "nPlayer Channel";
	}

	/**
	 * Falls back to 100 when unset, the same default as the grid icon size.
	 */
	public static int getListIconSize(Context context)
	{
		return Util.getIntegerForKey(context, "list_icon_size", 100);
	}

	public static void setListIconSize(Context context, int value)
	{
		Util.setIntegerForKey(context, "list_icon_size", value);
	}

	public static String getListIconStyle(Context context)
	{
		return Util.getStringForKey(context, "list_icon_style", "circle");
	}

	public static void setGridIconSize(Context context, int value)
	{
		Util.setIntegerForKey(context, "grid_icon_size", value);
	}

	public static int getGridIconSize(Context context)
	{
		return Util.getIntegerForKey(context, "grid_icon_size", 100);
	}

	public static String getGridItemStyle(Context context)
	{
		return Util.getStringForKey(context, "grid_item_style", "1:1");
	}

	/**
	 * Sort and its option are two separate integer keys, both defaulting to 0; the server sort
	 * pair below uses keys of its own.
	 */
	public static void setSort(Context context, int value)
	{
		Util.setIntegerForKey(context, "sort", value);
	}

	public static int getSort(Context context)
	{
		return Util.getIntegerForKey(context, "sort", 0);
	}

	public static void setSortOption(Context context, int value)
	{
		Util.setIntegerForKey(context, "sort_option", value);
	}

	public static int getSortOption(Context context)
	{
		return Util.getIntegerForKey(context, "sort_option", 0);
	}

	public static int getServerSort(Context context)
	{
		return Util.getIntegerForKey(context, "server_sort", 0);
	}

	public static void setServerSort(Context context, int value)
	{
		Util.setIntegerForKey(context, "server_sort", value);
	}

	public static int getServerSortOption(Context context)
	{
		return Util.getIntegerForKey(context, "server_sort_option", 0);
	}

	public static void setServerSortOption(Context context, int value)
	{
		Util.setIntegerForKey(context, "server_sort_option", value);
	}

	public static boolean isKeepFoldersOnTop(Context context)
	{
		return Util.getBoolForKey(context, "keep_folders_on_top", true);
	}

	public static void setKeepFoldersOnTop(Context context, boolean value)
	{
		Util.setBoolForKey(context, "keep_folders_on_top", value);
	}

	/**
	 * Falls back to 3 when no value has been stored.
	 */
	public static int getMaxDrillCount(Context context)
	{
		return Util.getIntegerForKey(context, "max_drill_count", 3);
	}

	public static void setMaxDrillCount(Context context, int value)
	{
		Util.setIntegerForKey(context, "max_drill_count", value);
	}

	public static int getPlaybackUiColor(Context context)
	{
		// The default color is resolved from resources before the read, on every call, even when a
		// value is already stored.
		return Util.getIntegerForKey(context, "playback_ui_color", ResourcesCompat.getColor(context.getResources(), R.color.default_playback_ui_color, null));
	}

	public static void setPlaybackUiColor(Context context, int value)
	{
		Util.setIntegerForKey(context, "playback_ui_color", value);
	}

	public static int getIconColor(Context context)
	{
		// Defaults to the same resource color as the playback UI color, so the two match until
		// either is set.
		return Util.getIntegerForKey(context, "icon_color", ResourcesCompat.getColor(context.getResources(), R.color.default_playback_ui_color, null));
	}

	public static void setIconColor(Context context, int value)
	{
		Util.setIntegerForKey(context, "icon_color", value);
	}

	public static int getListBackgroundColor(Context context)
	{
		return Util.getIntegerForKey(context, "list_background_color", ResourcesCompat.getColor(context.getResources(), R.color.main_background_color, null));
	}

	public static void setListBackgroundColor(Context context, int value)
	{
		Util.setIntegerForKey(context, "list_background_color", value);
	}

	public static boolean isTextToSpeechEnabled(Context context)
	{
		// A non-boolean value under this key raises ClassCastException, which is answered with
		// false, the same as the default.
		try {
			return Util.getBoolForKey(context, "text_to_speech_enable", false);
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public static void setRegRecentPlayInfo(Context context, boolean value)
	{
		Util.setBoolForKey(context, "reg_recent_play_info", value);
	}

	public static boolean isRegRecentPlayInfo(Context context)
	{
		return Util.getBoolForKey(context, "reg_recent_play_info", false);
	}

	public static boolean isAutoPlayAudioNextTrack(Context context)
	{
		try {
			// Same fallback pattern as above, but a mismatched type yields true, matching the
			// default.
			return Util.getBoolForKey(context, "auto_play_audio_next_track", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isAutoPlayVideoNextTrack(Context context)
	{
		try {
			return Util.getBoolForKey(context, "auto_play_video_next_track", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isResumeVideoFile(Context context)
	{
		return Util.getBoolForKey(context, "resume_video_file", true);
	}

	public static boolean isResumeAudioFile(Context context)
	{
		return Util.getBoolForKey(context, "resume_audio_file", true);
	}

	public static int getResumePlaybackVideoOption(Context context)
	{
		try {
			// The value may be stored as an int or as text; on ClassCastException the text is
			// parsed, so "1" gives 1. Text that is not an integer makes Integer.valueOf throw
			// NumberFormatException, which is not caught.
			return Util.getIntegerForKey(context, "resume_playback_video_option", 1);
		} catch (ClassCastException ex) {
			return Integer.valueOf(Util.getStringForKey(context, "resume_playback_video_option", "1"));
		}
	}

	public static int getResumePlaybackAudioOption(Context context)
	{
		try {
			// Same int-or-text read as the video option, with 0 as the default.
			return Util.getIntegerForKey(context, "resume_playback_audio_option", 0);
		} catch (ClassCastException ex) {
			return Integer.valueOf(Util.getStringForKey(context, "resume_playback_audio_option", "0"));
		}
	}

	public static boolean isMediaPlayerListShuffle(Context context)
	{
		return Util.getBoolForKey(context, "MediaPlayerListShuffle", false);
	}

	public static void setMediaPlayerListShuffle(Context context, boolean value)
	{
		Util.setBoolForKey(context, "MediaPlayerListShuffle", value);
	}

	public static int getVideoViewer(Context context)
	{
		try {
			// Int first, then the stored text parsed as an integer, defaulting to 0 either way.
			return Util.getIntegerForKey(context, "video_viewer", 0);
		} catch (ClassCastException ex) {
			return Integer.valueOf(Util.getStringForKey(context, "video_viewer", "0"));
		}
	}

    public static String getHttpServerDocumentPath(Context context)
    {
		// The literal key string must be kept as written for stored paths to be found; null is
		// returned while unset.
		return Util.getStringForKey(context, "http_server_docuemnt_path", null);
    }

    public static void setHttpServerDocumentPath(Context context, String value)
    {
		Util.setStringForKey(context, "http_server_docuemnt_path", value);
    }

	public static boolean isShowVideoFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_video_file", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowAudioFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_audio_file", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowImageFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_image_file", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowDocumentFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_document_file", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowSubtitleFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_subtitle_file", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowOrderFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_order_file", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowHideFile(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_hide_file", false);
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public static boolean isShowVideoInfo(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_video_info", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isSystemPopupPlay(Context context)
	{
		try {
			return Util.getBoolForKey(context, "system_popup_play", false);
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public static boolean isShowLyrics(Context context)
	{
		return Util.getBoolForKey(context, "show_lyrics", true);
	}

	public static void setShowLyrics(Context context, boolean value)
	{
		Util.setBoolForKey(context, "show_lyrics", value);
	}

	public static boolean isStartMiniAudioPlayer(Context context)
	{
		return Util.getBoolForKey(context, "start_mini_audio_player", true);
	}

	public static boolean isDrillMode(Context context)
	{
		try {
			return Util.getBoolForKey(context, "drill_mode", false);
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public static void setDrillMode(Context context, boolean value)
	{
		Util.setBoolForKey(context, "drill_mode", value);
	}

	public static boolean isShowSystemTime(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_system_time", false);
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public static boolean isShowDrillModeSubtitle(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_drill_mode_subtitle", false);
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public static void setShowDrillModeSubtitle(Context context, boolean value)
	{
		Util.setBoolForKey(context, "show_drill_mode_subtitle", value);
	}

	public static boolean isManagingAudioFocus(Context context)
	{
		try {
			return Util.getBoolForKey(context, "managing_audio_focus", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isAudioScreenAutoLock(Context context)
	{
		return Util.getBoolForKey(context, "audio_screen_auto_lock", true);
	}

	public static boolean isUseAuthentication(Context context)
	{
		try {
			return Util.getBoolForKey(context, "use_authentication", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static void setUseAuthentication(Context context, boolean value)
	{
		Util.setBoolForKey(context, "use_authentication", value);
	}

	public static boolean isUseTouchId(Context context)
	{
		return Util.getBoolForKey(context, "use_touch_id", false);
	}

	public static boolean isUsingCellularData(Context context)
	{
		return Util.getBoolForKey(context, "using_data_celluer", false);
	}

	public static boolean isUseShortcut(Context context)
	{
		return Util.getBoolForKey(context, "use_shortcut", true);
	}

	public static double getAudioDelayTime(Context context)
	{
		try {
			// A value of another type reads as 0 delay instead of throwing.
			return Util.getDoubleForKey(context, audioDelayTimeKey, 0.0);
		} catch (ClassCastException ex) {
			return 0;
		}
	}

	public static double getAudioDelayTimeForDevice(Context context, String device)
	{
		try {
			// null or "speaker" in any case reads the base key, and "headset" in any case reads
			// "audio_delay_time_headset". Any other name is appended as given, so "usb" reads
			// "audio_delay_time_usb", and "USB" reads a separate key.
			if (device == null || device.equalsIgnoreCase("speaker")) {
				return Util.getDoubleForKey(context, audioDelayTimeKey, 0.0);
			} else if (device.equalsIgnoreCase("headset")) {
				return Util.getDoubleForKey(context, audioDelayTimeKey + "_headset", 0.0);
			}

			return Util.getDoubleForKey(context, audioDelayTimeKey + "_" + device, 0.0);
		} catch (ClassCastException ex) {
			return 0;
		}
	}

	public static void setAudioDelayTime(Context context, double delayTime)
	{
		Util.setDoubleForKey(context, audioDelayTimeKey, delayTime);
	}

	public static void setAudioDelayTimeForDevice(Context context, String device, double delayTime)
	{
		// Keeps the same key mapping as getAudioDelayTimeForDevice; the two must change together
		// or a stored delay will not be found.
		if (device == null || device.equalsIgnoreCase("speaker")) {
			Util.setDoubleForKey(context, audioDelayTimeKey, delayTime);
			return;
		} else if (device.equalsIgnoreCase("headset")) {
			Util.setDoubleForKey(context, audioDelayTimeKey + "_headset", delayTime);
			return;
		}
		Util.setDoubleForKey(context, audioDelayTimeKey + "_" + device, delayTime);
	}

	public static int getHdmiAudioOutputChannels(Context context)
	{
		// Delegates to SettingManager rather than reading a key here.
		return SettingManager.getHDMIAudioOutputChannels(context);
	}

	public static String getAudioRenderer(Context context)
	{
		return Util.getStringForKey(context, "audio_renderer", "AudioTrack");
	}

	/**
	 * The default of 5.0 here does not depend on defaultBufferSize. The settings list stores the
	 * value as text, which is parsed.
	 */
	public static double getBufferSize(Context context)
	{
		try {
			// Read as a double first; the default of 5.0 applies when the key is absent.
			return Util.getDoubleForKey(context, bufferSizeKey, 5.0);
		} catch (ClassCastException ex) {
			// When the value is stored as text it is parsed, so "5" becomes 5.0; text that is not
			// a number makes Double.valueOf throw.
			return Double.valueOf(Util.getStringForKey(context, bufferSizeKey, "5"));
		}
	}

    public static int getNetworkCacheSize(Context context)
    {
		// Delegates to SettingManager, like the HDMI channel count.
		return SettingManager.getNetworkCacheSize(context);
    }

	public static int getNewFileRefTime(Context context)
	{
		try {
			// Defaults to 7, with the same int-or-text fallback, so a stored "7" also gives 7.
			return Util.getIntegerForKey(context, "new_file_ref_time", 7);
		} catch (ClassCastException ex) {
			return Integer.valueOf(Util.getStringForKey(context, "new_file_ref_time", "7"));
		}
	}

	public static boolean isShowRecentPlaylist(Context context)
	{
		try {
			return Util.getBoolForKey(context, "show_recent_playlist", true);
		} catch (ClassCastException ex) {
			return true;
		}
	}

	public static boolean isShowLocalTab(Context context)
	{
		return Util.getBoolForKey(context, showLocalTabKey, true);
	}

	public static boolean isShowNetworkTab(Context context)
	{
		return Util.getBoolForKey(context, showNetworkTabKey, true);
	}

	public static boolean isShowDirectUrl(Context context)
	{
		return Util.getBoolForKey(context, showDirectUrlKey, true);
	}

	public static boolean isShowPlaylistTab(Context context)
	{
		return Util.getBoolForKey(context, showPlaylistTabKey, true);
	}

	public static boolean isShowDownloadTab(Context context)
	{
		return Util.getBoolForKey(context, showDownloadTabKey, true);
	}

	public static boolean isShowBrowserTab(Context context)
	{
		return Util.getBoolForKey(context, showBrowserTabKey, true);
	}

	public static String getItemViewStyle(Context context)
	{
		return Util.getStringForKey(context, "item_view_style", "list");
	}

	public static void setAuthCode(Context context, String value)
	{
		Util.setStringForKey(context, "auth_code", value);
	}

	public static String getAuthCode(Context context)
	{
		return Util.getStringForKey(context, "auth_code", null);
	}

	public static String getSubtitlePreferenceLanguages(Context context)
	{
		return Util.getStringForKey(context, "subtitle_preference_languages", null);
	}

	public static void setSubtitlePreferenceLanguages(Context context, String value)
	{
		Util.setStringForKey(context, "subtitle_preference_languages", value);
	}

	public static boolean isShowSubtitle(Context context)
	{
		return Util.getBoolForKey(context, "show_subtitle", true);
	}

	public static boolean isFullStyledAssSubtitle(Context context)
	{
		return Util.getBoolForKey(context, "full_styled_ass_subtitle", true);
	}

	public static double getLyricsSize(Context context)
	{
		// The float default is widened to double, so the unset value is that float's nearest
		// double rather than an exact decimal.
		return Util.getDoubleForKey(context, "lyrics_size", 0.035000001f);
	}

	public static void setLyricsSize(Context context, double value)
	{
		Util.setDoubleForKey(context, "lyrics_size", value);
	}

	public static String getAudioPreferenceLanguages(Context context)
	{
		return Util.getStringForKey(context, "audio_preference_languages", null);
	}

	public static void setAudioPreferenceLanguages(Context context, String value)
	{
		Util.setStringForKey(context, "audio_preference_languages", value);
	}

    public static Uri getExternalCardUri(Context context)
    {
		return Util.getUriForKey(context, uriExternalCardKey);
    }

	public static void setExternalCardUri(Context context, Uri value)
	{
		// Writes the URI twice: as a plain string under "URI" in the default shared preferences,
		// committed synchronously, and under uriExternalCardKey through Util. getExternalCardUri
		// reads only the second copy.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// A null Uri passes null to putString, which removes the "URI" entry.
		editor.putString("URI", value != null ? value.toString() : null);
		editor.commit();
		Util.setUriForKey(context, uriExternalCardKey, value);
	}

	public static boolean isSaveScreenBrightness(Context context)
	{
		return Util.getBoolForKey(context, saveScreenBrightnessKey, true);
	}

	public static int getSavedScreenBrightness(Context context)
	{
		// 0 counts as "nothing saved", so a stored 0 is never returned; the current screen
		// brightness from Util is returned in its place.
		int brightness = Util.getIntegerForKey(context, screenBrightnessKey, 0);
		if (brightness == 0) {
			brightness = Util.getScreenBrightness(context);
		}
		return brightness;
	}

	public static void setScreenBrightness(Context context, int value)
	{
		Util.setIntegerForKey(context, screenBrightnessKey, value);
	}

	public static int getLastSlideshowIndex(Context context)
	{
		return Util.getIntegerForKey(context, lastSlideshowIndexKey, 0);
	}

	public static void setLastSlideshowIndex(Context context, int value)
	{
		Util.setIntegerForKey(context, lastSlideshowIndexKey, value);
	}

	public static int getTextToSpeechRate(Context context)
	{
		return Util.getIntegerForKey(context, "text_to_speech_rate", 130);
	}

	public static void setTextToSpeechRate(Context context, int value)
	{
		Util.setIntegerForKey(context, "text_to_speech_rate", value);
	}

	public static void setTextToSpeechLanguage(Context context, String value)
	{
		Util.setStringForKey(context, "text_to_speech_language", value);
	}

	public static String getTextToSpeechLanguage(Context context)
	{
		return Util.getStringForKey(context, "text_to_speech_language", null);
	}

	public static void setTextToSpeechCountry(Context context, String value)
	{
		Util.setStringForKey(context, "text_to_speech_country", value);
	}

	public static String getTextToSpeechCountry(Context context)
	{
		return Util.getStringForKey(context, "text_to_speech_country", null);
	}

	public static double getSoftwareVolume(Context context)
	{
		// The float default 1.0f widens to exactly 1.0.
		return Util.getDoubleForKey(context, softwareVolumeKey, 1.0f);
	}

	public static void setSoftwareVolume(Context context, double value)
	{
		Util.setDoubleForKey(context, softwareVolumeKey, value);
	}

	public static boolean isSpdifOutputEnabled(Context context)
	{
		return Util.getBoolForKey(context, spdifOutputEnableKey, false);
	}

	public static void setAppUsingPeriodExpired(Context context, boolean value)
	{
		// The literal key string is shared by this setter and isAppUsingPeriodExpired; both must
		// use it as written.
		Util.setBoolForKey(context, "AppUsingPreiodExpired", value);
	}

	public static boolean isAppUsingPeriodExpired(Context context)
	{
		return Util.getBoolForKey(context, "AppUsingPreiodExpired", false);
	}

	public static void setRepeatMode(Context context, MediaPlayerPlayList.RepeatMode value)
	{
		// value must be non-null, since its toString is stored.
		Util.setStringForKey(context, repeatModeKey, value.toString());
	}

	public static MediaPlayerPlayList.RepeatMode getRepeatMode(Context context)
	{
		MediaPlayerPlayList.RepeatMode repeatMode = MediaPlayerPlayList.RepeatMode.REPEAT_MODE_NONE;
		// The default passed is NONE's text, so an absent key yields NONE.
		String repeatModeString = Util.getStringForKey(context, repeatModeKey, repeatMode.toString());

		// Matching ignores case, and text matching none of the three constants leaves repeatMode
		// at NONE.
		if (repeatModeString.equalsIgnoreCase(MediaPlayerPlayList.RepeatMode.REPEAT_MODE_NONE.toString())) {
			repeatMode = MediaPlayerPlayList.RepeatMode.REPEAT_MODE_NONE;
		} else if (repeatModeString.equalsIgnoreCase(MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE.toString())) {
			repeatMode = MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE;
		} else if (repeatModeString.equalsIgnoreCase(MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ALL.toString())) {
			repeatMode = MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ALL;
		}

		return repeatMode;
	}

    public static boolean isDtsHeadphoneXEnabled(Context context) { return Util.getBoolForKey(context, dtsHeadphoneXEnableKey, false); }

    public static void setDtsHeadphoneXEnabled(Context context, boolean value) {
        Util.setBoolForKey(context, dtsHeadphoneXEnableKey, value);
    }

    public static void setScaleMode(Context context, int value) {
        Util.setIntegerForKey(context, scaleModeKey, value);
    }

    public static int getScaleMode(Context context) {
        // Defaults to 1 until setScaleMode stores another value.
        return Util.getIntegerForKey(context,scaleModeKey,1);
    }

	public static String getOpenSubtitlesLanguage(Context context) {
		// The empty string is the default, so callers cannot tell an unset value from one stored
		// as empty.
		return Util.getStringForKey(context, "select_opensubtitles_language", "");
	}

	public static void setOpenSubtitlesLanguage(Context context, String value) {
		Util.setStringForKey(context, "select_opensubtitles_language", value);
	}

	/** The WebDAV address of Yandex Disk, kept as a setting so a run can point it at another server. */
	public static String getYandexDiskAddress(Context context) {
		return Util.getStringForKey(context, "yandex_disk_address", "https://webdav.yandex.ru");
	}

}
