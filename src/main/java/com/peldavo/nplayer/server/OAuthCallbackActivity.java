package com.peldavo.nplayer.server;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by the nplayer-oauth:// address OAuthCallbackServer redirects the browser to after a
 * sign-in. Hands the address to the network screen's receiver (action
 * "com.peldavo.nplayer.pro.action.oauth.google", extra "url"), ends the wait for the callback and
 * closes.
 */
public class OAuthCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null) {
            sendBroadcast(new Intent("com.peldavo.nplayer.pro.action.oauth.google")
                    .setPackage(getPackageName())
                    .putExtra("url", data.toString()));
        }
        stopService(new Intent(this, OAuthCallbackServerService.class));
        finish();
    }
}
