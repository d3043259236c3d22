/*
 * Holds per-folder settings as a JSON object plus a separate path string, and every accessor reads
 * or writes it through the key constants below. Setters create the JSON object on demand, so a
 * config whose text failed to parse, which leaves the object null, works again after the first
 * write. Getters check for null and fall back to fixed defaults for each key: true for the
 * visibility flags, 0 for sort and -1 for sort option and item view type. toJson serializes only
 * the JSON part, so whoever stores that text must keep the path separately. org.json errors are
 * printed and swallowed rather than thrown.
 */
package com.peldavo.nplayer.data2;

import com.peldavo.nplayer.utils.JsonOpt;

import org.json.JSONException;
import org.json.JSONObject;

public class FileConfig {
    /**
     * These key names are the property names written into the serialized JSON, so renaming one
     * makes values already stored under the old name unreachable. They are non-final statics, so
     * assigning one anywhere changes the key for every instance at once.
     */
    public static String nameKey = "name";
    public static String parentKey = "parent";
    public static String passwordKey = "password";
    public static String playFileTypeKey = "playFileType";
    public static String playListPathKey = "playListPath";
    public static String playMediaTypeKey = "playMediaType";
    public static String playPathKey = "playPath";
    public static String lockKey = "lock";
    public static String sortOptionKey = "sortOption";
    public static String keepFoldersOnTopKey = "keepFoldersOnTop";
    public static String sortKey = "sort";
    public static String itemViewTypeKey = "itemViewType";
    public static String lastAccessFileNameKey = "lastAccessFileName";
    public static String lastPlayTitleKey = "lastPlayTitle";
    public static String lastPlayUrlKey = "lastPlayUrl";
    public static String lastPlayPositionKey = "lastPlayPosition";
    public static String lastPlayTimeKey = "lastPlayTime";

    /**
     * The visibility keys use underscores, unlike the camel-case keys above, and both forms appear
     * as written in the stored JSON.
     */
    public static String showVideoFileKey = "show_video_file";
    public static String showAudioFileKey = "show_audio_file";
    public static String showImageFileKey = "show_image_file";
    public static String showSubtitleFileKey = "show_subtitle_file";
    public static String showDocumentFileKey = "show_document_file";
    public static String showOrderFileKey = "show_order_file";

    /**
     * This is null only when the parsing constructor fails. Each setter rebuilds it on demand, and
     * each getter treats null as nothing stored.
     */
    private JSONObject json;
    /**
     * The path is kept outside the JSON, so toJson output never contains it.
     */
    private String path;

    public FileConfig(String path)
    {
        this.path = path;
        // Starting from an empty object makes getters report their per-key defaults, and toJson
        // returns "{}" rather than null.
        this.json = new JSONObject();
    }

    /**
     * Malformed text leaves json null instead of throwing. For example, new FileConfig(p, "{bad")
     * gives toJson() == null until a setter runs.
     */
    public FileConfig(String path, String json)
    {
        this.path = path;
        try
        {
            this.json = new JSONObject(json);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every setter follows this pattern: create the object if it is missing, then put the value,
     * replacing any earlier value under the same key.
     */
    public void setLock(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(lockKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passing null makes org.json remove the key rather than store a null, so getName then returns
     * null through its has check.
     */
    public void setName(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(nameKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setParent(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(parentKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setPassword(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(passwordKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This changes only the in-memory path; the JSON content and the toJson output are unaffected.
     */
    public void setPath(String value)
    {
        path = value;
    }

    public void setPlayFileType(long value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(playFileTypeKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setPlayListPath(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(playListPathKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setPlayMediaType(int value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(playMediaTypeKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setPlayPath(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(playPathKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setShowAudioFile(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(showAudioFileKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setShowDocumentFile(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(showDocumentFileKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setShowImageFile(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(showImageFileKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setShowOrderFile(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(showOrderFileKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setShowSubtitleFile(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(showSubtitleFileKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setShowVideoFile(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(showVideoFileKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setSort(int value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(sortKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setSortOption(int value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(sortOptionKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A missing key and an explicit JSON null both count as no value, so a key holding
     * JSONObject.NULL gives false here even though has() would report it present.
     */
    public boolean hasValue(String key)
    {
        if(json == null)
            return false;
        return !json.isNull(key);
    }

    /**
     * Returns null rather than "{}" when the constructor's parse failed and no setter has run
     * since.
     */
    public String toJson()
    {
        if(json != null)
            return json.toString();
        return null;
    }

    /*
     * Getters
     */
    public String getLastAccessFileName()
    {
        // Delegates to JsonOpt, passing null as the fallback argument.
        if(json != null)
            return JsonOpt.getString(json, lastAccessFileNameKey, null);
        return null;
    }

    public boolean isLocked()
    {
        if(json != null)
        {
            // This guard returns false for an absent or JSON-null lock without calling getBoolean,
            // so only a present value that org.json cannot read as a boolean prints a stack trace.
            if(hasValue(lockKey) == false)
                return false;
            try
            {
                return json.getBoolean(lockKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String getName()
    {
        // The has check skips a missing name quietly; only a present value that getString rejects
        // reaches the catch.
        if(json != null && json.has(nameKey))
        {
            try
            {
                return json.getString(nameKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getParent()
    {
        if(json != null && json.has(parentKey))
        {
            try
            {
                return json.getString(parentKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getPassword()
    {
        if(json != null)
        {
            try
            {
                // There is no presence check here, so a missing password goes through getString's
                // JSONException, prints a stack trace and yields null.
                return json.getString(passwordKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getPath()
    {
        return path;
    }

    public int getPlayFileType()
    {
        if(json != null)
        {
            try
            {
                // A missing or unreadable type falls back to 0 after the exception is printed;
                // getSort behaves the same way.
                return json.getInt(playFileTypeKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String getPlayListPath()
    {
        // hasValue treats a JSON null like a missing key, so both cases return null without an
        // exception.
        if(json == null || hasValue(playListPathKey) == false)
            return null;
        try
        {
            return json.getString(playListPathKey);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public int getPlayMediaType()
    {
        if(json != null)
        {
            try
            {
                return json.getInt(playMediaTypeKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String getPlayPath()
    {
        if(json == null || hasValue(playPathKey) == false)
            return null;
        try
        {
            return json.getString(playPathKey);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public int getSort()
    {
        if(json != null)
        {
            try
            {
                return json.getInt(sortKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getSortOption()
    {
        if(json != null)
        {
            try
            {
                return json.getInt(sortOptionKey);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        // The -1 fallback differs from getSort's 0, so a stored 0 can be told apart from no stored
        // option.
        return -1;
    }

    public boolean isKeepFoldersOnTop()
    {
        // An absent key means true. When the key is present, optBoolean yields false for anything
        // it cannot read as a boolean; for example, a stored 1 reads as false.
        if(json != null && json.has(keepFoldersOnTopKey))
        {
            return json.optBoolean(keepFoldersOnTopKey);
        }
        return true;
    }

    public boolean isShowAudioFile()
    {
        // Each visibility flag defaults to true, so a config with no stored flags reports every
        // file kind as shown.
        if(json != null && json.has(showAudioFileKey))
        {
            return json.optBoolean(showAudioFileKey);
        }
        return true;
    }

    public boolean isShowDocumentFile()
    {
        if(json != null && json.has(showDocumentFileKey))
        {
            return json.optBoolean(showDocumentFileKey);
        }
        return true;
    }

    public boolean isShowImageFile()
    {
        if(json != null && json.has(showImageFileKey))
        {
            return json.optBoolean(showImageFileKey);
        }
        return true;
    }

    public boolean isShowOrderFile()
    {
        if(json != null && json.has(showOrderFileKey))
        {
            return json.optBoolean(showOrderFileKey);
        }
        return true;
    }

    public boolean isShowSubtitleFile()
    {
        if(json != null && json.has(showSubtitleFileKey))
        {
            return json.optBoolean(showSubtitleFileKey);
        }
        return true;
    }

    public boolean isShowVideoFile()
    {
        if(json != null && json.has(showVideoFileKey))
        {
            return json.optBoolean(showVideoFileKey);
        }
        return true;
    }

    /*
     * Utilities
     */

    public void clearSortOptions()
    {
        // Removing the three sort keys makes the getters fall back to their defaults: getSort 0,
        // getSortOption -1 and isKeepFoldersOnTop true. The item view type is left unchanged.
        if(json != null)
        {
            if(json.has(sortKey))
                json.remove(sortKey);
            if(json.has(sortOptionKey))
                json.remove(sortOptionKey);
            if(json.has(keepFoldersOnTopKey))
                json.remove(keepFoldersOnTopKey);
        }
    }

    public void setItemViewType(int type)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(itemViewTypeKey, type);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    public int getItemViewType()
    {
        // optInt returns 0 for a present but non-numeric value or a JSON null, whereas an absent
        // key gives -1.
        if(json != null && json.has(itemViewTypeKey))
            return json.optInt(itemViewTypeKey);

        return -1;
    }

    public void setKeepFoldersOnTop(boolean value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(keepFoldersOnTopKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setLastAccessFileName(String lastAccessFileName)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(lastAccessFileNameKey, lastAccessFileName);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A folder with no parent path (none stored, or the "" that createFolderInfo stores for a
     * null parent) is a root.
     */
    public boolean isRoot()
    {
        String parent = getParent();
        return parent == null || parent.length() == 0;
    }

    /**
     * Each of the four last-play setters writes its own key and overwrites the previous value; the
     * matching getters read them back through JsonOpt.
     */
    public void setLastPlayTitle(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(lastPlayTitleKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setLastPlayUrl(String value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(lastPlayUrlKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setLastPlayPosition(long value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(lastPlayPositionKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setLastPlayTime(long value)
    {
        if(json == null)
            json = new JSONObject();
        try
        {
            json.put(lastPlayTimeKey, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getLastPlayTitle()
    {
        if(json != null)
            return JsonOpt.getString(json, lastPlayTitleKey, null);
        return null;
    }

    public String getLastPlayUrl()
    {
        if(json != null)
            return JsonOpt.getString(json, lastPlayUrlKey, null);
        return null;
    }

    /**
     * Position and time are stored as longs and read back through JsonOpt with 0 as the fallback
     * argument.
     */
    public long getLastPlayPosition()
    {
        if(json != null)
            return JsonOpt.getLong(json, lastPlayPositionKey, 0L);
        return 0L;
    }

    public long getLastPlayTime()
    {
        if(json != null)
            return JsonOpt.getLong(json, lastPlayTimeKey, 0L);
        return 0L;
    }
}
