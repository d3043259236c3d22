/*
 * Wraps a JSON object that describes one folder entry and exposes typed getters and setters over
 * its keys. The tag, and an index given to a constructor, are kept in fields outside the JSON.
 * Getters read through JsonOpt with a default for missing keys, and setters write straight into
 * the JSON and log any JSONException. toString returns only the JSON text, so the tag never
 * round-trips through it.
 */
package com.peldavo.nplayer.data2;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.utils.JsonOpt;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderEntry {
    private int index = -1;
    private JSONObject json;
    private String tag;

    public FolderEntry()
    {
        index = -1;
        json = new JSONObject();
    }

    /**
     * Throws JSONException when input is not valid JSON object text; the tag stays null.
     */
    public FolderEntry(int index, String input) throws JSONException {
        this.index = index;
        json = new JSONObject(input);
    }

    public FolderEntry(int index, String tag, String input) throws JSONException {
        this.index = index;
        this.tag = tag;
        json = new JSONObject(input);
    }

    public String getFolderPath() {
        return JsonOpt.getString(json, "folderPath", null);
    }

    public int getIndex() {
        // An index of -1 falls back to the "index" key and is cached once found. If the key is
        // absent, -1 is kept and the lookup repeats on every call.
        if (index == -1) {
            index = JsonOpt.getInt(json, "index", -1);
        }
        return index;
    }

    public String getName() {
        return JsonOpt.getString(json, "name", "");
    }


    public String getTag() {
        return tag;
    }

    public int getType() {
        // "type" may hold a name or a number. A string that FileItem.parseType recognises wins;
        // otherwise the value is read as an int, with FOLDER_UNKNOWN_TYPE as the default.
        String stType = JsonOpt.getString(json, "type", null);
        if (stType != null) {
            int type = FileItem.parseType(stType);
            if (type != FileItem.FOLDER_UNKNOWN_TYPE) {
                return type;
            }
        }

        return JsonOpt.getInt(json, "type", FileItem.FOLDER_UNKNOWN_TYPE);
    }

    public String getUrl() {
        return JsonOpt.getString(json, "URL", "");
    }

    public void setFolderPath(String folderPath) {
        try {
            json.put("folderPath", folderPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setName(String name) {
        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Writes a number under the same "type" key that getType reads back.
     */
    public void setType(long type) {
        try {
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
