package com.peldavo.nplayer.media;

/**
 * An external subtitle of a media item: its display name, its URL and the subtitle MIME type
 * (null when unknown).
 */
public class SubtitleInfo {
    private String name;
    private String url;
    private String mimeType;

    public SubtitleInfo(String name, String url, String mimeType) {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Where the subtitle is read from: its URL.
     */
    public String getPath() {
        return url;
    }

    /**
     * The language code a name like "movie.en.srt" carries before its extension, or null.
     */
    public String getLanguage() {
        if (name == null)
            return null;
        String[] parts = name.split("\\.");
        if (parts.length < 3)
            return null;
        String code = parts[parts.length - 2];
        return code.length() == 2 || code.length() == 3 ? code : null;
    }

    public String getMimeType() {
        return mimeType;
    }
}
