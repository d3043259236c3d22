package com.peldavo.lan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-ins for devices on a local network, which multicast and broadcast discovery cannot reach
 * here: they answer on 127.0.0.1, and the app's discovery target settings
 * ("upnp_discovery_target", "smb_discovery_target") point at them.
 * <ul>
 * <li>{@link #startMediaServer}: a UPnP media server. It answers an SSDP M-SEARCH (UDP) with its
 * LOCATION and serves its device description (HTTP) there.</li>
 * <li>{@link #startSmbHost}: an SMB host's NetBIOS name service (RFC 1002, UDP). It answers a name
 * query with its address and a node status request with its name as a file server (suffix
 * 0x20).</li>
 * </ul>
 */
public class LanDevices {
    private final DatagramSocket socket;
    private final HttpServer http;
    private final Thread thread;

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
            if (!message.startsWith("M-SEARCH"))
                return null;
            return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location + "\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\nUSN: " + udn
                    + "::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        });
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
