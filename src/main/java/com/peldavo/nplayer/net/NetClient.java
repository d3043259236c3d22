package com.peldavo.nplayer.net;

import android.os.Handler;
import android.os.Looper;

import com.peldavo.nplayer.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists and removes the items under a URL. Each item reaches the listener as one JSON string
 * ("name", "URL", "type", "fileSize", "fileModifiedDate"), the form FileItem reads. Work runs on a
 * thread of its own; the listener hears onSetup, the items, onComplete or onError, then
 * onTearDown. With setRetOnMessageHandler(true) every callback is posted to the main thread,
 * otherwise it runs on the worker thread. After cancel() or release() nothing more is reported.
 *
 * The URL's scheme picks the protocol. Local paths ("file://" and "/") are handled here; a child's
 * URL is its folder's URL plus "/" and the URL-encoded name, the form the callers decode with
 * Util.urlDecoding. The remote schemes ServerConfig.buildUrl makes (ftp/ftps, sftp, smb, http/https
 * WebDAV, upnp+http, nfs) go to the protocol classes beside this one, which also open a file for
 * reading from an offset (open) for the downloader and the player's proxy.
 */
public class NetClient
{
    /** errno values, as the callers test them (13: access denied). */
    public static final int ERROR_NOT_FOUND = 2;
    public static final int ERROR_IO = 5;
    public static final int ERROR_ACCESS_DENIED = 13;
    public static final int ERROR_NOT_DIRECTORY = 20;
    public static final int ERROR_UNSUPPORTED_PROTOCOL = 93;

    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp", "rtf", "odt", "ods", "odp", "epub", "htm", "html", "xml", "csv", "md");

    public interface OnEnumerateListener
    {
        void onSetup(NetClient client);
        void onTearDown(NetClient client);
        void onError(NetClient client, String URL, int ErrorCode, String ErrorMsg);
        void onItem(NetClient client, String json);
        void onComplete(NetClient client);
    }

    public interface OnRemoveListener
    {
        void onSetup(NetClient client);
        void onTearDown(NetClient client);
        void onError(NetClient client, String URL, int ErrorCode, String ErrorMsg);
        void onItem(NetClient client, String json);
        void onComplete(NetClient client);
    }

    /** Reports from a protocol while it works. */
    interface Output
    {
        boolean isCancelled();
        void item(JSONObject json);
        void error(String url, int code, String message);
    }

    /** One protocol: lists a folder URL and removes an item URL. */
    interface Protocol
    {
        /** Returns false after reporting an error. */
        boolean list(String url, Output out);
        /** Returns the removed item's JSON, or null after reporting an error. */
        JSONObject remove(String url, Output out);
        /** Opens a file for reading from offset, on the calling thread. */
        default Source open(String url, long offset) throws IOException
        {
            throw new NetException(ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol: " + url);
        }
    }

    /** An opened file: its data from the offset on, the byte count left (-1 if unknown) and its name. */
    public static class Source
    {
        public final InputStream stream;
        public final long length;
        public final String name;

        public Source(InputStream stream, long length, String name)
        {
            this.stream = stream;
            this.length = length;
            this.name = name;
        }
    }

    /** A failure with the code the callers test (errno values, HTTP status, 67 FTP login, -18 SFTP login). */
    public static class NetException extends IOException
    {
        public final int code;

        public NetException(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /** Opens the file at url for reading from offset, on the calling thread. */
    public static Source open(String url, long offset) throws IOException
    {
        Protocol p = protocolFor(url);
        if(p == null)
            throw new NetException(ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol: " + url);
        return p.open(url, offset);
    }

    /** True for the remote URLs the system player cannot read itself, so they go through HttpServer. */
    public static boolean needsProxy(String url)
    {
        Protocol p = protocolFor(url);
        return p != null && !(p instanceof LocalProtocol) && !(p instanceof WebDavProtocol && NetUrl.parse(url).user.length() == 0);
    }

    private final Protocol protocol;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean retOnMessageHandler = false;
    private volatile boolean cancelled = false;

    public NetClient(String url)
    {
        this.protocol = protocolFor(url);
    }

    static Protocol protocolFor(String url)
    {
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if(lower.startsWith("file://") || lower.startsWith("/"))
            return new LocalProtocol();
        if(lower.equals("upnp://"))
            return new UPnPDiscovery();
        if(lower.equals("smb://"))
            return new SmbHostDiscovery();
        if(CloudProtocol.handles(lower))
            return new CloudProtocol();
        if(lower.startsWith("ftp://") || lower.startsWith("ftps://"))
            return new FtpProtocol();
        if(lower.startsWith("sftp://"))
            return new SftpProtocol();
        if(lower.startsWith("smb://"))
            return new SmbProtocol();
        if(lower.startsWith("http://") || lower.startsWith("https://"))
            return new WebDavProtocol();
        if(lower.startsWith("upnp+http://"))
            return new UpnpProtocol();
        if(lower.startsWith("nfs://"))
            return new NfsProtocol();
        return null;
    }

    public void setRetOnMessageHandler(boolean on)
    {
        retOnMessageHandler = on;
    }

    public void cancel()
    {
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void release()
    {
        cancel();
    }

    public void enumerate(final String url, final OnEnumerateListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                deliver(new Runnable() { public void run() { listener.onSetup(NetClient.this); } });
                Output out = output(new ItemSink()
                {
                    @Override
                    public void item(final String json)
                    {
                        deliver(new Runnable() { public void run() { listener.onItem(NetClient.this, json); } });
                    }

                    @Override
                    public void error(final String url, final int code, final String message)
                    {
                        deliver(new Runnable() { public void run() { listener.onError(NetClient.this, url, code, message); } });
                    }
                });
                boolean ok;
                if(protocol == null)
                {
                    out.error(url, ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol");
                    ok = false;
                }
                else
                {
                    ok = protocol.list(url, out);
                }
                if(ok)
                    deliver(new Runnable() { public void run() { listener.onComplete(NetClient.this); } });
                deliver(new Runnable() { public void run() { listener.onTearDown(NetClient.this); } });
            }
        }, "NetClient-enumerate").start();
    }

    /**
     * Each URL is removed on its own; a failure is reported and the rest still go. onItem carries
     * the JSON of each removed item.
     */
    public void remove(final String[] urls, final OnRemoveListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                deliver(new Runnable() { public void run() { listener.onSetup(NetClient.this); } });
                Output out = output(new ItemSink()
                {
                    @Override
                    public void item(final String json)
                    {
                        deliver(new Runnable() { public void run() { listener.onItem(NetClient.this, json); } });
                    }

                    @Override
                    public void error(final String url, final int code, final String message)
                    {
                        deliver(new Runnable() { public void run() { listener.onError(NetClient.this, url, code, message); } });
                    }
                });
                for(String itemUrl : urls)
                {
                    if(cancelled)
                        return;
                    Protocol p = protocolFor(itemUrl);
                    if(p == null)
                    {
                        out.error(itemUrl, ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol");
                        continue;
                    }
                    JSONObject removed = p.remove(itemUrl, out);
                    if(removed != null)
                        out.item(removed);
                }
                deliver(new Runnable() { public void run() { listener.onComplete(NetClient.this); } });
                deliver(new Runnable() { public void run() { listener.onTearDown(NetClient.this); } });
            }
        }, "NetClient-remove").start();
    }

    private interface ItemSink
    {
        void item(String json);
        void error(String url, int code, String message);
    }

    private Output output(final ItemSink sink)
    {
        return new Output()
        {
            @Override
            public boolean isCancelled()
            {
                return cancelled;
            }

            @Override
            public void item(JSONObject json)
            {
                sink.item(json.toString());
            }

            @Override
            public void error(String url, int code, String message)
            {
                sink.error(url, code, message);
            }
        };
    }

    private void deliver(final Runnable callback)
    {
        if(cancelled)
            return;
        if(retOnMessageHandler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!cancelled)
                        callback.run();
                }
            });
        }
        else
        {
            callback.run();
        }
    }

    /** "Directory", or the kind FileItem.parseType knows for the file's extension. */
    static String typeOf(File file)
    {
        return typeOf(file.getName(), file.isDirectory());
    }

    static String typeOf(String name, boolean directory)
    {
        if(directory)
            return "Directory";
        String ext = Util.getFileExtenstion(name);
        if(Util.isMovie(ext))
            return "Video";
        if(Util.isAudio(ext))
            return "Audio";
        if(Util.isImage(ext))
            return "Image";
        if(Util.isSubtitle(ext))
            return "Subtitle";
        if(ext != null && DOCUMENT_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT)))
            return "Document";
        return "File";
    }

    static JSONObject describe(File file, String url) throws JSONException
    {
        return describe(file.getName(), url, file.isDirectory(), file.length(), file.lastModified());
    }

    static JSONObject describe(String name, String url, boolean directory, long size, long modified) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("URL", url);
        json.put("type", typeOf(name, directory));
        json.put("fileSize", directory ? 0 : size);
        json.put("fileModifiedDate", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(modified)));
        return json;
    }

    /** "file://" and "/" paths on this device. */
    static class LocalProtocol implements Protocol
    {
        static File fileOf(String url)
        {
            String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
            return new File(Util.urlDecoding(path, "UTF-8"));
        }

        @Override
        public boolean list(String url, Output out)
        {
            File dir = fileOf(url);
            if(!dir.exists())
            {
                out.error(url, ERROR_NOT_FOUND, "No such file or directory");
                return false;
            }
            if(!dir.isDirectory())
            {
                out.error(url, ERROR_NOT_DIRECTORY, "Not a directory");
                return false;
            }
            File[] files = dir.listFiles();
            if(files == null)
            {
                out.error(url, ERROR_ACCESS_DENIED, "Permission denied");
                return false;
            }
            String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            for(File file : files)
            {
                if(out.isCancelled())
                    return false;
                try
                {
                    out.item(describe(file, base + "/" + Util.urlEncoding(file.getName(), "UTF-8")));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public Source open(String url, long offset) throws IOException
        {
            File file = fileOf(url);
            if(!file.isFile())
                throw new NetException(ERROR_NOT_FOUND, "No such file or directory");
            InputStream in = new FileInputStream(file);
            in.skip(offset);
            return new Source(in, Math.max(0, file.length() - offset), file.getName());
        }

        @Override
        public JSONObject remove(String url, Output out)
        {
            File file = fileOf(url);
            if(!file.exists())
            {
                out.error(url, ERROR_NOT_FOUND, "No such file or directory");
                return null;
            }
            JSONObject json;
            try
            {
                json = describe(file, url);
            }
            catch (JSONException e)
            {
                json = new JSONObject();
            }
            if(!delete(file))
            {
                out.error(url, ERROR_ACCESS_DENIED, "Permission denied");
                return null;
            }
            return json;
        }

        private static boolean delete(File file)
        {
            File[] children = file.isDirectory() ? file.listFiles() : null;
            if(children != null)
            {
                for(File child : children)
                    delete(child);
            }
            return file.delete();
        }
    }
}
