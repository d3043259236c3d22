/*
 * Runs DownloadService under Robolectric against an HTTP server on the loopback address and a
 * temporary Download folder. The server sends a fixed random 200,000-byte body, logs each path
 * with its Range header, and can stall halfway or answer 404 until lateReady is set. The tests
 * cover queued, paused, failed, resumed and deleted items. The await helper polls the service's
 * lists while idling the main looper so that posted work runs. The item order values the tests
 * expect are 0 once resumed, 2 when finished, 3 after a failure and 4 when paused. The release
 * latch must be counted down before a stalled transfer can finish.
 */
package com.peldavo.nplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.peldavo.nplayer.browse.DownloadManager;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaItem;
import com.peldavo.nplayer.pro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Downloads through DownloadService, from an HTTP server in this JVM and from local folders. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Half the body in bytes; the slow handler stops after this many bytes, so a paused download's
     * position is exactly HALF.
     */
    private static final int HALF = 100_000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[2 * HALF];
    /**
     * Server threads append to this list while the test reads it, which is why it is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the slow handler after its first half; counting it down lets the rest of the body go
     * out.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the test thread and read on the server's threads, hence volatile.
     */
    private volatile boolean lateReady;
    private HttpServer server;
    private ServiceController<DownloadService> controller;
    private DownloadService service;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same body in every run.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, and url() reads the port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/files/" context answers any path below it, so any name under /files/ gets the full
        // body.
        server.createContext("/files/", exchange -> serve(exchange, false));
        // sends half the body, then waits for the test before sending the rest
        server.createContext("/slow.mp4", exchange -> serve(exchange, true));
        // Answers 404 with no body (length -1) until a test sets lateReady.
        server.createContext("/late.mp4", exchange -> {
            if (lateReady) serve(exchange, false); else { exchange.sendResponseHeaders(404, -1); exchange.close(); }
        });
        server.start();
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
        dir = folder.newFolder("Download");
    }

    @After
    public void tearDown() {
        // Counts the latch down first, so that a stalled handler is not left waiting out its 10 s
        // timeout while the server stops.
        release.countDown();
        controller.destroy();
        // The database is a shared singleton, so it is closed after each test.
        DatabaseController.getInstance(context).close();
        server.stop(0);
    }

    private void serve(HttpExchange exchange, boolean stall) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestURI().getPath() + " " + range);
        // Parses an open-ended range such as "bytes=100000-" by dropping the prefix and the
        // trailing dash, which gives from = 100000.
        int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        // The response is 206 for a range request and 200 otherwise, and its declared length is
        // always what remains from the start offset.
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only a request from byte 0 stalls; a resumed request with a Range header gets its
            // remainder at once.
            if (stall && from == 0) {
                out.write(body, 0, HALF);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                // After the wait, the stalled request continues with the second half of the same
                // response.
                from = HALF;
            }
            out.write(body, from, body.length - from);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), running main-looper work each time, and
     * then fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void queuedFileLandsUnderItsNameWithADatabaseRow() throws Exception {
        service.enqueueDownload(url("/files/clip.mp4"), dir.getPath(), "", "clip.mp4", body.length);
        // A finished download shows up in getDownloadList, so a size of 1 means the transfer
        // completed.
        await(() -> service.getDownloadList().size() == 1);

        assertArrayEquals(body, read(new File(dir, "clip.mp4")));
        // The folder must hold only the final file, with no partial or extra files left beside it.
        assertEquals(Arrays.asList("clip.mp4"), Arrays.asList(dir.list()));
        MediaItem row = DatabaseController.getInstance(context).getDownloadInfos().get(0);
        assertEquals(url("/files/clip.mp4"), row.getCategory());
        // The database row keeps the source URL as its category, and 2 is the order a finished row
        // holds here.
        assertEquals(2, row.getOrder());
    }

    @Test
    public void selectedFolderIsWalkedIntoItsOwnSubfolder() throws Exception {
        File source = folder.newFolder("source");
        File show = new File(source, "Show");
        show.mkdir();
        Files.write(new File(show, "ep 1.mp4").toPath(), body);
        Files.write(new File(source, "single.mp4").toPath(), Arrays.copyOf(body, HALF));
        ArrayList<FileItem> selection = new ArrayList<>();
        String base = "file://" + source.getPath();
        // FileItem is built from the JSON form of a listing entry: a Directory entry for the
        // folder and a Video entry for the single file.
        selection.add(new FileItem("{\"name\":\"Show\",\"URL\":\"" + base + "/Show\",\"type\":\"Directory\"}"));
        selection.add(new FileItem("{\"name\":\"single.mp4\",\"URL\":\"" + base + "/single.mp4\",\"type\":\"Video\",\"fileSize\":" + HALF + "}"));

        // Starts the walk at selection index 0 with an empty second argument; the folder's file is
        // expected under a Show subfolder of the target.
        new DownloadManager(service, selection, dir.getPath(), base, DatabaseController.getInstance(context)).downloadFrom(0, "");
        await(() -> service.getDownloadList().size() == 2);

        assertArrayEquals(body, read(new File(dir, "Show/ep 1.mp4")));
        assertArrayEquals(Arrays.copyOf(body, HALF), read(new File(dir, "single.mp4")));
    }

    @Test
    public void pausedDownloadContinuesFromWhereItStopped() throws Exception {
        service.enqueueDownload(url("/slow.mp4"), dir.getPath(), "", "slow.mp4", body.length);
        MediaItem item = service.getPendingDownloads().get(0);
        // The slow handler stalls after HALF bytes, so the position settles at exactly HALF.
        await(() -> item.getPosition() == HALF);
        // the screen may go off mid-transfer: CPU and Wi-Fi stay awake
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld());

        service.pauseDownloads();
        // Pausing moves the item to order 4 before the server lets the rest go.
        assertEquals(4, item.getOrder());
        release.countDown();
        service.startDownload();
        await(() -> service.getDownloadList().size() == 1);

        // Two requests prove the resume: the first with no Range header and the second asking for
        // bytes from HALF onward. The complete file then shows that the two halves were joined.
        assertEquals(Arrays.asList("/slow.mp4 null", "/slow.mp4 bytes=" + HALF + "-"), requests);
        assertArrayEquals(body, read(new File(dir, "slow.mp4")));
    }

    @Test
    public void notFoundMarksTheItemFailedAndResumeFetchesItLater() throws Exception {
        // A size of 0 means the size is not known ahead of time.
        service.enqueueDownload(url("/late.mp4"), dir.getPath(), "", "late.mp4", 0);
        MediaItem item = service.getPendingDownloads().get(0);
        await(() -> item.getOrder() == 3);

        // The HTTP status is kept as the item's state, both in memory and in its database row.
        assertEquals(404, item.getState());
        MediaItem row = DatabaseController.getInstance(context).getDownloadInfos().get(0);
        assertEquals(3, row.getOrder());
        assertEquals(404, row.getState());

        lateReady = true;
        service.removeDownload(item); // the row's resume button
        // After this call the item is back at order 0, and startDownload then fetches it now that
        // the server answers.
        assertEquals(0, item.getOrder());
        service.startDownload();
        await(() -> service.getDownloadList().size() == 1);
        assertArrayEquals(body, read(new File(dir, "late.mp4")));
    }

    @Test
    public void deleteOneDeleteCompletedAndClearAll() throws Exception {
        service.enqueueDownload(url("/files/a.mp4"), dir.getPath(), "", "a.mp4", body.length);
        service.enqueueDownload(url("/late.mp4"), dir.getPath(), "", "b.mp4", 0);
        // /missing.mp4 has no handler on the server, so it fails like /late.mp4 while a.mp4
        // completes.
        service.enqueueDownload(url("/missing.mp4"), dir.getPath(), "", "c.mp4", 0);
        await(() -> service.getDownloadList().size() == 1 && !service.isDownloading());
        // The two failed items stay pending, in enqueue order, alongside the one finished item.
        assertEquals(2, service.getPendingDownloads().size());

        // each step is checked against the database by reloading the lists from it
        service.addDownload(service.getPendingDownloads().get(0)); // a row's delete button
        // Reloads both lists from the database, so the counts below show what was actually stored.
        service.clearDownloads();
        assertEquals(url("/missing.mp4"), service.getPendingDownloads().get(0).getCategory());
        assertEquals(1, service.getPendingDownloads().size());
        assertEquals(1, service.getDownloadList().size());

        service.stopDownloads(); // "delete completed"
        service.clearDownloads();
        assertEquals(0, service.getDownloadList().size());
        assertEquals(1, service.getPendingDownloads().size());

        service.startDownloads(); // "delete all"
        assertTrue(service.getPendingDownloads().isEmpty());
        // Once every download is deleted, getDownloadInfos returns null rather than an empty list.
        assertNull(DatabaseController.getInstance(context).getDownloadInfos());
    }

    @Test
    public void wifiLossPausesAndTheNotificationResumes() throws Exception {
        service.enqueueDownload(url("/slow.mp4"), dir.getPath(), "", "slow.mp4", body.length);
        MediaItem item = service.getPendingDownloads().get(0);
        await(() -> item.getPosition() == HALF);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a mobile connection the active network, so the network-change broadcast below
        // finds no Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.isDownloading());
        // Losing Wi-Fi stops the transfer and leaves the item paused at order 4, as a manual pause
        // does.
        assertEquals(4, item.getOrder());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 102 carries the Resume action whose title the test checks.
        Notification notification = shadowOf(notifications).getNotification(102);
        assertEquals(context.getString(R.string.resume_download), notification.actions[0].title);

        release.countDown();
        // Sending the action's PendingIntent resumes the download, and the released server
        // finishes the body.
        notification.actions[0].actionIntent.send();
        await(() -> service.getDownloadList().size() == 1);
        assertArrayEquals(body, read(new File(dir, "slow.mp4")));
    }
}
