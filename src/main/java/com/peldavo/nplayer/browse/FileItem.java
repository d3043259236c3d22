/*
 * Wraps one browse entry as a JSON object, so it can be passed between sources and views as a
 * string and rebuilt from one. The string constructor parses the JSON once into cached fields, and
 * each setter updates both the field and the backing JSON so that toJsonString stays in step with
 * the getters. The static helpers classify integer type codes: file kinds sit in the low bits, and
 * folder, playlist and remote kinds sit from bit 16 up. Those codes are compared by exact value in
 * some helpers and by bit masks in others.
 */
package com.peldavo.nplayer.browse;

import com.peldavo.nplayer.utils.JsonOpt;
import com.peldavo.nplayer.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileItem
{
    /**
     * Backing object that is the source for toJsonString; it is null only when the string
     * constructor is given text that is not valid JSON.
     */
    private JSONObject json;
    private int index;
    /**
     * Read from "name" with a null default, while name defaults to "Unknown", so the two differ
     * when the key is absent.
     */
    private String displayName;
    private String name;
    private String url;
    private String folderPath;
    private int type;
    private long fileSize;
    /**
     * Holds "yyyy/MM/dd HH:mm:ss" in the device locale, "" when the JSON has no date, or null when
     * neither date pattern parses.
     */
    private String modifiedDate;
    private String fileHash;
    /**
     * Stays null unless the JSON holds a non-empty "subtitles" array, so callers of getSubtitles
     * must check for null.
     */
    private ArrayList<String> subtitles;

    public FileItem()
    {
        json = new JSONObject();
    }

    /**
     * Any JSONException, including one from reading a subtitle entry, is printed and ends parsing,
     * leaving every later field at its Java default.
     */
    public FileItem(String strJson)
    {
        try
        {
            json = new JSONObject(strJson);

            index = JsonOpt.getInt(json, "index", -1);
            name = JsonOpt.getString(json, "name", "Unknown");
            url = JsonOpt.getString(json, "URL", "");

            // "type" may be a name or an integer; a name such as "Video" gives 0x5 here, while a
            // number matches no name and so falls through to the integer read below.
            String typeStr = JsonOpt.getString(json, "type", "");
            type = parseType(typeStr);
            // A missing key gives "" and then UNKNOWN, so the integer read uses its default and
            // the item becomes FOLDER_FILE_TYPE (1).
            if(type == FOLDER_UNKNOWN_TYPE)
                type = JsonOpt.getInt(json, "type", FOLDER_FILE_TYPE);

            displayName = JsonOpt.getString(json, "name", null);
            fileSize = JsonOpt.getLong(json, "fileSize", 0);

            String date = JsonOpt.getString(json, "fileModifiedDate", "");
            if(date.length() > 0)
            {
                // First tries the pattern with a weekday, a comma and a numeric zone offset; the
                // result is reformatted in the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM y HH:mm:ss Z", Locale.ENGLISH);
                Date d = null;

                try {
                    d = format.parse(date);
                    modifiedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Reached only when the first pattern threw, because modifiedDate is still at its
                // initial null.
                if(modifiedDate == null)
                {
                    // Fall back to the asctime-style date format.
                    format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
                    try
                    {
                        d = format.parse(date);
                        modifiedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(d);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                modifiedDate = "";
            }

            JSONArray subtitleArray = JsonOpt.getJsonArray(json, "subtitles");
            if(subtitleArray != null)
            {
                if(subtitleArray.length() > 0)
                {
                    subtitles = new ArrayList<String>();
                    for(int j = 0; j < subtitleArray.length(); j++)
                    {
                        subtitles.add(subtitleArray.getString(j));
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns FOLDER_UNKNOWN_TYPE when there is no extension or it matches none of the lists;
     * movie is tested before audio, and audio before subtitle.
     */
    public static int typeFromExtension(String file)
    {
        int fileType = FOLDER_UNKNOWN_TYPE;
        String ext = Util.getFileExtenstion(file);
        if (ext != null)
        {
            if (Util.isMovie(ext))
                fileType = FileItem.FOLDER_VIDEO_TYPE;
            else if (Util.isAudio(ext))
                fileType = FileItem.FOLDER_AUDIO_TYPE;
            else if(Util.isSubtitle(ext))
                fileType = FileItem.FOLDER_SUBTITLE_TYPE;
        }
        return fileType;
    }

    /**
     * Compares whole masks, not single bits. For example, FTP 0x3F0000 holds every bit of
     * 0x1D0000, so it fails the first test. Server 0x50000 passes the first test but matches the
     * second, so it is not selectable.
     */
    public static boolean isSelectable(int type)
    {
        if((type & FOLDER_REMOTE_ITEM_TYPE) == FOLDER_REMOTE_ITEM_TYPE)
        {
            return false;
        }
        if((type & FOLDER_REMOTE_SERVER_ITEM) == FOLDER_REMOTE_SERVER_ITEM)
        {
            return false;
        }
        return true;
    }

    /**
     * Each constant from FOLDER_TYPE through FOLDER_REMOTE_PCLOUD has bit 16 set, so all of them,
     * playlists and remote kinds included, count as directories here.
     */
    public static boolean isDirectory(int type)
    {
        return ((type & FileItem.FOLDER_TYPE) == FileItem.FOLDER_TYPE);
    }

    /**
     * Exact matches only: FOLDER_REMOTE_SERVER_ITEM and FOLDER_REMOTE_ITEM_TYPE are not in the
     * list and return false.
     */
    public static boolean isRemoteType(int type)
    {
        switch(type)
        {
            case FileItem.FOLDER_REMOTE_FTP:
            case FileItem.FOLDER_REMOTE_SFTP:
            case FileItem.FOLDER_REMOTE_SMB:
            case FileItem.FOLDER_REMOTE_WEBDAV:
            case FileItem.FOLDER_REMOTE_UPNP:
            case FileItem.FOLDER_REMOTE_NFS:
            case FileItem.FOLDER_REMOTE_GOOGLE:
            case FileItem.FOLDER_REMOTE_BOX:
            case FileItem.FOLDER_REMOTE_AMAZON:
            case FileItem.FOLDER_REMOTE_DROPBOX:
            case FileItem.FOLDER_REMOTE_ONEDRIVE:
            case FileItem.FOLDER_REMOTE_YANDEX:
            case FileItem.FOLDER_REMOTE_PCLOUD:
                return true;
        }
        return false;
    }

    /**
     * Each file-kind code below is odd, so each one contains the FOLDER_FILE_TYPE bit.
     */
    public static final int FOLDER_UNKNOWN_TYPE       = 0;
    public static final int FOLDER_FILE_TYPE          = 1;
    public static final int FOLDER_AUDIO_TYPE         = 0x00000003;
    public static final int FOLDER_VIDEO_TYPE         = 0x00000005;
    public static final int FOLDER_SUBTITLE_TYPE      = 0x00000009;
    public static final int FOLDER_IMAGE_TYPE         = 0x00000007;
    public static final int FOLDER_TEXT_TYPE          = 0x0000000D;
    public static final int FOLDER_DIRECT_URL_TYPE    = 0x0000000B;

    public static final int FOLDER_TYPE               = 0x00010000;
    public static final int FOLDER_PLAY_LIST_TYPE     = 0x00030000;
    public static final int FOLDER_REMOTE_ITEM_TYPE   = 0x001D0000;

    public static final int FOLDER_REMOTE_SERVER_ITEM = 0x00050000;
    public static final int FOLDER_REMOTE_FTP         = 0x003F0000;
    public static final int FOLDER_REMOTE_SFTP        = 0x00410000;
    public static final int FOLDER_REMOTE_SMB         = 0x00430000;
    public static final int FOLDER_REMOTE_NFS         = 0x00490000;
    public static final int FOLDER_REMOTE_WEBDAV      = 0x00450000;
    public static final int FOLDER_REMOTE_UPNP        = 0x00470000;

    public static final int FOLDER_REMOTE_GOOGLE          = 0x00530000;
    public static final int FOLDER_REMOTE_BOX             = 0x00550000;
    public static final int FOLDER_REMOTE_AMAZON          = 0x00570000;
    public static final int FOLDER_REMOTE_DROPBOX         = 0x00590000;
    public static final int FOLDER_REMOTE_ONEDRIVE        = 0x005D0000;
    public static final int FOLDER_REMOTE_YANDEX          = 0x005B0000;
    public static final int FOLDER_REMOTE_PCLOUD          = 0x005F0000;

    /**
     * Matching ignores case and returns FOLDER_UNKNOWN_TYPE (0) for an unknown or empty name;
     * typeStr must not be null.
     */
    public static int parseType(String typeStr)
    {
        int type = FileItem.FOLDER_UNKNOWN_TYPE;

        if(typeStr.equalsIgnoreCase("Directory"))
            type = FileItem.FOLDER_TYPE;
        else if(typeStr.equalsIgnoreCase("Video"))
            type = FileItem.FOLDER_VIDEO_TYPE;
        else if(typeStr.equalsIgnoreCase("Audio"))
            type = FileItem.FOLDER_AUDIO_TYPE;
        else if(typeStr.equalsIgnoreCase("Image"))
            type = FileItem.FOLDER_IMAGE_TYPE;
        else if(typeStr.equalsIgnoreCase("Document"))
            type = FileItem.FOLDER_TEXT_TYPE;
        else if(typeStr.equalsIgnoreCase("File"))
            type = FileItem.FOLDER_FILE_TYPE;
        else if(typeStr.equalsIgnoreCase("Server"))
            type = FileItem.FOLDER_REMOTE_SERVER_ITEM;
        else if(typeStr.equalsIgnoreCase("Subtitle"))
            type = FileItem.FOLDER_SUBTITLE_TYPE;
        else if(typeStr.equalsIgnoreCase("FTP"))
            type = FileItem.FOLDER_REMOTE_FTP;
        else if(typeStr.equalsIgnoreCase("SFTP"))
            type = FileItem.FOLDER_REMOTE_SFTP;
        else if(typeStr.equalsIgnoreCase("SMB"))
            type = FileItem.FOLDER_REMOTE_SMB;
        else if(typeStr.equalsIgnoreCase("NFS"))
            type = FileItem.FOLDER_REMOTE_NFS;
        else if(typeStr.equalsIgnoreCase("WebDAV"))
            type = FileItem.FOLDER_REMOTE_WEBDAV;
        else if(typeStr.equalsIgnoreCase("UPNP"))
            type = FileItem.FOLDER_REMOTE_UPNP;
        else if(typeStr.equalsIgnoreCase("Amazon Cloud Drive"))
            type = FileItem.FOLDER_REMOTE_AMAZON;
        else if(typeStr.equalsIgnoreCase("Google Drive"))
            type = FileItem.FOLDER_REMOTE_GOOGLE;
        else if(typeStr.equalsIgnoreCase("Box"))
            type = FileItem.FOLDER_REMOTE_BOX;
        else if(typeStr.equalsIgnoreCase("Dropbox"))
            type = FileItem.FOLDER_REMOTE_DROPBOX;
        else if(typeStr.equalsIgnoreCase("OneDrive"))
            type = FileItem.FOLDER_REMOTE_ONEDRIVE;
        else if(typeStr.equalsIgnoreCase("Yandex"))
            type = FileItem.FOLDER_REMOTE_YANDEX;
        else if(typeStr.equalsIgnoreCase("pCloud"))
            type = FileItem.FOLDER_REMOTE_PCLOUD;
        else if(typeStr.equalsIgnoreCase("Playlist"))
            type = FileItem.FOLDER_PLAY_LIST_TYPE;
        else if(typeStr.equalsIgnoreCase("DirectUrl"))
            type = FileItem.FOLDER_DIRECT_URL_TYPE;

        return type;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getName() {
        return name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the backing object itself, so changes made through it bypass the cached fields that
     * the getters return.
     */
    public JSONObject getJson() {
        return json;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public ArrayList<String> getSubtitles() {
        return subtitles;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads any key straight from the backing JSON, for values that have no cached field.
     */
    public String getStringOr(String key, String def)
    {
        return JsonOpt.getString(json, key, def);
    }

    public void setFileHash(String fileHash)
    {
        try {
            this.fileHash = fileHash;
            json.put("fileHash", fileHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites displayName as well as name, so a custom display name set from the JSON is lost.
     */
    public void setName(String name) {
        try {
            this.displayName = name;
            this.name = name;
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIndex(int index) {
        this.index = index;
        try {
            json.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the integer code, which the string constructor reads back through its integer
     * fallback.
     */
    public void setType(int type) {
        try {
            this.type = type;
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUrl(String url) {
        try {
            this.url = url;
            json.put("URL", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString()
    {
        return json.toString();
    }
}
