/*
 * Gathers helpers used across the app: typed preference access, checks of the active network and
 * Wi-Fi, device and screen queries, alert dialogs, file-name parsing and media-type tests by
 * extension, time, size and hash formatting, plain HTTP GET and HEAD, audio focus, receiver
 * registration and app relaunch. Apart from the fixed extension tables it holds no fields, so each
 * call reads the system or the preferences afresh.
 */
package com.peldavo.nplayer.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Static helpers shared across the app. The key-value store is the default SharedPreferences, the
 * same file the settings screen writes. Each getter throws ClassCastException when the key holds a
 * value of another type; doubles are stored as the bits of a long.
 */
public class Util {
    /**
     * Lookups lower-case the extension first, so these lists must hold lower-case entries only.
     */
    private static final List<String> MOVIE_EXTENSIONS = Arrays.asList("avi", "mkv", "mp4", "m4v", "mov", "wmv", "asf", "flv", "webm", "mpg", "mpeg", "ts", "tp", "m2ts", "mts", "3gp", "3g2", "ogv", "rm", "rmvb", "vob", "divx", "k3g", "skm");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "ape", "ac3", "dts", "mka", "mid", "midi", "amr", "aiff", "alac");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
    /**
     * Kept as an array so getSubtitleExtensionList can hand out a clone; isSubtitle wraps it in a
     * list view on each call.
     */
    private static final String[] SUBTITLE_EXTENSIONS = {"smi", "srt", "ass", "ssa", "sub", "idx", "vtt", "sup", "txt", "psb", "lrc"};

    /**
     * Each accessor asks for the default preferences anew. The framework returns the same cached
     * instance, so every call reads the same in-memory store.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolForKey(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(Context context, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntegerForKey(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setIntegerForKey(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getStringForKey(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setStringForKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static double getDoubleForKey(Context context, String key, double defaultValue) {
        SharedPreferences pref = prefs(context);
        // contains is checked first because a missing key would otherwise decode the long default
        // 0 as 0.0 instead of returning defaultValue.
        return pref.contains(key) ? Double.longBitsToDouble(pref.getLong(key, 0)) : defaultValue;
    }

    public static void setDoubleForKey(Context context, String key, double value) {
        // Raw bits keep every double exact, NaN payloads included. For example, 1.0 is stored as
        // the long 0x3FF0000000000000.
        prefs(context).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static Uri getUriForKey(Context context, String key) {
        String value = prefs(context).getString(key, null);
        // The stored text is parsed back without validation, and a missing key gives null.
        return value != null ? Uri.parse(value) : null;
    }

    /** A null Uri removes the key. */
    public static void setUriForKey(Context context, String key, Uri value) {
        // Because the key is removed, getUriForKey then returns null.
        prefs(context).edit().putString(key, value != null ? value.toString() : null).apply();
    }

    // network

    private static boolean isConnected(Context context, int type) {
        // Only the active network is compared with the type; other connected networks are not
        // considered.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == type;
    }

    /**
     * True only while the active network is connected and is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /** The device's Wi-Fi address as a.b.c.d, or "" without Wi-Fi. */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An address of 0 covers no manager, no connection info and no Wi-Fi link alike, and all
        // of them give "".
        int ip = wifiManager != null && wifiManager.getConnectionInfo() != null ? wifiManager.getConnectionInfo().getIpAddress() : 0;
        if (ip == 0)
            return "";
        // The int holds the first octet in its lowest byte. For example, 0x0101A8C0 prints as
        // 192.168.1.1.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static boolean isCellular(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isEthernet(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_ETHERNET);
    }

    /** Whether this device runs a Wi-Fi hotspot; the platform answers only through a hidden method. */
    public static boolean isTetheringActive(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any failure, including a device without this method or a non-Boolean result, yields
            // false.
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wm);
        } catch (Exception e) {
            return false;
        }
    }

    // device

    public static boolean is_gtv_device_type_tv(Context context) {
        PackageManager pm = context.getPackageManager();
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Any one of three signals makes a TV: the older TV system feature, the leanback feature,
        // or a current UI mode of television.
        return pm.hasSystemFeature("com.google.android.tv") || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    public static boolean isTabletDevice(Context context) {
        // SCREENLAYOUT_SIZE values are ordered, so both large and xlarge count as a tablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** True while the kernel's HDMI switch reports a connected display. */
    public static boolean isHdmiSwitchSet() {
        // The paths are tried in order, and the first readable one decides, even when it holds
        // something other than 1.
        for (String path : new String[]{"/sys/devices/virtual/switch/hdmi/state", "/sys/class/switch/hdmi/state"}) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                return line != null && line.trim().equals("1");
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is by class name, and only the first matching entry is used.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /** The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, reverse ones included. */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Infers the device's natural shape. A portrait-shaped display at 0 or 180 degrees, or a
        // landscape-shaped one at 90 or 270, means portrait-natural. A square display counts as
        // landscape-natural.
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && dm.heightPixels > dm.widthPixels)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dm.widthPixels > dm.heightPixels);
        int[] order = naturalPortrait
                ? new int[]{ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}
                : new int[]{ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        // The rotation constants run 0 to 3 for 0, 90, 180 and 270 degrees, so they index the
        // table. For example, a portrait-natural phone at ROTATION_90 gives LANDSCAPE, and at
        // ROTATION_270 gives REVERSE_LANDSCAPE.
        return order[rotation];
    }

    /** The window's own brightness (0-255) when one is set on an Activity, else the system setting. */
    public static int getScreenBrightness(Context context) {
        if (context instanceof Activity) {
            float value = ((Activity) context).getWindow().getAttributes().screenBrightness;
            // A negative window value means no override is set. For example, an override of 0.5
            // returns 128.
            if (value >= 0) {
                return Math.round(value * 255);
            }
        }
        // 128 is used only when the system setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    /** Sets the brightness (0-255) of the Activity's window; the system setting is left alone. */
    public static void setScreenBrightness(Context context, int brightness) {
        if (context instanceof Activity) {
            WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
            // The value is clamped before scaling, so 300 gives 1.0 and -5 gives 0.0.
            params.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255.0f;
            ((Activity) context).getWindow().setAttributes(params);
        }
    }

    public static int dpToPixel(Context context, int dp) {
        // Scales by display density and rounds to whole pixels. For example, 10 dp at density 1.5
        // gives 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int spToPixel(Context context, int sp) {
        // Unlike dp, sp also follows the user's font scale.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /** A UUID named by the device's ANDROID_ID, so it stays the same across installs signed alike. */
    public static String getNewDeviceUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into the text "null", so a UUID is still returned.
        // nameUUIDFromBytes makes an MD5-based version 3 UUID, identical for identical input.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing without a view, since the window token comes from it.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // alerts

    public static AlertDialog showAlert(Context context, String message) {
        return showAlert(context, message, null);
    }

    public static AlertDialog showAlert(Context context, String message, DialogInterface.OnClickListener okListener) {
        // A null listener still shows an OK button, which then only dismisses the dialog.
        return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, okListener).show();
    }

    public static AlertDialog showAlert(Context context, String title, String message, String yes, DialogInterface.OnClickListener yesListener,
                                        String no, DialogInterface.OnClickListener noListener) {
        // With a null listener, a button only dismisses the dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(yes, yesListener).setNegativeButton(no, noListener).show();
    }

    /** An alert that cannot be cancelled and finishes the activity on OK. */
    public static AlertDialog showAlertExit(final Activity activity, String title, String message, String ok) {
        // Not cancellable, so back and outside touches do nothing, and OK, which finishes the
        // activity, is the only way out.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    // file names

    /** The part after the last '/'. */
    public static String getFileName(String path) {
        // Without a '/', lastIndexOf gives -1 and the whole path is returned.
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The extension of the file name, without the dot; null when there is none. */
    public static String getFileExtenstion(String path) {
        String name = getFileName(path);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" gives "gz". A trailing dot gives "", and ".srt"
        // gives "srt".
        return dot == -1 ? null : name.substring(dot + 1);
    }

    /** The file name without its directory and extension. */
    public static String getFileOnlyName(String path) {
        String name = getFileName(path);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // ".srt" gives "", and "movie" without a dot gives "movie".
        return dot == -1 ? name : name.substring(0, dot);
    }

    /** The directory part before the last '/', or "" when there is none. */
    public static String getFilePath(String path) {
        int slash = path.lastIndexOf('/');
        // "/a.mp4" gives "", the same as a bare name.
        return slash == -1 ? "" : path.substring(0, slash);
    }

    public static boolean isMovie(String ext) {
        return ext != null && MOVIE_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isAudio(String ext) {
        return ext != null && AUDIO_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isImage(String ext) {
        return ext != null && IMAGE_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isSubtitle(String ext) {
        return ext != null && Arrays.asList(SUBTITLE_EXTENSIONS).contains(ext.toLowerCase(Locale.ROOT));
    }

    /** Lower-case subtitle extensions. */
    public static String[] getSubtitleExtensionList() {
        // Returns a copy, so callers cannot change the array that isSubtitle checks.
        return SUBTITLE_EXTENSIONS.clone();
    }

    public static String getMimeType(File file) {
        String ext = getFileExtenstion(file.getName());
        // The extension comes from the name alone, so dots in directory names are never taken. An
        // unknown extension gives null.
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
    }

    /** The size of a file, or of everything under a directory. */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            // A plain file, or a missing one, contributes its length, and File.length gives 0 when
            // the file is missing.
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles gives null when the directory cannot be read, and such a directory then counts
        // as 0.
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** Deletes a file, or a directory with everything under it. */
    public static void deleteRecursive(File file) {
        // Children go first because File.delete removes only empty directories. Failures are
        // ignored, so callers check existence afterwards, as FileUtils.removeLocalFile does.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static String replaceLast(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        // Only the last occurrence is replaced. For example, replaceLast("a.b.b", ".b", ".c")
        // gives "a.b.c".
        return index == -1 ? text : text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    // text

    /** Returns the text unchanged if the encoding is unknown. */
    public static String urlEncoding(String text, String encoding) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+', not %20.
            return text == null ? null : URLEncoder.encode(text, encoding);
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Returns the text unchanged if it is not valid percent-encoding or the encoding is unknown. */
    public static String urlDecoding(String text, String encoding) {
        try {
            // Form decoding also turns '+' into a space.
            return text == null ? null : URLDecoder.decode(text, encoding);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public static ArrayList<String> str_tokenizer(String text, String delimiters) {
        ArrayList<String> tokens = new ArrayList<>();
        // Runs of delimiters count as one and empty tokens are dropped, so "a,,b" split on ","
        // gives [a, b].
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    /** Milliseconds as "HH:MM:SS", with a leading '-' when negative. */
    public static String timeToString(double millis) {
        // The sign is taken off first so each field stays non-negative. Fractions of a second are
        // dropped and hours are not capped at 24. For example, -3723500 gives "-01:02:03".
        long seconds = (long) (Math.abs(millis) / 1000);
        return String.format(Locale.US, "%s%02d:%02d:%02d", millis < 0 ? "-" : "", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Milliseconds as "MM:SS", or "H:MM:SS" from one hour on. */
    public static String timeToPlayerString(double millis) {
        // Negative times show as 00:00. For example, 59999 gives "00:59" and 3600000 gives
        // "1:00:00".
        long seconds = (long) (Math.max(0, millis) / 1000);
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The group is the whole part of log base 1024 of the size, capped at TB. For example,
        // 1536 is group 1, and 1536/1024 prints as 1.5 KB.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        // DecimalFormat uses the default locale, so grouping and decimal separators follow it,
        // with at most one decimal.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** A "yyyy/MM/dd HH:mm:ss" date (as file items show it) in milliseconds, or -1 when it does not parse. */
    public static long convertDateStringToInteger(String date) {
        try {
            // Parsed in the default time zone. A new SimpleDateFormat per call means no instance
            // is shared between threads, since the class is not thread-safe.
            return date == null ? -1 : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** The region code (such as "KR") of a time zone id, or null when it has none (or before Android 7). */
    public static String convertTimeZoneToCountry(String timeZoneId) {
        // android.icu is available only from API 24.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            return null;
        }
        try {
            String region = android.icu.util.TimeZone.getRegion(timeZoneId);
            // "001" is the world region code, which ICU gives for zones tied to no country; it
            // maps to null. An id ICU rejects also gives null.
            return "001".equals(region) ? null : region;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "#RRGGBB" of a colour, alpha dropped. */
    public static String ColorToHex(int color) {
        // Masking keeps the low 24 bits. For example, 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static byte[] getMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMD5Hash(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : getMD5(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
            // Formatter prints a negative byte in hex as its unsigned value, so -1 gives "ff" and
            // each byte always takes two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // streams

    /** Reads the whole stream as UTF-8 text and closes it; null for a null stream or on a read error. */
    public static String convert_stream_to_string(InputStream is) {
        if (is == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Closing the reader also closes the given stream, so callers must not reuse it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // A read error discards whatever was read so far.
            return null;
        }
        return sb.toString();
    }

    /** The body of a GET request, or null when the server does not answer 200. */
    public static InputStream get_input_stream(Context context, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request. HttpURLConnection follows same-protocol redirects
            // by default, so only the final status is checked.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            // The connection stays open on success; the caller owns the returned stream and must
            // close it.
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The status of a HEAD request, or -1 when it fails. */
    public static int head_input_stream(Context context, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches headers only, so the status is learned without downloading a body.
            connection.setRequestMethod("HEAD");
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            return -1;
        }
    }

    // audio

    public static boolean requestAudioFocusForMyApp(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Asks for permanent focus on the music stream. Only a granted reply returns true; any
        // other reply gives false.
        return am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static void releaseAudioFocusForMyApp(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(listener);
    }

    /**
     * Undoes a media button receiver registration made through AudioManager for the same
     * component.
     */
    public static void unregisterMediaButtonIntentReceiver(Context context, ComponentName receiver) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(receiver);
    }

    /**
     * Context.registerReceiver with the export flags from API 33 on, where the system reads them;
     * below that the flags are dropped (the role of ContextCompat.registerReceiver of newer androidx).
     */
    public static Intent registerReceiver(Context context, android.content.BroadcastReceiver receiver, android.content.IntentFilter filter, int flags) {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        // Releases below 33 take no export flags, so the flags are dropped here.
        return context.registerReceiver(receiver, filter);
    }

    // apps

    public static void launchApp(Context context, String packageName) {
        // Does nothing when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Schedules the launcher activity 100 ms ahead, then ends this process. */
    public static void doRestart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        // CLEAR_TOP drops any activities above the launcher one if its task survives.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm, not a wakeup one, so a sleeping device fires it on its next wake. The
        // system holds the alarm, so it outlives this process.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, PendingIntents.getActivityPendingIntent(context, 223344, intent));
        // Ending the process right after scheduling means the alarm starts the app in a fresh
        // process.
        System.exit(0);
    }
}
