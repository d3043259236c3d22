package com.peldavo.nplayer.media;

import com.peldavo.nplayer.utils.Util;

import java.util.Locale;

/**
 * The app's player facade.
 */
public class MediaPlayer {

    /**
     * The MIME type of a subtitle file from its extension (query ignored), or null when the
     * extension is not a known subtitle format.
     */
    public static String getSubtitleMimeType(String path) {
        if (path == null)
            return null;
        int query = path.indexOf('?');
        String ext = Util.getFileExtenstion(query == -1 ? path : path.substring(0, query));
        if (ext == null)
            return null;
        switch (ext.toLowerCase(Locale.ENGLISH)) {
            case "srt":
                return android.media.MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP;
            case "vtt":
                return "text/vtt";
            case "smi":
            case "sami":
                return "application/x-sami";
            case "ass":
            case "ssa":
                return "text/x-ssa";
            case "ttml":
            case "dfxp":
                return "application/ttml+xml";
            default:
                return null;
        }
    }
}
