/*
 * Forwards incoming push broadcasts to the SDK's message handler. The broadcast is dropped when
 * the SDK or its client is not set up, or when external-storage read or write permission is
 * missing. It is also dropped when the intent carries no extras or its sender is "google.com/iid".
 */
package com.lanlazo.sdk.transfer.push;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.content.ContextCompat;

import com.lanlazo.sdk.transfer.manager.SdkManager;

public class SdkGcmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if(SdkManager.getInstance() == null
                || SdkManager.getInstance().clientManager.getClient() == null) return;
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Bundle extras = intent.getExtras();
        String from = extras != null ? extras.getString("from") : null;
        // Both untyped messages and messages typed "gcm" reach the handler, and any other type is
        // ignored.
        if(extras != null && !"google.com/iid".equals(from)) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null) {
                SdkManager.getInstance().gcmHandler.handleMessage(extras);
            } else if ("gcm".equals(messageType)) {
                SdkManager.getInstance().gcmHandler.handleMessage(extras);
            }
        }
    }
}
