/*
 * Holds a saved entry's name, url, type, extra, path and timestamp, and converts it to and from
 * JSON. The JSON keys are the KEY numbers as strings, for example "1" for the name. toJsonString
 * writes the form that the JSON constructor reads back.
 */
package com.peldavo.nplayer.data2;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedItem {
    /**
     * The value of each key is also its JSON property name. Changing one changes the key used by
     * both toJsonString and the JSON constructor, so JSON written with the old key no longer
     * reads.
     */
    public static int KEY_NAME = 1;
    public static int KEY_URL  = 2;
    public static int KEY_TYPE = 3;
    public static int KEY_EXTRA = 4;
    public static int KEY_PATH = 5;
    public static int KEY_TIMESTAMP = 6;

    private String name;
    private String url;
    private String type;
    private String extra;
    private String path;
    private long timestamp;

    /**
     * Every key must be present, because getString and getLong throw JSONException for a missing
     * one.
     */
    public SavedItem(int index, String json) throws JSONException{
        JSONObject jsonObject = new JSONObject(json);
        name = jsonObject.getString(String.valueOf(KEY_NAME));
        url = jsonObject.getString(String.valueOf(KEY_URL));
        type = jsonObject.getString(String.valueOf(KEY_TYPE));
        extra = jsonObject.getString(String.valueOf(KEY_EXTRA));
        path = jsonObject.getString(String.valueOf(KEY_PATH));
        timestamp = jsonObject.getLong(String.valueOf(KEY_TIMESTAMP));
    }

    public SavedItem(String name, String url, String type, String extra, String path, long timestamp) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.extra = extra;
        this.path = path;
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns null if a put throws JSONException.
     */
    public String toJsonString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(String.valueOf(KEY_NAME), name);
            jsonObject.put(String.valueOf(KEY_URL), url);
            jsonObject.put(String.valueOf(KEY_TYPE), type);
            jsonObject.put(String.valueOf(KEY_EXTRA), extra);
            jsonObject.put(String.valueOf(KEY_PATH), path);
            jsonObject.put(String.valueOf(KEY_TIMESTAMP), timestamp);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  null;
    }
}
