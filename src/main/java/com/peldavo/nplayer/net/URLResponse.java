package com.peldavo.nplayer.net;

/**
 * What a URLConnection learned when it connected: the number of bytes it is about to deliver (0
 * when the server does not say) and the name the server gives the file.
 */
public class URLResponse {
    private long contentLength;
    private String filename;

    public URLResponse(long contentLength, String filename) {
        this.contentLength = contentLength;
        this.filename = filename;
    }

    /**
     * Bytes from the requested offset to the end, so a resumed transfer reports only the rest.
     */
    public long getContentLenght() {
        return contentLength;
    }

    public String getFilename() {
        return filename;
    }
}
