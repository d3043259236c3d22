/*
 * Holds one UPnP renderer parsed from its device description and sends AVTransport commands to it.
 * The constructor walks the XML once with a pull parser and keeps the first friendly name, UDN and
 * device type, plus the type and control URL of the first AVTransport service; it then reports to
 * the optional listener. Every public command goes through invoke, which wraps it in a SOAP
 * envelope, posts it to the control URL and turns a non-200 reply into an IOException. value pulls
 * single elements out of replies, and toTime and parseTime convert between milliseconds and the
 * H:MM:SS form used on the wire.
 */
package com.peldavo.nplayer.net;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A UPnP media renderer (device type 1), read from its device description XML: friendly name,
 * UDN, device type and its AVTransport service. The listener hears whether the description could
 * be read. As a renderer it is driven over AVTransport: SOAP actions posted to the service's
 * control URL (relative URLs resolve against the description's URLBase).
 */
public class UPnPDevice implements NetworkDevice {

    /**
     * Told once, from inside the constructor, whether the description could be parsed and held
     * both a UDN and a device type.
     */
    public interface DeviceListener {
        void onSuccess(UPnPDevice device);

        void onError(UPnPDevice device, String domain, int errCode, String desc);
    }

    private String friendlyName;
    private String udn;
    private String type;
    private String urlBase;
    /**
     * Type and control URL of the first AVTransport service found; while the control URL is null,
     * every command fails.
     */
    private String avTransportType;
    private String avTransportControlUrl;

    public UPnPDevice(String description, DeviceListener listener) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(description));
            // The element whose text is being read; it is reset on every end tag, so text after a
            // closing tag is not attributed to it.
            String tag = null;
            String serviceType = null;
            String controlUrl = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if (parser.getName().equals("service")) {
                        // serviceType and controlURL are collected per service element and cleared
                        // at its end, so the values of one service never mix with those of the
                        // next.
                        if (serviceType != null && serviceType.contains(":service:AVTransport:") && avTransportType == null) {
                            avTransportType = serviceType;
                            avTransportControlUrl = controlUrl;
                        }
                        serviceType = null;
                        controlUrl = null;
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    // For name, UDN and type the first value wins, so those of the first device in
                    // document order are kept; URLBase, serviceType and controlURL take the latest
                    // value.
                    if (tag.equals("friendlyName") && friendlyName == null)
                        friendlyName = text;
                    else if (tag.equals("UDN") && udn == null)
                        udn = text;
                    else if (tag.equals("deviceType") && type == null)
                        type = text;
                    else if (tag.equals("URLBase"))
                        urlBase = text;
                    else if (tag.equals("serviceType"))
                        serviceType = text;
                    else if (tag.equals("controlURL"))
                        controlUrl = text;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error is reported with code -1, and the fields keep whatever had been read
            // before the error.
            if (listener != null)
                listener.onError(this, "UPnPDevice", -1, e.getMessage());
            return;
        }
        if (listener == null)
            return;
        // Without a UDN or a device type the device counts as failed, even if it has a friendly
        // name.
        if (udn == null || type == null)
            listener.onError(this, "UPnPDevice", -1, "incomplete device description");
        else
            listener.onSuccess(this);
    }

    /**
     * Gives the renderer the media at uri (a URL it fetches itself) with its title; it stops what
     * it played before.
     */
    public void setAVTransportURI(String uri, String title) throws IOException {
        // The MIME type is guessed from the URI without its query string, so "v.mp4?t=1" is judged
        // as "v.mp4"; when no type can be guessed, protocolInfo uses "*".
        String mimeType = URLConnection.guessContentTypeFromName(uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri);
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + (mimeType != null ? mimeType : "*") + ":*\">" + escape(uri) + "</res></item></DIDL-Lite>";
        // The DIDL-Lite metadata is escaped a second time as a whole because it travels as the
        // text of CurrentURIMetaData, so an "&" in the title is sent as "&amp;amp;".
        invoke("SetAVTransportURI", "<CurrentURI>" + escape(uri) + "</CurrentURI><CurrentURIMetaData>" + escape(metadata) + "</CurrentURIMetaData>");
    }

    public void play() throws IOException {
        // Speed 1 is normal playback.
        invoke("Play", "<Speed>1</Speed>");
    }

    public void pause() throws IOException {
        invoke("Pause", "");
    }

    public void stop() throws IOException {
        invoke("Stop", "");
    }

    /** Moves to position ms of the media. */
    public void seek(long position) throws IOException {
        // The position is converted with toTime, so 3725000 ms becomes "1:02:05" and fractions of
        // a second are dropped.
        invoke("Seek", "<Unit>REL_TIME</Unit><Target>" + toTime(position) + "</Target>");
    }

    /** {position, duration} of the media in ms; -1 for what the renderer doesn't know. */
    public long[] getPositionInfo() throws IOException {
        String response = invoke("GetPositionInfo", "");
        // Missing or unparseable values come back as -1 through parseTime.
        return new long[] {parseTime(value(response, "RelTime")), parseTime(value(response, "TrackDuration"))};
    }

    /** The transport state: "PLAYING", "PAUSED_PLAYBACK", "STOPPED", "TRANSITIONING", "NO_MEDIA_PRESENT". */
    public String getTransportState() throws IOException {
        return value(invoke("GetTransportInfo", ""), "CurrentTransportState");
    }

    /**
     * Posts the AVTransport action (instance 0) and returns the response; a SOAP fault throws,
     * with the UPnP error code and description.
     */
    private String invoke(String action, String arguments) throws IOException {
        // Every action needs the control URL taken from the description.
        if (avTransportControlUrl == null)
            throw new IOException(friendlyName + " has no AVTransport service");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + avTransportType + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        // A relative control URL is resolved against URLBase when the description had one.
        URL url = urlBase != null ? new URL(new URL(urlBase), avTransportControlUrl) : new URL(avTransportControlUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // SOAPAction joins the service type and the action with "#", matching the element in the
        // body.
        connection.setRequestProperty("SOAPAction", "\"" + avTransportType + "#" + action + "\"");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // Error replies come on the error stream, which can be null; in that case the body is
            // read as empty.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    response.write(buffer, 0, n);
            }
            String text = response.toString("UTF-8");
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(action + " failed: UPnP error " + value(text, "errorCode") + " " + value(text, "errorDescription") + " (HTTP " + code + ")");
            return text;
        } finally {
            connection.disconnect();
        }
    }

    /** The text of the first element named name in xml, or null. */
    private static String value(String xml, String name) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // nextText reads the element's text and throws if the element has child elements;
                // that parser exception becomes an IOException below.
                if (event == XmlPullParser.START_TAG && name.equals(parser.getName()))
                    return parser.nextText().trim();
            }
            return null;
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static String escape(String text) {
        // "&" is replaced first, so the entities added by the other replacements are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** ms as H:MM:SS. */
    static String toTime(long ms) {
        // Negative values count as 0, and 59999 ms gives "0:00:59".
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** H+:MM:SS[.F] as ms; -1 for anything else ("NOT_IMPLEMENTED", none). */
    static long parseTime(String time) {
        // Hours may have any number of digits, minutes and seconds one or two, and seconds an
        // optional fraction; "0:01:30.5" gives (60 + 30.5) * 1000 = 90500.
        if (time == null || !time.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?"))
            return -1;
        String[] parts = time.split(":");
        return Math.round((Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000);
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String getId() {
        return udn;
    }

    public String getUdn() {
        return udn;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UPnPDevice))
            return false;
        UPnPDevice other = (UPnPDevice) o;
        // String.valueOf turns null into "null", so two devices that both lack a UDN and a type
        // compare equal instead of throwing.
        return String.valueOf(udn).equals(String.valueOf(other.udn)) && String.valueOf(type).equals(String.valueOf(other.type));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, and a null field appears as "null" here just as it
        // does there.
        return (udn + "::" + type).hashCode();
    }
}
