/*
 * Reads and writes player preferences through Util's key-value helpers, using one shared instance
 * whose context is swapped in on every getInstance call. Boolean settings are read directly with
 * fixed defaults. Integer settings are read as ints first; when that read throws
 * ClassCastException, the same key is read again as text and parsed, so a value stored either way
 * works. Writing the screen rotation stores it as text and then posts an onScreenRotationChanged
 * notification carrying the new value.
 */
package com.peldavo.nplayer.data;

import android.content.Context;

import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

public class AppSettings 
{
	/**
	 * Every getter and setter reads and writes through this context, so it must be set before any
	 * of them is used.
	 */
	private Context context;
	
	private static AppSettings instance = null;
	
	//private method
	private AppSettings()
	{		
	}
	
	//public method
	public static AppSettings getInstance(Context context)
    {
        // Only the creation is locked. The context is replaced after the lock on every call, so
        // the single instance always uses whichever context was passed last.
        synchronized(AppSettings.class)
        {
            if(instance == null)
            	instance = new AppSettings();
        }
        instance.setContext(context);
        return instance;
    }

	private void setContext(Context context) {
		this.context = context;		
	}
	
	public boolean isBackgroundPlay()
	{
		return Util.getBoolForKey(this.context, "background_play", false);
	}
	
	public int getBufferSize()
	{
		// Falls back to text when the stored value is not an int, e.g. a stored "5" parses to 5.
		// Text that is not a number makes Integer.valueOf throw NumberFormatException, which is
		// not caught here.
		try {
			return Util.getIntegerForKey(this.context, "buffer_size", 5);
		} catch (ClassCastException e) {
			String strBufferSize = Util.getStringForKey(this.context, "buffer_size", "5");
			return Integer.valueOf(strBufferSize);
		}		
	}
	
	/**
	 * The key spelling differs from getFastForward's key; both spellings must match whatever code
	 * writes these settings.
	 */
	public int getFastBackward()
	{
		try {
			return Util.getIntegerForKey(this.context, "fast_back_foward", 10);
		} catch (ClassCastException e) {
			String strFastBack = Util.getStringForKey(this.context, "fast_back_foward", "10");
			return Integer.valueOf(strFastBack);
		}
	}
	
	public int getFastForward()
	{
		try {
			return Util.getIntegerForKey(this.context, "fast_foward", 10);
		} catch (ClassCastException e) {
			String strFastFoward = Util.getStringForKey(this.context, "fast_foward", "10");
			return Integer.valueOf(strFastFoward);
		}
	}
	
	public int getNavigation()
	{
		try {
			return Util.getIntegerForKey(this.context, "navigation", 2);
		} catch (ClassCastException e) {
			String strNavigation = Util.getStringForKey(this.context, "navigation", "2");
			return Integer.valueOf(strNavigation);
		}
	}
	
	public int getOutputSubtitle()
	{
		try {
            return Util.getIntegerForKey(this.context, "output_subtitle", 0);
		} catch (ClassCastException e) {
			String strOutputSubtitle = Util.getStringForKey(this.context, "output_subtitle", "0");			
			return Integer.valueOf(strOutputSubtitle);
		}
	}

	public int getScreenRotation()
	{
		try {
			// setScreenRotation stores this value as text, so reads after a change rely on the
			// catch branch below, e.g. a stored "90" returns 90.
			return Util.getIntegerForKey(this.context, "screen_rotation", 0);
		} catch (ClassCastException e) {
			String strRotation = Util.getStringForKey(this.context, "screen_rotation", "0");
			return Integer.valueOf(strRotation);
		}
	}
	
	public boolean isUsingDataCellular()
	{
		return Util.getBoolForKey(this.context, "using_data_celluer", false);
	}
	
	public boolean isBuiltinSubtitle()
	{
		return Util.getBoolForKey(this.context, "builtin_subtitle", true);
	}
	
	public boolean isExternalSubtitle()
	{
		return Util.getBoolForKey(this.context, "external_subtitle", true);
	}

    public boolean isShowRateSettingView() { return Util.getBoolForKey(this.context, "show_rate_setting_view", true); }

    public boolean isSearchView() { return Util.getBoolForKey(this.context, "search_view", true); }

	public void setBrightness(int brightness)
	{
		// Same key as root AppSettings, which reads the saved brightness back.
		Util.setIntegerForKey(this.context, "screen_brightness", brightness);
	}
	
	public void setScreenRotation(int rotation)
	{
		// Stored before the notification is posted, so listeners that read getScreenRotation
		// already see the new value.
		Util.setStringForKey(this.context, "screen_rotation", String.valueOf(rotation));
		NotificationCenter.defaultCenter().postNotification("onScreenRotationChanged", rotation);
	}
}
