/*
 * Drives the browser tab of MainActivity against pages served by a JDK HttpServer on the loopback
 * address. It checks that a typed address loads and comes back on the next start, the
 * play-or-download sheet for a video link, a bookmark round trip and the answers to SSL and
 * console callbacks. Robolectric's WebView fetches nothing, so open() makes the real HTTP request
 * and then calls the WebViewClient or DownloadListener the app registered, while tapLink() first
 * asks shouldOverrideUrlLoading. startServer also binds a created DownloadService, and stopServer
 * undoes both and closes the shared DatabaseController. Steps that post to the main looper end in
 * idle() so that assertions see their effects.
 */
package com.peldavo.nplayer.fragments;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.os.Environment;
import android.widget.PopupWindow;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.nplayer.DownloadService;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.RegBrowserBookmarkActivity;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.pro.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser tab on pages served by an HTTP server in this JVM. Robolectric's WebView loads
 * nothing, so open() and tapLink() do what a WebView's engine does with a main-frame request.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    /**
     * The Robolectric application, used both to register the service binder and to reach the
     * database closed after each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<DownloadService> download;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port, so the address is only known after start; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path: an HTML page titled with the request path and linking to
        // /next.html and /clip.mp4. A path ending in .mp4 gets 4096 zero bytes typed video/mp4
        // instead, so /index.html yields a page titled "/index.html" and /clip.mp4 yields the
        // video.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("<html><head><title>" + path + "</title></head><body>"
                    + "<a href=\"/next.html\">next</a> <a href=\"/clip.mp4\">clip</a></body></html>").getBytes(UTF_8);
            String type = "text/html";
            if (path.endsWith(".mp4")) {
                body = new byte[4096];
                type = "video/mp4";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length is sent up front, so the client sees Content-Length 4096 for the
            // clip, which open() passes on to onDownloadStart.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // binding the app's own service hands back its binder, as on a device
        download = Robolectric.buildService(DownloadService.class).create();
        // Registering this binder for the DownloadService component makes any bindService call for
        // it in the app receive the instance created above.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, DownloadService.class), download.get().onBind(new Intent()));
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        download.destroy();
        // getInstance hands out a shared controller; it is closed after each test, since
        // Robolectric gives each test a fresh application.
        DatabaseController.getInstance(context).close();
    }

    private static void idle() {
        // Robolectric's main looper is paused, so posted UI work runs only here; this runs every
        // task queued up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> startBrowser() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window, so that clicks and findViewById reach laid-out views before the browser button
        // is pressed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        controller.get().findViewById(R.id.btn_browser).performClick();
        idle();
        return controller;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static TextView address(Activity activity) {
        return activity.findViewById(R.id.edit_address);
    }

    /** Fetches url: a page is shown (history and page callbacks), anything else is a download. */
    private static void open(WebView view, String url) throws IOException {
        // getContentType sends the GET; the stream is closed unread because only the type and
        // length matter here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String type = connection.getContentType();
        long length = connection.getContentLengthLong();
        connection.getInputStream().close();
        ShadowWebView shadow = shadowOf(view);
        // An HTML response counts as a shown page: its URL goes into the shadow's history and the
        // client hears started and then finished, in a real engine's order. Any other type, such
        // as video/mp4 for /clip.mp4, goes to the app's DownloadListener with the user agent, type
        // and length (4096).
        if (type.startsWith("text/html")) {
            shadow.pushEntryToHistory(url);
            shadow.getWebViewClient().onPageStarted(view, url, null);
            shadow.getWebViewClient().onPageFinished(view, url);
        } else {
            shadow.getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(), null, type, length);
        }
        idle();
    }

    /** A tap on a link of the page: the app may take the navigation over, else the page opens it. */
    private static void tapLink(WebView view, final String url) throws IOException {
        // A main-frame GET with a user gesture and no redirect, as a tap on a link produces; only
        // the URL varies.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // true means the app handled the link itself, as it does for the video link whose sheet
        // the test reads next; otherwise the page is fetched as a normal navigation.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request))
            open(view, url);
    }

    /**
     * Depth-first walk that collects every TextView under view in child order, including
     * subclasses such as buttons.
     */
    private static List<TextView> rows(View view, List<TextView> found) {
        if (view instanceof TextView)
            found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                rows(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /**
     * The labels in walk order, so any other text view in the sheet would show up in the list
     * compared against "[Play, Download, Cancel]".
     */
    private static List<String> sheetLabels(Dialog sheet) {
        List<String> labels = new ArrayList<String>();
        for (TextView row : rows(sheet.getWindow().getDecorView(), new ArrayList<TextView>()))
            labels.add(row.getText().toString());
        return labels;
    }

    /**
     * Clicks every row whose text equals label, not only the first, then idles so that the click's
     * posted work runs.
     */
    private static void clickSheetRow(Dialog sheet, String label) {
        for (TextView row : rows(sheet.getWindow().getDecorView(), new ArrayList<TextView>()))
            if (row.getText().toString().equals(label))
                row.performClick();
        idle();
    }

    @Test
    public void typedAddressLoadsAndComesBackOnTheNextStart() throws IOException {
        ActivityController<MainActivity> controller = startBrowser();
        MainActivity activity = controller.get();
        // The address is typed without a scheme, and the assertion below expects the app to load
        // it as base plus /index.html.
        address(activity).setText("127.0.0.1:" + server.getAddress().getPort() + "/index.html");
        // Stands for pressing the keyboard's search key on the address field.
        address(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(base + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        // Loading only records the URL in the shadow, so open() then runs the page through start
        // and finish, as a device would, before the activity goes away.
        open(webView(activity), base + "/index.html");
        // Full teardown; the next startBrowser builds a new activity, which must restore the URL
        // both as the loaded page and as the address text.
        controller.pause().stop().destroy();

        MainActivity next = startBrowser().get();
        assertEquals(base + "/index.html", shadowOf(webView(next)).getLastLoadedUrl());
        assertEquals(base + "/index.html", address(next).getText().toString());
    }

    @Test
    public void aVideoLinkOffersPlayWhichStartsThePlayerAndDownloadWhichSavesIt() throws Exception {
        MainActivity activity = startBrowser().get();
        open(webView(activity), base + "/index.html");

        tapLink(webView(activity), base + "/clip.mp4");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's rows, in this exact order.
        assertEquals("[Play, Download, Cancel]", sheetLabels(sheet).toString());
        clickSheetRow(sheet, "Play");

        // Play starts the player for a result: the intent's request code is asserted as 4096, its
        // component as NPlayerActivity, and its json_items extra must mention the clip.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4096, started.requestCode);
        assertEquals("com.peldavo.nplayer.activities.NPlayerActivity", started.intent.getComponent().getClassName());
        assertTrue(started.intent.getStringExtra("json_items").contains("clip.mp4"));

        // A second tap brings a fresh sheet for the Download path.
        tapLink(webView(activity), base + "/clip.mp4");
        clickSheetRow(ShadowDialog.getLatestDialog(), "Download");
        PopupWindow chooser = shadowOf((Application) context).getLatestPopupWindow();
        // Pressing OK on the popup the Download row opened starts the save into the public
        // Downloads folder.
        chooser.getContentView().findViewById(R.id.btn_ok).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4");
        // The file is written while the main looper idles, so idling and 10 ms sleeps alternate
        // for at most 500 rounds, about five seconds, until all 4096 bytes are there.
        for (int i = 0; i < 500 && saved.length() < 4096; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(4096, saved.length());

        activity.selectTab(MainActivity.TAB_DOWNLOAD);
        idle();
        RecyclerView list = activity.findViewById(R.id.download_list_view);
        // RecyclerView makes no child rows until it is measured and laid out, so a fixed 1000 by
        // 2000 box is given before the first row is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The finished 4096-byte file is shown as 4 KB.
        assertEquals("Download complete (4 KB)", DownloadListFragmentTest.info(list, 0));
    }

    @Test
    public void aBookmarkAddedToTheListOpensInTheBrowser() throws IOException {
        MainActivity activity = startBrowser().get();
        open(webView(activity), base + "/index.html");
        View browser = webView(activity); // the browser's own bookmark button, not the main menu's
        // Climbs from the web view to the first ancestor holding a btn_bookmark, so the button
        // found belongs to the browser.
        while (browser.findViewById(R.id.btn_bookmark) == null)
            browser = (View) browser.getParent();
        browser.findViewById(R.id.btn_bookmark).performClick();
        // The bookmark button starts an activity for a result with request code 12295.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12295, request.requestCode);

        // The bookmark screen is built from the very intent the browser sent, so it sees the same
        // extras.
        RegBrowserBookmarkActivity bookmarks = Robolectric.buildActivity(RegBrowserBookmarkActivity.class, request.intent).setup().visible().get();
        shadowOf(bookmarks).clickMenuItem(R.id.menu_add_bookmark);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        RecyclerView list = bookmarks.findViewById(R.id.recyler_view);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // tap() sends a real down and up pair at the row's centre, so handlers that listen for
        // touches rather than clicks get it too.
        tap(list, row);
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());

        // Moving on to next.html first means the check below shows the returned bookmark taking
        // the browser back to index.html.
        tapLink(webView(activity), base + "/next.html");
        assertEquals(base + "/next.html", address(activity).getText().toString());
        // Robolectric does not pass results between activities, so the bookmark screen's result
        // intent is handed back by hand under the original request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
        idle();
        assertEquals(base + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(base + "/index.html", address(activity).getText().toString());
    }

    @Test
    public void continuePastAnUntrustedCertificateProceeds() {
        MainActivity activity = startBrowser().get();
        final List<String> answers = new ArrayList<String>();
        // Records which answer the app gives to the SSL error.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        WebView view = webView(activity);
        // An untrusted-certificate error for base, with no certificate object.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, base));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one answer, proceed, and no cancel after the positive button.
        assertEquals("[proceed]", answers.toString());
    }

    private static void tap(RecyclerView list, View row) {
        // The row's left and top are relative to its parent, the list, so x and y are the row's
        // centre in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so the pair reads as a short
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void aPageLoggingCutVideoDataIsNotACrash() {
        WebView view = webView(startBrowser().get());
        // A data URL cut off part way through reaches onConsoleMessage; the test passes as long as
        // no exception is thrown.
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("data:video/mp4;base64,AAAAIGZ0eXBpc", base, 1, ConsoleMessage.MessageLevel.LOG));
    }
}
