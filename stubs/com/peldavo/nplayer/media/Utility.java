package com.peldavo.nplayer.media;

/**
 * Stand-in for the native engine's utility calls (the maker's native library, not shipped with
 * the sources). With no FFmpeg engine present there is no version to report; a codec library
 * path is only remembered.
 */
public class Utility {
    private static String codecLibraryPath;

    public static void setCodecLibraryPath(String path) {
        codecLibraryPath = path;
    }

    public static String getFFmpegVersion(String libraryPath) {
        return null;
    }
}
