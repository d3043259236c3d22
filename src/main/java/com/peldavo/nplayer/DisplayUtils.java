package com.peldavo.nplayer;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes derived from the screen.
 */
public class DisplayUtils
{
	/**
	 * Thumbnails are fetched at half the screen's shorter side, in pixels.
	 */
	public static int getThumbnailWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
	}
}
