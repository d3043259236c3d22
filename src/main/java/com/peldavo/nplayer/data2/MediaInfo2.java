/*
 * Holds a JSON object of media details for one file and reads parts of it. The parts are video and
 * audio track info, duration, file hash, image paths under "images", and the "metadata" and
 * "media_info_fetch_hint" sub-objects. Every getter tolerates a null json field and a missing key
 * by returning null or 0, and JSON errors are logged rather than thrown. setJson swaps the backing
 * object, and setMediaInfoFetchHint creates one if none exists.
 */
package com.peldavo.nplayer.data2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo2 {
    private JSONObject json;
    public void removeMediaInfoFetchHint()
    {
        if (json != null) {
            if (json.has("media_info_fetch_hint")) {
                json.remove("media_info_fetch_hint");
            }
        }
    }
    /**
     * Deletes the key outright, whereas clearMetadata keeps the key with an empty object.
     */
    public void removeMetadata()
    {
        if (json != null) {
            if (json.has("metadata")) {
                json.remove("metadata");
            }
        }
    }
    public MediaInfo2(String folderURI)
    {
        json = new JSONObject();
    }

    /**
     * The object is held by reference, so changes made through this instance show up in the
     * caller's object.
     */
    public MediaInfo2(String folderURI, JSONObject json)
    {
        this.json = json;
    }

    public JSONArray getAudios()
    {
        if (json != null) {
            if (json.optJSONObject("audios") != null) {
                return  null;
            }
            else if (json.optJSONArray("audios") != null) {
                return json.optJSONArray("audios");
            }
        }
        return null;
    }

    public String getBackdropPath()
    {
        JSONObject metadata = null;
        if (json != null) {
            try {
                if (json.has("images")) {
                    metadata = json.getJSONObject("images");
                    if (metadata.has("backdrop_path")) {
                        return metadata.getString("backdrop_path");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Seconds are scaled to milliseconds, so 12.7 gives 12700. A missing or
     * non-numeric value gives 0.
     */
    public int getDuration()
    {
        if (json != null) {
            double duration = 0;
            try {
                duration = json.getDouble("duration");
            } catch (JSONException e) {
                return 0;
            }
            // The cast truncates toward zero, so 1.2345 s gives 1234 ms. Very large values
            // saturate at Integer.MAX_VALUE.
            return (int)(duration * 1000);
        }
        return 0;
    }

    public String getFileHash()
    {
        if (json != null) {
            if (json.has("file_hash")) {
                try {
                    return json.getString("file_hash");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * "videos" may be a single object or an array, and for an array only the first element is
     * used. An empty array throws inside the try, so the result is null.
     */
    public JSONObject getVideoInfo() {
        try {
            if (json != null) {
                if (json.optJSONObject("videos") != null) {
                    return json.optJSONObject("videos");
                } else if (json.optJSONArray("videos") != null) {
                    return json.optJSONArray("videos").getJSONObject(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getMediaInfoFetchHint()
    {
        // Also gives null when the key holds something other than an object.
        if (json == null) {
            return null;
        }
        if (!json.has("media_info_fetch_hint")) {
            return null;
        }

        return json.optJSONObject("media_info_fetch_hint");
    }

    public JSONObject getMetadata()
    {
        if (json != null) {
            return json.optJSONObject("metadata");
        }
        return null;
    }

    public String getPosterPath()
    {
        JSONObject metadata = null;
        if (json != null) {
            try {
                if (json.has("images")) {
                    metadata = json.getJSONObject("images");
                    if (metadata.has("poster_path")) {
                        return metadata.getString("poster_path");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getThumbnailPath()
    {
        JSONObject metadata = null;
        if (json != null) {
            try {
                if (json.has("images")) {
                    metadata = json.getJSONObject("images");
                    if (metadata.has("thumbnail_path")) {
                        return metadata.getString("thumbnail_path");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getVideoHeight()
    {
        try {
            if (json != null) {
                JSONObject videoInfo = json.optJSONObject("videos");
                // An object "videos" without "height" makes optJSONArray return null, so the
                // result is 0. For an array, only element 0 is checked.
                if (videoInfo != null && videoInfo.has("height")) {
                    return videoInfo.getInt("height");
                } else {
                    JSONArray videoArray = json.optJSONArray("videos");
                    if (videoArray != null) {
                        videoInfo = videoArray.getJSONObject(0);
                        if (videoArray != null && videoInfo.has("height")) {
                            return videoInfo.getInt("height");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getVideoWidth()
    {
        try {
            // Mirrors getVideoHeight for "width", with an extra check that "videos" exists at all.
            if (json != null && json.has("videos")) {
                JSONObject videoInfo = json.optJSONObject("videos");
                if (videoInfo != null && videoInfo.has("width")) {
                    return videoInfo.getInt("width");
                } else {
                    JSONArray videoArray = json.optJSONArray("videos");
                    if (videoArray != null) {
                        videoInfo = videoArray.getJSONObject(0);
                        if (videoArray != null && videoInfo.has("width")) {
                            return videoInfo.getInt("width");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void clearMetadata() {
        if (json != null) {
            // Only an existing key is reset, so entries without metadata do not gain an empty
            // object.
            if (json.has("metadata")) {
                try {
                    json.put("metadata", new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces any previous hint with {"id": tmdbId, "media_type": tmdbType}, the shape
     * getMediaInfoFetchHint hands back.
     */
    public void setMediaInfoFetchHint(int tmdbId, String tmdbType) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            JSONObject fetchHint = new JSONObject();
            fetchHint.put("id", tmdbId);
            fetchHint.put("media_type", tmdbType);
            json.put("media_info_fetch_hint", fetchHint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        // String.valueOf yields "null" when no JSON is set, instead of throwing.
        return String.valueOf(json);
    }
}
