/*
 * Runs the Wi-Fi upload screen under Robolectric and talks to the web server it starts, over real
 * HTTP connections on the loopback address. setUp makes the shadow Wi-Fi manager report loopback
 * as the connection address. open builds the activity and keeps its controller, and address reads
 * the server URL back out of the screen's text. upload sends a hand-built multipart form and
 * drains the main looper afterwards, so the screen's list can reflect the stored files. Tests keep
 * the controller in a field so tearDown can destroy the activity, and the database singleton is
 * closed after every test.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.host.Launcher;
import com.peldavo.nplayer.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi upload screen and its web server, reached over this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class WifiUploadActivityTest {
    /**
     * Set by open and destroyed in tearDown; a test that destroys the activity itself sets this to
     * null so it is not destroyed twice.
     */
    private ActivityController<WifiUploadActivity> controller;

    @Before
    public void setUp() {
        // the device's Wi-Fi address is this machine's loopback
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With loopback as the reported address, the URL the screen shows is reachable from the
        // test's own HTTP client.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        // Destroying the activity stops the server, as closingTheScreenStopsTheServer checks; if
        // the server kept running, it would still hold port 8080 when the next test opens the
        // screen.
        if (controller != null)
            controller.pause().stop().destroy();
        // The controller is a singleton that outlives each activity, so its database is closed
        // explicitly after every test.
        DatabaseController.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private WifiUploadActivity open(Intent intent) {
        controller = Robolectric.buildActivity(WifiUploadActivity.class, intent).setup();
        return controller.get();
    }

    private static String address(Activity activity) {
        String text = ((TextView) activity.findViewById(R.id.text_upload_address)).getText().toString();
        return text.replaceAll(".*(http://\\S+?)\\s.*", "$1");
    }

    /** POSTs the upload form with a file field per name/content pair; answers the status. */
    private static int upload(String address, String... namesAndContents) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "/").openConnection();
        // Redirects are not followed, so the server's own status, 303 after a successful upload,
        // reaches the caller.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
        StringBuilder body = new StringBuilder();
        // Callers pass an even number of arguments, name then content. Every part uses the field
        // name file and the boundary declared in the header.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            body.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(namesAndContents[i])
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(namesAndContents[i + 1]).append("\r\n");
        }
        // The closing --BOUNDARY-- delimiter ends the body, and UTF-8 encoding carries non-ASCII
        // filenames as UTF-8 bytes.
        connection.getOutputStream().write((body + "--BOUNDARY--\r\n").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for the server's answer.
        int code = connection.getResponseCode();
        connection.disconnect();
        // Drains the main looper so any work posted there during the upload has run before the
        // caller asserts on the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    /**
     * Uploads are expected in the public Downloads directory of the emulated external storage.
     */
    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void serverStartsOnTheWifiAddressAndServesTheUploadPage() throws IOException {
        WifiUploadActivity activity = open(new Intent());
        // The shown URL is the loopback address from setUp plus port 8080.
        assertEquals("http://127.0.0.1:8080", address(activity));

        HttpURLConnection connection = (HttpURLConnection) new URL(address(activity) + "/").openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            in.transferTo(page);
            // A form needs multipart encoding to send file fields, so finding it marks the served
            // page as the upload form.
            assertTrue(page.toString("UTF-8").contains("enctype=\"multipart/form-data\""));
        }
    }

    @Test
    public void uploadedFilesLandWholeInTheDownloadFolderAndAreListed() throws IOException {
        WifiUploadActivity activity = open(new Intent());
        // Five hundred repeats of ten digits give 5000 characters, so a file cut short anywhere
        // fails the exact comparison below.
        String big = "0123456789".repeat(500);
        // The non-ASCII name with a space checks that UTF-8 filenames survive the multipart header
        // and are stored unchanged.
        assertEquals(303, upload(address(activity), "a.txt", "first", "영화 노트.srt", big));

        assertEquals("first", new String(Files.readAllBytes(new File(downloads(), "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(big, new String(Files.readAllBytes(new File(downloads(), "영화 노트.srt").toPath()), StandardCharsets.UTF_8));
        ListView list = activity.findViewById(R.id.list_upload_files);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second upload, so the list is expected in upload order.
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.text_title);
        assertEquals("영화 노트.srt", title.getText().toString());
    }

    @Test
    public void anUploadWithNoFileIsRefusedAndStoresNothing() throws IOException {
        WifiUploadActivity activity = open(new Intent());
        // An empty filename with empty content is the no-file case, and the server is expected to
        // answer 400.
        assertEquals(400, upload(address(activity), "", ""));

        String[] stored = downloads().list();
        // The directory may not exist yet, in which case list returns null, which is treated here
        // as empty.
        assertArrayEquals(new String[0], stored == null ? new String[0] : stored);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_upload_files)).getAdapter().getCount());
    }

    @Test
    public void closingTheScreenStopsTheServer() {
        WifiUploadActivity activity = open(new Intent());
        // The home item is expected to finish the screen; the controller is then driven through
        // destroy by hand.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;

        // With nothing listening on the port, a plain socket connect is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", WifiUploadActivity.PORT).close());
    }

    @Test
    public void theDownloadListsHomeButtonGetsResultOkBackUnderItsRequestCode() throws IOException {
        Launcher.bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(MainActivity.TAB_DOWNLOAD);
        shadowOf(Looper.getMainLooper()).idle();

        // On the download tab the home button is expected to start the upload screen for a result.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WifiUploadActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits of the recorded request code are compared with 4098.
        assertEquals(4098, started.requestCode & 0xffff);

        // The upload screen is opened with the exact intent MainActivity sent, so any extras in it
        // take effect.
        WifiUploadActivity activity = open(started.intent);
        upload(address(activity), "c.mp4", "video");
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Hands the result back to MainActivity; the test passes if handling it does not throw.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), null);
    }
}
