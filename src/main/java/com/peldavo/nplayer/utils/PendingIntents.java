/*
 * Builds activity and broadcast PendingIntents with the flags each Android release needs, marking
 * them immutable from Android 12 (S) on, where a mutability flag is mandatory.
 */
package com.peldavo.nplayer.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

public class PendingIntents {
    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, @NonNull Intent intent) {
        int flag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = 0;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flag);
    }

    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, @NonNull Intent intent) {
        int flag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            // Before S, an existing matching broadcast PendingIntent gets the new extras; with
            // only FLAG_IMMUTABLE, it keeps its old ones.
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flag);
    }
}
