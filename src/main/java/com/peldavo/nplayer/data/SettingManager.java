/*
 * Every getter reads one key with a fixed default, except getAudioBoost, whose default comes from
 * the caller. Int settings go through getInt, so a value stored as an int and a value stored as a
 * numeric string both read back as a number. Setters write straight through Util under the same
 * keys. The numbers returned are mode codes whose meanings are given beside the getters where they
 * are known.
 */
package com.peldavo.nplayer.data;

import android.content.Context;
import android.graphics.Color;

import com.peldavo.nplayer.utils.Util;

/**
 * Static accessors over player preferences, read and written through Util. A key is the name the
 * settings screen stores the value under, so a list preference leaves its value as a string; the
 * int getters then parse it, as data.AppSettings does.
 */
public class SettingManager
{
	/**
	 * Reading a key that holds a string as an int throws ClassCastException; the fallback reads
	 * the string and parses it, with the default passed in its string form so a missing key still
	 * yields defaultValue. E.g. a stored "2" for next_track returns 2. A stored string that is not
	 * a number makes Integer.valueOf throw NumberFormatException, which reaches the caller.
	 */
	private static int getInt(Context context, String key, int defaultValue)
	{
		try {
			return Util.getIntegerForKey(context, key, defaultValue);
		} catch (ClassCastException e) {
			return Integer.valueOf(Util.getStringForKey(context, key, String.valueOf(defaultValue)));
		}
	}

	public static int getHDMIAudioOutputChannels(Context context)
	{
		// 0 stereo, 1 original channels
		return getInt(context, "hdmi_audio_output_channels", 0);
	}

	public static int getNetworkCacheSize(Context context)
	{
		// bytes; 0 means no cache
		return getInt(context, "cache_size", 0);
	}

	public static int getRemoteControlNextTrack(Context context)
	{
		// 0 none, 1 previous track, 2 next track, 3 fast backward, 4 fast forward
		return getInt(context, "next_track", 2);
	}

	public static int getRemoteControlPreviousTrack(Context context)
	{
		// Uses the same action codes as next_track; the default 1 makes the previous key step to
		// the previous track.
		return getInt(context, "previous_track", 1);
	}

	public static boolean getSaveVideoPlaybackRate(Context context)
	{
		return Util.getBoolForKey(context, "save_video_playback_rate", false);
	}

	public static boolean getSaveAudioPlaybackRate(Context context)
	{
		return Util.getBoolForKey(context, "save_audio_playback_rate", false);
	}

	public static double getSaveVideoPlaybackRateValue(Context context)
	{
		// Defaults to 1.0 when no rate has been saved; the audio pair below works the same way on
		// its own keys.
		return Util.getDoubleForKey(context, "save_video_playback_rate_value", 1.0);
	}

	public static void setSaveVideoPlaybackRateValue(Context context, double value)
	{
		Util.setDoubleForKey(context, "save_video_playback_rate_value", value);
	}

	public static double getSaveAudioPlaybackRateValue(Context context)
	{
		return Util.getDoubleForKey(context, "save_audio_playback_rate_value", 1.0);
	}

	public static void setSaveAudioPlaybackRateValue(Context context, double value)
	{
		Util.setDoubleForKey(context, "save_audio_playback_rate_value", value);
	}

	public static boolean isAccessCelluerThumbnail(Context context)
	{
		return Util.getBoolForKey(context, "access_celluer_thumbnail", false);
	}

	public static boolean isShowLockFolder(Context context)
	{
		return Util.getBoolForKey(context, "show_lock_folder", true);
	}

	public static boolean isShowThumbnail(Context context)
	{
		return Util.getBoolForKey(context, "show_thumbnail", true);
	}

	public static boolean getAutoHideMenu(Context context)
	{
		return Util.getBoolForKey(context, "auto_hide_menu", true);
	}

	public static int getSubtitleTypefaceStyle(Context context)
	{
		// 0 normal, 1 bold
		return getInt(context, "typeface_style", 0);
	}

	public static int getStatusBarMode(Context context)
	{
		// 0 gone, 1 overlay, 2 show
		return getInt(context, "status_bar_mode", 0);
	}

	public static int getScreenRatio(Context context)
	{
		return getInt(context, "screen_ratio", 0);
	}

	/**
	 * Unlike the other getters, the caller chooses the value returned when nothing is stored.
	 */
	public static int getAudioBoost(Context context, int defaultValue)
	{
		// percent
		return getInt(context, "audio_boost", defaultValue);
	}

	public static void setAudioBoost(Context context, int value)
	{
		// Written with setIntegerForKey rather than as a string.
		Util.setIntegerForKey(context, "audio_boost", value);
	}

	public static int getSubtitleLineSpacing(Context context)
	{
		// percent
		return getInt(context, "line_spacing", 100);
	}

	public static void setSubtitleLineSpacing(Context context, int value)
	{
		Util.setIntegerForKey(context, "line_spacing", value);
	}

	public static int getSubtitleColor(Context context)
	{
		// Color.WHITE is the ARGB int 0xFFFFFFFF, which is -1 as a Java int, so a string value on
		// the fallback path would need to read "-1".
		return getInt(context, "subtitle_color", Color.WHITE);
	}

	public static void setSubtitleColor(Context context, int value)
	{
		Util.setIntegerForKey(context, "subtitle_color", value);
	}

	public static int getVideoScalable(Context context)
	{
		// 1 pinch zooms the video, 0 none
		return getInt(context, "video_scalable", 1);
	}

	public static void setVideoScalable(Context context, int value)
	{
		Util.setIntegerForKey(context, "video_scalable", value);
	}

	public static int getSubtitleScalable(Context context)
	{
		// Uses the same 1/0 meaning as video_scalable, and defaults to on.
		return getInt(context, "subtitle_scalable", 1);
	}

	public static int getSubtitleHorizontalDragMode(Context context)
	{
		// 1 next/previous subtitle, 0 none
		return getInt(context, "subtitle_horizontal_drag", 1);
	}

	public static int getSubtitleVerticalDragMode(Context context)
	{
		// Shares the codes of subtitle_horizontal_drag and also defaults to 1.
		return getInt(context, "subtitle_vertical_drag", 1);
	}

	public static int getScreenHorizontalDragMode(Context context)
	{
		// 3 seek
		return getInt(context, "screen_horizontal_drag", 3);
	}

	public static int getScreenLeftVerticalDrag(Context context)
	{
		// 1 brightness, 2 volume
		return getInt(context, "screen_left_vertical_drag", 1);
	}

	public static int getScreenRightVerticalDrag(Context context)
	{
		// Defaults to 2, volume, in the codes listed for the left side.
		return getInt(context, "screen_right_vertical_drag", 2);
	}

	public static int getTwoFingerScreenHorizontalDragMode(Context context)
	{
		return getInt(context, "two_finger_screen_horizontal_drag", 0);
	}

	public static int getTwoFingerScreenLeftVerticalDrag(Context context)
	{
		return getInt(context, "two_finger_screen_left_vertical_drag", 0);
	}

	public static int getTwoFingerScreenRightVerticalDrag(Context context)
	{
		return getInt(context, "two_finger_screen_right_vertical_drag", 0);
	}

	public static int getSingleTapMode(Context context)
	{
		// 1 show/hide menu, 2 play/pause
		return getInt(context, "single_tap_mode", 1);
	}

	public static int getDoubleTapMode(Context context)
	{
		// Defaults to 2, play/pause, in the codes listed for the single tap.
		return getInt(context, "double_tap_mode", 2);
	}

	public static int getLongPressMode(Context context)
	{
		return getInt(context, "long_press_mode", 0);
	}

	public static int getTwoFingerSingleTapMode(Context context)
	{
		return getInt(context, "two_finger_single_tap_mode", 0);
	}

	public static int getTwoFingerDoubleTapMode(Context context)
	{
		return getInt(context, "two_finger_double_tap_mode", 0);
	}

	public static boolean getDolbyPassthroughHDMIEnabled(Context context)
	{
		// Reads the general Dolby key; the AC3 and EAC3 HDMI keys below have setters only in this
		// class.
		return Util.getBoolForKey(context, "dolby_passthrough_hdmi", false);
	}

	public static void setDolbyPassthroughHDMIEnable(Context context, boolean value)
	{
		Util.setBoolForKey(context, "dolby_passthrough_hdmi", value);
	}

	public static void setDolbyAC3PassthroughHDMIEnable(Context context, boolean value)
	{
		Util.setBoolForKey(context, "ac3_passthrough_hdmi", value);
	}

	public static void setDolbyEAC3PassthroughHDMIEnable(Context context, boolean value)
	{
		Util.setBoolForKey(context, "eac3_passthrough_hdmi", value);
	}

	public static boolean getDTSPassthroughHDMIEnabled(Context context)
	{
		return Util.getBoolForKey(context, "dts_passthrough_hdmi", false);
	}

	public static void setDTSPassthroughHDMIEnable(Context context, boolean value)
	{
		Util.setBoolForKey(context, "dts_passthrough_hdmi", value);
	}

	public static boolean getDolbyPassthroughChromecastEnabled(Context context)
	{
		// The Chromecast keys mirror the HDMI ones, but here AC3 and EAC3 each have a getter as
		// well as a setter.
		return Util.getBoolForKey(context, "dolby_passthrough_chromecast", false);
	}

	public static boolean getDolbyAC3PassthroughChromecastEnabled(Context context)
	{
		return Util.getBoolForKey(context, "ac3_passthrough_chromecast", false);
	}

	public static void setKeyDolbyAC3PassthroughChromecastEnable(Context context, boolean value)
	{
		Util.setBoolForKey(context, "ac3_passthrough_chromecast", value);
	}

	public static boolean getDolbyEAC3PassthroughChromecastEnabled(Context context)
	{
		return Util.getBoolForKey(context, "eac3_passthrough_chromecast", false);
	}

	public static void setKeyDolbyEAC3PassthroughChromecastEnable(Context context, boolean value)
	{
		Util.setBoolForKey(context, "eac3_passthrough_chromecast", value);
	}
}
