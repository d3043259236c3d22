package com.peldavo.nplayer.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the body of a URL from a byte offset on, on a thread of its own. There is no start
 * method: the transfer begins as soon as the creating thread's looper runs again (at once when
 * that thread has none), so the creator can finish wiring itself up first. The listener hears
 * onSetup, then onConnect, the data and onComplete, or onError, and last onTearDown, all on the
 * transfer thread. After cancel() only onTearDown follows.
 *
 * http and https go through HttpURLConnection with a Range header for a non-zero offset; local
 * paths ("file://" or "/", with the URL-encoded names the file lists use) are read directly; the
 * server schemes (and http with a user and password) are opened through NetClient.
 */
public class URLConnection {
    public interface OnURLConnectionListener {
        void onSetup(URLConnection connection);

        void onConnect(URLConnection connection, URLResponse response);

        void onRecevieData(URLConnection connection, ByteBuffer buffer);

        void onRecevieData(URLConnection connection, byte[] data);

        void onComplete(URLConnection connection);

        void onError(URLConnection connection, String domain, int code, String description);

        void onTearDown(URLConnection connection);
    }

    /** Code reported for a failure below HTTP (connection refused, reset, ...). */
    public static final int ERROR_IO = -1;

    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private final String url;
    private final long startOffset;
    private final OnURLConnectionListener listener;
    private volatile boolean cancelled = false;
    private HttpURLConnection http;
    private InputStream input;

    public URLConnection(String url, OnURLConnectionListener listener) {
        this(url, 0, listener);
    }

    public URLConnection(String url, long startOffset, OnURLConnectionListener listener) {
        this.url = url;
        this.startOffset = startOffset;
        this.listener = listener;

        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                transfer();
            }
        }, "URLConnection");
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    worker.start();
                }
            });
        } else {
            worker.start();
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stops the transfer: nothing more is delivered, and the transfer thread closes the connection
     * once its current read returns.
     */
    public void cancel() {
        cancelled = true;
    }

    private void transfer() {
        if (cancelled) {
            listener.onTearDown(this);
            return;
        }
        listener.onSetup(this);
        try {
            String lower = url.toLowerCase(Locale.ROOT);
            if ((lower.startsWith("http://") || lower.startsWith("https://")) && !NetClient.needsProxy(url)) {
                openHttp();
            } else if (lower.startsWith("file://") || lower.startsWith("/")) {
                openFile();
            } else {
                openNet();
            }

            if (input != null) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while (!cancelled && (count = input.read(buffer)) != -1) {
                    listener.onRecevieData(this, ByteBuffer.wrap(buffer, 0, count));
                }
                if (!cancelled) {
                    listener.onComplete(this);
                }
            }
        } catch (IOException e) {
            error(ERROR_IO, e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (http != null) {
                http.disconnect();
            }
            listener.onTearDown(this);
        }
    }

    private void error(int code, String description) {
        if (!cancelled) {
            listener.onError(this, url, code, description);
        }
    }

    private void openHttp() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        http = conn;
        if (cancelled) {
            return;
        }
        if (startOffset > 0) {
            conn.setRequestProperty("Range", "bytes=" + startOffset + "-");
        }
        int code = conn.getResponseCode();
        if (code >= 400) {
            error(code, conn.getResponseMessage());
            return;
        }

        InputStream in = conn.getInputStream();
        long length = Math.max(0, conn.getContentLengthLong());
        if (startOffset > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
            // the server sent the whole body: drop the part already on disk
            skipFully(in, startOffset);
            length = Math.max(0, length - startOffset);
        }

        String name = null;
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null) {
            Matcher matcher = DISPOSITION_NAME.matcher(disposition);
            if (matcher.find()) {
                name = matcher.group(1).trim();
            }
        }
        if (name == null) {
            name = Uri.parse(conn.getURL().toString()).getLastPathSegment();
        }

        input = in;
        listener.onConnect(this, new URLResponse(length, name));
    }

    private void openFile() throws IOException {
        String path = url.regionMatches(true, 0, "file://", 0, 7) ? url.substring(7) : url;
        File file = new File(Util.urlDecoding(path, "UTF-8"));
        if (!file.isFile()) {
            error(NetClient.ERROR_NOT_FOUND, "No such file: " + file.getPath());
            return;
        }

        InputStream in = new FileInputStream(file);
        skipFully(in, startOffset);
        input = in;
        listener.onConnect(this, new URLResponse(Math.max(0, file.length() - startOffset), file.getName()));
    }

    /** The schemes of NetClient's protocols (and http with a user and password, as WebDAV). */
    private void openNet() throws IOException {
        try {
            NetClient.Source source = NetClient.open(url, startOffset);
            input = source.stream;
            listener.onConnect(this, new URLResponse(Math.max(0, source.length), source.name));
        } catch (NetClient.NetException e) {
            error(e.code, e.getMessage());
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
