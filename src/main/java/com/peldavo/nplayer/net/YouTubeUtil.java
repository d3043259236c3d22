package com.peldavo.nplayer.net;

import android.net.Uri;

import java.util.Locale;

/**
 * Tells YouTube pages apart from other web pages.
 */
public class YouTubeUtil {
    /**
     * True for an address on youtube.com (any subdomain, such as www. or m.) or youtu.be; false for
     * null and for addresses without a host.
     */
    public static boolean isYouTubeUrl(String url) {
        if (url == null)
            return false;
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be");
    }
}
