/*
 * Runs ActivationClient against a local HTTP server that answers HTTP 200 with a JSON body whose
 * code field is also "200". The test expects the client to report a failure carrying the server's
 * message, not an activation. The server handler copies the posted request body so that the test
 * can check that a form part named identifier was sent. The callback arrives asynchronously, so
 * the test polls the main looper until a result appears, and it stops the server in a finally
 * block.
 */
package com.peldavo.nplayer.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence check stays in force: a server's "200" alone activates nothing. */
@RunWith(RobolectricTestRunner.class)
public class ActivationClientTest {
    @Test
    public void aCodeTheCertificateRefusesIsAFailure() throws Exception {
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        // Port 0 lets the OS pick a free port, and the client's URL reads that port back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/activate", exchange -> {
            // The handler runs on the server's own thread and copies the request body before
            // replying, so the identifier assertion at the end can inspect it.
            exchange.getRequestBody().transferTo(posted);
            byte[] body = "{\"code\":\"200\",\"message\":\"refused\",\"activation_code\":\"ABCD\"}".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the byte array's length, so the client reads the whole
            // JSON body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<String> results = new ArrayList<>();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3"); // as a device has
            new ActivationClient(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/activate", "uuid",
                    new ActivationClient.ActivationCallback() {
                        public void onActivated(String code) { results.add("activated " + code); }
                        public void onFailure(int code, String message) { results.add("failed " + message); }
                    }).activate();
            // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s in all, stopping once a
            // callback has added a result; idling delivers callbacks posted to the main looper,
            // and sleeping gives the network thread time to progress.
            for (int i = 0; i < 500 && results.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // stop(0) shuts the server down at once, even when the activation call or the polling
            // throws.
            server.stop(0);
        }
        // Exactly one entry is expected, so an extra callback or an onActivated call would make
        // the lists differ.
        assertEquals(List.of("failed refused"), results);
        // The posted body must contain a part named identifier, written the way multipart form
        // data names its parts.
        assertTrue(posted.toString(StandardCharsets.UTF_8).contains("name=\"identifier\""));
    }
}
