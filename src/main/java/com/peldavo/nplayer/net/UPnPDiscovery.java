/*
 * Finds UPnP media servers with an SSDP search and lists each one as a "Server" item. search sends
 * one M-SEARCH to the configured target and collects the LOCATION header of every reply until its
 * wait ends. list then fetches each description with fetch and parses it with UPnPDevice, skipping
 * devices without a UDN and descriptions that can't be read. search and header take any search
 * target or header name, so they are not tied to media servers.
 */
package com.peldavo.nplayer.net;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * "upnp://": the UPnP media servers on the network. An SSDP search (M-SEARCH) goes to the target
 * of AppSettings2.getUPnPDiscoveryTarget; each answer names the device's description, which is
 * read for the friendly name. Every server is one "Server" item whose URL is its description URL
 * with the scheme "upnp".
 */
class UPnPDiscovery implements NetClient.Protocol
{
    private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaServer:1";
    /**
     * MX header value in seconds: how long devices may delay their answer, and the basis of the
     * wait in search.
     */
    private static final int MX = 2;

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        Set<String> locations;
        try
        {
            // All answers are collected before any description is fetched, so a slow description
            // never shortens the listening window.
            locations = search(SEARCH_TARGET, out);
        }
        catch (IOException | RuntimeException e)
        {
            out.error(url, NetClient.ERROR_IO, "UPnP search failed: " + e.getMessage());
            return false;
        }

        for(String location : locations)
        {
            if(out.isCancelled())
                return false;
            try
            {
                UPnPDevice device = new UPnPDevice(fetch(location), null);
                // UPnPDevice gets no listener here, so a description without a UDN shows up only
                // as a null UDN.
                if(device.getUdn() == null)
                    continue;
                URL descriptionUrl = new URL(location);
                JSONObject json = new JSONObject();
                json.put("name", device.getFriendlyName() != null ? device.getFriendlyName() : descriptionUrl.getHost());
                json.put("URL", "upnp://" + descriptionUrl.getAuthority() + descriptionUrl.getFile());
                json.put("type", "Server");
                out.item(json);
            }
            catch (IOException | JSONException e)
            {
                // a device whose description can't be read is left out
                Logger.logError("UPnPDiscovery", location + " : " + e.getMessage());
            }
        }
        // Returns true even when no server answered or every description failed.
        return true;
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        out.error(url, NetClient.ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol");
        return null;
    }

    /**
     * Sends an SSDP search for searchTarget (a device type, or "ssdp:all") to the discovery target
     * and returns the description URLs answered within MX seconds; out (may be null) can cancel.
     */
    static Set<String> search(String searchTarget, NetClient.Output out) throws IOException
    {
        String target = AppSettings2.getUPnPDiscoveryTarget();
        // The target must have the form host:port and is split at its last colon.
        int colon = target.lastIndexOf(':');
        Set<String> locations = new LinkedHashSet<>();
        DatagramSocket socket = null;
        try
        {
            InetAddress address = InetAddress.getByName(target.substring(0, colon));
            int port = Integer.parseInt(target.substring(colon + 1));
            socket = new DatagramSocket();
            // HOST always names the SSDP multicast group, whatever address the search is actually
            // sent to.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + MX + "\r\n"
                    + "ST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(search, search.length, address, port));

            // devices answer within MX seconds
            long end = System.currentTimeMillis() + (MX + 1) * 1000L;
            byte[] buffer = new byte[4096];
            // The 250 ms timeout only paces the loop, so the deadline of MX plus one spare second
            // (3 s) and cancellation get checked.
            socket.setSoTimeout(250);
            while(System.currentTimeMillis() < end && (out == null || !out.isCancelled()))
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                // The set drops repeated locations, as when a device answers more than once, and
                // keeps them in arrival order.
                if(location != null)
                    locations.add(location);
            }
        }
        finally
        {
            if(socket != null)
                socket.close();
        }
        return locations;
    }

    /** The value of a header of an HTTP-over-UDP message, or null. */
    static String header(String message, String name)
    {
        for(String line : message.split("\r\n"))
        {
            int colon = line.indexOf(':');
            // Only the header name from the line is upper-cased, so name must be passed in upper
            // case; the value is cut at the first colon only, so later colons, as in a URL, stay
            // in it.
            if(colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.ROOT).equals(name))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    static String fetch(String location) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        // Three-second connect and read timeouts keep one unreachable device from stalling the
        // list for long.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try
        {
            // An HTTP error status makes getInputStream throw, and list then logs the device and
            // skips it.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for(int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            // The body is decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
}
