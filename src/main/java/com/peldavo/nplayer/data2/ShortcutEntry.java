/*
 * Represents one shortcut as a JSON object with "URL", "name" and "type" keys, plus a list index
 * kept outside the JSON. An entry is either parsed from stored text with its index or built from
 * its three values. toString returns the JSON text, without the index. Unlike the JsonOpt-based
 * getType, getName and getUrl log the error and return null when their key is missing.
 */
package com.peldavo.nplayer.data2;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.utils.JsonOpt;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutEntry {
    private int index;
    private JSONObject json;


    public ShortcutEntry(int index, String input) throws JSONException {
        this.index = index;
        json = new JSONObject(input);
    }

    /**
     * The index is not set here, so entries built this way report 0. The numeric type is what
     * getType falls back to.
     */
    public ShortcutEntry(String url, String name, long type) throws JSONException {
        json = new JSONObject();
        json.put("URL", url);
        json.put("name", name);
        json.put("type", type);
    }


    public int getIndex() {
        return index;
    }

    public String getName() {
        try {
            return json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same type resolution as FolderEntry: a recognised type name first, then the int
     * value, then FOLDER_UNKNOWN_TYPE.
     */
    public int getType()
    {
        String stType = JsonOpt.getString(json, "type", null);
        if (stType != null) {
            int type = FileItem.parseType(stType);
            if (type != FileItem.FOLDER_UNKNOWN_TYPE) {
                return type;
            }
        }

        return JsonOpt.getInt(json, "type", FileItem.FOLDER_UNKNOWN_TYPE);
    }

    public String getUrl()
    {
        try {
            return json.getString("URL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setName(String name)
    {
        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Only the JSON is serialised, so the index must be kept alongside it when storing.
        return json.toString();
    }
}
