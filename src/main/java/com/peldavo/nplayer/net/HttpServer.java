package com.peldavo.nplayer.net;

import android.content.Context;
import android.net.Uri;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local HTTP server, on the device's Wi-Fi address (127.0.0.1 without Wi-Fi). Its proxy
 * serves a file (any URL NetClient opens, local files too) over plain HTTP with byte ranges, so the
 * player, which reads only http and local files, can play it, and a renderer on the network (UPnP,
 * Cast) can fetch it: getProxyUrl gives the URL to hand them. Only URLs handed out that way are
 * served.
 */
public class HttpServer extends NanoHTTPD
{
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static HttpServer shared;
    private final Set<String> proxied = Collections.synchronizedSet(new HashSet<String>());

    private HttpServer() throws IOException
    {
        super(listenAddress(), 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public static synchronized HttpServer sharedServer()
    {
        if(shared == null)
        {
            try
            {
                shared = new HttpServer();
            }
            catch (IOException e)
            {
                throw new IllegalStateException("HTTP server did not start", e);
            }
        }
        return shared;
    }

    private static String listenAddress()
    {
        Context context = AppSettings2.getApplicationContext();
        String ip = context != null ? Util.getWifiIpAddress(context) : "";
        return ip.length() > 0 ? ip : "127.0.0.1";
    }

    /**
     * The folder whose files (such as subtitles exported for a renderer) the proxy serves by their
     * file:// URL: the settings' path, or the app's cache.
     */
    public String getDocuemtnRoot()
    {
        Context context = AppSettings2.getApplicationContext();
        String path = AppSettings.getHttpServerDocumentPath(context);
        File root = path != null ? new File(path) : new File(context.getCacheDir(), "http");
        root.mkdirs();
        return root.getPath();
    }

    /**
     * An HLS session remuxes the source into HLS for a Cast device in the native engine. The
     * engine is absent here (only the embedded player, nPlayerSDK), so there is none: the device
     * gets the source through the proxy as it is.
     */
    public HLSSession createHLSSession(String source, JSONObject options)
    {
        return null;
    }

    /** The http URL that serves url's content; the file name stays last for the type. */
    public String getProxyUrl(String url)
    {
        proxied.add(url);
        String name = Util.getFileName(Util.urlDecoding(url.contains("?") ? url.substring(0, url.indexOf('?')) : url, "UTF-8"));
        return "http://" + getHostname() + ":" + getListeningPort() + "/proxy/" + Uri.encode(name == null ? "file" : name) + "?url=" + Uri.encode(url);
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        List<String> urls = session.getParameters().get("url");
        if(!session.getUri().startsWith("/proxy/") || urls == null || urls.isEmpty() || !proxied.contains(urls.get(0)))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");

        long start = 0, end = -1;
        Map<String, String> headers = session.getHeaders();
        String range = headers.get("range");
        Matcher matcher = range != null ? RANGE.matcher(range.trim()) : null;
        if(matcher != null && matcher.matches())
        {
            start = Long.parseLong(matcher.group(1));
            if(matcher.group(2).length() > 0)
                end = Long.parseLong(matcher.group(2));
        }
        else
            range = null;

        NetClient.Source source;
        try
        {
            source = NetClient.open(urls.get(0), start);
        }
        catch (NetClient.NetException e)
        {
            final int code = e.code >= 400 && e.code < 600 ? e.code : (e.code == NetClient.ERROR_NOT_FOUND ? 404 : 502);
            return newFixedLengthResponse(new Response.IStatus()
            {
                @Override
                public String getDescription()
                {
                    return code + " Error";
                }

                @Override
                public int getRequestStatus()
                {
                    return code;
                }
            }, MIME_PLAINTEXT, e.getMessage());
        }
        catch (IOException e)
        {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }

        String mime = URLConnection.guessContentTypeFromName(source.name);
        if(mime == null)
            mime = "application/octet-stream";
        if(source.length < 0)
            return newChunkedResponse(start > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, source.stream);

        long total = start + source.length;
        long count = end >= start && end < total ? end - start + 1 : source.length;
        Response response = newFixedLengthResponse(range != null ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, source.stream, count);
        response.addHeader("Accept-Ranges", "bytes");
        if(range != null)
            response.addHeader("Content-Range", "bytes " + start + "-" + (start + count - 1) + "/" + total);
        return response;
    }
}
