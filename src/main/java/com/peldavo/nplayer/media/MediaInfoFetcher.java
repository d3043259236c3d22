package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a title's metadata and artwork from the media info server, a TMDB-style API at the URL
 * given to the constructor: GET search/multi?query=, GET movie/{id} or tv/{id}, and the images
 * under image/{path}. fetch() runs on the calling thread and answers through the listener with
 * {"metadata": {"movie"|"tv": details}, "images": {poster_path, backdrop_path, thumbnail_path},
 * "media_info_fetch_hint": hint}; the image paths are files in the cache folder. A title with no
 * match gives an empty "metadata" object. Matches are kept in the cache folder and read from
 * there the next time, without asking the server.
 */
public class MediaInfoFetcher {
    public interface OnMediaInfoFetcherListener {
        void onFetch(MediaInfoFetcher fetcher, JSONObject info);

        void onError(MediaInfoFetcher fetcher, String url, int errorCode, String message);
    }

    private static final String TAG = MediaInfoFetcher.class.getName();

    private String serverUrl;
    private String language;
    private int thumbnailWidth;
    private String cachePath;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private static class FetchException extends Exception {
        final int code;

        FetchException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public MediaInfoFetcher(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Width in pixels of the thumbnail made from the poster; 0 keeps the poster itself.
     */
    public void setThumbnailWidth(int width) {
        this.thumbnailWidth = width;
    }

    /**
     * Folder for the fetched images and the kept results; without it nothing is stored and no
     * images are fetched.
     */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * Stops the fetch in progress; later fetches of this fetcher fail at once.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public void release() {
        cancel();
        serverUrl = null;
    }

    /**
     * extra is the title, or "title/{hint JSON}" where the hint names the entry ({"id", "media_type"})
     * so no search is made; null takes the title from the url's (URL-encoded) file name. A file extension and
     * the dots and underscores of a file name are dropped from the title before the search. With
     * background true the fetch runs on a new thread.
     */
    public void fetch(final String url, final String extra, final OnMediaInfoFetcherListener listener, boolean background) {
        if (background) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetch(url, extra, listener, false);
                }
            }).start();
            return;
        }

        JSONObject info;
        try {
            info = fetchInfo(url, extra);
        } catch (FetchException e) {
            Logger.logError(TAG, "fetch " + url + " : " + e.code + " " + e.getMessage());
            if (listener != null) {
                listener.onError(this, url, e.code, e.getMessage());
            }
            return;
        }
        if (listener != null) {
            listener.onFetch(this, info);
        }
    }

    private JSONObject fetchInfo(String url, String extra) throws FetchException {
        if (serverUrl == null || serverUrl.length() == 0) {
            throw new FetchException(-1, "no media info server");
        }

        String title = extra != null ? extra : Util.urlDecoding(Util.getFileName(url), "UTF-8");
        JSONObject hint = null;
        int slash = title.indexOf("/{");
        if (slash != -1) {
            try {
                hint = new JSONObject(title.substring(slash + 1));
            } catch (JSONException e) {
                throw new FetchException(-1, "bad hint " + title.substring(slash + 1));
            }
            title = title.substring(0, slash);
        }
        String query = getSearchTitle(title);

        String key = Util.getMD5Hash(serverUrl + "|" + query + "|" + hint + "|" + language);
        File cacheDir = cachePath != null ? new File(cachePath) : null;
        File cached = cacheDir != null ? new File(cacheDir, key + ".json") : null;
        if (cached != null && cached.exists()) {
            try (InputStream in = new FileInputStream(cached)) {
                String text = Util.convert_stream_to_string(in);
                if (text != null) {
                    return new JSONObject(text);
                }
            } catch (IOException | JSONException e) {
                Logger.logError(TAG, "cached " + cached + " : " + e);
            }
        }

        try {
            String type;
            String id;
            if (hint != null) {
                type = hint.getString("media_type");
                id = hint.getString("id");
            } else {
                JSONArray results = searchResults(query);
                JSONObject match = null;
                for (int i = 0; results != null && i < results.length() && match == null; i++) {
                    JSONObject result = results.getJSONObject(i);
                    String mediaType = result.optString("media_type");
                    if (mediaType.equals("movie") || mediaType.equals("tv")) {
                        match = result;
                    }
                }
                if (match == null) {
                    return new JSONObject().put("metadata", new JSONObject());
                }
                type = match.getString("media_type");
                id = match.getString("id");
            }

            JSONObject details = new JSONObject(get(type + "/" + encode(id) + "?append_to_response=credits"));
            JSONObject info = new JSONObject();
            info.put("metadata", new JSONObject().put(type, details));
            if (hint != null) {
                info.put("media_info_fetch_hint", hint);
            }
            if (cacheDir == null) {
                return info;
            }

            cacheDir.mkdirs();
            JSONObject images = new JSONObject();
            String posterPath = details.isNull("poster_path") ? null : details.optString("poster_path", null);
            if (posterPath != null) {
                File poster = new File(cacheDir, key + "_poster" + extensionOf(posterPath));
                download(image(posterPath), poster);
                images.put("poster_path", poster.getPath());
                images.put("thumbnail_path", makeThumbnail(poster, new File(cacheDir, key + "_thumb.jpg")).getPath());
            }
            String backdropPath = details.isNull("backdrop_path") ? null : details.optString("backdrop_path", null);
            if (backdropPath != null) {
                File backdrop = new File(cacheDir, key + "_backdrop" + extensionOf(backdropPath));
                download(image(backdropPath), backdrop);
                images.put("backdrop_path", backdrop.getPath());
            }
            info.put("images", images);

            try (OutputStream out = new FileOutputStream(cached)) {
                out.write(info.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                Logger.logError(TAG, "keep " + cached + " : " + e);
            }
            return info;
        } catch (JSONException e) {
            throw new FetchException(-1, "bad answer: " + e.getMessage());
        }
    }

    /**
     * The title searched for a file name: without a media file extension, dots and underscores
     * read as spaces. "Blue_Harbor.mkv" gives "Blue Harbor".
     */
    public static String getSearchTitle(String name) {
        String ext = Util.getFileExtenstion(name);
        if (Util.isMovie(ext) || Util.isAudio(ext) || Util.isImage(ext)) {
            name = Util.getFileOnlyName(name);
        }
        return name.replaceAll("[._]+", " ").trim();
    }

    /**
     * The server's matches for a title, each with "id", "media_type" and "title" or "name"; null
     * when the server cannot be asked.
     */
    public JSONArray search(String query) {
        try {
            if (serverUrl == null || serverUrl.length() == 0) {
                throw new FetchException(-1, "no media info server");
            }
            return searchResults(query);
        } catch (FetchException | JSONException e) {
            Logger.logError(TAG, "search " + query + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * The address of an image the server names (a poster_path or backdrop_path).
     */
    public String getImageUrl(String path) {
        return (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + image(path);
    }

    private JSONArray searchResults(String query) throws FetchException, JSONException {
        JSONArray results = new JSONObject(get("search/multi?query=" + encode(query))).optJSONArray("results");
        return results != null ? results : new JSONArray();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String extensionOf(String path) {
        String ext = Util.getFileExtenstion(path);
        return ext != null ? "." + ext : "";
    }

    private String image(String path) {
        return "image/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private HttpURLConnection open(String path) throws FetchException {
        if (cancelled) {
            throw new FetchException(-2, "cancelled");
        }
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String address = base + path;
        if (language != null && language.length() > 0) {
            address += (path.indexOf('?') == -1 ? "?" : "&") + "language=" + encode(language);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            connection = c;
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                c.disconnect();
                throw new FetchException(code, c.getResponseMessage() + " " + address);
            }
            return c;
        } catch (IOException e) {
            throw new FetchException(cancelled ? -2 : -1, e.toString());
        }
    }

    private String get(String path) throws FetchException {
        HttpURLConnection c = open(path);
        try {
            String text = Util.convert_stream_to_string(c.getInputStream());
            if (text == null) {
                throw new FetchException(-1, "no answer from " + path);
            }
            return text;
        } catch (IOException e) {
            throw new FetchException(-1, e.toString());
        } finally {
            c.disconnect();
        }
    }

    private void download(String path, File file) throws FetchException {
        HttpURLConnection c = open(path);
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw new FetchException(-1, e.toString());
        } finally {
            c.disconnect();
        }
    }

    /**
     * The poster scaled to the thumbnail width, or the poster itself when no width is set or it
     * cannot be decoded.
     */
    private File makeThumbnail(File poster, File thumbnail) {
        if (thumbnailWidth <= 0) {
            return poster;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(poster.getPath());
        if (bitmap == null || bitmap.getWidth() <= 0) {
            return poster;
        }
        int height = Math.max(1, bitmap.getHeight() * thumbnailWidth / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, height, true);
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return thumbnail;
        } catch (IOException e) {
            Logger.logError(TAG, "thumbnail " + thumbnail + " : " + e);
            return poster;
        }
    }
}
