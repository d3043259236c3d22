package com.peldavo.nplayer.menu.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.peldavo.cloud.CloudDriveServer;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.browse.NetItemSource;
import com.peldavo.nplayer.net.OAuth2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Signing in to a cloud drive (the stand-in on 127.0.0.1) through the sign-in page dialog, the
 * account's folders, and a sign-in the drive refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudDriveServer server;

    @Before
    public void setUp() throws Exception {
        File drive = folder.newFolder("drive");
        new File(drive, "Movies").mkdir();
        new File(drive, "Music").mkdir();
        new File(drive, "Movies/Trip.mp4").createNewFile();
        server = CloudDriveServer.start(drive, "viewer@example.com");
        Util.setStringForKey(context, "cloud_server_url", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Reports of a login, as the network screen's listener hears them. */
    private static class Result implements OAuth2.OnOAuth2Listener {
        JSONObject account;
        String error;

        @Override
        public void onError(OAuth2 oauth2, String errorType, int errCode, String errMessage) {
            error = errorType + " " + errCode + " " + errMessage;
        }

        @Override
        public void onLogin(OAuth2 oauth2, JSONObject obj) {
            account = obj;
        }
    }

    @Test
    public void signInThroughThePageListsTheDrive() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OAuth2 oauth2 = OAuth2.newDropBox();
        List<String> codes = new ArrayList<>();
        CloudLoginFragment dialog = CloudLoginFragment.newInstance(activity, oauth2.getAuthorizeUrl(), oauth2.getRedirectUri(), "Dropbox");
        dialog.setCallback(codes::add);
        dialog.show(activity.getSupportFragmentManager(), "CloudLoginPopup");
        shadowOf(Looper.getMainLooper()).idle();

        // the page signs in and redirects; the dialog takes the code from the redirect
        WebView page = dialog.getView().findViewById(R.id.web_view);
        ShadowWebView browser = shadowOf(page);
        HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location")));
        assertEquals(1, codes.size());

        Result result = new Result();
        oauth2.login(codes.get(0), result);
        waitFor(() -> result.account != null || result.error != null);
        assertEquals("{\"id\":\"dbid:1001\",\"title\":\"viewer@example.com\",\"url\":\"dropbox:\\/\\/dbid%3A1001\\/\",\"type\":\"Dropbox\"}",
                result.account.toString());

        List<String> items = new ArrayList<>();
        boolean[] complete = new boolean[1];
        String url = result.account.getString("url");
        new NetItemSource(context, url).enumerate(url, new ItemSource.EnumerateListener() {
            public void onSetup(ItemSource source) {}
            public void onTearDown(ItemSource source) {}
            public void onError(ItemSource source, String u, int code, String message) { items.add("error " + code + " " + message); }
            public void onItem(ItemSource source, String json) {
                FileItem item = new FileItem(json);
                items.add(item.getName() + (FileItem.isDirectory(item.getType()) ? "/ " : " ") + item.getUrl());
            }
            public void onComplete(ItemSource source) { complete[0] = true; }
        });
        waitFor(() -> complete[0] || items.size() > 2);
        assertEquals("[Movies/ dropbox://dbid%3A1001/Movies, Music/ dropbox://dbid%3A1001/Music]", items.toString());
    }

    @Test
    public void refusedSignInReportsTheDrivesError() throws Exception {
        Result result = new Result();
        OAuth2.newGoogleDrive().login("stale-code", result);
        waitFor(() -> result.account != null || result.error != null);
        assertEquals("invalid_grant 400 The code is not valid.", result.error);
    }
}
