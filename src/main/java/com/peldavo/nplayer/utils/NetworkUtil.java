package com.peldavo.nplayer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /** TYPE_WIFI, TYPE_MOBILE, or TYPE_NOT_CONNECTED for no (or another kind of) connection. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /** Whether the URL names a remote resource: it has a scheme other than file or content. */
    public static boolean isNetworkUrl(String url) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf("://");
        if (colon <= 0) {
            return false;
        }
        String scheme = url.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
        return !scheme.equals("file") && !scheme.equals("content");
    }
}
