/*
 * Stores one media item's playback state as a JSON object: position, rate, delays, mirroring,
 * stream and subtitle selections, the subtitle list and track info. A separate path field is used
 * as a fallback, and getPath refreshes it from a stored "path" key. The parsing constructor
 * converts subtitle entries stored as bare URL strings into {name, url} objects, so the subtitle
 * methods can read each entry as an object. Most setters create the JSON lazily, and getters
 * return fixed defaults when the object or key is missing, such as 1.0 for rates, 0 for times and
 * -1 for stream indices.
 */
package com.peldavo.nplayer.data2;

import android.os.Build;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackConfig {
    /**
     * This is the fallback path; getPath overwrites it with the JSON "path" value whenever one is
     * present.
     */
    private String path;
	/**
	 * This is null after the no-argument constructor; that config has no path either, so isEmpty
	 * reports it as empty.
	 */
	private JSONObject json;

	public PlaybackConfig()
	{
        path = null;
		json = null;
	}

	public PlaybackConfig(String path)
    {
        this.path = path;
        json = new JSONObject();
    }

	/**
	 * Unlike the other constructors, this one passes malformed text to the caller as a
	 * JSONException instead of leaving a null object.
	 */
	public PlaybackConfig(String path, String json) throws JSONException
	{
        this.path = path;
		this.json = new JSONObject(json);

		JSONArray subtitles = this.json.optJSONArray("subtitles");

		// Convert the old format to new one
		if(subtitles != null)
		{
			int len = subtitles.length();
			for(int i = 0; i < len; i++)
			{
				// For example, ["/sdcard/a.srt"] becomes [{"name": Util.getFileName of the URL,
				// "url": "/sdcard/a.srt"}]. The entry is replaced at the same index, so the loop
				// length stays valid, and entries that are already objects are left alone.
				if(subtitles.get(i) instanceof String)
				{
					String url = subtitles.getString(i);
					String name = Util.getFileName(url);
					JSONObject subtitle = new JSONObject();
					subtitle.put("name", name);
					subtitle.put("url", url);
					subtitles.put(i, subtitle);
				}
			}
		}
	}

	/*
	 * Setters
	 */
	public void addSubtitle(String name, String url) {
        if(json == null)
            json = new JSONObject();
		try{

			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// gets a fresh empty array.
			if(json.isNull("subtitles"))
			{
				JSONArray subtitles = new JSONArray();
				json.put("subtitles", subtitles);
			}

		    JSONArray array = json.getJSONArray("subtitles");
		    if(array == null)
            {
                array = new JSONArray();
                json.put("subtitles", array);
            }

		    boolean findResult = false;
		    int len = array.length();
		    // Duplicates are detected by URL, ignoring case: with "A.SRT" already listed, adding
		    // "a.srt" changes nothing. A non-object entry, or one without "url", throws and aborts
		    // the add. url must be non-null, since equalsIgnoreCase is called on it.
		    for(int i = 0; i < len; i++)
			{
				JSONObject subtitle = array.getJSONObject(i);
				if(url.equalsIgnoreCase(subtitle.getString("url")))
				{
					findResult = true;
					break;
				}
			}

			if(!findResult)
			{
				// This local shadows the field; it holds the new subtitle entry that is appended
				// to the array.
				JSONObject json = new JSONObject();
				json.put("name", name);
				json.put("url", url);
				array.put(json);
			}

		}catch(JSONException e){ e.printStackTrace(); } 
	}

	public void removeSubtitle(String path) {
        if(json == null)
            return;
		// A missing subtitles array or a malformed entry throws and is ignored silently, leaving
		// the array as far as it had been processed.
		try {
			JSONArray array = json.getJSONArray("subtitles");
			int len = array.length();
			// Walking from the end means removing index i never shifts entries not yet visited.
			// Every entry with an exactly equal URL is removed, and the match is case-sensitive,
			// unlike addSubtitle.
			for (int i=len-1; i>=0; i--) {
				JSONObject subtitle = array.getJSONObject(i);
				if (subtitle.getString("url").equals(path)) {
					// JSONArray.remove exists only from API level 19 (KitKat), so on older devices
					// the entry stays in the list.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						array.remove(i);
					}
				}
			}
		} catch(JSONException e) {}
	}
	
	public void setSubtitleTrackSelected(int index, boolean value) {
		try 
		{	
            if(json == null)
                json = new JSONObject();
		    // Selections live in a nested object keyed by the index as a string; for example,
		    // index 2 set to true gives {"2": true}. The local json below shadows the field, so
		    // this.json names the outer object.
		    if(!json.has("selectSubtitleTrackIndex"))
		    {
		    	JSONObject json = new JSONObject();
		    	this.json.put("selectSubtitleTrackIndex", json);
		    }
		    JSONObject json = this.json.getJSONObject("selectSubtitleTrackIndex");
		    json.put(String.valueOf(index), value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setAspectRatioHeight(double value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("aspect_ratio_height", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setAspectRatioWidth(double value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("aspect_ratio_width", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setAudioBoost(double value)
	{
        if(json == null)
            json = new JSONObject();
		try {
			json.put("audioBoost", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setAudioDelayTime(double value) {
		try {
		    // Unlike the other setters, this one does not create the JSON object, so the value is
		    // dropped when json is null.
		    if(json != null)
		        json.put("audioDelayTime", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	public void setSelectAudioStreamIndex(int value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("selectAudioStreamIndex", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setDuration(double value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("duration", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setFileHash(String value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("fileHash", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setHardwareDecoder(boolean value) {
        if(json == null)
            json = new JSONObject();
        try {
            json.put("hardware_decoder", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	public void setMediaType(int value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("mediaType", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setPlayComplete(boolean value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("playComplete", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setPlaybackRate(double value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("playbackRate", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPosition(double value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("position", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setShowSubtitle(boolean value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("show_subtitle", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setSubtitleDelayTime(double value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("subtitleDelayTime", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setTtsEnabled(boolean value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("tts_enabled", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setVideoHorizontalMirror(boolean value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("videoHorizontalMirror", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setSelectVideoStreamIndex(int value) {
		try {
            if(json == null)
                json = new JSONObject();
			json.put("selectVideoStreamIndex", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setVideoVerticalMirror(boolean value) {
        if(json == null)
            json = new JSONObject();
		try {
			json.put("videoVerticalMirror", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Checkers
	 */
	public boolean hasKey(String key) {
        if(json == null)
            return false;
		// An explicit JSON null counts as absent, the same as a missing key.
		return !json.isNull(key);
	}

	/*
	 * Getters
	 */
	public double getAspectRatioHeight() {
        if(json != null && json.has("aspect_ratio_height"))
        {
            try
            {
                return json.getDouble("aspect_ratio_height");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
	}
	
	public double getAspectRatioWidth() {
        if(json != null && json.has("aspect_ratio_width"))
        {
            try
            {
                return json.getDouble("aspect_ratio_width");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
	}

    public double getAudioBoost() {
        if(json != null)
        {
            try
            {
                // A missing key or a non-numeric value falls back to 1.0 without printing
                // anything, as getPlaybackRate does.
                return json.getDouble("audioBoost");
            }
            catch(JSONException e)
            {

            }
        }
        return 1.0;
    }
	
	public double getAudioDelayTime() {
        if(json != null)
        {
            try
            {
                return json.getDouble("audioDelayTime");
            }
            catch(JSONException e)
            {

            }
        }
        return 0;
	}

	public int getSelectAudioStreamIndex() {
        if(json == null)
            return -1;
		try {
			// Returns -1 when nothing is stored, matching getSelectVideoStreamIndex.
			return json.getInt("selectAudioStreamIndex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int getDuration() {
        if(json != null)
        {
            try
            {
                // setDuration stores a double and getInt truncates it; for example, 90500.7 reads
                // as 90500.
                return json.getInt("duration");
            }
            catch(JSONException e)
            {
            }
        }
        return 0;
	}

	public String getFileHash() {
        if(json != null && json.has("fileHash"))
        {
            try
            {
                return json.getString("fileHash");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
	}
	
	/**
	 * The return type is boxed so callers get three states: null when the key is absent, otherwise
	 * the stored flag.
	 */
	public Boolean getHardwareDecoder() {
        if(json != null && json.has("hardware_decoder"))
        {
            try
            {
                return json.getBoolean("hardware_decoder");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
	}
	
	public boolean isPlayComplete() {
        if(json != null && json.has("playComplete"))
        {
            try
            {
                return json.getBoolean("playComplete");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return false;
	}

	public String getPath()
    {
        if(json != null)
        {
            try
            {
                // A stored "path" value overwrites the field as a side effect; when the key is
                // missing the field is returned as it was.
                path = json.getString("path");
            }
            catch(JSONException e)
            {

            }
        }
		return  path;
	}
	
	public double getPlaybackRate() {
        if(json != null)
        {
            try
            {
                return json.getDouble("playbackRate");
            }
            catch(JSONException e)
            {
            }
        }
    	return 1.0;
	}

	public int getPosition() {
        if(json != null)
        {
            try
            {
                // Position is written as a double but read with getInt, which truncates it; for
                // example, 12345.9 returns 12345.
                return json.getInt("position");
            }
            catch(JSONException e)
            {
            }
        }
        return 0;
	}
	
	public HashMap<Integer, Boolean> getSubtitleTrackSelections() {
        if(json == null)
            return null;
		if(!json.has("selectSubtitleTrackIndex"))
			return null;
		
		// Returns null when no selection was ever recorded, but an empty map when the nested
		// object exists with no entries.
		HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	    try 
	    {
			JSONObject array = json.getJSONObject("selectSubtitleTrackIndex");
			@SuppressWarnings("unchecked")
			Iterator<String> iter = array.keys();
		    while (iter.hasNext()) 
		    {
		        String key = iter.next();
		        try 
		        {
			        Boolean value = array.getBoolean(key);
			        // Keys were written with String.valueOf(index), so Integer.valueOf restores
			        // the track index. An entry that is not a boolean is skipped after printing.
			        map.put(Integer.valueOf(key), value);
		        } catch (JSONException e) 
		        {
                    e.printStackTrace();
		        }
		    }
		} catch (JSONException e) 
	    {
			e.printStackTrace();
		}
	    
	    
	    return map;
	}
	
	public boolean isVideoHorizontalMirror() {
        if(json != null)
        {
            try
            {
                return json.getBoolean("videoHorizontalMirror");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return false;
	}
	
	public boolean isVideoVerticalMirror() {
        if(json != null)
        {
            try
            {
                return json.getBoolean("videoVerticalMirror");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return false;
	}

	public boolean isShowSubtitle() {
		if(json == null)
			return true;
		try {
			// Subtitles show by default: a missing object, a missing key or an unreadable value
			// all give true.
			return json.getBoolean("show_subtitle");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public double getSubtitleDelayTime() {
		if(json == null)
			return 0.0;
		try {
			return json.getDouble("subtitleDelayTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0.0;
	}


	public ArrayList<SubtitleInfo> getSubtitles() {
		if(json == null)
			return null;
		try {
			
			ArrayList<SubtitleInfo> list = new ArrayList<SubtitleInfo>();
			// A missing array or any bad entry makes the whole result null and discards entries
			// already converted; an empty array gives an empty list.
			JSONArray array = json.getJSONArray("subtitles");
			int len = array.length();
			for(int i = 0; i < len; i++)
			{
				JSONObject json = array.getJSONObject(i);
				final String path = json.getString("url");
				final String name = json.getString("name");
				// The MIME type is derived from the URL on each call rather than stored.
				String mimeType = MediaPlayer.getSubtitleMimeType(path);
				SubtitleInfo info = new SubtitleInfo(name, path, mimeType);
				list.add(info);
			}
			
			return list;
		} catch (JSONException e) {
		}
		return null;
	}
	
	public boolean isTtsEnabled() {
        if(json != null && json.has("tts_enabled"))
        {
            try
            {
                return json.getBoolean("tts_enabled");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return false;
	}
	
	public int getTtsRate() {
		if(json != null && json.has("tts_rate"))
        {
            try
            {
                return json.getInt("tts_rate");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        // This fixed fallback applies when the key is absent or unreadable.
        return 130;
	}
	
	public String getThumbnail() {
        if(json != null && json.has("thumbnail"))
        {
            try
            {
                return json.getString("thumbnail");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
	}

	@Override
	public String toString()
    {
        // A config without JSON serializes as "{}", so callers never get null.
        if(json == null)
            return new JSONObject().toString();
        return json.toString();
    }

	public int getSelectVideoStreamIndex() {
		if(json == null)
			return -1;
		try {
			return json.getInt("selectVideoStreamIndex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public boolean isEmpty() {
        // Order matters here: because of short-circuiting, getPath runs only when the field is
        // null and may fill it from the JSON. A config is therefore empty only when neither source
        // holds a path.
        return this.path == null && getPath() == null;
    }

	public void clearSubtitleTrackSelections() {
        if(json == null)
            return ;

        if(json.has("selectSubtitleTrackIndex"))
            json.remove("selectSubtitleTrackIndex");
	}

	public void setTrackInfo(JSONObject info) {
        if(json == null)
        {
            // With no existing JSON, the caller's object is adopted as it is: its duration is not
            // multiplied, and later setters modify that same object.
            json = info;
        }
        else
        {
            try
            {
                if(info.has("videos"))
                {
                    JSONArray videos = info.getJSONArray("videos");
                    // Only videos, audios and duration are copied; any other keys in info are
                    // ignored.
                    json.put("videos", videos);
                }
                if(info.has("audios"))
                {
                    JSONArray audios = info.getJSONArray("audios");
                    json.put("audios", audios);
                }
                if(info.has("duration"))
                {
                    // Duration is scaled by 1000 on the way in; for example, 12.5 becomes 12500.0.
                    json.put("duration", info.getDouble("duration") * 1000.0);
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

	}
}
