/*
 * Browses a UPnP media server. service fetches the device description over HTTP and picks out the
 * ContentDirectory service's control URL and type. invoke wraps an action in a SOAP envelope and
 * POSTs it to that URL, and parseDidl turns the DIDL-Lite text of a Browse reply into items for
 * the Output. list chains these, paging through one container by StartingIndex; remove sends
 * DestroyObject. request is the one HTTP path for both the description GET and the SOAP POSTs: it
 * adds Basic authentication when the URL has a user, and turns any status from 300 up into a
 * NetException carrying that status as its code.
 */
package com.peldavo.nplayer.net;

import android.util.Base64;
import android.util.Xml;

import com.peldavo.nplayer.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * upnp+http://[user:password@]host:port/description-path[?ObjectID=id]: a UPnP media server found
 * by its device description, browsed through its ContentDirectory service (the SOAP action Browse
 * over HTTP). A folder is a container (ObjectID 0 is the top); a file's URL is its resource's own
 * http URL. The HTTP status is the error code (401 for a refused login).
 */
class UpnpProtocol implements NetClient.Protocol
{
    /**
     * Connect and read timeout in milliseconds, applied to every request made here.
     */
    private static final int TIMEOUT = 15000;

    /** The ContentDirectory control URL and service type named by the device description. */
    static class Service
    {
        /**
         * Absolute URL, already resolved against URLBase or against the description's own
         * location.
         */
        String controlUrl;
        /**
         * Full service type URN; it is also the namespace of the action element and the part
         * before "#" in the SOAPACTION header.
         */
        String type;
    }

    /**
     * Rebuilds the plain http URL of the device description from the upnp+http URL, without the
     * user part; the port is left out when NetUrl has none (-1).
     */
    static String descriptionUrl(NetUrl url)
    {
        return "http://" + url.host + (url.port != -1 ? ":" + url.port : "") + url.path();
    }

    /**
     * The container to browse; with no ObjectID parameter the root container "0" is used.
     */
    static String objectId(NetUrl url)
    {
        return url.param("ObjectID", "0");
    }

    /**
     * With a null body this is a GET; otherwise it POSTs the body as UTF-8 XML with the action in
     * a quoted SOAPACTION header. The whole reply is buffered in memory, and the finally block
     * disconnects the connection whether the call succeeds or throws.
     */
    private static byte[] request(NetUrl url, String target, String soapAction, String body) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try
        {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Credentials are sent up front as a Basic header; an empty user sends no header at
            // all.
            if(url.user.length() > 0)
            {
                String token = Base64.encodeToString((url.user + ":" + url.password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + token);
            }
            if(body != null)
            {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                conn.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
                try(OutputStream os = conn.getOutputStream())
                {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Any status from 300 up, an unfollowed redirect included, fails the call: a 401, for
            // example, becomes NetException(401, message), which list and remove report with code
            // 401.
            if(status >= 300)
                throw new NetClient.NetException(status, conn.getResponseMessage());
            try(InputStream in = conn.getInputStream())
            {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1)
                    data.write(buffer, 0, count);
                return data.toByteArray();
            }
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Drops a namespace prefix, so "u:BrowseResponse" and "BrowseResponse" compare equal; a null
     * name (as on text events) passes through.
     */
    private static String localName(XmlPullParser parser)
    {
        String name = parser.getName();
        return name != null && name.indexOf(':') != -1 ? name.substring(name.indexOf(':') + 1) : name;
    }

    static Service service(NetUrl url) throws IOException, XmlPullParserException
    {
        String location = descriptionUrl(url);
        byte[] description = request(url, location, null, null);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(new String(description, StandardCharsets.UTF_8)));
        // tag is the element whose text is being read; type and control are reset at each service
        // start tag, so values from one service can't combine with another's.
        String tag = null, base = null, type = null, control = null;
        Service found = null;
        // The loop stops at the first ContentDirectory service, so any services after it are never
        // read.
        for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && found == null; event = parser.next())
        {
            if(event == XmlPullParser.START_TAG)
            {
                tag = localName(parser);
                if("service".equals(tag))
                    type = control = null;
            }
            else if(event == XmlPullParser.TEXT && tag != null)
            {
                String text = parser.getText().trim();
                // URLBase, when present before the service closes, becomes the base that the
                // control URL resolves against.
                if(tag.equals("URLBase"))
                    base = text;
                else if(tag.equals("serviceType"))
                    type = text;
                else if(tag.equals("controlURL"))
                    control = text;
            }
            else if(event == XmlPullParser.END_TAG)
            {
                // Clearing tag keeps the whitespace between elements from overwriting the captured
                // values.
                tag = null;
                // Matches any ContentDirectory version, for example
                // urn:schemas-upnp-org:service:ContentDirectory:1.
                if("service".equals(localName(parser)) && type != null && control != null && type.contains(":service:ContentDirectory:"))
                {
                    found = new Service();
                    found.type = type;
                    found.controlUrl = new URL(new URL(base != null && base.length() > 0 ? base : location), control).toString();
                }
            }
        }
        // A description that parsed but held no ContentDirectory is reported as not found, not as
        // an I/O failure.
        if(found == null)
            throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "No ContentDirectory service");
        return found;
    }

    private static String escape(String text)
    {
        // Escapes text for the SOAP arguments. The ampersand goes first, or the entities added by
        // the later replacements would be escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Calls a ContentDirectory action and gives the values of its out arguments. */
    static Map<String, String> invoke(NetUrl url, Service service, String action, String arguments) throws IOException, XmlPullParserException
    {
        // arguments is inserted as it stands, so callers escape any values they put into it.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service.type + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        byte[] reply = request(url, service.controlUrl, service.type + "#" + action, body);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(new String(reply, StandardCharsets.UTF_8)));
        Map<String, String> values = new HashMap<>();
        String tag = null;
        // Each element's text is stored under its local name, so out arguments such as Result and
        // TotalMatches are read without knowing the response element. Text split over several
        // events is appended, and because the parser decodes entities, Result comes back as the
        // DIDL-Lite XML string itself.
        for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if(event == XmlPullParser.START_TAG)
                tag = localName(parser);
            else if(event == XmlPullParser.END_TAG)
                tag = null;
            else if(event == XmlPullParser.TEXT && tag != null)
                values.put(tag, values.containsKey(tag) ? values.get(tag) + parser.getText() : parser.getText());
        }
        return values;
    }

    private static String typeOfClass(String upnpClass, String name)
    {
        // A upnp:class naming a video, audio or image item decides the type; any other class, or
        // none, falls back to NetClient.typeOf on the title.
        if(upnpClass != null)
        {
            if(upnpClass.startsWith("object.item.videoItem"))
                return "Video";
            if(upnpClass.startsWith("object.item.audioItem"))
                return "Audio";
            if(upnpClass.startsWith("object.item.imageItem"))
                return "Image";
        }
        return NetClient.typeOf(name, false);
    }

    /** Reports the containers and items of one DIDL-Lite result; gives how many it held. */
    private static int parseDidl(NetUrl url, String didl, NetClient.Output out) throws XmlPullParserException, IOException, JSONException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(didl));
        int count = 0;
        // State of the current container or item: reset at its opening tag and reported at its
        // closing tag.
        String tag = null, id = null, title = null, upnpClass = null, res = null;
        long size = 0;
        boolean container = false;
        for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            // Checked on every parse event, so a cancelled listing stops partway through a page
            // and returns the count so far.
            if(out.isCancelled())
                return count;
            String name = localName(parser);
            if(event == XmlPullParser.START_TAG)
            {
                tag = name;
                if("container".equals(name) || "item".equals(name))
                {
                    container = "container".equals(name);
                    id = parser.getAttributeValue(null, "id");
                    title = upnpClass = res = null;
                    size = 0;
                }
                else if("res".equals(name) && res == null)
                {
                    // size is read from each res start tag until a res URL has been taken; a
                    // missing or non-numeric size gives 0.
                    String value = parser.getAttributeValue(null, "size");
                    try
                    {
                        size = value != null ? Long.parseLong(value) : 0;
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }
                }
            }
            else if(event == XmlPullParser.TEXT && tag != null)
            {
                String text = parser.getText().trim();
                // Title text that arrives in several text events is joined.
                if(tag.equals("title"))
                    title = title == null ? text : title + text;
                else if(tag.equals("class"))
                    upnpClass = text;
                else if(tag.equals("res") && res == null && text.length() > 0)
                    res = text;
            }
            else if(event == XmlPullParser.END_TAG)
            {
                tag = null;
                // Elements without an id are neither reported nor counted.
                if(("container".equals(name) || "item".equals(name)) && id != null)
                {
                    // The count also includes items left out for lacking a res URL, so paging in
                    // list still advances past them.
                    count++;
                    String itemName = title != null ? title : id;
                    if(container)
                    {
                        String child = "upnp+http://" + (url.user.length() > 0 ? Util.urlEncoding(url.user, "UTF-8") + ":" + Util.urlEncoding(url.password, "UTF-8") + "@" : "")
                                + url.host + (url.port != -1 ? ":" + url.port : "") + url.rawPath + "?ObjectID=" + Util.urlEncoding(id, "UTF-8");
                        out.item(NetClient.describe(itemName, child, true, 0, 0));
                    }
                    else if(res != null)
                    {
                        // A playable item's URL is its res http URL, so playback goes straight to
                        // the server and not through this protocol.
                        JSONObject json = NetClient.describe(itemName, res, false, size, 0);
                        json.put("type", typeOfClass(upnpClass, itemName));
                        out.item(json);
                    }
                }
            }
        }
        return count;
    }

    private static int codeOf(IOException e)
    {
        // Codes carried by a NetException (HTTP statuses or NetClient codes) pass through; any
        // other I/O failure becomes ERROR_IO.
        return e instanceof NetClient.NetException ? ((NetClient.NetException) e).code : NetClient.ERROR_IO;
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            Service service = service(u);
            int start = 0;
            while(!out.isCancelled())
            {
                // RequestedCount 0 asks for as many children as the server will return; paging by
                // StartingIndex covers servers that return fewer.
                Map<String, String> result = invoke(u, service, "Browse", "<ObjectID>" + escape(objectId(u)) + "</ObjectID>"
                        + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>" + start + "</StartingIndex>"
                        + "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>");
                String didl = result.get("Result");
                int returned = didl != null ? parseDidl(u, didl, out) : 0;
                int total = 0;
                try
                {
                    // String.valueOf turns a missing value into "null", which fails to parse and
                    // leaves total at 0.
                    total = Integer.parseInt(String.valueOf(result.get("TotalMatches")).trim());
                }
                catch (NumberFormatException e)
                {
                    total = 0;
                }
                // Example: with TotalMatches 250 and pages of 100, start goes 0, 100, 200, then
                // 300 >= 250 stops the loop. An empty page, or a total of 0, ends the loop after
                // the current page.
                start += returned;
                if(returned == 0 || start >= total)
                    break;
            }
            // A cancelled listing returns false even when some items were already delivered.
            return !out.isCancelled();
        }
        catch (IOException e)
        {
            out.error(url, codeOf(e), e.getMessage());
            return false;
        }
        catch (XmlPullParserException | JSONException e)
        {
            out.error(url, NetClient.ERROR_IO, e.getMessage());
            return false;
        }
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            invoke(u, service(u), "DestroyObject", "<ObjectID>" + escape(objectId(u)) + "</ObjectID>");
            // The returned description names the removed object by its ObjectID and marks it as a
            // folder.
            return NetClient.describe(u.param("ObjectID", "0"), url, true, 0, 0);
        }
        catch (IOException e)
        {
            out.error(url, codeOf(e), e.getMessage());
            return null;
        }
        catch (XmlPullParserException | JSONException e)
        {
            out.error(url, NetClient.ERROR_IO, e.getMessage());
            return null;
        }
    }
}
