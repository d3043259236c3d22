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

    public String getMimeType() {
        return mimeType;
    }
}
