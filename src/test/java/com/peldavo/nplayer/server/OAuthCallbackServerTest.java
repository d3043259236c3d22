package com.peldavo.nplayer.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A browser sign-in comes back to the loopback callback server, which redirects it to the app; the
 * app hands the address on to the network screen's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthCallbackServerTest {

    @Test
    public void callbackRedirectsToTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<OAuthCallbackServerService> service = Robolectric.buildService(OAuthCallbackServerService.class).create();
        HttpURLConnection connection = null;
        for (int i = 0; connection == null; i++) {   // the server thread binds the port
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:15225/oauth2callback?code=4%2F0Ab&scope=drive").openConnection();
            c.setInstanceFollowRedirects(false);
            try {
                c.getResponseCode();
                connection = c;
            } catch (ConnectException e) {
                if (i == 200)
                    throw e;
                Thread.sleep(10);
            }
        }
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        assertEquals("nplayer-oauth:///oauth2callback?code=4%2F0Ab&scope=drive", location);

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(redirect, 0);
        assertEquals(OAuthCallbackActivity.class.getName(), handler.activityInfo.name);
        Robolectric.buildActivity(OAuthCallbackActivity.class, redirect).create();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.peldavo.nplayer.pro.action.oauth.google", sent.getAction());
        assertEquals(location, sent.getStringExtra("url"));
        service.destroy();
    }
}
