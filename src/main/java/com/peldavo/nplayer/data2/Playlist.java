/*
 * Wraps a playlist's name, title and index together with a JSON object whose itemList array
 * mirrors the FileItem list. The parsing constructor builds the list from itemList, and setItems
 * replaces the list and rewrites itemList from it.
 */
package com.peldavo.nplayer.data2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.peldavo.nplayer.browse.FileItem;

public class Playlist {
    private String name;
    private String title;
    private int index;
    private JSONObject json;
    private List<FileItem> items;

    /**
     * The items list stays null here until setItems is called.
     */
    public Playlist() {
        json = new JSONObject();
    }

    /**
     * Throws JSONException on malformed JSON or a non-object entry in itemList; a missing itemList
     * gives an empty list.
     */
    public Playlist(int index, String name, String title, String jsonString) throws JSONException{
        this.index = index;
        this.json = new JSONObject(jsonString);
        this.name = name;
        this.title = title;

        items = new ArrayList<>();
        if(json.has("itemList")){
            JSONArray itemArray = json.getJSONArray("itemList");
            final int length = itemArray.length();

            for(int i = 0; i < length; ++i) {
                JSONObject item = itemArray.getJSONObject(i);
                FileItem fileItem = new FileItem(item.toString());
                items.add(fileItem);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public List<FileItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An item whose toJsonString output cannot be parsed is printed and left out of itemList, but
     * it stays in the list that getItems returns.
     */
    public void setItems(List<FileItem> items) {
        JSONArray jsonArray = new JSONArray();
        for(FileItem item : items) {
            try {
                JSONObject json = new JSONObject(item.toJsonString());
                jsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.items = items;
        try {
            json.put("itemList", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
