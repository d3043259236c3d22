/*
 * Finds SMB file servers on the local network through the NetBIOS name service and reports each
 * one as a "Server" item. list sends a wildcard name query to the addresses from targets() and
 * gathers every address that answers within WAIT_MS. It then asks each of those hosts for its node
 * status and waits again, and fileServerName scans the first status reply from each host for a
 * unique name with suffix 0x20. request builds both query packets. answerType, fileServerName and
 * skipName read replies straight from the shared receive buffer, so each reply is parsed before
 * the next receive overwrites it.
 */
package com.peldavo.nplayer.net;

import com.peldavo.nplayer.AppSettings2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * "smb://": the SMB hosts on the network, found through NetBIOS (RFC 1002). A name query for the
 * wildcard name "*" goes to the target of AppSettings2.getSmbDiscoveryTarget (by default the
 * broadcast address of each interface); every host that answers is asked for its node status, and
 * a host that has a file server name (suffix 0x20) becomes one "Server" item "smb://ip/".
 */
class SmbHostDiscovery implements NetClient.Protocol
{
    /**
     * UDP port of the NetBIOS name service, used for broadcast targets and for a configured target
     * given without a port.
     */
    private static final int NAME_SERVICE_PORT = 137;
    private static final int TYPE_NB = 0x0020;
    private static final int TYPE_NBSTAT = 0x0021;
    /**
     * Length of each of the two listening phases, so a search can take about twice this long.
     */
    private static final long WAIT_MS = 2000;

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // The short receive timeout lets the loops below recheck the deadline and cancellation
            // about every 250 ms instead of blocking on a silent network.
            socket.setSoTimeout(250);
            // Uses transaction id 1 with the broadcast flag; replies are never matched by id, only
            // by the type of their first answer record.
            for(InetSocketAddress target : targets())
                send(socket, request(1, TYPE_NB, true), target);

            // every host that answers the name query
            Map<String, InetSocketAddress> hosts = new LinkedHashMap<>();
            byte[] buffer = new byte[1024];
            long end = System.currentTimeMillis() + WAIT_MS;
            while(System.currentTimeMillis() < end && !out.isCancelled())
            {
                DatagramPacket packet = receive(socket, buffer);
                // Keyed by the IP as text, so a host that answers several times, or through
                // several interfaces, is kept once and in arrival order.
                if(packet != null && answerType(packet) == TYPE_NB)
                    hosts.put(packet.getAddress().getHostAddress(), (InetSocketAddress) packet.getSocketAddress());
            }

            // Node status requests go straight to each answering host (broadcast flag clear), to
            // the address and port its answer came from.
            for(InetSocketAddress host : hosts.values())
                send(socket, request(2, TYPE_NBSTAT, false), host);
            end = System.currentTimeMillis() + WAIT_MS;
            // Besides the deadline and cancellation, the loop ends early once every host has
            // answered, because each answer removes its host.
            while(!hosts.isEmpty() && System.currentTimeMillis() < end && !out.isCancelled())
            {
                DatagramPacket packet = receive(socket, buffer);
                if(packet == null || answerType(packet) != TYPE_NBSTAT)
                    continue;
                String ip = packet.getAddress().getHostAddress();
                // Only hosts from the first phase count, and only their first status reply; a
                // later duplicate finds nothing to remove.
                if(hosts.remove(ip) == null)
                    continue;
                String name = fileServerName(packet);
                // A host that lists no unique 0x20 name is dropped without an item.
                if(name == null)
                    continue;
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("URL", "smb://" + ip + "/");
                json.put("type", "Server");
                out.item(json);
            }
        }
        catch (IOException | JSONException | RuntimeException e)
        {
            // Any failure, including a bad configured target (unknown host or non-numeric port),
            // ends the whole search with an I/O error, though items already passed to out stay
            // delivered.
            out.error(url, NetClient.ERROR_IO, "SMB search failed: " + e.getMessage());
            return false;
        }
        finally
        {
            if(socket != null)
                socket.close();
        }
        // A cancelled search reports false even though it ended without an error.
        return !out.isCancelled();
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        out.error(url, NetClient.ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol");
        return null;
    }

    private static List<InetSocketAddress> targets() throws IOException
    {
        String target = AppSettings2.getSmbDiscoveryTarget();
        List<InetSocketAddress> targets = new ArrayList<>();
        // A configured target takes the place of interface broadcasts: "host" uses port 137, and
        // "host:port" is split at the last colon.
        if(target != null && target.length() > 0)
        {
            int colon = target.lastIndexOf(':');
            if(colon == -1)
                targets.add(new InetSocketAddress(InetAddress.getByName(target), NAME_SERVICE_PORT));
            else
                targets.add(new InetSocketAddress(InetAddress.getByName(target.substring(0, colon)), Integer.parseInt(target.substring(colon + 1))));
            return targets;
        }
        // Otherwise there is one target per broadcast address of every interface that is up and
        // not loopback; IPv6 addresses have no broadcast address and add nothing. With an empty
        // list nothing is sent, and the search just waits out its two phases.
        for(NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            if(!nif.isUp() || nif.isLoopback())
                continue;
            for(InterfaceAddress address : nif.getInterfaceAddresses())
            {
                if(address.getBroadcast() != null)
                    targets.add(new InetSocketAddress(address.getBroadcast(), NAME_SERVICE_PORT));
            }
        }
        return targets;
    }

    /** A query for the wildcard name "*": a name query (NB) or a node status request (NBSTAT). */
    static byte[] request(int transactionId, int type, boolean broadcast)
    {
        // 12 header bytes, then the encoded name (a length byte, 32 characters and a terminating
        // zero, 34 bytes), then type and class (4 bytes); every byte not set stays zero, including
        // the answer, authority and additional counts.
        byte[] packet = new byte[12 + 34 + 4];
        packet[0] = (byte) (transactionId >> 8);
        packet[1] = (byte) transactionId;
        packet[2] = (byte) (broadcast ? 0x01 : 0x00);   // RD and B set for a broadcast
        packet[3] = (byte) (broadcast ? 0x10 : 0x00);
        packet[5] = 1;                                  // one question
        byte[] name = new byte[16];
        name[0] = '*';
        // Each of the 16 name bytes is split into two nibbles, and each nibble is added to 'A':
        // '*' (0x2A) becomes "CK", and each zero padding byte becomes "AA".
        packet[12] = 32;
        for(int i = 0; i < 16; i++)
        {
            packet[13 + 2 * i] = (byte) ('A' + ((name[i] >> 4) & 0x0F));
            packet[14 + 2 * i] = (byte) ('A' + (name[i] & 0x0F));
        }
        // packet[45] ends the name
        packet[47] = (byte) type;
        packet[49] = 1;                                 // class IN
        return packet;
    }

    /** The type of the first answer record of a response, or -1. */
    private static int answerType(DatagramPacket packet)
    {
        byte[] data = packet.getData();
        int length = packet.getLength();
        // Rejects packets shorter than a header, queries (response bit of byte 2 clear) and
        // responses whose answer count in bytes 6 and 7 is zero.
        if(length < 12 || (data[2] & 0x80) == 0 || ((data[6] & 0xFF) << 8 | (data[7] & 0xFF)) == 0)
            return -1;
        // NetBIOS responses carry no question section, so the answer's name starts right after the
        // 12-byte header.
        int offset = skipName(data, 12, length);
        // The ten bytes after the name hold type, class, TTL and RDLENGTH, and the type is their
        // first two bytes.
        if(offset < 0 || offset + 10 > length)
            return -1;
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    /** The host's unique name with the file server suffix 0x20 in a node status response, or null. */
    private static String fileServerName(DatagramPacket packet)
    {
        byte[] data = packet.getData();
        int length = packet.getLength();
        // A -1 from skipName becomes 9 here, which the check below rejects; otherwise offset
        // points at the RDATA, whose first byte is the number of names.
        int offset = skipName(data, 12, length) + 10;   // type, class, TTL, RDLENGTH
        if(offset <= 10 || offset >= length)
            return null;
        int count = data[offset] & 0xFF;
        offset++;
        // Each name entry is 18 bytes: 15 name characters padded with spaces, the suffix byte, and
        // two flag bytes whose top bit marks a group name. The loop also stops at the end of the
        // packet if the count claims more entries than it holds.
        for(int i = 0; i < count && offset + 18 <= length; i++, offset += 18)
        {
            boolean group = (data[offset + 16] & 0x80) != 0;
            if(data[offset + 15] == 0x20 && !group)
                return new String(data, offset, 15, StandardCharsets.US_ASCII).trim();
        }
        return null;
    }

    /** Offset after an encoded name (labels, or a pointer), or -1. */
    private static int skipName(byte[] data, int offset, int length)
    {
        while(offset < length)
        {
            int label = data[offset] & 0xFF;
            // A byte with both top bits set starts a two-byte pointer, and the pointer ends the
            // name.
            if((label & 0xC0) == 0xC0)
                return offset + 2;
            if(label == 0)
                return offset + 1;
            // For example, the wildcard name at offset 12 has length 32, so the next length byte
            // is read at 45; it is zero, and 46 is returned.
            offset += label + 1;
        }
        return -1;
    }

    private static void send(DatagramSocket socket, byte[] data, InetSocketAddress target) throws IOException
    {
        socket.send(new DatagramPacket(data, data.length, target));
    }

    private static DatagramPacket receive(DatagramSocket socket, byte[] buffer) throws IOException
    {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try
        {
            socket.receive(packet);
            return packet;
        }
        catch (SocketTimeoutException e)
        {
            // A timeout is not an error: null tells the caller to check its deadline and receive
            // again.
            return null;
        }
    }
}
