package com.peldavo.nplayer.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.peldavo.cloud.CloudDriveServer;
import com.peldavo.lan.LanDevices;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.dialogs.LoginDialog;
import com.peldavo.nplayer.menu.views.FtpAddView;
import com.peldavo.nplayer.menu.views.ScanServerPopView;
import com.peldavo.nplayer.menu.views.SelectServerTypePopView;
import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.net.OAuth2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.server.OAuthCallbackActivity;
import com.peldavo.nplayer.server.OAuthCallbackServerService;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.NetListItemView;
import com.peldavo.nplayer.views.ServerSortPopupView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * The network tab: saved servers added, opened, logged in again, edited, sorted and deleted; servers
 * found by the scan on this machine; cloud drives signed in to through the stand-in drive, and a
 * drive's film played through the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFragmentV2Test {
    /**
     * A fresh root for each test. startFtp and startDrive each create a folder with a fixed name,
     * so each can run only once per test, and later code builds paths such as drive/Movies from
     * those names.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reassigned by theCloudLoginDialogIsClosedWhenTheScreenIsRecreated, both to its own
     * controller's activity and again after recreate; closeDatabase uses whichever activity is
     * current.
     */
    private MainActivity activity;

    @Before
    public void openNetworkTab() {
        // setup() takes the activity through create, start and resume, so the tab fragments exist
        // before selectTab; idle then runs the transactions that selectTab posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(MainActivity.TAB_NETWORK);
        idle();
    }

    @After
    public void closeDatabase() {
        // Releases the database that was opened through the activity, so it is not left open when
        // the test ends.
        DatabaseController.getInstance(activity).close();
    }

    @Test
    public void addedFtpServerWithAWrongPasswordAsksToLogInAgainAndThenOpens() throws Exception {
        // The only account is alice with the password "right", so the "wrong" password typed below
        // makes the first login fail.
        FtpServer server = startFtp("alice", "right");
        try {
            NetworkFragmentV2 list = top();
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_server));
            list.addServerMenu.getFtpButton().performClick();
            // Pressing the FTP button shows an FtpAddView; idle lets the dialog finish filling
            // itself before its fields are typed into.
            FtpAddView add = (FtpAddView) ShadowDialog.getLatestDialog();
            idle();
            // The listener was started on port 0, so port(server) reads the port the system
            // actually bound.
            type(add, R.id.edit_address, "127.0.0.1:" + port(server));
            type(add, R.id.edit_user, "alice");
            type(add, R.id.edit_password, "wrong");
            add.getOkButton().performClick();
            idle();

            // Kept so that the later wait can tell when a further fragment has been pushed above
            // this one.
            final NetworkFragmentV2 opened = top();
            // Polls until the newest dialog is a LoginDialog; the user field is expected to be
            // prefilled from the saved server.
            LoginDialog login = waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog ? (LoginDialog) ShadowDialog.getLatestDialog() : null);
            assertEquals("alice", ((EditText) login.findViewById(R.id.edit_user)).getText().toString());
            ((EditText) login.findViewById(R.id.edit_password)).setText("right");
            login.findViewById(R.id.btn_ok).performClick();

            // Checked without waiting, so the new password must already be stored when the OK
            // click returns.
            assertEquals("right", DatabaseController.getInstance(activity).getServerInfos().get(0).getPassword());
            // The FTP home holds just the folder that startFtp created, so the pushed listing is
            // the single name "clips".
            List<String> names = waitFor(() -> top() != opened && items(top()).size() > 0 ? names(top()) : null);
            assertEquals(Collections.singletonList("clips"), names);
        } finally {
            server.stop();
        }
    }

    @Test
    public void savedServersAreSortedEditedAndDeleted() throws Exception {
        // Inserted straight into the database, bypassing the UI, so the list only shows them after
        // reload(false).
        save("FTP", "b-ftp", "ftp://host-b");
        save("SMB", "a-smb", "host-a");
        NetworkFragmentV2 list = top();
        list.reload(false);
        // Before any sort is chosen the rows come in name order: "a-smb" before "b-ftp".
        assertEquals(List.of("a-smb", "b-ftp"), waitFor(() -> items(list).size() == 2 ? names(list) : null));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_server_sort));
        ServerSortPopupView sort = (ServerSortPopupView) ShadowDialog.getLatestDialog();
        // Sort by server type with ascending left checked: "FTP" sorts before "SMB", so b-ftp
        // moves to the top.
        sort.getContentView().findViewById(R.id.check_server_type).performClick();
        assertTrue(((CheckBox) sort.getContentView().findViewById(R.id.check_asc)).isChecked());
        sort.getContentView().findViewById(R.id.btn_ok).performClick();
        idle();
        // Read without waiting: after OK and one idle the list must already show the new order.
        assertEquals(List.of("b-ftp", "a-smb"), names(list));

        // Row 0 is now the FTP server; its info icon opens the same FtpAddView, this time to edit
        // the server.
        NetListItemView row = (NetListItemView) list.netListView.getViewHolder(0).itemView;
        row.getImageInfo().performClick();
        FtpAddView edit = (FtpAddView) ShadowDialog.getLatestDialog();
        idle();
        type(edit, R.id.edit_title, "nas");
        edit.getOkButton().performClick();
        waitFor(() -> names(list).contains("nas") ? true : null);
        // getIndex() of the first row is the database key of the renamed server; nas stays first
        // because FTP still sorts first.
        assertEquals("nas", DatabaseController.getInstance(activity).getServerInfo(items(list).get(0).getIndex()).getTitle());

        list.setEditMode(true);
        // Selects row 0, the renamed FTP server, so deleting it leaves only a-smb in both the list
        // and the database.
        list.setSelect(0, true);
        list.getView().findViewById(R.id.btn_del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("a-smb"), waitFor(() -> items(list).size() == 1 ? names(list) : null));
        assertEquals(1, DatabaseController.getInstance(activity).getServerInfos().size());
    }

    @Test
    public void scanFindsServersOnThisMachineAndSavesOne() throws Exception {
        // Each device's target is stored under its discovery key below, so the scan queries these
        // local devices.
        LanDevices mediaServer = LanDevices.startMediaServer("Living Room", "uuid:4d696e69-0001");
        LanDevices smbHost = LanDevices.startSmbHost("NAS");
        // An anonymous FTP user with a null password, matching the FTP row the scan should offer.
        FtpServer ftp = startFtp("anonymous", null);
        try {
            Util.setStringForKey(activity, "upnp_discovery_target", mediaServer.getTarget());
            Util.setStringForKey(activity, "smb_discovery_target", smbHost.getTarget());
            // The scan runs with a connected Wi-Fi network reported by the shadow
            // ConnectivityManager.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkFragmentV2 list = top();
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_server));
            list.addServerMenu.getScanButton().performClick();
            ScanServerPopView scan = (ScanServerPopView) ShadowDialog.getLatestDialog();
            idle();   // the scanner starts its NSD discoveries
            // The expected rows show this name as "Web Share", so the scanner turns the escaped
            // \032 into a space.
            announce("_webdav._tcp", "Web\\032Share", 8080);
            announce("_ftp._tcp", "Files", port(ftp));
            announce("_sftp-ssh._tcp", "Shell", 2222);

            ListView rows = scan.getContentView().findViewById(R.id.list_view);
            // Five rows: two from the LAN devices and three from NSD, in the name order shown in
            // the expected string.
            List<String> found = waitFor(() -> rows.getAdapter().getCount() == 5 ? names(rows) : null);
            assertEquals("[Files ftp://127.0.0.1:" + port(ftp) + ", Living Room upnp, NAS smb://127.0.0.1/, Shell sftp://127.0.0.1:2222, "
                    + "Web Share http://127.0.0.1:8080]", found.toString());
            // Row 0 is the FTP "Files" entry; tapping it opens a prefilled FtpAddView, and OK
            // saves the server and opens it.
            rows.performItemClick(null, 0, 0);
            idle();   // the dialog fills in its encoding
            ((FtpAddView) ShadowDialog.getLatestDialog()).getOkButton().performClick();

            ServerConfig saved = DatabaseController.getInstance(activity).getServerInfos().get(0);
            // The title comes from the NSD service name and the address from the resolved host and
            // port.
            assertEquals("FTP Files ftp://127.0.0.1:" + port(ftp), saved.getType() + " " + saved.getTitle() + " " + saved.getAddress());
            assertEquals(List.of("clips"), waitFor(() -> top() != list && items(top()).size() > 0 ? names(top()) : null));
        } finally {
            ftp.stop();
            mediaServer.stop();
            smbHost.stop();
        }
    }

    /** Refresh empties the shown list at once; the devices come back with the new scan. */
    @Test
    public void scanRefreshEmptiesTheListUntilDevicesAnswerAgain() throws Exception {
        LanDevices mediaServer = LanDevices.startMediaServer("Living Room", "uuid:4d696e69-0001");
        try {
            Util.setStringForKey(activity, "upnp_discovery_target", mediaServer.getTarget());
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            top().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_server));
            // This time the scan is opened from the UPnP button, so only the media server is
            // expected to answer.
            top().addServerMenu.getUpnpButton().performClick();
            ScanServerPopView scan = (ScanServerPopView) ShadowDialog.getLatestDialog();
            ListView rows = scan.getContentView().findViewById(R.id.list_view);
            waitFor(() -> rows.getCount() == 1 ? true : null);
            ((ViewGroup) ((ViewGroup) scan.findViewById(R.id.popup_dialog_right_buttons)).getChildAt(0)).getChildAt(1).performClick();
            // Checked at once after the click: the rows are cleared before any device answers
            // again.
            assertEquals(0, rows.getCount());
            assertEquals(List.of("Living Room upnp"), waitFor(() -> rows.getCount() == 1 ? names(rows) : null));
        } finally {
            mediaServer.stop();
        }
    }

    @Test
    public void cloudLoginThroughTheSignInPageSavesTheDriveAndListsIt() throws Exception {
        CloudDriveServer drive = startDrive();
        try {
            WebView page = openCloudLogin(SelectServerTypePopView::getDropboxButton);
            // The last URL loaded in the WebView is the sign-in page on the local drive server.
            // Redirects are not followed, so the Location header can be read.
            HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
            signIn.setInstanceFollowRedirects(false);
            // Hands the redirect address to the dialog's WebViewClient as if the page had
            // navigated there; this finishes the sign-in.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location"));

            // isRoot() turns false once the drive's listing is pushed; its root holds the two
            // folders that startDrive created.
            assertEquals(List.of("Movies", "Music"), waitFor(() -> !top().isRoot() && items(top()).size() > 0 ? names(top()) : null));
            ServerConfig saved = DatabaseController.getInstance(activity).getServerInfos().get(0);
            // The stored address carries the drive account id with its colon percent-encoded as
            // %3A.
            assertEquals("Dropbox viewer@example.com dropbox://dbid%3A1001/", saved.getType() + " " + saved.getTitle() + " " + saved.getAddress());
        } finally {
            drive.stop();
        }
    }

    @Test
    public void refusedCloudLoginShowsTheDrivesError() throws Exception {
        CloudDriveServer drive = startDrive();
        try {
            WebView page = openCloudLogin(SelectServerTypePopView::getBoxButton);
            // The redirect carries a code the drive never issued, so the token exchange is
            // refused.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, OAuth2.newBox().getRedirectUri() + "?code=stale");

            AlertDialog alert = waitFor(ShadowAlertDialog::getLatestAlertDialog);
            // The alert shows the drive's own error text followed by the HTTP status in
            // parentheses.
            assertEquals("The code is not valid.(400)", shadowOf(alert).getMessage().toString());
            // Nothing is saved: getServerInfos() returns null when the table is empty.
            assertNull(DatabaseController.getInstance(activity).getServerInfos());
        } finally {
            drive.stop();
        }
    }

    /** A film tapped in the drive's list plays through the app's proxy from an offset; removed on the server, it is not found. */
    @Test
    public void cloudFileTappedInTheListPlaysThroughTheProxyUntilRemovedOnTheServer() throws Exception {
        CloudDriveServer drive = startDrive();
        try {
            // Overwrites the empty Trip.mp4 that startDrive created, which is why that folder name
            // is fixed.
            File trip = new File(tmp.getRoot(), "drive/Movies/Trip.mp4");
            byte[] film = new byte[5000];
            // i * 7 is cast to a byte and wraps, so bytes differ by offset; for example byte 1000
            // is 7000 mod 256 = 88, and a wrong range start would show in the comparison.
            for (int i = 0; i < film.length; i++) film[i] = (byte) (i * 7);
            Files.write(trip.toPath(), film);
            Util.setBoolForKey(activity, "show_video_info", false);   // a tapped video plays at once
            WebView page = openCloudLogin(SelectServerTypePopView::getDropboxButton);
            // location() follows the sign-in URL one step and returns the app redirect with its
            // code.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location(shadowOf(page).getLastLoadedUrl()));
            NetworkFragmentV2 root = waitFor(() -> !top().isRoot() && items(top()).size() > 0 ? top() : null);
            root.netListView.getViewHolder(names(root).indexOf("Movies")).itemView.performClick();
            NetworkFragmentV2 movies = waitFor(() -> top() != root && items(top()).size() > 0 ? top() : null);
            movies.netListView.getViewHolder(names(movies).indexOf("Trip.mp4")).itemView.performClick();

            // Polls until the activity has been asked to start the player.
            Intent player = waitFor(() -> shadowOf(activity).getNextStartedActivity());
            String url = new JSONArray(player.getStringExtra("json_items")).getJSONObject(0).getString("url");
            assertEquals("dropbox://dbid%3A1001/Movies/Trip.mp4", url);
            // getProxyUrl maps the drive address to a URL on the app's shared local HTTP server.
            HttpURLConnection proxy = (HttpURLConnection) new URL(HttpServer.sharedServer().getProxyUrl(url)).openConnection();
            // Asks for everything from byte 1000 on: a 206 partial response carrying the last 4000
            // of the 5000 bytes.
            proxy.setRequestProperty("Range", "bytes=1000-");
            assertEquals(206, proxy.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(film, 1000, film.length), proxy.getInputStream().readAllBytes());

            assertTrue(trip.delete());
            // A new proxy request made after the file is deleted on the drive gets 404.
            assertEquals(404, ((HttpURLConnection) new URL(HttpServer.sharedServer().getProxyUrl(url)).openConnection()).getResponseCode());
        } finally {
            drive.stop();
        }
    }

    /** A sign-in in the browser comes back through the loopback callback server and the nplayer-oauth:// address. */
    @Test
    public void browserSignInReturnsThroughTheCallbackServerToTheNetworkTab() throws Exception {
        CloudDriveServer drive = startDrive();
        // create() runs the service's onCreate, and its server thread then binds the loopback
        // callback port.
        ServiceController<OAuthCallbackServerService> service = Robolectric.buildService(OAuthCallbackServerService.class).create();
        try {
            // The drive's authorize URL redirects straight to the loopback callback server.
            String callback = location(OAuth2.newGoogleDrive().getAuthorizeUrl());
            // Until the thread has bound the port the connection is refused, so the check returns
            // null and waitFor tries again.
            String appUrl = waitFor(() -> {   // the server thread binds the port
                try {
                    return location(callback);
                } catch (ConnectException e) {
                    return null;
                }
            });
            assertTrue(appUrl, appUrl.startsWith("nplayer-oauth:///oauth2callback?code=4%2F"));
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)).addCategory(Intent.CATEGORY_BROWSABLE);
            // Proves the manifest routes a browsable VIEW of this address to
            // OAuthCallbackActivity.
            assertEquals(OAuthCallbackActivity.class.getName(), activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
            // Creating the activity with the redirect intent completes the sign-in inside the app.
            Robolectric.buildActivity(OAuthCallbackActivity.class, redirect).create();

            assertEquals(List.of("Movies", "Music"), waitFor(() -> !top().isRoot() && items(top()).size() > 0 ? names(top()) : null));
            assertEquals("Google Drive", DatabaseController.getInstance(activity).getServerInfos().get(0).getType());
        } finally {
            // The service is destroyed before the drive stops, whether or not the test passed.
            service.destroy();
            drive.stop();
        }
    }

    private FtpServer startFtp(String name, String password) throws Exception {
        // The FTP home holds one empty folder, "clips", which is what opening the saved server
        // lists.
        File root = tmp.newFolder("ftp");
        new File(root, "clips").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; port() reads it back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(root.getPath());
        // The single authority is WritePermission.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private static int port(FtpServer server) {
        // Reaches the listener named "default" through DefaultFtpServer; after start it reports
        // the bound port rather than 0.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** The host's NSD: a service of the type is found, then resolved to 127.0.0.1:port. */
    private void announce(String type, String name, int port) throws Exception {
        // The application's NsdManager shadow, which holds the listeners the scanner registered.
        ShadowNsdManager nsd = Shadow.extract(activity.getApplication().getSystemService(NsdManager.class));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        // The trailing dot matches the form in which NSD reports a service type.
        found.setServiceType(type + ".");
        // Only listeners already registered for this type are called, so nothing happens unless
        // the scan started its discovery first (the idle before these calls).
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type))
            listener.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type + ".");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        // Resolve listeners are looked up by the found service, so this only reaches a resolve the
        // scanner requested in onServiceFound.
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found))
            listener.onServiceResolved(resolved);
    }

    @Test
    public void theCloudLoginDialogIsClosedWhenTheScreenIsRecreated() throws Exception {
        // Builds its own controller so recreate() can be called on it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.selectTab(MainActivity.TAB_NETWORK);
        idle();
        CloudDriveServer drive = startDrive();
        try {
            openCloudLogin(SelectServerTypePopView::getDropboxButton);
            activity = controller.recreate().get();
            idle();
            // After recreation no fragment tagged CloudLoginPopup is left under the network list.
            assertNull(top().getChildFragmentManager().findFragmentByTag("CloudLoginPopup"));
        } finally {
            drive.stop();
        }
    }

    /** Rows of the scan list: name and address (a UPnP device's address is on a free port). */
    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) rows.getAdapter().getItem(i);
            // The UPnP address is reduced to "upnp" because its port changes from run to run.
            names.add(item.getName() + " " + (item.getUrl().startsWith("upnp://") ? "upnp" : item.getUrl()));
        }
        return names;
    }

    /** A drive on 127.0.0.1 holding two folders and a film; the cloud server setting points at it. */
    private CloudDriveServer startDrive() throws Exception {
        // The fixed folder name "drive" is what the film test relies on when it writes into
        // Movies.
        File root = tmp.newFolder("drive");
        new File(root, "Movies").mkdir();
        new File(root, "Music").mkdir();
        new File(root, "Movies/Trip.mp4").createNewFile();
        CloudDriveServer drive = CloudDriveServer.start(root, "viewer@example.com");
        // Points the cloud login at this local server through the cloud_server_url setting.
        Util.setStringForKey(activity, "cloud_server_url", drive.getUrl());
        return drive;
    }

    /** Picks a cloud drive in the add menu; returns the sign-in page of the login dialog. */
    private WebView openCloudLogin(Function<SelectServerTypePopView, View> button) {
        NetworkFragmentV2 list = top();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_server));
        button.apply(list.addServerMenu).performClick();
        idle();
        // The login dialog is a child fragment of the network list, tagged CloudLoginPopup; its
        // page is the web_view view.
        return list.getChildFragmentManager().findFragmentByTag("CloudLoginPopup").getView().findViewById(R.id.web_view);
    }

    /** The address an HTTP request is redirected to. */
    private static String location(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Fails at once unless the reply is a 302 redirect.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private void save(String type, String title, String address) {
        ServerConfig config = new ServerConfig();
        config.setType(type);
        config.setTitle(title);
        config.setAddress(address);
        // Writes straight to the database, so a list already shown needs a reload to show the row.
        DatabaseController.getInstance(activity).insertServerInfo(config);
    }

    /** The shown fragment of the network tab's stack. */
    private NetworkFragmentV2 top() {
        // The tab's stack fragment is tagged "tab" plus the tab number.
        StackFragment tab = (StackFragment) activity.getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_NETWORK);
        // Returns the first network fragment that the tab reports as its top fragment.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NetworkFragmentV2 && tab.isTopFragment((BaseFragment) f))
                return (NetworkFragmentV2) f;
        }
        // An AssertionError is not an Exception, so when this is thrown inside waitFor it ends the
        // wait at once instead of being retried.
        throw new AssertionError("no network list shown");
    }

    private static List<FileItem> items(FileListFragment list) {
        FileListFragment.FileListAdapter adapter = (FileListFragment.FileListAdapter) list.netListView.getRecyclerAdapter();
        // An empty list before the adapter is set, so polls read size 0 rather than failing.
        return adapter == null ? new ArrayList<>() : adapter.getItems();
    }

    private static List<String> names(FileListFragment list) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items(list))
            names.add(item.getName());
        return names;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(Callable<T> check) throws Exception {
        // Up to 1000 polls 10 ms apart, about ten seconds plus idle time; a null result means not
        // yet, and anything else is returned.
        for (int i = 0; i < 1000; i++) {
            idle();
            T value = check.call();
            if (value != null)
                return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
