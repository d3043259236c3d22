/*
 * Describes one media track, either from explicit arguments or from a JSON object. Parsing
 * requires type, name, subtype, language and enabled. Video tracks also need width and height and
 * may carry divx_packed, and audio tracks need sampleRate and channel. Any other type string gives
 * UNKNOWN with an empty format map. isEqual compares type, name, subtype, language and format
 * entries, and ignores description, enabled and the divx flag.
 */
package com.peldavo.nplayer.media;

import com.peldavo.nplayer.utils.JsonOpt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfo {
    static public final String TAG = "TrackInfo";
    private int mTrackType;
    private String mName = "Unknown";
    private int mSubtype = 0;
    private String mLanguage = "und";
    private Map<String, String> mMediaFormat;
    private boolean mEnabled = false;
    /**
     * Set only from JSON video tracks; false in all other cases.
     */
    private boolean mIsDivxPacked;
    /**
     * Null unless the JSON has a "description" key.
     */
    private String mDescription;

    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    /**
     * JSON parsing never yields this type; only the argument constructor can set it.
     */
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 3;

    /**
     * Stores the caller's map reference, so later changes to that map show through getMediaFormat.
     */
    public TrackInfo(int trackType, Map<String, String> mediaFormat, String name, int subtype, String language, boolean enable) {
        mTrackType = trackType;
        mMediaFormat = mediaFormat;
        mName = name;
        mSubtype = subtype;
        mLanguage = language;
        mEnabled = enable;
    }

    public TrackInfo(String json) throws JSONException {
        init(new JSONObject(json));
    }

    public TrackInfo(JSONObject json) throws JSONException {
        init(json);
    }

    /**
     * The common keys are read before the type is checked, so a missing one throws JSONException
     * for every track type and the object is never built.
     */
    private void init(JSONObject json) throws JSONException{
        Map<String, String> mediaFormat;
        int trackType;
        String type = json.getString("type");
        String name = json.getString("name");
        int subtype = json.getInt("subtype");
        String language = json.getString("language");
        boolean enabled = json.getBoolean("enabled");

        if(json.has("description"))
            mDescription = json.getString("description");

        // The match ignores case, so "VIDEO" and "video" both count; width and height are kept as
        // strings.
        if(type.equalsIgnoreCase("Video")) {
            String width = json.getString("width");
            String height = json.getString("height");
            // A missing key gives false.
            mIsDivxPacked = JsonOpt.getBoolean(json, "divx_packed", false);

            mediaFormat = new HashMap<String, String>();
            mediaFormat.put("width", width);
            mediaFormat.put("height", height);
            trackType = MEDIA_TRACK_TYPE_VIDEO;
        } else if(type.equalsIgnoreCase("Audio")) {
            String sampleRate = json.getString("sampleRate");
            String channel = json.getString("channel");
            mediaFormat = new HashMap<String, String>();
            mediaFormat.put("sampleRate", sampleRate);
            mediaFormat.put("channel", channel);
            trackType = MEDIA_TRACK_TYPE_AUDIO;
        } else {
            mediaFormat = new HashMap<String, String>();
            trackType = MEDIA_TRACK_TYPE_UNKNOWN;
        }

        mTrackType = trackType;
        mMediaFormat = mediaFormat;
        mName = name;
        mSubtype = subtype;
        mLanguage = language;
        mEnabled = enabled;
    }

    public int getTrackType() {
        return mTrackType;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() { return mDescription; }

    public int getSubtype() {
        return mSubtype;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public Map<String, String> getMediaFormat() {
        return mMediaFormat;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * "isDivxPacked", matched without regard to case, is the only key known; any other key returns
     * false.
     */
    public boolean get(String key) {
        if (key.equalsIgnoreCase("isDivxPacked")) {
            return mIsDivxPacked;
        }

        return false;
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe: two nulls count as equal, and a null never equals a non-null value.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Walks the union of both key sets, so a key found in only one map fails. The containsKey
     * check separates a missing key from one mapped to null: {"w": null} against {} gives null for
     * both lookups, but the maps still differ.
     */
    private static <K extends Comparable<? super K>, V> boolean compareEntries(Map<K, V> map1, Map<K, V> map2) {
        Set<K> allKeys = new HashSet<K>();
        allKeys.addAll(map1.keySet());
        allKeys.addAll(map2.keySet());
        for (K k : allKeys) {
            if (map1.containsKey(k) == map2.containsKey(k) && Boolean.valueOf(equal(map1.get(k),map2.get(k))))
                continue;
            return false;
        }
        return true;
    }

    public boolean isEqual(TrackInfo another) {
        // Name and language must match exactly, including letter case, because compareTo must
        // return zero.
        return  getTrackType() == another.getTrackType() &&
                getName().compareTo((another.getName())) == 0 &&
                getSubtype() == another.getSubtype() &&
                getLanguage().compareTo(another.getLanguage()) == 0 &&
                compareEntries(getMediaFormat(), another.getMediaFormat());
    }
}
