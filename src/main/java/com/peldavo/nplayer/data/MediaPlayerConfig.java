package com.peldavo.nplayer.data;

import android.content.Context;

import com.peldavo.nplayer.utils.Util;

/**
 * Subtitle layer settings of the player, read through Util like SettingManager's.
 */
public class MediaPlayerConfig
{
	public static int getSubtitleLayoutType(Context context)
	{
		// 0 the v2 layer, 1 the v1 layer; a list preference stores it as a string
		try {
			return Util.getIntegerForKey(context, "subtitle_layout_type", 0);
		} catch (ClassCastException e) {
			return Integer.valueOf(Util.getStringForKey(context, "subtitle_layout_type", "0"));
		}
	}

	/**
	 * The app's own folder that chosen subtitle fonts are copied into.
	 */
	public static String getSubtitleFontFolder(Context context)
	{
		return context.getFilesDir().getPath() + "/fonts";
	}
}
