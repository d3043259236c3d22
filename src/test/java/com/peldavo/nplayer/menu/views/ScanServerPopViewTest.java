package com.peldavo.nplayer.menu.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.widget.ListView;

import com.peldavo.lan.LanDevices;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The network scan: servers announced through NSD, a UPnP media server answering the SSDP search
 * and an SMB host answering NetBIOS, all on 127.0.0.1, reach the list; picking one gives the server
 * the network screen saves.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServerPopViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LanDevices mediaServer;
    private LanDevices smbHost;

    @Before
    public void setUp() throws Exception {
        mediaServer = LanDevices.startMediaServer("Living Room", "uuid:4d696e69-0001");
        smbHost = LanDevices.startSmbHost("NAS");
        Util.setStringForKey(context, "upnp_discovery_target", mediaServer.getTarget());
        Util.setStringForKey(context, "smb_discovery_target", smbHost.getTarget());
    }

    @After
    public void tearDown() {
        mediaServer.stop();
        smbHost.stop();
    }

    /** The host's NSD: a service of the type is found, then resolved to 127.0.0.1:port. */
    private static void announce(String type, String name, int port) throws Exception {
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type + ".");
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type))
            listener.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type + ".");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found))
            listener.onServiceResolved(resolved);
    }

    @Test
    public void scanListsServersOnThisMachineAndPicksOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ServerConfig> picked = new ArrayList<>();
        ScanServerPopView popup = new ScanServerPopView(activity, null, 0);
        popup.setOnServerSelectListener(picked::add);
        popup.show();
        shadowOf(Looper.getMainLooper()).idle();   // the scanner starts its NSD discoveries
        announce("_webdav._tcp", "Web\\032Share", 8080);
        announce("_ftp._tcp", "Files", 2121);
        announce("_sftp-ssh._tcp", "Shell", 2222);

        ListView list = popup.getContentView().findViewById(R.id.list_view);
        for (int i = 0; i < 400 && list.getAdapter().getCount() < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Map<String, String> found = new TreeMap<>();
        int upnpRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list.getAdapter().getItem(i);
            found.put(item.getName(), item.getUrl().replaceFirst("^upnp://127.0.0.1:\\d+/", "upnp://127.0.0.1:port/"));
            if (item.getUrl().startsWith("upnp://"))
                upnpRow = i;
        }
        assertEquals("{Files=ftp://127.0.0.1:2121, Living Room=upnp://127.0.0.1:port/description.xml, NAS=smb://127.0.0.1/, "
                + "Shell=sftp://127.0.0.1:2222, Web Share=http://127.0.0.1:8080}", found.toString());

        list.performItemClick(list.getAdapter().getView(upnpRow, null, list), upnpRow, upnpRow);
        ServerConfig server = picked.get(0);
        assertEquals("UPNP", server.getType());
        assertEquals("Living Room", server.getTitle());
        assertTrue(server.buildUrl(), server.buildUrl().matches("upnp\\+http://127\\.0\\.0\\.1:\\d+/description\\.xml"));
    }
}
