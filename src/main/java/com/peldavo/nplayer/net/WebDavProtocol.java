/*
 * Lists, deletes and reads files on a WebDAV server through Apache HttpClient. Each call builds a
 * fresh client from the URL: its own single-connection manager, https over the platform TLS socket
 * factory, and credentials scoped to the host when a user is given. execute sends one request and
 * turns any status from 300 up into a NetException carrying that status. list sends a Depth 1
 * PROPFIND and walks the multistatus reply, reporting each entry except the folder itself; remove
 * sends DELETE; open sends a GET, with a Range header past offset 0, and returns a stream whose
 * close releases both the request and the client.
 */
package com.peldavo.nplayer.net;

import android.util.Xml;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.client.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * http:// and https:// folders as WebDAV (PROPFIND with Depth 1) through Apache HttpClient, with
 * the URL's user and password for Basic or Digest authentication. The HTTP status is the error code
 * (401 for a refused login).
 */
class WebDavProtocol implements NetClient.Protocol
{
    /**
     * Asks only for the four properties that list reads: display name, folder flag, size and
     * modification date.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:resourcetype/>"
            + "<D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";

    /**
     * HttpClient has no PROPFIND request class; this one supplies the method name and the fixed
     * body. Depth 1 limits the reply to the folder and its direct children.
     */
    static class Propfind extends HttpEntityEnclosingRequestBase
    {
        Propfind(String uri)
        {
            setURI(URI.create(uri));
            setHeader("Depth", "1");
            setEntity(new StringEntity(PROPFIND_BODY, "UTF-8"));
            setHeader("Content-Type", "application/xml; charset=utf-8");
        }

        @Override
        public String getMethod()
        {
            return "PROPFIND";
        }
    }

    /**
     * TLS for https through the platform's socket factory and host name check. HttpClient's own
     * SSLConnectionSocketFactory is left out: it names a field that the platform's older copy of
     * org.apache.http.conn.ssl lacks.
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory()
    {
        @Override
        public Socket createSocket(HttpContext context)
        {
            // Returns an unconnected plain socket; TLS is layered on only after connectSocket has
            // connected it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException
        {
            // HttpClient may pass no socket, in which case a new one is made; binding to a local
            // address happens only when one is given.
            Socket plain = socket != null ? socket : new Socket();
            if(local != null)
                plain.bind(local);
            plain.connect(remote, timeout);
            // The TLS layer gets the host name, not the resolved address, so the certificate check
            // compares against the name in the URL.
            return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
        {
            // autoClose is true, so closing the SSL socket also closes the plain one beneath it.
            // The handshake runs here so the session holds the peer's certificates before the host
            // name check.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            ssl.startHandshake();
            // On a host name mismatch the socket is closed and the connection fails with
            // SSLPeerUnverifiedException.
            if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession()))
            {
                ssl.close();
                throw new SSLPeerUnverifiedException("Host name does not match the certificate: " + target);
            }
            return ssl;
        }
    };

    /**
     * Builds a new client for each call; BasicHttpClientConnectionManager holds one connection.
     * Callers close the client, through try-with-resources or through the stream's close.
     */
    static CloseableHttpClient client(NetUrl url)
    {
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", TLS).build();
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(schemes));
        if(url.user.length() > 0)
        {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            // The credentials cover the URL's host on any port, so HttpClient can answer a Basic
            // or Digest challenge from that host.
            credentials.setCredentials(new AuthScope(url.host, AuthScope.ANY_PORT), new UsernamePasswordCredentials(url.user, url.password));
            builder.setDefaultCredentialsProvider(credentials);
        }
        return builder.build();
    }

    /** The request URI without the user part, the path encoded as a URI wants it. */
    static String requestUri(NetUrl url, boolean folder) throws IOException
    {
        try
        {
            // A folder gets a trailing slash: /media becomes /media/.
            String path = url.path();
            if(folder && !path.endsWith("/"))
                path += "/";
            // The multi-argument URI constructor quotes characters that are illegal in a path, and
            // toASCIIString percent-encodes non-ASCII ones as UTF-8, so "/a b/é" becomes
            // "/a%20b/%C3%A9". The user part is left out because credentials travel through the
            // provider.
            return new URI(url.scheme, null, url.host, url.port, path, null, null).toASCIIString();
        }
        catch (URISyntaxException e)
        {
            // A path that can't form a URI is reported as an I/O failure.
            throw new NetClient.NetException(NetClient.ERROR_IO, e.getMessage());
        }
    }

    private static HttpResponse execute(CloseableHttpClient client, HttpRequestBase request) throws IOException
    {
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        if(status >= 300)
        {
            // abort releases the connection without reading the error body, which frees the single
            // connection; the status, such as 404 or 401, becomes the error code.
            request.abort();
            throw new NetClient.NetException(status, response.getStatusLine().getReasonPhrase());
        }
        return response;
    }

    private static int codeOf(IOException e)
    {
        // Codes carried by a NetException pass through; any other I/O failure becomes ERROR_IO.
        return e instanceof NetClient.NetException ? ((NetClient.NetException) e).code : NetClient.ERROR_IO;
    }

    /** Percent-decoding of an href ("+" stays a plus). */
    private static String decodeHref(String href)
    {
        try
        {
            // Hrefs are percent-encoded, not form-encoded, so "+" is escaped first to keep
            // URLDecoder from turning it into a space: "a+b%20c" decodes to "a+b c". A malformed
            // escape leaves the href unchanged.
            return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        }
        catch (IllegalArgumentException | java.io.UnsupportedEncodingException e)
        {
            return href;
        }
    }

    /** The path part of an href, which may be a full URL. */
    private static String rawPath(String href)
    {
        try
        {
            String path = new URI(href).getRawPath();
            return path != null ? path : href;
        }
        catch (URISyntaxException e)
        {
            return href;
        }
    }

    private static String stripSlash(String path)
    {
        // Trailing slashes are removed so that folder hrefs compare equal to the requested path; a
        // lone "/" is kept.
        while(path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try(CloseableHttpClient client = client(u))
        {
            HttpResponse response = execute(client, new Propfind(requestUri(u, true)));
            // The listed folder's decoded path, used to recognise the folder's own entry in the
            // reply.
            String self = stripSlash(u.path());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(response.getEntity().getContent(), "UTF-8");
            String tag = null, href = null, length = null, modified = null;
            boolean folder = false;
            for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                // Cancellation is checked on every parse event; a cancelled listing returns false,
                // and the try closes the client.
                if(out.isCancelled())
                    return false;
                String name = parser.getName();
                if(name != null && name.indexOf(':') != -1)
                    name = name.substring(name.indexOf(':') + 1);
                if(event == XmlPullParser.START_TAG)
                {
                    tag = name;
                    // Each response element starts a new entry, and resetting its state keeps a
                    // file that follows a folder from being marked as one.
                    if("response".equals(name))
                    {
                        href = length = modified = null;
                        folder = false;
                    }
                    else if("collection".equals(name))
                    {
                        // A collection inside resourcetype marks a folder; without one the entry
                        // stays a file.
                        folder = true;
                    }
                }
                else if(event == XmlPullParser.TEXT && tag != null)
                {
                    String text = parser.getText().trim();
                    // An href split over several text events is joined.
                    if(tag.equals("href"))
                        href = href == null ? text : href + text;
                    else if(tag.equals("getcontentlength"))
                        length = text;
                    else if(tag.equals("getlastmodified"))
                        modified = text;
                }
                else if(event == XmlPullParser.END_TAG)
                {
                    tag = null;
                    if("response".equals(name) && href != null)
                    {
                        String path = stripSlash(decodeHref(rawPath(href)));
                        // The folder's own entry and the root are skipped.
                        if(path.equals(self) || path.length() <= 1)
                            continue;
                        // The name is the decoded last path segment; the child URL is built from
                        // the requested folder URL and this name, not from the href.
                        String itemName = path.substring(path.lastIndexOf('/') + 1);
                        long size = 0;
                        try
                        {
                            // A missing, empty or non-numeric length gives 0.
                            size = length != null && length.length() > 0 ? Long.parseLong(length) : 0;
                        }
                        catch (NumberFormatException e)
                        {
                            size = 0;
                        }
                        // DateUtils parses the usual HTTP date formats; a date it can't parse
                        // gives null and a time of 0.
                        Date date = modified != null ? DateUtils.parseDate(modified) : null;
                        out.item(NetClient.describe(itemName, u.child(itemName), folder, size, date != null ? date.getTime() : 0));
                    }
                }
            }
            return true;
        }
        catch (IOException e)
        {
            out.error(url, codeOf(e), e.getMessage());
            return false;
        }
        catch (XmlPullParserException | JSONException | IllegalArgumentException e)
        {
            // IllegalArgumentException also covers URI.create in Propfind rejecting the request
            // URI.
            out.error(url, NetClient.ERROR_IO, e.getMessage());
            return false;
        }
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try(CloseableHttpClient client = client(u))
        {
            execute(client, new HttpDelete(requestUri(u, false)));
            // The removed entry is described as a file, dated with the current time.
            return NetClient.describe(u.name(), url, false, 0, System.currentTimeMillis());
        }
        catch (IOException e)
        {
            out.error(url, codeOf(e), e.getMessage());
            return null;
        }
        catch (JSONException e)
        {
            out.error(url, NetClient.ERROR_IO, e.getMessage());
            return null;
        }
    }

    @Override
    public NetClient.Source open(String url, long offset) throws IOException
    {
        NetUrl u = NetUrl.parse(url);
        // On success this method doesn't close the client: the returned stream owns it.
        final CloseableHttpClient client = client(u);
        try
        {
            HttpGet get = new HttpGet(requestUri(u, false));
            if(offset > 0)
                get.setHeader("Range", "bytes=" + offset + "-");
            HttpResponse response = execute(client, get);
            InputStream in = response.getEntity().getContent();
            long length = response.getEntity().getContentLength();
            // Without a 206 Partial Content reply the server ignored the range and sent the whole
            // body, so offset bytes are skipped to reach the same place and the length shrinks to
            // match: 1000 bytes from offset 300 reports 700. An unknown length (-1) stays -1.
            if(offset > 0 && response.getStatusLine().getStatusCode() != 206)
            {
                long left = offset;
                while(left > 0)
                {
                    long skipped = in.skip(left);
                    // Skipping stops as soon as skip makes no progress.
                    if(skipped <= 0)
                        break;
                    left -= skipped;
                }
                length = length >= 0 ? Math.max(0, length - offset) : -1;
            }
            InputStream stream = new FilterInputStream(in)
            {
                @Override
                public void close() throws IOException
                {
                    // close aborts the GET instead of draining the rest of the body, then closes
                    // the client with its connection.
                    get.abort();
                    client.close();
                }
            };
            return new NetClient.Source(stream, length, u.name());
        }
        catch (IOException e)
        {
            // On failure no stream will own the client, so it is closed before the exception is
            // rethrown.
            client.close();
            throw e;
        }
    }
}
