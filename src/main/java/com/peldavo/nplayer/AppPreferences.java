package com.peldavo.nplayer;

import android.content.Context;

import com.peldavo.nplayer.utils.Util;

/**
 * Static accessors for the web browser's own preferences, read and written through Util like
 * AppSettings. The download folder and the bar colour the browser uses are AppSettings2's.
 */
public class AppPreferences
{
	private static final String browserLastUrlKey = "browser_last_url";

	/**
	 * The address the browser showed last; null before any page was loaded.
	 */
	public static String getBrowserLastUrl(Context context)
	{
		return Util.getStringForKey(context, browserLastUrlKey, null);
	}

	public static void setBrowserLastUrl(Context context, String url)
	{
		Util.setStringForKey(context, browserLastUrlKey, url);
	}
}
