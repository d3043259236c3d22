/*
 * Wraps a native subtitle engine, reached through a handle that the constructor creates and
 * release clears. A file path, a URL, a string or a stream can be loaded; a stream is decoded to
 * text and passed through loadFromString. The extension taken from the file name goes to the
 * native loader with the content. The Java timing methods work in units 1000 times finer than the
 * native ones, so each one converts at the boundary. The private change callbacks have no Java
 * callers and pass text and bitmaps on to the single registered listener.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.peldavo.nplayer.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class Subtitle {

    /**
     * Handle from newNativeContext; it is reset to zero on release, which is how a second release
     * becomes a no-op.
     */
    private long mNativeContext;
    private String mFileName;
    private String mUrl;
    private String mPath;
    /**
     * Starts empty and is updated only while a listener is registered.
     */
    private String mLastSubtitleText = new String();

    public final String TAG = "Subtitle";

    public interface OnSubtitleListener
    {
        void onSubtitleText(Subtitle sub, String str);
        void onSubtitleBitmap(Subtitle sub, Bitmap bm);
    }
    private OnSubtitleListener mOnSubtitleListener;

    /**
     * Keeps the URL for getUrl only; nothing is loaded until a load method runs.
     */
    public Subtitle(String url, int width, int height) {
        mUrl = url;
        mNativeContext = newNativeContext(width, height);
    }

    /**
     * Attaches to an existing native session instead of a URL, so mUrl stays null.
     */
    public Subtitle(long session, int width, int height) {
        mNativeContext = newNativeContext(width, height);
        setSubtitleNative(session);
    }

    /**
     * A last resort for objects that were never released explicitly; the zero guard in release
     * makes it harmless after an explicit release.
     */
    @Override
    protected void finalize() {
        release();
    }

    public void release() {
        if (mNativeContext != 0) {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public String getPath() {
        return mPath;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Text that arrives while no listener is set is dropped and is not recorded, so
     * getLastSubtitleText keeps the older value.
     */
    private void onSubtitleChanged(String text) {
        if(mOnSubtitleListener != null) {
            mLastSubtitleText = text;
            mOnSubtitleListener.onSubtitleText(this, text);
        }
    }

    private void onSubtitleBitmapChanged(Bitmap bm) {
        if(mOnSubtitleListener != null) {
            mOnSubtitleListener.onSubtitleBitmap(this, bm);
        }
    }

    public void setOnSubtitleListener(final OnSubtitleListener listener) {
        mOnSubtitleListener = listener;
    }

    public int getFrameWidth() {
        return getFrameWidthNative();
    }

    public int  getFrameHeight() {
        return getFrameHeightNative();
    }

    /**
     * Example: a name of "movie.en.srt" gives the extension "srt"; a name with no dot gives an
     * empty extension. The whole URL becomes mPath.
     */
    public boolean load(String url) {
        mPath = url;
        mFileName = Util.getFileName(url);
        int dotIndex = mFileName.lastIndexOf('.');
        String ext = "";
        if (dotIndex != -1) {
            ext = mFileName.substring(dotIndex + 1);
        }
        return loadNative(url, ext);
    }

    /**
     * The path goes to the native loader and fileName only supplies the extension, for paths whose
     * last segment is not a usable file name.
     */
    public boolean load(String path, String fileName) {
        mPath = path;
        mFileName = fileName;
        int dotIndex = mFileName.lastIndexOf('.');
        String ext = "";
        if (dotIndex != -1) {
            ext = mFileName.substring(dotIndex + 1);
        }
        return loadNative(path, ext);
    }

    /**
     * An earlier file name is kept; only when none is set is one made up, e.g. extension "ass"
     * gives "unknown.ass".
     */
    public boolean loadFromString(String content, String ext) {
        if (mFileName == null) {
            mFileName = "unknown." + ext;
        }
        return loadFromStringNative(content, ext);
    }

    /**
     * Unlike the path loaders, this leaves mPath unchanged.
     */
    public boolean load(InputStream inputStream, String fileName, @Nullable String encoding) throws IOException {
        mFileName = fileName;
        String ext = "";
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot != -1) {
            ext = fileName.substring(lastDot + 1);
        }

        int read;

        // Without an explicit encoding, fall back to the platform default charset.
        InputStreamReader streamReader;
        // "auto", in any letter case, is treated like null; an unknown encoding name makes the
        // constructor throw an IOException subclass.
        if(encoding == null || encoding.equalsIgnoreCase("auto")) {
            streamReader = new InputStreamReader(inputStream);
        } else {
            streamReader = new InputStreamReader(inputStream, encoding);
        }

        BufferedReader reader = new BufferedReader(streamReader);
        try {
            // Reads in 1024-char chunks until read returns -1, so the whole decoded file is held
            // in memory before it is parsed.
            char[] file_buf = new char[1024];
            StringWriter writer = new StringWriter();
            for(;;) {
                read = reader.read(file_buf);
                if(read == -1) {
                    break;
                }
                writer.write(file_buf, 0, read);
            }

            return loadFromString(writer.toString(), ext);

        } finally {
            // Closing the reader also closes the caller's input stream, even when parsing fails.
            reader.close();
        }

    }

    public double getDelay() {
        return getDelayNative();
    }

    public void setDelay(double delay) {
        setDelayNative(delay);
    }

    /**
     * Example: a native value of 12.5 is returned as 12500.
     */
    public double getNextTime() {
        return getNextTimeNative() * 1000;
    }

    public double getPreviousTime() {
        return getPreviousTimeNative() * 1000;
    }

    public int getTrackCount() {
        return getTrackCountNative();
    }

    public String getTrack(int track) {
        return getTrackNative(track);
    }

    public void selectTrack(int track) {
        selectTrackNative(track);
    }

    public void deselectTrack(int track) {
        deselectTrackNative(track);
    }

    public double[] currentTimingInfo() {
        return currentTimingInfoNative();
    }

    public void seek(double time) {
        // Example: seek(2500) passes 2.5 to the native side.
        seekNative(time / 1000);
    }

    public void sync(double time) {
        // Uses the same divide-by-1000 conversion as seek.
        syncNative(time / 1000);
    }

    public boolean exportSRT(int track, String path) {
        return exportSRTNative(track, path);
    }

    public boolean exportVTT(int track, String path) {
        return exportVTTNative(track, path);
    }

    public void updateFontCache() {
        updateFontCacheNative();
    }

    public String getLastSubtitleText() { return mLastSubtitleText; }


    private native long newNativeContext(int width, int height);
    private native void releaseNativeContext();

    private native void setSubtitleNative(long session);

    private native int getFrameWidthNative();
    private native int getFrameHeightNative();

    private native boolean loadNative(String path, String ext);
    private native boolean loadFromStringNative(String str, String ext);
    private native double getDelayNative();
    private native void   setDelayNative(double val);
    private native double getNextTimeNative();
    private native double getPreviousTimeNative();
    private native int    getTrackCountNative();
    private native String getTrackNative(int nTrack);
    private native void   selectTrackNative(int nTrack);
    private native void   deselectTrackNative(int nTrack);
    private native double[] currentTimingInfoNative();
    private native void   syncNative(double val);
    private native void   seekNative(double val);
    private native boolean exportSRTNative(int nTrack, String p);
    private native boolean exportVTTNative(int nTrack, String p);
    private native void   updateFontCacheNative();
}
