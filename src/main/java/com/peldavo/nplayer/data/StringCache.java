/*
 * Holds one process-wide string map behind a lazily created singleton. Reads, writes and clear
 * each lock on the instance, so callers on different threads see one consistent map.
 */
package com.peldavo.nplayer.data;

import java.util.HashMap;

public class StringCache 
{
	private HashMap<String, String> map;
	
	private static StringCache instance = null;
	
	//private method
	private StringCache()
	{		
		map = new HashMap<String, String>();
	}
	
	//public method
	public static StringCache getInstance()
    {
		synchronized(StringCache.class)
        {
            if(instance == null)
            	instance = new StringCache();
        }
        return instance;
    }

	public void clear()
	{
		synchronized (this)
		{
			if (map != null)
				map.clear();
		}
	}
	
	//map method
	public String get(String key)
	{
		synchronized (this) 
		{
			// Returns null both for an absent key and for a key stored with a null value, since a
			// HashMap accepts null values.
			return map.get(key);	
		}		
	}
	
	public void put(String key, String value)
	{
		synchronized (this) 
		{
			map.put(key, value);	
		}		
	}
}
