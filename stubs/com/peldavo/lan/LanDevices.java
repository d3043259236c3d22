/*
 * Imitates a UPnP media server, a UPnP media renderer and a NetBIOS name service on loopback
 * ports, each answering UDP requests on one receive thread and, for UPnP, HTTP through a JDK
 * HttpServer.
 */
package com.peldavo.lan;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-ins for devices on a local network, which multicast and broadcast discovery cannot reach
 * here: they answer on 127.0.0.1, and the app's discovery target settings
 * ("upnp_discovery_target", "smb_discovery_target") point at them.
 * <ul>
 * <li>{@link #startMediaServer}: a UPnP media server. It answers an SSDP M-SEARCH (UDP) with its
 * LOCATION and serves its device description (HTTP) there.</li>
 * <li>{@link #startMediaRenderer}: a UPnP media renderer. It answers an SSDP M-SEARCH for
 * renderers, serves its description and takes AVTransport actions (SOAP over HTTP): it fetches
 * the media it is given when it plays, and keeps its transport state and position.</li>
 * <li>{@link #startSmbHost}: an SMB host's NetBIOS name service (RFC 1002, UDP). It answers a name
 * query with its address and a node status request with its name as a file server (suffix
 * 0x20).</li>
 * </ul>
 */
public class LanDevices {
    private final DatagramSocket socket;
    private final HttpServer http;
    private final Thread thread;
    private Renderer renderer;

    private LanDevices(DatagramSocket socket, HttpServer http, Responder responder) {
        this.socket = socket;
        this.http = http;
        thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] answer = responder.answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                    if (answer != null)
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "LanDevices");
        thread.start();
    }

    private interface Responder {
        byte[] answer(byte[] request);
    }

    /** A UPnP media server named friendlyName; its UDP port is the search target. */
    public static LanDevices startMediaServer(String friendlyName, String udn) throws IOException {
        String description = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><UDN>" + udn + "</UDN></device></root>";
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/description.xml", exchange -> {
            byte[] body = description.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String location = "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        return new LanDevices(socket, http, request -> {
            String message = new String(request, StandardCharsets.US_ASCII);
            // Any M-SEARCH gets this answer whatever its ST header, unlike a UPnP device under
            // SSDP, which answers only the search targets it matches.
            if (!message.startsWith("M-SEARCH"))
                return null;
            return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location + "\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\nUSN: " + udn
                    + "::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        });
    }

    /** A UPnP media renderer named friendlyName; its UDP port is the search target. */
    public static LanDevices startMediaRenderer(String friendlyName, String udn) throws IOException {
        String type = "urn:schemas-upnp-org:device:MediaRenderer:1";
        // The SCPDURL and eventSubURL listed here have no context on the server, so requests for
        // them get the JDK server's 404, whereas a UPnP renderer serves both.
        String description = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>" + type + "</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><UDN>" + udn + "</UDN><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>AVTransport/control</controlURL><eventSubURL>AVTransport/event</eventSubURL>"
                + "<SCPDURL>AVTransport.xml</SCPDURL></service></serviceList></device></root>";
        final Renderer renderer = new Renderer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/description.xml", exchange -> {
            byte[] body = description.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.createContext("/AVTransport/control", exchange -> {
            String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            String action = soapAction.substring(soapAction.indexOf('#') + 1);
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String[] answer = renderer.act(action, request);
            String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
            int code;
            if (answer[0] == null) {
                code = 200;
                body += "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + answer[1]
                        + "</u:" + action + "Response>";
            } else {
                code = 500;
                body += "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + answer[0]
                        + "</errorCode><errorDescription>" + answer[1] + "</errorDescription></UPnPError></detail></s:Fault>";
            }
            body += "</s:Body></s:Envelope>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        String location = "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        LanDevices devices = new LanDevices(socket, http, request -> {
            String message = new String(request, StandardCharsets.US_ASCII);
            // Only its own device type or ssdp:all gets an answer; upnp:rootdevice and its uuid,
            // which a UPnP root device also answers, get nothing.
            if (!message.startsWith("M-SEARCH") || !(message.contains("ST: " + type) || message.contains("ST: ssdp:all")))
                return null;
            return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location + "\r\n"
                    + "ST: " + type + "\r\nUSN: " + udn + "::" + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        });
        devices.renderer = renderer;
        return devices;
    }

    /** The actions a renderer was given, in order, each as its name and arguments ("Seek 0:00:05"). */
    public List<String> getActions() {
        synchronized (renderer) {
            return new ArrayList<>(renderer.actions);
        }
    }

    /** A renderer's transport state: "NO_MEDIA_PRESENT", "STOPPED", "PLAYING", "PAUSED_PLAYBACK". */
    public String getTransportState() {
        synchronized (renderer) {
            return renderer.state;
        }
    }

    /** The bytes a renderer read from the URL of what it played last. */
    public int getFetchedBytes() {
        synchronized (renderer) {
            return renderer.fetched;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A renderer's AVTransport (instance 0): its media, transport state and position. */
    private static class Renderer {
        final List<String> actions = new ArrayList<>();
        String uri;
        String state = "NO_MEDIA_PRESENT";
        long position;
        long positionTime;
        int fetched;

        /** {null, response arguments}, or {UPnP error code, description}. */
        synchronized String[] act(String action, String request) {
            long now = System.currentTimeMillis();
            if (state.equals("PLAYING")) {
                position += now - positionTime;
                positionTime = now;
            }
            switch (action) {
                case "SetAVTransportURI":
                    uri = argument(request, "CurrentURI");
                    actions.add(action + " " + uri);
                    state = "STOPPED";
                    position = 0;
                    return new String[] {null, ""};
                case "Play":
                    // Play ignores the Speed argument and, like every action here, the InstanceID,
                    // and it reads the whole resource before it answers.
                    actions.add(action);
                    if (uri == null)
                        return new String[] {"701", "Transition not available"};
                    try {
                        fetched = fetch(uri);
                    } catch (IOException e) {
                        return new String[] {"716", "Resource not found"};
                    }
                    state = "PLAYING";
                    positionTime = now;
                    return new String[] {null, ""};
                case "Pause":
                    actions.add(action);
                    if (!state.equals("PLAYING"))
                        return new String[] {"701", "Transition not available"};
                    state = "PAUSED_PLAYBACK";
                    return new String[] {null, ""};
                case "Stop":
                    actions.add(action);
                    if (uri != null)
                        state = "STOPPED";
                    position = 0;
                    return new String[] {null, ""};
                case "Seek":
                    // The Unit argument is ignored, so Target is always read as H:MM:SS, whereas
                    // the AVTransport Seek action also takes other units such as track numbers.
                    String target = argument(request, "Target");
                    actions.add(action + " " + target);
                    String[] parts = target.split(":");
                    position = (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
                    positionTime = now;
                    return new String[] {null, ""};
                case "GetPositionInfo":
                    // TrackDuration is fixed at 0:00:00 and AbsTime at NOT_IMPLEMENTED, whatever
                    // the media.
                    return new String[] {null, "<Track>" + (uri != null ? 1 : 0) + "</Track><TrackDuration>0:00:00</TrackDuration>"
                            + "<TrackMetaData></TrackMetaData><TrackURI>" + (uri != null ? escape(uri) : "") + "</TrackURI>"
                            + "<RelTime>" + time(position) + "</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime>"
                            + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>"};
                case "GetTransportInfo":
                    return new String[] {null, "<CurrentTransportState>" + state + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"};
                default:
                    return new String[] {"401", "Invalid Action"};
            }
        }

        private static int fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                if (connection.getResponseCode() != 200 && connection.getResponseCode() != 206)
                    throw new IOException("HTTP " + connection.getResponseCode());
                return readAll(connection.getInputStream()).length;
            } finally {
                connection.disconnect();
            }
        }

        private static String argument(String request, String name) {
            Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(request);
            if (!matcher.find())
                return "";
            return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        private static String time(long ms) {
            long seconds = ms / 1000;
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }

    /** An SMB host whose NetBIOS name is name (at most 15 characters); its UDP port is the query target. */
    public static LanDevices startSmbHost(String name) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        return new LanDevices(socket, null, request -> {
            if (request.length < 50 || (request[2] & 0x80) != 0)
                return null;
            int type = request[47] & 0xFF;   // 0x20 name query, 0x21 node status
            byte[] rdata;
            if (type == 0x20) {
                rdata = new byte[] {0, 0, 127, 0, 0, 1};
            } else if (type == 0x21) {
                rdata = new byte[1 + 18 + 46];
                rdata[0] = 1;
                byte[] padded = String.format("%-15s", name.toUpperCase()).getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(padded, 0, rdata, 1, 15);
                // The node status lists only this one name and leaves the statistics block all
                // zero, including the unit ID that a real host fills in.
                rdata[16] = 0x20;
                rdata[17] = 0x04;            // active, unique
            } else {
                return null;
            }
            byte[] answer = new byte[12 + 34 + 10 + rdata.length];
            answer[0] = request[0];
            answer[1] = request[1];
            answer[2] = (byte) 0x84;         // response, authoritative
            answer[7] = 1;                   // one answer
            System.arraycopy(request, 12, answer, 12, 34);
            answer[47] = (byte) type;
            answer[49] = 1;
            answer[54] = (byte) (rdata.length >> 8);
            answer[55] = (byte) rdata.length;
            System.arraycopy(rdata, 0, answer, 56, rdata.length);
            return answer;
        });
    }

    /** "127.0.0.1:port" of the UDP service, for the discovery target settings. */
    public String getTarget() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        socket.close();
        if (http != null)
            http.stop(0);
    }
}
