/*
 * Starts real servers on the loopback address (an embedded FTP server, sshd, a JDK HttpServer
 * acting as a WebDAV server and as a UPnP media server, smbd, NFS-Ganesha) and drives the app's
 * own code against them. Each protocol test fills the matching add-server dialog, stores its
 * ServerConfig through DatabaseController and reads it back through NetServerSource, then lists,
 * reads through the shared local proxy and deletes through NetItemSource. Listing collects a
 * source's callbacks and its await pumps the main looper until teardown. setUp builds a share
 * holding media/clips/my movie.mp4 and media/old.txt, which every browse check expects.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.browse.NetItemSource;
import com.peldavo.nplayer.browse.NetServerSource;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.menu.views.AddServerDialog;
import com.peldavo.nplayer.menu.views.FtpAddView;
import com.peldavo.nplayer.menu.views.NfsAddDialog;
import com.peldavo.nplayer.menu.views.SftpAddDialog;
import com.peldavo.nplayer.menu.views.SmbAddDialog;
import com.peldavo.nplayer.menu.views.UpnpAddPopView;
import com.peldavo.nplayer.menu.views.WebdavAddPopView;
import com.peldavo.nplayer.pro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Servers on 127.0.0.1, added through their dialogs, listed as saved servers, browsed, a video
 * played through the local proxy and a file deleted, all through the app's own sources.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File root;
    /**
     * Filled with i*7 cut to a byte, so parts read at an offset can be checked; byte 4000, for
     * example, holds (byte) 28000, which is 96.
     */
    private final byte[] video = new byte[5000];

    @Before
    public void setUp() throws IOException {
        // A plain Activity; its decor view anchors the dialogs and it is the context for the
        // database and the sources.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = tmp.newFolder("share");
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        new File(root, "media/clips").mkdirs();
        // media thus holds exactly two entries, the folder clips and old.txt, which
        // checkBrowsePlayDelete counts before deleting old.txt.
        Files.write(new File(root, "media/clips/my movie.mp4").toPath(), video);
        Files.write(new File(root, "media/old.txt").toPath(), new byte[3]);
    }

    @After
    public void closeDatabase() {
        // The database controller is obtained through the activity; closing it ends this test's
        // use of it.
        DatabaseController.getInstance(activity).close();
    }

    @Test
    public void ftpServerWithUserAndPasswordIsBrowsedPlayedAndAFileDeleted() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the server choose a free port, read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        // The password holds a space, so the saved URL carries it encoded as se+cret, the form the
        // wrong-password check replaces.
        user.setPassword("se cret");
        user.setHomeDirectory(root.getPath());
        // WritePermission lets the test user delete old.txt over FTP.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            // The bound port, read back because the listener was created with port 0.
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            FtpAddView dialog = new FtpAddView(activity, anchor());
            // Idled so anything the dialog posts while it is built runs before its fields are
            // filled.
            shadowOf(Looper.getMainLooper()).idle();
            type(dialog, R.id.edit_address, "ftp://127.0.0.1:" + port + "/media");
            type(dialog, R.id.edit_user, "alice");
            type(dialog, R.id.edit_password, "se cret");

            String url = saveAndBrowse(dialog, "FTP");
            // The saved URL keeps the folder path and adds the encoding and passive transfer mode
            // as query parameters.
            assertTrue(url, url.endsWith("/media?_FTP_ENC_=AUTO&_FTP_TR_=Passive"));
            String movie = checkBrowsePlayDelete(url).getUrl();

            // the player's engine opens the network file through the proxy
            String proxy = com.peldavo.nplayer.net.HttpServer.sharedServer().getProxyUrl(movie);
            // Only the movie's proxy URL counts as playable, so prepare succeeds only if the
            // player opens the network file through the local proxy.
            ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(proxy)) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
            MediaPlayer player = new MediaPlayer(activity, 0);
            boolean[] prepared = {false};
            player.setOnPreparedListener(mp -> prepared[0] = true);
            // The FTP URL is given here; the facade has to hand the proxy URL to the system player
            // for the shadow to accept it.
            player.setDataSource(movie);
            player.prepareAsync();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(prepared[0]);

            // A wrong password must make the listing fail with error code 67.
            assertEquals(Integer.valueOf(67), list(url.replace("se+cret", "wrong")).error);
        } finally {
            server.stop();
        }
    }

    /** An ftps server whose certificate no trusted authority signed is refused before the login. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void ftpsServerWithAnUntrustedCertificateIsRefused() throws Exception {
        File keys = new File(tmp.getRoot(), "ftps.jks");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "secret", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=127.0.0.1").start().waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keys);
        ssl.setKeystorePassword("secret");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        // Implicit TLS: the handshake starts as soon as the client connects, before any FTP
        // command.
        listener.setImplicitSsl(true);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            // The refused connection must surface as NetClient.ERROR_IO from the listing.
            assertEquals(Integer.valueOf(NetClient.ERROR_IO), list("ftps://alice:pw@127.0.0.1:" + port + "/media").error);
        } finally {
            server.stop();
        }
    }

    /** OpenSSH's sshd (Debian package openssh-server) on 127.0.0.1 with its own configuration and a throwaway account. */
    @Test
    public void sftpServerWithUserAndPasswordIsBrowsedPlayedAndAFileDeleted() throws Exception {
        // Fails rather than skips when sshd is not installed.
        assertTrue("sshd is not installed (.ci/run installs openssh-server)", new File("/usr/sbin/sshd").canExecute());
        String user = "nplayer-sftp";
        // The local account is created only if id does not know it, so a later run reuses it.
        if (new ProcessBuilder("id", user).start().waitFor() != 0)
            assertEquals(0, new ProcessBuilder("useradd", "-M", "-s", "/bin/sh", user).start().waitFor());
        // chpasswd reads user:password lines from stdin; closing the stream ends the input so
        // waitFor can return.
        Process passwd = new ProcessBuilder("chpasswd").start();
        passwd.getOutputStream().write((user + ":pw\n").getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        // The account must own the share to list it and delete in it.
        assertEquals(0, new ProcessBuilder("chown", "-R", user, root.getPath()).start().waitFor());
        // Lets other users pass through the temporary root so the account can reach the share
        // inside it.
        tmp.getRoot().setExecutable(true, false);
        new File("/run/sshd").mkdirs();
        File dir = tmp.newFolder("sshd");
        // A host key without passphrase, made for this run.
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host").start().waitFor());
        int port = freePort();
        // Password login for this one account only, without PAM, with SFTP served by sshd itself.
        String conf = "ListenAddress 127.0.0.1:" + port + "\nHostKey " + dir + "/host\nPidFile " + dir + "/pid\nUsePAM no\n"
                + "PasswordAuthentication yes\nKbdInteractiveAuthentication no\nAllowUsers " + user + "\nSubsystem sftp internal-sftp\n";
        Files.write(new File(dir, "sshd_config").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // -D keeps sshd in the foreground under this Process handle, and -e sends its log to the
        // out file.
        Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        try {
            awaitPort(port);
            SftpAddDialog dialog = new SftpAddDialog(activity, anchor());
            // The address carries the share's absolute path on this machine.
            type(dialog, R.id.edit_address, "sftp://127.0.0.1:" + port + root + "/media");
            type(dialog, R.id.edit_user, user);
            type(dialog, R.id.edit_password, "pw");

            String url = saveAndBrowse(dialog, "SFTP");
            String movie = checkBrowsePlayDelete(url).getUrl();

            // the downloader's connection reads the network file from an offset
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            String[] name = {null};
            boolean[] done = {false};
            // Reads the movie from offset 4000; only the ByteBuffer callback collects bytes, and
            // the loop below polls until onTearDown.
            new URLConnection(movie, 4000, new URLConnection.OnURLConnectionListener() {
                @Override public void onSetup(URLConnection c) { }
                @Override public void onConnect(URLConnection c, URLResponse r) { name[0] = r.getFilename(); }
                @Override public void onRecevieData(URLConnection c, java.nio.ByteBuffer b) { got.write(b.array(), b.position(), b.remaining()); }
                @Override public void onRecevieData(URLConnection c, byte[] data) { }
                @Override public void onComplete(URLConnection c) { }
                @Override public void onError(URLConnection c, String domain, int code, String description) { }
                @Override public void onTearDown(URLConnection c) { done[0] = true; }
            });
            for (int i = 0; i < 500 && !done[0]; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("my movie.mp4", name[0]);
            // 5000 bytes minus the 4000 offset leaves 1000, the first of which must be
            // video[4000].
            assertEquals(1000, got.size());
            assertEquals(video[4000], got.toByteArray()[0]);

            // A wrong password must make the listing fail with error code -18.
            assertEquals(Integer.valueOf(-18), list(url.replace(":pw@", ":no@")).error);

            // the same address answering with another host key is refused
            sshd.destroy();
            sshd.waitFor();
            assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/other").start().waitFor());
            Files.write(new File(dir, "sshd_config").toPath(), conf.replace("/host\n", "/other\n").getBytes(StandardCharsets.UTF_8));
            sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
            awaitPort(port);
            // The same saved URL now meets a different host key and the listing must fail with
            // ERROR_IO.
            assertEquals(Integer.valueOf(NetClient.ERROR_IO), list(url).error);
        } finally {
            sshd.destroy();
            sshd.waitFor();
        }
    }

    @Test
    public void webdavServerWithBasicLoginIsBrowsedPlayedAndAFileDeleted() throws Exception {
        // Port 0 picks a free port; backlog 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path goes to the webdav handler, which checks the Basic login first.
        server.createContext("/", this::webdav);
        server.start();
        try {
            WebdavAddPopView dialog = new WebdavAddPopView(activity, anchor());
            type(dialog, R.id.edit_address, "http://127.0.0.1:" + server.getAddress().getPort() + "/media");
            type(dialog, R.id.edit_user, "carol");
            type(dialog, R.id.edit_password, "pw");

            String url = saveAndBrowse(dialog, "WebDAV");
            checkBrowsePlayDelete(url);

            // The handler answers a wrong password with 401, and the listing reports that status
            // as its error code.
            assertEquals(Integer.valueOf(401), list(url.replace(":pw@", ":no@")).error);
        } finally {
            server.stop(0);
        }
    }

    /** Samba's smbd (Debian package samba) on 127.0.0.1 with its own configuration and user. */
    @Test
    public void smbServerWithWorkgroupUserAndPasswordIsBrowsedPlayedAndAFileDeleted() throws Exception {
        // Fails rather than skips when smbd is not installed.
        assertTrue("smbd is not installed (.ci/run installs samba)", new File("/usr/sbin/smbd").canExecute());
        File dir = tmp.newFolder("samba");
        int port = freePort();
        StringBuilder conf = new StringBuilder("[global]\nworkgroup = TESTGROUP\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                + "smb ports = " + port + "\ndisable netbios = yes\nserver role = standalone server\nmap to guest = never\n"
                + "load printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\nlog file = " + dir + "/log\n"
                + "passdb backend = tdbsam:" + dir + "/passdb.tdb\n");
        // Each runtime directory points into the temporary folder, the option's spaces becoming
        // underscores in the folder name, so smbd writes nothing to system paths.
        for (String name : new String[] {"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
            File sub = new File(dir, name.replace(' ', '_'));
            sub.mkdir();
            conf.append(name).append(" = ").append(sub).append('\n');
        }
        // The share called share maps to the test root and acts as root, so deletions succeed
        // whoever owns the files.
        conf.append("[share]\npath = ").append(root).append("\nread only = no\nforce user = root\n");
        File smbConf = new File(dir, "smb.conf");
        Files.write(smbConf.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        // -a adds root to the password database named in this configuration, and -s reads the new
        // password twice from stdin.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", smbConf.getPath(), "-s", "-a", "root").redirectErrorStream(true).start();
        passwd.getOutputStream().write("pw\npw\n".getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        // -F keeps smbd in the foreground under this Process handle.
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", smbConf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        try {
            awaitPort(port);
            SmbAddDialog dialog = new SmbAddDialog(activity, anchor());
            type(dialog, R.id.edit_address, "smb://127.0.0.1:" + port);
            // The share and folder go in their own path field; the address holds only host and
            // port.
            type(dialog, R.id.edit_path, "/share/media");
            type(dialog, R.id.edit_work_group, "TESTGROUP");
            type(dialog, R.id.edit_user, "root");
            type(dialog, R.id.edit_password, "pw");

            String url = saveAndBrowse(dialog, "SMB");
            // The workgroup comes before the user, joined by a semicolon, in the credentials of
            // the saved URL.
            assertEquals("smb://TESTGROUP;root:pw@127.0.0.1:" + port + "/share/media", url);
            checkBrowsePlayDelete(url);

            // A wrong password must make the listing fail with error code 13.
            assertEquals(Integer.valueOf(13), list(url.replace(":pw@", ":no@")).error);
        } finally {
            smbd.destroy();
            smbd.waitFor();
        }
    }

    /** NFS-Ganesha (Debian packages nfs-ganesha, nfs-ganesha-vfs) on 127.0.0.1, found through rpcbind on port 111. */
    @Test
    public void nfsServerExportIsBrowsedIntoAFolder() throws Exception {
        assertTrue("ganesha.nfsd/rpcbind not installed (.ci/run installs them)",
                new File("/usr/bin/ganesha.nfsd").canExecute() && new File("/usr/sbin/rpcbind").canExecute());
        File dir = tmp.newFolder("ganesha");
        Process rpcbind = null;
        // If nothing answers on port 111, rpcbind is started here and stopped at the end; one
        // already running is left alone.
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), 111)) {
            // a portmapper already runs here
        } catch (IOException none) {
            rpcbind = new ProcessBuilder("/usr/sbin/rpcbind", "-f").redirectErrorStream(true).redirectOutput(new File(dir, "rpcbind")).start();
        }
        // Two free ports, one for NFS and one for MOUNT, written into the configuration.
        int[] ports = {freePort(), freePort()};
        // NFSv3 over TCP only, with locking and quota services off, exporting the test root under
        // the same pseudo path without squashing root.
        String conf = "NFS_CORE_PARAM { Bind_addr = 127.0.0.1; NFS_Port = " + ports[0] + "; MNT_Port = " + ports[1]
                + "; Protocols = 3; Enable_NLM = false; Enable_RQUOTA = false; }\n"
                + "NFSV4 { RecoveryBackend = fs; RecoveryRoot = " + dir + "; Graceless = true; }\n"
                + "EXPORT { Export_Id = 1; Path = " + root + "; Pseudo = " + root + "; Access_Type = RW; Squash = No_Root_Squash;"
                + " Protocols = 3; Transports = TCP; SecType = sys; FSAL { Name = VFS; } }\n";
        File confFile = new File(dir, "ganesha.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        File log = new File(dir, "log");
        Process ganesha = new ProcessBuilder("/usr/bin/ganesha.nfsd", "-F", "-f", confFile.getPath(), "-L", log.getPath(),
                "-p", new File(dir, "pid").getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        try {
            // Waits up to ten seconds for the log line that marks the server as ready, failing
            // early if the process has exited.
            for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                    .contains("NFS SERVER INITIALIZED")); i++) {
                assertTrue("ganesha.nfsd exited", ganesha.isAlive());
                Thread.sleep(100);
            }
            NfsAddDialog dialog = new NfsAddDialog(activity, anchor());
            type(dialog, R.id.edit_address, "127.0.0.1");
            type(dialog, R.id.edit_path, root + "/media");

            String url = saveAndBrowse(dialog, "NFS");
            assertEquals("nfs://127.0.0.1" + root + "/media", url);
            // For NFS only listing is checked: no proxy read and no deletion.
            FileItem clips = list(url).byName().get("clips");
            assertTrue(FileItem.isDirectory(clips.getType()));
            FileItem movie = list(clips.getUrl()).byName().get("my movie.mp4");
            assertEquals(FileItem.FOLDER_VIDEO_TYPE, movie.getType());
            assertEquals(video.length, movie.getFileSize());
        } finally {
            ganesha.destroy();
            ganesha.waitFor();
            if (rpcbind != null) {
                rpcbind.destroy();
                rpcbind.waitFor();
            }
        }
    }

    @Test
    public void upnpMediaServerIsBrowsedThroughItsContentDirectory() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::upnp);
        server.start();
        try {
            int port = server.getAddress().getPort();
            // A ServerConfig as discovery would give it, type UPNP and the device description's
            // host, port and path; the dialog only adds a title.
            ServerConfig found = new ServerConfig();
            found.setType("UPNP");
            found.setAddress("127.0.0.1:" + port + "/dev/desc.xml");
            UpnpAddPopView dialog = new UpnpAddPopView(activity, anchor(), found, true);
            type(dialog, R.id.edit_title, "Media server");

            String url = saveAndBrowse(dialog, "UPNP");
            assertEquals("upnp+http://127.0.0.1:" + port + "/dev/desc.xml", url);
            Listing top = list(url);
            FileItem movies = top.byName().get("Movies");
            assertTrue(FileItem.isDirectory(movies.getType()));

            FileItem clip = list(movies.getUrl()).byName().get("Clip");
            assertEquals(FileItem.FOLDER_VIDEO_TYPE, clip.getType());
            assertEquals(video.length, clip.getFileSize());
            // The clip's URL is the HTTP link taken from the res element of the DIDL answer.
            assertEquals("http://127.0.0.1:" + port + "/media/clips/my%20movie.mp4", clip.getUrl());
        } finally {
            server.stop(0);
        }
    }

    // ---- the app's own paths: saved servers, folder listing, proxy, removal

    private static int freePort() throws IOException {
        // Binding to port 0 asks the system for a free loopback port; the socket is closed on
        // return so a server can take the port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    /** A Range the proxy does not serve (a suffix range) gets the whole file with 200, not 206. */
    @Test
    public void proxyAnswersASuffixRangeWithTheWholeFile() throws Exception {
        // A proxy URL made for the local path of old.txt, a 3-byte file.
        String url = com.peldavo.nplayer.net.HttpServer.sharedServer().getProxyUrl(new File(root, "media/old.txt").getPath());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A suffix range asking for the last 2 bytes; the proxy must ignore it and send all 3
        // bytes with 200 and no Content-Range.
        conn.setRequestProperty("Range", "bytes=-2");
        assertEquals(200, conn.getResponseCode());
        assertEquals(null, conn.getHeaderField("Content-Range"));
        assertEquals(3, readAll(conn.getInputStream()).length);
    }

    /** The proxy serves only what the app handed out: another file of the same folder is not found. */
    @Test
    public void proxyServesNoFileItWasNotGiven() throws Exception {
        String url = com.peldavo.nplayer.net.HttpServer.sharedServer().getProxyUrl(new File(root, "media/old.txt").getPath());
        // The URL handed out for old.txt with its name swapped for the movie's encoded relative
        // path; the proxy must answer 404.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replace("old.txt", "clips%2Fmy%20movie.mp4")).openConnection();
        assertEquals(404, conn.getResponseCode());
    }

    /** Until a server answers on the port (ten seconds at most). */
    private static void awaitPort(int port) throws InterruptedException {
        // Up to 100 tries 100 ms apart; after that it returns without error, and the next step
        // fails if nothing listens.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    private View anchor() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Sets the text of the EditText with this id in the dialog's content view, as typing would.
     */
    private static void type(AddServerDialog dialog, int id, String text) {
        ((EditText) dialog.getContentView().findViewById(id)).setText(text);
    }

    /** Saves the dialog's server, finds it among the saved servers and gives its URL. */
    private String saveAndBrowse(AddServerDialog dialog, String type) throws Exception {
        assertTrue(dialog.isInputValid());
        ServerConfig config = dialog.getServerEntry();
        long index = DatabaseController.getInstance(activity).insertServerInfo(config);
        Listing servers = run(new NetServerSource(activity, DatabaseController.getInstance(activity)), "netserver://");
        assertEquals(1, servers.items.size());
        FileItem server = servers.items.get(0);
        assertEquals(index, server.getIndex());
        assertEquals(FileItem.parseType(type), server.getType());
        return server.getUrl();
    }

    /** Gives the movie's item. */
    private FileItem checkBrowsePlayDelete(String url) throws Exception {
        // The two entries made in setUp, clips and old.txt, must be all that the server's folder
        // shows.
        Map<String, FileItem> top = list(url).byName();
        assertEquals(2, top.size());
        assertTrue(FileItem.isDirectory(top.get("clips").getType()));

        FileItem movie = list(top.get("clips").getUrl()).byName().get("my movie.mp4");
        assertEquals(FileItem.FOLDER_VIDEO_TYPE, movie.getType());
        assertEquals(video.length, movie.getFileSize());
        // A network item must need the proxy; reading it through the proxy from offset 1000 must
        // give the video's last 4000 bytes.
        assertTrue(NetClient.needsProxy(movie.getUrl()));
        byte[] tail = new byte[video.length - 1000];
        System.arraycopy(video, 1000, tail, 0, tail.length);
        assertArrayEquals(tail, fetch(com.peldavo.nplayer.net.HttpServer.sharedServer().getProxyUrl(movie.getUrl()), 1000));

        Listing removed = new Listing();
        // Deletes old.txt through the app's source; the listener must get one item and no error,
        // and the file must be gone from disk.
        new NetItemSource(activity, url).remove(new FileItem[] {top.get("old.txt")}, removed);
        removed.await();
        assertEquals(null, removed.error);
        assertEquals(1, removed.items.size());
        assertFalse(new File(root, "media/old.txt").exists());
        return movie;
    }

    private Listing list(String url) throws InterruptedException {
        return run(new NetItemSource(activity, url), url);
    }

    /**
     * Starts the source on the URL and blocks in await until teardown; callers then read its items
     * and error.
     */
    private Listing run(ItemSource source, String url) throws InterruptedException {
        Listing listing = new Listing();
        source.enumerate(url, listing);
        listing.await();
        return listing;
    }

    /**
     * Asks for everything from the offset to the end and requires 206 Partial Content.
     */
    private static byte[] fetch(String url, long offset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Range", "bytes=" + offset + "-");
        assertEquals(206, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return readAll(in);
        }
    }

    /**
     * Reads the stream to its end in 4 KB steps.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Records what a source reports; done after onTearDown. */
    static class Listing implements ItemSource.EnumerateListener, ItemSource.RemoveListener {
        /**
         * Synchronized because items may arrive on a worker thread while the test thread reads
         * them.
         */
        final List<FileItem> items = Collections.synchronizedList(new ArrayList<>());
        /**
         * The last error code reported; null when none came.
         */
        volatile Integer error;
        volatile boolean done;

        @Override public void onSetup(ItemSource source) { }
        @Override public void onItem(ItemSource source, String json) { items.add(new FileItem(json)); }
        @Override public void onError(ItemSource source, String url, int code, String message) { error = code; }
        @Override public void onComplete(ItemSource source) { }
        @Override public void onTearDown(ItemSource source) { done = true; }

        void await() throws InterruptedException {
            // Up to 1500 rounds of 10 ms, about fifteen seconds, leaving time for network servers.
            for (int i = 0; i < 1500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("source did not finish", done);
        }

        Map<String, FileItem> byName() {
            Map<String, FileItem> map = new HashMap<>();
            for (FileItem item : items) map.put(item.getName(), item);
            return map;
        }
    }

    // ---- a small WebDAV server (Basic login carol/pw) and a UPnP media server

    private void webdav(HttpExchange ex) throws IOException {
        // Only this exact header for the fixed login passes; any other request gets 401 with a
        // Basic challenge.
        String expected = "Basic " + Base64.getEncoder().encodeToString("carol:pw".getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
            reply(ex, 401, new byte[0], null);
            return;
        }
        String path = ex.getRequestURI().getPath();
        // The request path maps straight under the share root, so /media is root/media.
        File file = new File(root, path);
        if (!file.exists()) {
            reply(ex, 404, new byte[0], null);
        } else if (ex.getRequestMethod().equals("DELETE")) {
            // 204 when the file was deleted, 403 when deletion failed.
            reply(ex, file.delete() ? 204 : 403, new byte[0], null);
        } else if (ex.getRequestMethod().equals("GET")) {
            serveFile(ex, file);
        } else if (ex.getRequestMethod().equals("PROPFIND")) {
            SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
            List<File> entries = new ArrayList<>();
            entries.add(file);
            // The folder itself comes first, then each child, one response apiece; hrefs carry
            // spaces as %20 and only files carry a length.
            Collections.addAll(entries, file.listFiles());
            for (File f : entries) {
                String href = (f == file ? path : path + (path.endsWith("/") ? "" : "/") + f.getName()).replace(" ", "%20");
                xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>")
                        .append(f.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>"
                                : "<d:resourcetype/><d:getcontentlength>" + f.length() + "</d:getcontentlength>")
                        .append("<d:getlastmodified>").append(date.format(new Date(f.lastModified())))
                        .append("</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
            }
            // 207 Multi-Status with the XML listing as body.
            reply(ex, 207, xml.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8), "application/xml");
        } else {
            reply(ex, 405, new byte[0], null);
        }
    }

    private void upnp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Base of the res links, built from the port the request arrived on.
        String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        // The description gives the ContentDirectory control URL as the relative cd/control, which
        // against /dev/desc.xml resolves to /dev/cd/control, the path handled next.
        if (path.equals("/dev/desc.xml")) {
            reply(ex, 200, ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Test</friendlyName><serviceList>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>/cm</controlURL></service>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType><controlURL>cd/control</controlURL></service>"
                    + "</serviceList></device></root>").getBytes(StandardCharsets.UTF_8), "text/xml");
        } else if (path.equals("/dev/cd/control")) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            // The client must send the Browse action as a quoted SOAPACTION header.
            assertEquals("\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"", ex.getRequestHeaders().getFirst("SOAPACTION"));
            // Browsing object 0 returns the Movies container; any other object returns the single
            // video item with its size and an HTTP link to the movie.
            String didl = body.contains("<ObjectID>0</ObjectID>")
                    ? "<container id=\"1\" parentID=\"0\"><dc:title>Movies</dc:title><upnp:class>object.container</upnp:class></container>"
                    : "<item id=\"1$5\" parentID=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem.movie</upnp:class>"
                    + "<res size=\"" + video.length + "\" protocolInfo=\"http-get:*:video/mp4:*\">" + base + "/media/clips/my%20movie.mp4</res></item>";
            didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + didl + "</DIDL-Lite>";
            // The DIDL document is escaped because it travels as text inside the SOAP Result
            // element.
            String escaped = didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            reply(ex, 200, ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>" + escaped
                    + "</Result><NumberReturned>1</NumberReturned><TotalMatches>1</TotalMatches><UpdateID>1</UpdateID>"
                    + "</u:BrowseResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8), "text/xml");
        } else {
            // Any other path serves a file from the share, which is where the res link points.
            serveFile(ex, new File(root, path));
        }
    }

    private static void serveFile(HttpExchange ex, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            reply(ex, 200, data, "video/mp4");
            return;
        }
        // Only the start of bytes=N- is read and the answer always runs to the end of the file;
        // for bytes=1000- on 5000 bytes that is Content-Range bytes 1000-4999/5000 and 4000 bytes.
        int start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        byte[] part = new byte[data.length - start];
        System.arraycopy(data, start, part, 0, part.length);
        reply(ex, 206, part, "video/mp4");
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        // Length -1 tells the JDK server there is no body, as for the empty 401, 404 and DELETE
        // replies.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
