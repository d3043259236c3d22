/*
 * Reads typed values from a JSONObject without throwing: a missing key, or a value that cannot be
 * read as the requested type, yields the default.
 */
package com.peldavo.nplayer.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonOpt {
    /**
     * Takes no default parameter; on failure it returns null, so callers must null-check the
     * result.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String name){
        JSONArray value = null;
        try {
            value = jsonObject.getJSONArray(name);
        } catch (JSONException e) {}

        return value;
    }

    /**
     * Only JSONException is caught, so a null jsonObject still throws NullPointerException here
     * and in the other getters.
     */
    public static boolean getBoolean(JSONObject jsonObject, String name, boolean defaultValue){
        boolean value = defaultValue;
        try {
            value = jsonObject.getBoolean(name);
        } catch (JSONException e) {}

        return value;
    }

    public static double getDouble(JSONObject jsonObject, String name, double defaultValue){
        double value = defaultValue;
        try {
            value = jsonObject.getDouble(name);
        } catch (JSONException e) {}

        return value;
    }

    public static int getInt(JSONObject jsonObject, String name, int defaultValue){
        int value = defaultValue;
        try {
            value = jsonObject.getInt(name);
        } catch (JSONException e) {}

        return value;
    }

    public static long getLong(JSONObject jsonObject, String name, long defaultValue){
        long value = defaultValue;
        try {
            value = jsonObject.getLong(name);
        } catch (JSONException e) {}

        return value;
    }

    /**
     * Example: getString(obj, "n", "x") returns "x" when obj has no key n.
     */
    public static String getString(JSONObject jsonObject, String name, String defaultValue){
        String value = defaultValue;
        try {
            value = jsonObject.getString(name);
        } catch (JSONException e) {}

        return value;
    }
}
