/*
 * Exposes local media as a browsable source. The root URL lists fixed entries for video, audio,
 * internal storage and each readable storage volume. The video, audio and image URLs start a
 * background scan that collects the folders holding at least one matching file. Results go to the
 * EnumerateListener as JSON strings, and work is posted to the Handler created in the constructor.
 * The scan fills the shared folders map keyed by folder path, then reports each existing folder
 * once. remove deletes the selected files and folders depth-first, reporting each existing path
 * before deleting it.
 */
package com.peldavo.nplayer.browse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.LabelHolder;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.StorageVolumes;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AllMediaSource extends ItemSource {

    private Context                     context;
    private Handler                     handler;
    /**
     * Maps a folder path to its own last path component; keying by path keeps a folder found more
     * than once to a single entry, and each MediaScanTask replaces the map when it starts.
     */
    private HashMap<String, String>     folders = new HashMap<String, String>();
    /**
     * When true, scanDirectory stops at any directory holding a .nomedia file, skipping its whole
     * subtree.
     */
    private boolean                     skipNoMedia = false;
    /**
     * Set only by cancel and never cleared here, so once set every later scanDirectory call on
     * this instance returns at once.
     */
    private boolean                     cancelled = false;
    private DatabaseController          database;

    public AllMediaSource(Context context, boolean skipNoMedia, DatabaseController database) {
        this.context = context;
        // A Handler built with no arguments binds to the looper of the constructing thread, so
        // this source must be created on a thread with a looper; all posted work runs there.
        handler = new Handler();
        this.skipNoMedia = skipNoMedia;
        this.database = database;
    }

    @Override
    public String getType() {
        return "allmedia";
    }

    @Override
    public void enumerate(String url, final EnumerateListener listener) {
        // URLs match case-insensitively. The video and audio sub-URLs are built from localized
        // strings, so they compare only against strings from the same context; the image URL is
        // fixed. Any other URL posts nothing, and the listener is never called.
        if (url.equalsIgnoreCase("allmedia://")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The root listing calls onSetup, then one onItem per entry, then onTearDown
                    // before onComplete.
                    if (listener != null) {
                        listener.onSetup(AllMediaSource.this);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", context.getString(R.string.video));
                        jsonObject.put("URL", "allmedia://" + context.getString(R.string.video));
                        jsonObject.put("type", 1245184);
                        if (listener != null) listener.onItem(AllMediaSource.this, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", context.getString(R.string.audio));
                        jsonObject.put("URL", "allmedia://" + context.getString(R.string.audio));
                        jsonObject.put("type", 1114112);
                        if (listener != null) listener.onItem(AllMediaSource.this, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Internal storage is listed only when the platform returns a directory for
                    // it.
                    if (Environment.getExternalStorageDirectory() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", context.getString(R.string.internal_storage));
                            jsonObject.put("URL", "file://" + Environment.getExternalStorageDirectory().getPath());
                            jsonObject.put("type", 1638400);
                            if (listener != null) listener.onItem(AllMediaSource.this, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A volume is listed only if its path exists and is readable; an exception for
                    // one volume is caught, so the remaining volumes are still listed.
                    for (String sd : StorageVolumes.getStoragePaths(context)) {
                        try {
                            File sdfile = new File(sd);
                            if (sdfile.exists() && sdfile.canRead()) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("name", sdfile.getName());
                                    jsonObject.put("URL", "file://" + sdfile.getPath());
                                    jsonObject.put("type", 458752);
                                    if (listener != null) listener.onItem(AllMediaSource.this, jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) listener.onTearDown(AllMediaSource.this);
                    if (listener != null) listener.onComplete(AllMediaSource.this);

                }
            });
        } else if (url.equalsIgnoreCase("allmedia://" + context.getString(R.string.video))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Starts the AsyncTask from the handler's thread; the task walks each local
                    // path stored in the database looking for video files (media type 1).
                    new MediaScanTask(context, Environment.getRootDirectory(), listener, 1).execute();
                }
            });
        } else if (url.equalsIgnoreCase("allmedia://" + context.getString(R.string.audio))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same scan, matching audio extensions (media type 2).
                    new MediaScanTask(context, Environment.getRootDirectory(), listener, 2).execute();
                }
            });
        } else if (url.equalsIgnoreCase("allmedia://image")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same scan, matching image extensions (media type 3).
                    new MediaScanTask(context, Environment.getRootDirectory(), listener, 3).execute();
                }
            });
        }
    }

    @Override
    public void setRetOnMessageHandler(boolean retOnMessageHandler) {

    }

    @Override
    public void cancel() {
        // Only scanDirectory reads this flag; the root listing, the folder report loop and
        // deletion ignore it.
        cancelled = true;
    }

    @Override
    public void remove(final FileItem[] items, final RemoveListener listener) {
        // Runs on the handler's thread: onSetup, then deletions reported through reportAndDelete,
        // then onComplete before onTearDown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSetup(AllMediaSource.this);
                for (FileItem item : items) {
                    String url = item.getUrl();
                    int type = item.getType();
                    // Storage roots are never deleted
                    if (type == 458752 || type == 1638400) {
                        continue;
                    }

                    url = url.replaceAll("file://", "");
                    File delfile = new File(Util.urlDecoding(url, "UTF-8"));
                    reportAndDelete(delfile, listener);
                }
                if (listener != null) listener.onComplete(AllMediaSource. this);
                if (listener != null) listener.onTearDown(AllMediaSource.this);
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and bracket the scan with onSetup and
     * onComplete/onTearDown, while onItem is called from the background thread in doInBackground.
     */
    private class MediaScanTask extends AsyncTask<Void, Void, Boolean> {
        private Context             context;
        private EnumerateListener   listener;
        private int                 mediaType = 0; // 1:video, 2: audio, 3: image

        public MediaScanTask(Context context, File rootDir, EnumerateListener listener, int mediaType) {
            this.context = context;
            this.listener = listener;
            this.mediaType = mediaType;
        }

        /**
         * Recursive walk; rootPath is the local path the walk started from and anchors the
         * exclusions below. A directory adds itself to folders when any direct file matches
         * mediaType; its subdirectories are walked either way.
         */
        private void scanDirectory(File rootPath, File curPath) {
            if (cancelled) {
                return;
            }

            if (!curPath.exists()) {
                return;
            }

            if (curPath.getPath().startsWith("/system/")) {
                return;
            }

            // Under rootPath/Android/data/ and rootPath/Android/media/, only paths containing the
            // app's package name are walked; with root /sdcard, /sdcard/Android/data/other.app is
            // skipped.
            if (curPath.getPath().startsWith(rootPath.getPath()+"/Android/data/")) {
                if (curPath.getPath().indexOf(context.getPackageName()) == -1) {
                    return;
                }
            }

            if (curPath.getPath().startsWith(rootPath.getPath()+"/Android/media/")) {
                if (curPath.getPath().indexOf(context.getPackageName()) == -1) {
                    return;
                }
            }

            // These three exact folders directly under the root are skipped, compared
            // case-insensitively.
            if (curPath.getPath().equalsIgnoreCase(rootPath.getPath() + "/media")) {
                return;
            }

            if (curPath.getPath().equalsIgnoreCase(rootPath.getPath() + "/Ringtones")) {
                return;
            }

            if (curPath.getPath().equalsIgnoreCase(rootPath.getPath() + "/Notifications")) {
                return;
            }

            // The marker is checked on curPath itself, so a marked folder and everything below it
            // are left out.
            if (skipNoMedia && (new File(curPath.getPath() + "/.nomedia").exists())) {
                return;
            }

            if (curPath.isDirectory()) {
                File[] files = curPath.listFiles();
                if (files != null && files.length > 0) {
                    boolean added = false;
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // Subdirectories whose name starts with a dot are not walked.
                            if (!file.getName().startsWith(".")) {
                                scanDirectory(rootPath, file);
                            }
                            continue;
                        }

                        // After the first match, the remaining files in this directory are not
                        // examined, since one map entry per folder is enough; subdirectories are
                        // still walked.
                        if (added) {
                            continue;
                        }

                        String ext = Util.getFileExtenstion(file.getName());
                        // The parent directory's own name becomes the map value.
                        File thumbfile = new File(file.getParent());
                        // mediaType 0 accepts any file, but the scans started in enumerate always
                        // pass 1, 2 or 3.
                        if (mediaType == 0
                                || (mediaType == 1 && Util.isMovie(ext))
                                || (mediaType == 2 && Util.isAudio(ext))
                                || (mediaType == 3 && Util.isImage(ext))
                                ) {
                            folders.put(file.getParent(), thumbfile.getName());
                            added = true;
                        }
                    }
                }
            } else {
                // Reached only when curPath is a plain file, as when a stored local path names a
                // file: it is recorded only if its extension fits mediaType.
                String ext = Util.getFileExtenstion(curPath.getName());
                File thumbfile;

                if (mediaType == 1) {
                    if (Util.isMovie(ext)==false) {
                        return;
                    }
                    thumbfile = new File(curPath.getParent());
                } else if (mediaType == 2) {
                    if (Util.isAudio(ext)==false) {
                        return;
                    }
                    thumbfile = new File(curPath.getParent());
                } else if (mediaType == 3) {
                    if (Util.isImage(ext)==false) {
                        return;
                    }
                    thumbfile = new File(curPath.getParent());
                } else {
                    return;
                }

                // Records the file's folder, not the file itself.
                folders.put(curPath.getParent(), thumbfile.getName());
            }
        }

        // Walks the MediaStore audio and video entries; the results are not used
        private void scanMediaStore(File rootPath, File curPath) {
            ContentResolver cr = context.getContentResolver();
            {
                // Reads only the DATA column of external audio entries; a null cursor is skipped.
                Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.DATA},
                        null,
                        null,
                        null);

                if (cur != null) {
                    while (cur.moveToNext()) {
                        int idx = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                        String path = cur.getString(idx);

                        int lastIdx = path.lastIndexOf("/");
                        path.substring(0, lastIdx);
                    }
                    cur.close();
                }
            }
            {
                Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media.DATA},
                        null,
                        null,
                        null);

                if (cur != null) {
                    while (cur.moveToNext()) {
                        int idx = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                        String path = cur.getString(idx);

                        int lastIdx = path.lastIndexOf("/");
                        path.substring(0, lastIdx);
                    }
                    cur.close();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Replaces the shared map, so folders from an earlier scan are not reported again.
            folders = new HashMap<String, String>();

            // Each stored local path acts as a root: the MediaStore pass runs first, then the file
            // walk from that root.
            ArrayList<LabelHolder> localpaths = database.getLocalPathInfos();
            if (localpaths != null) {
                for (LabelHolder l : localpaths) {
                    File path = new File(l.getLabel());

                    scanMediaStore(path, path);

                    scanDirectory(path, path);
                }
            }


            // HashMap key order is unspecified, so folders reach the listener in no fixed order.
            if (folders != null && folders.size() > 0) {
                Set<String> paths = folders.keySet();
                for (String f : paths) {
                    try {
                        File folderfile = new File(f);
                        // Folders deleted since the walk are left out.
                        if (folderfile.exists()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", folderfile.getName());
                            jsonObject.put("URL", "file://" + Util.urlEncoding(folderfile.getPath(), "UTF-8").replace("%2F", "/"));
                            jsonObject.put("type", FileItem.FOLDER_TYPE);
                            Date lastModDate = new Date(folderfile.lastModified());
                            // The date uses English day and month names whatever the device
                            // locale.
                            jsonObject.put("fileModifiedDate", new SimpleDateFormat("EE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(lastModDate));

                            if (listener != null) listener.onItem(AllMediaSource.this, jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // onPostExecute does not look at the returned value.
            return null;
        }

        @Override
        public void onPostExecute(Boolean retcode) {
            super.onPostExecute(retcode);

            // Completion is reported before teardown, the reverse of the root listing's order.
            listener.onComplete(AllMediaSource.this);
            listener.onTearDown(AllMediaSource.this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            listener.onSetup(AllMediaSource.this);
        }
    }

    /**
     * Depth-first: a directory's children are handled before the directory, so it is deleted only
     * after its contents. Each existing item is reported with its path, type, size and
     * modification time before delete is called.
     */
    private void reportAndDelete(File item, RemoveListener listener) {
        if (item.isDirectory()) {
            File[] files = item.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        reportAndDelete(file, listener);
                    } else {
                        reportAndDelete(file, listener);
                    }
                }
            }
        }

        if (item.exists()) {
            try {
                JSONObject jsonObject = new JSONObject();
                String path = item.getPath().toString();
                String filename = item.getName();
                jsonObject.put("name", filename);
                jsonObject.put("URL", path);
                if (item.isDirectory()) {
                    // Directories carry the string type Directory, while files get
                    // FileItem.typeFromExtension of their name.
                    jsonObject.put("type", "Directory");
                } else {
                    jsonObject.put("type", FileItem.typeFromExtension(filename));
                }
                jsonObject.put("fileSize", item.length());
                Date lastModDate = new Date(item.lastModified());
                jsonObject.put("fileModifiedDate", new SimpleDateFormat("EE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(lastModDate));
                if (listener != null) listener.onItem(AllMediaSource.this, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            item.delete();
        }

        item.delete();
    }

}
