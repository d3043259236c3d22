/*
 * Extends the shared file-list fragment for lists picked by a type string: bookmark,
 * recentPlayList, recentlyVisitedList, directurl and Local. It adds per-type context and options
 * menus, renaming, and drag reordering, and it writes each new order back through the database
 * controller. Media clicks in bookmark or recent-play lists go straight to doPlay with a folder
 * path. Direct URLs with a playlist extension go to doPlaylistURL, and everything else falls
 * through to the base class. A root instance listens for a shortcut-play broadcast from
 * onCreateView until onDestroyView, and YouTube links can be resolved on a background task that
 * plays a reachable mp4 stream.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.DirectUrlInfo;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.data2.FolderEntry;
import com.peldavo.nplayer.data2.Playlist;
import com.peldavo.nplayer.data2.ShortcutEntry;
import com.peldavo.nplayer.dialogs.DirectUrlDialog;
import com.peldavo.nplayer.dialogs.RenameDialog;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Behaviour here depends on the base class's isRoot and getStackCount, so the same class acts
 * differently at the top of the stack and deeper in it.
 */
public class PlaylistFragmentV2 extends FileListFragment {
    /**
     * Tag used for every log line written by this class and its inner task.
     */
    public static final String TAG3 = PlaylistFragmentV2.class.getSimpleName();
    /**
     * Assigned only on root instances in onCreateView. A non-null value means it is registered
     * with the activity, which is how onDestroyView knows to unregister it.
     */
    private BroadCastReceiverEx shortcutReceiver;

    /**
     * Holds the most recently started resolver task; each call to doPlayYoutubeURL replaces it
     * with a new one.
     */
    private YoutubeUrlTask youtubeTask;

    /**
     * Stack-depth threshold. At depth 3 or more the recent-play highlight is on and the
     * recent-folder-play menu item may show; at depth 2 both stay off.
     */
    private final static int MAX_UI_ITEM_COUNT = 3;

    /**
     * The framework re-creates fragments through the no-argument constructor, so it must exist
     * alongside the others.
     */
    public PlaylistFragmentV2() {
    }

    /**
     * Full constructor, used by createListFragemt so each child fragment inherits this fragment's
     * layout and tag.
     */
    @SuppressLint("ValidFragment")
    public PlaylistFragmentV2(int layoutId, int tagId, String type, String title, String rootDir) {
        super(layoutId, tagId, type, title, rootDir);
    }

    /**
     * Convenience constructor that fixes the playlist layout and passes no root directory.
     */
    @SuppressLint("ValidFragment")
    public PlaylistFragmentV2(Integer tagId, String title) {
        super(R.layout.fragment_playlist,tagId, title, "bookmark://", null);
    }

    /**
     * The AsyncTask order is onPreExecute showing progress on the main thread, doInBackground
     * filling results off it, and then onPostExecute hiding progress and playing on the main
     * thread.
     */
    private class YoutubeUrlTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each map holds "URL" and "Title". Only doInBackground writes it, and onPostExecute reads
         * it after that finishes.
         */
        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        private Context context;
        private String videoId;

        /**
         * Strips either the long watch-URL prefix or the short-link prefix and keeps the rest as
         * the video id. Anything after the id is kept too, because only the prefix is removed.
         */
        private YoutubeUrlTask(Context appContext, String url) {
            context = appContext;
            videoId = url.replace("https://www.youtube.com/watch?v=", "");
            videoId = videoId.replace("https://youtu.be/", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A null stream skips all parsing, and the task returns FALSE.
                InputStream iStream = Util.get_input_stream(context, String.format("http://www.youtube.com/get_video_info?video_id=%s", videoId));
                if (iStream != null) {
                    String data = Util.convert_stream_to_string(iStream);

                    Logger.logError(TAG3, "v : " + videoId);

                    Logger.logError(TAG3, "data : " + Util.urlDecoding(data, "UTF-8"));

                    if (data != null) {
                        // The response is a form-encoded body, so parseParams turns it into a map
                        // of decoded values.
                        Map<String, String> tmp = parseParams(data);
                        String title = Util.urlDecoding(tmp.get("title"), "UTF-8");
                        // The value is a comma-separated list of entries, each form-encoded again.
                        // parseParams already decoded it once, and each entry is decoded again
                        // when it is parsed below.
                        String url_encoded_fmt_stream_map = tmp.get("url_encoded_fmt_stream_map");
                        if (url_encoded_fmt_stream_map != null) {
                            ArrayList<String> resultFMT = Util.str_tokenizer(url_encoded_fmt_stream_map, ",");
                            Iterator<String> iterator = resultFMT.iterator();
                            while (iterator.hasNext()) {
                                String fmtMapStr = iterator.next();

                                Map<String, String> fmtdata = parseParams(fmtMapStr);
                                String playURL = fmtdata.get("url");

                                String ext = "";

                                // An itag that is not numeric makes Integer.valueOf throw. The
                                // outer catch then turns the whole task into FALSE, not just this
                                // entry.
                                String itag = fmtdata.get("itag");
                                if (itag != null) {
                                    int i_itag = Integer.valueOf(itag).intValue();
                                    // Only these four itag values mark an entry as mp4. Any other
                                    // value leaves ext empty, and the entry is skipped below.
                                    if (i_itag == 18 || i_itag == 22 || i_itag == 37 || i_itag == 38) {
                                        ext = "mp4";
                                    }
                                }

                                if (playURL != null && ext.compareTo("mp4") == 0) {
                                    // Sends a HEAD request to the stream URL and keeps the entry
                                    // only for a 2xx status. For example, 206 / 100 is 2 and is
                                    // kept, while 302 / 100 is 3 and is dropped.
                                    int statusResp = Util.head_input_stream(context, playURL);

                                    // resp code for 200~299
                                    if ((statusResp / 100) == 2) {
                                        HashMap<String, String> item1 = new HashMap<String, String>();
                                        item1.put("URL", playURL);

                                        // ext is always "mp4" when this line is reached, so the
                                        // title always ends in ".mp4" here.
                                        if (ext != null && ext.length() > 0) {
                                            item1.put("Title", title + "." + ext);
                                        }
                                        else {
                                            item1.put("Title", title);
                                        }
                                        results.add(item1);
                                    }
                                }
                            }
                            // TRUE is returned as soon as a stream map exists, even if no entry
                            // passed the checks. onPostExecute therefore also requires results to
                            // be non-empty.
                            return Boolean.TRUE;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a null stream, null data, a missing stream map, or any exception.
            return Boolean.FALSE;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);


            // Progress is hidden whatever the result, which balances the showProgress call in
            // onPreExecute.
            netListView.hideProgress();
            if (result && results.size() > 0) {
                // The last accepted entry wins, following the stream map's order. With three
                // accepted entries, index 2 is played.
                HashMap<String, String> mediaURL = results.get(results.size() - 1);
                String url = mediaURL.get("URL");
                String title = mediaURL.get("Title");

                // Plays as a video item with no folder path.
                doPlay(title, null, url, FileItem.FOLDER_VIDEO_TYPE);
            }
        }

        /**
         * Splits on '&' and then on '='. An element is kept only when it splits into exactly two
         * parts, and its value is decoded as UTF-8. When a name repeats, the later value
         * overwrites the earlier one.
         */
        public Map<String, String> parseParams(String params) {
            Map<String, String> value = new HashMap<String, String>();
            ArrayList<String> resultParams = Util.str_tokenizer(params, "&");
            Iterator<String> iterator = resultParams.iterator();
            while (iterator.hasNext()) {

                String elem = iterator.next();

                // One of elem should be
                // xxx=123
                ArrayList<String> resultElem = Util.str_tokenizer(elem, "=");
                if (resultElem.size() == 2) {
                    String name = resultElem.get(0);
                    String val = resultElem.get(1);
                    value.put(name, Util.urlDecoding(val, "UTF-8"));
                }
            }
            return value;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            netListView.showProgress();
        }
    };

    /**
     * Each call builds a fresh task, because an AsyncTask instance can be executed only once.
     */
    private void doPlayYoutubeURL(String url) {
        youtubeTask = new YoutubeUrlTask(getFragmentActivity(), url);
        youtubeTask.execute();
    }

    /**
     * Case-insensitive prefix test for the two link forms; any other path gives false.
     */
    private boolean isYoutubeURL(String path) {
        if (path.toLowerCase().startsWith("https://www.youtube.com/watch?v=") == true) {
            return true;
        }
        else if (path.toLowerCase().startsWith("https://youtu.be/")) {
            return true;
        }
        return false;
    }

    /**
     * Exchanges the two items' indices, then rewrites both stored rows so each name and URL
     * follows its item. For example, A at 4 and B at 5 end with row 5 holding A and row 4 holding
     * B.
     */
    private void swapDirectUrlItem(FileItem fsource, FileItem ftarget) {
        Logger.logError(TAG3,"K.S.C swapDirectUrlItem");
        // Both records are read before the indices change, because lookups use the old indices.
        DirectUrlInfo dsource = getDBCtrl().getDirectUrlInfo(fsource.getIndex());
        DirectUrlInfo dtarget = getDBCtrl().getDirectUrlInfo(ftarget.getIndex());

        int sourceIndex = fsource.getIndex();
        fsource.setIndex(ftarget.getIndex());
        ftarget.setIndex(sourceIndex);

        // The new records take the already-swapped item indices but keep their own name and URL.
        DirectUrlInfo newDsource = new DirectUrlInfo(fsource.getIndex(), dsource.getName(), dsource.getUrl());
        DirectUrlInfo newDtarget = new DirectUrlInfo(ftarget.getIndex(), dtarget.getName(), dtarget.getUrl());

        getDBCtrl().updateDirectUrl(newDsource.getIndex(), newDsource.getUrl(), newDsource.getName());
        getDBCtrl().updateDirectUrl(newDtarget.getIndex(), newDtarget.getUrl(), newDtarget.getName());
    }

    private void swapBookmarkItem(FileItem fsource, FileItem ftarget) {

    }

    /**
     * Keeps the stored rows' indices and swaps their contents instead: each row takes the other
     * entry's tag and toString form. The items swap indices so each still points at its own data.
     * For example, X at 7 and Y at 9 become row 7 holding Y and row 9 holding X, with fsource now
     * 9 and ftarget 7.
     */
    private void swapRecentPlayItem(FileItem fsource, FileItem ftarget) throws JSONException {
        FolderEntry sourceId = getDBCtrl().getRecentPlayInfo(fsource.getIndex());
        FolderEntry targetId = getDBCtrl().getRecentPlayInfo(ftarget.getIndex());

        int sourceIdIndex = sourceId.getIndex();
        String sourceIdstr = sourceId.toString();

        int targetIdIndex = targetId.getIndex();
        String targetIdstr = targetId.toString();


        // A JSONException from building these entries propagates to onItemMove, which logs it and
        // continues.
        FolderEntry newsourceId = new FolderEntry(sourceIdIndex, targetId.getTag(), targetIdstr);
        FolderEntry newtargetId = new FolderEntry(targetIdIndex, sourceId.getTag(), sourceIdstr);

        fsource.setIndex(targetIdIndex);
        ftarget.setIndex(sourceIdIndex);

        getDBCtrl().updateRecentPlayInfo(newsourceId);
        getDBCtrl().updateRecentPlayInfo(newtargetId);
    }

    /**
     * Same content swap as swapRecentPlayItem, but a ShortcutEntry is built from an index and a
     * string only, with no tag.
     */
    private void swapRecentVisitedItem(FileItem fsource, FileItem ftarget) throws JSONException {
        ShortcutEntry sourceId = getDBCtrl().getRecentVisitedInfo(fsource.getIndex());
        ShortcutEntry targetId = getDBCtrl().getRecentVisitedInfo(ftarget.getIndex());

        int sourceIdIndex = sourceId.getIndex();
        String sourceIdstr = sourceId.toString();

        int targetIdIndex = targetId.getIndex();
        String targetIdstr = targetId.toString();

        ShortcutEntry newsourceId = new ShortcutEntry(sourceIdIndex, targetIdstr);
        ShortcutEntry newtargetId = new ShortcutEntry(targetIdIndex, sourceIdstr);

        fsource.setIndex(targetIdIndex);
        ftarget.setIndex(sourceIdIndex);

        getDBCtrl().updateRecentVisited(newsourceId);
        getDBCtrl().updateRecentVisited(newtargetId);
    }

    @Override
    protected FileListFragment createListFragemt(String type, String title, String param) {
        // Child fragments keep this fragment's layout and tag; the caller supplies type, title and
        // parameter.
        return new PlaylistFragmentV2(getLayoutId(), getTagId(), type, title, param);
    }

    /**
     * The menu item's action view is the long-pressed row set in onCreateContextMenu, and that
     * row's Integer tag is the adapter position. hasChildView ignores menus raised from other
     * lists. Both paths end in super.onContextItemSelected, so base-class handling runs for every
     * item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.logError(TAG3, "onContextItemSelected");
        View view = item.getActionView();
        if (view!=null && hasChildView(netListView,view) == true) {
            Integer tag = (Integer) view.getTag();
            int itemID = item.getItemId();
            FileItem fileItem = ((FileListAdapter) netListView.getRecyclerAdapter()).getItem(tag);
            // Edit applies only to direct URL items. The list reloads when the dialog is
            // dismissed, whether or not anything was saved.
            if (itemID == R.id.edit) {
                if (fileItem.getType() == FileItem.FOLDER_DIRECT_URL_TYPE) {
                    Dialog dialog = new DirectUrlDialog(getContext(), fileItem.getIndex(), fileItem.getUrl(), fileItem.getName(), getDBCtrl());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            reload();
                        }
                    });
                    dialog.show();
                }
            } else if (itemID == R.id.rename) {
                // The old name is captured before the dialog opens, because a Local rename
                // replaces the last occurrence of it within the path.
                final String oldName = fileItem.getName();
                final RenameDialog renameDialog = RenameDialog.create(getFragmentActivity(), ((fileItem)).getName());
                renameDialog.setListener(new RenameDialog.RenameListener(){
                    @Override
                    public void onRenamed(RenameDialog dialog, String newName) {
                        // An empty name skips every update, but the list is still refreshed and
                        // the dialog dismissed.
                        if (newName.length()>0)
                        {
                            // The type is matched here without regard to case, so "Bookmark" and
                            // "bookmark" both reach this branch.
                            if (getType().equalsIgnoreCase("Bookmark")) {
                                // With no stored bookmark for this index, nothing changes, not
                                // even the on-screen name.
                                Playlist playlist = getDBCtrl().getBookmarkInfo(fileItem.getIndex());
                                if (playlist != null) {
                                    fileItem.setName(newName);

                                    // Inside a playlist, the first entry whose URL matches without
                                    // regard to case is renamed, and the whole playlist is saved.
                                    // At the root the item is the playlist itself, so only its
                                    // title is stored.
                                    if (isRoot() == false) {
                                        for (FileItem fileItem1 : playlist.getItems()) {
                                            if (fileItem1.getUrl().equalsIgnoreCase(fileItem.getUrl()) == true) {
                                                fileItem1.setName(newName);
                                                break;
                                            }
                                        }
                                        DatabaseController.getInstance(getContext()).updateBookmark(playlist);
                                    }
                                    else
                                    {
                                        getDBCtrl().updateBookmarkTitle(fileItem.getIndex(), newName);
                                    }
                                }
                            }
                            else if (getType().equalsIgnoreCase("RecentPlayList")) {
                                // The on-screen name is set before the lookup, so it changes even
                                // when no stored record is found.
                                fileItem.setName(newName);

                                FolderEntry recentPlayInfo = getDBCtrl().getRecentPlayInfo(fileItem.getIndex());
                                if (recentPlayInfo != null) {
                                    recentPlayInfo.setName(newName);
                                    getDBCtrl().updateRecentPlayInfo(recentPlayInfo);
                                }
                            }
                            else if (getType().equalsIgnoreCase("RecentlyVisitedList")) {
                                fileItem.setName(newName);

                                // Same pattern as the recent-play branch, using the shortcut
                                // record for this index.
                                ShortcutEntry recentPlayInfo = getDBCtrl().getRecentVisitedInfo(fileItem.getIndex());
                                if (recentPlayInfo != null) {
                                    recentPlayInfo.setName(newName);
                                    getDBCtrl().updateRecentVisited(recentPlayInfo);
                                }
                            }
                            else if (getType().equalsIgnoreCase("Local")) {
                                try {
                                    // Removes the file scheme to get a filesystem path.
                                    // replaceLast then swaps the last occurrence of the old name,
                                    // so renaming "a.mp3" in /m/a/a.mp3 to "b.mp3" gives
                                    // /m/a/b.mp3.
                                    String path = fileItem.getUrl().replace("file://", "");

                                    String newPath = Util.replaceLast(path, oldName, newName);

                                    File oldFile = new File(path);
                                    File newFile = new File(newPath);
                                    // The item's name and URL change only if the old file exists
                                    // and the rename succeeds. Otherwise the list keeps the old values.
                                    if (oldFile.exists() == true) {
                                        if (oldFile.renameTo(newFile)) {
                                            fileItem.setName(newName);
                                            fileItem.setUrl("file://" + newPath);
                                        }
                                    }

                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                    // Any failure, such as a missing path, is logged and shown to
                                    // the user in an alert.
                                    Util.showAlert(getFragmentActivity(), e.getMessage());
                                }
                            }
                        }

                        // Runs after every outcome, so the list always reflects whatever name the
                        // item now holds.
                        refresh(false);

                        dialog.dismiss();
                    }
                });
                renameDialog.show();
            }

            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The base class builds its part first; in edit mode nothing is added.
        super.onCreateContextMenu(menu, v, menuInfo);

        // No context menu in edit mode
        if (isEditMode() == true)
            return;

        // The row's tag is its adapter position, the same value onContextItemSelected reads back
        // later.
        Integer tag = (Integer)v.getTag();
        FileItem fileItem = ((FileListAdapter) netListView.getRecyclerAdapter()).getItem(tag);
        menu.setHeaderTitle(fileItem.getName());

        MenuInflater menuInflater = getFragmentActivity().getMenuInflater();

        Logger.logError(TAG3, "onCreateContextMenu : " + getType());
        Logger.logError(TAG3, "onCreateContextMenu : " + isRoot() + " " + fileItem.getType() + " " + fileItem.toJsonString());
        // The full menu is inflated and then trimmed by item type. Move and edit are hidden first,
        // and edit comes back only for direct URLs.
        menuInflater.inflate(R.menu.playlist_context_menu, menu);

        if (menu.findItem(R.id.move) != null)
            menu.findItem(R.id.move).setVisible(false);

        if (menu.findItem(R.id.edit) != null)
            menu.findItem(R.id.edit).setVisible(false);

        // For this item type at the root, select, rename and download are hidden.
        if (fileItem.getType() == 720896)
        {
            if (isRoot() == true) {
                if (menu.findItem(R.id.select) != null) {
                    menu.findItem(R.id.select).setVisible(false);
                }

                if (menu.findItem(R.id.rename) != null) {
                    menu.findItem(R.id.rename).setVisible(false);
                }

                if (menu.findItem(R.id.download) != null) {
                    menu.findItem(R.id.download).setVisible(false);
                }
            }
        }
        else if (fileItem.getType() == 983040) {
            if (isRoot() == true) {
                if (menu.findItem(R.id.select) != null) {
                    menu.findItem(R.id.select).setVisible(false);
                }

                if (menu.findItem(R.id.rename) != null) {
                    menu.findItem(R.id.rename).setVisible(false);
                }

                if (menu.findItem(R.id.delete) != null) {
                    menu.findItem(R.id.delete).setVisible(false);
                }
                if (menu.findItem(R.id.download) != null) {
                    menu.findItem(R.id.download).setVisible(false);
                }
            }
        }
        else if (fileItem.getType() == FileItem.FOLDER_DIRECT_URL_TYPE) {
            // Direct URL does not support rename
            if (menu.findItem(R.id.rename) != null)
                menu.findItem(R.id.rename).setVisible(false);

            // The only branch that makes edit visible, which onContextItemSelected handles through
            // the direct URL dialog.
            if (menu.findItem(R.id.edit) != null) {
                menu.findItem(R.id.edit).setVisible(true);
            }

            // Direct URL does not support lock folder
            if (menu.findItem(R.id.lock_folder) != null) {
                menu.findItem(R.id.lock_folder).setVisible(false);
            }
        }
        else if (fileItem.getType() == 589824 ||
                fileItem.getType() == FileItem.FOLDER_REMOTE_ITEM_TYPE) {
            if (isRoot() == true) {
                if (menu.findItem(R.id.select) != null) {
                    menu.findItem(R.id.select).setVisible(false);
                }

                if (menu.findItem(R.id.download) != null) {
                    menu.findItem(R.id.download).setVisible(false);
                }

                if (fileItem.getIndex() == 1) {
                    if (menu.findItem(R.id.rename) != null) {
                        menu.findItem(R.id.rename).setVisible(false);
                    }

                    if (menu.findItem(R.id.delete) != null) {
                        menu.findItem(R.id.delete).setVisible(false);
                    }
                }
            }
        }
        else if (fileItem.getType() == 851968) {
            if (menu.findItem(R.id.select) != null) {
                menu.findItem(R.id.select).setVisible(false);
            }

            if (menu.findItem(R.id.rename) != null) {
                menu.findItem(R.id.rename).setVisible(false);
            }

            if (menu.findItem(R.id.download) != null) {
                menu.findItem(R.id.download).setVisible(false);
            }
        }
        else if (getType().equalsIgnoreCase("Local")) {
            if (FileItem.isDirectory(fileItem.getType()) == false) {
                if (menu.findItem(R.id.lock_folder) != null) {
                    menu.findItem(R.id.lock_folder).setVisible(false);
                }

                if (menu.findItem(R.id.download) != null) {
                    menu.findItem(R.id.download).setVisible(false);
                }
            }
        }
        else {
            if (menu.findItem(R.id.rename) != null) {
                menu.findItem(R.id.rename).setVisible(false);
            }

            if (menu.findItem(R.id.lock_folder) != null) {
                menu.findItem(R.id.lock_folder).setVisible(false);
            }
            if (menu.findItem(R.id.download) != null) {
                menu.findItem(R.id.download).setVisible(false);
            }
            if (fileItem.getUrl().startsWith("file://") == false) {
                menu.findItem(R.id.download).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.download).setVisible(false);
            }
        }

        // The lock item's label follows the stored folder config: a locked folder shows the unlock
        // label, and a missing or unlocked config shows the lock label.
        FileConfig fileConfig = getDBCtrl().getFolderInfo(fileItem.getUrl());
        if (fileConfig != null && fileConfig.isLocked() == true) {
            menu.findItem(R.id.lock_folder).setTitle(getResources().getString(R.string.unlock));
        } else {
            menu.findItem(R.id.lock_folder).setTitle(getResources().getString(R.string.lock));
        }

        // Set the view for the context menu.
        int contextMenuItemCount = menu.size();
        // onContextItemSelected reads this view's tag back to find the item, and hasChildView uses
        // it to tell this list's menu from others.
        for (int i = 0; i < contextMenuItemCount; i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setActionView(v);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // With no type, nothing is inflated and the base class is not called.
        if (getType() == null)
            return;

        if (isEditMode() == false) {
            Logger.logError(TAG3, "onCreateOptionsMenu : " + getType());

            // Types are matched without regard to case. Both recent lists share one menu,
            // directurl has its own, the root gets the playlist menu, and deeper levels get the
            // main menu with items trimmed.
            if (getType().equalsIgnoreCase("recentPlayList") || getType().equalsIgnoreCase("recentlyVisitedList")) {
                menuInflater.inflate(R.menu.recent_play_menu, menu);
            } else if (getType().equalsIgnoreCase("directurl")) {
                menuInflater.inflate(R.menu.direct_url_menu, menu);
            } else {
                if (isRoot())
                    menuInflater.inflate(R.menu.playlist_menu, menu);
                else {
                    menuInflater.inflate(R.menu.main_menu, menu);

                    MenuItem menuReload = menu.findItem(R.id.menu_reload);
                    if (menuReload != null) {
                        menuReload.setVisible(false);
                    }

                    MenuItem menuNewFolder = menu.findItem(R.id.menu_new_folder);
                    if (menuNewFolder != null) {
                        menuNewFolder.setVisible(false);
                    }

                    // Hidden by default. It shows only at depth 3 or more when the folder has a
                    // non-empty play path, so at depth 2 it stays hidden.
                    MenuItem menuRecentPlay = menu.findItem(R.id.menu_recent_folder_play);
                    if (menuRecentPlay != null) {
                        menuRecentPlay.setVisible(false);

                        if (getStackCount() >= MAX_UI_ITEM_COUNT) {
                            FileConfig fileConfig = getFolderInfo();
                            if (fileConfig != null && fileConfig.getPlayPath() != null && fileConfig.getPlayPath().length() > 0) {
                                menuRecentPlay.setVisible(true);
                            }
                        }
                    }

                    // This branch runs only when isRoot() returned false, so the search item ends
                    // up visible.
                    MenuItem menuSearch = menu.findItem(R.id.action_search);
                    if (menuSearch != null) {
                        if (isRoot() == false) {
                            menuSearch.setVisible(true);
                        } else {
                            menuSearch.setVisible(false);
                        }
                    }
                }
            }
        }
        else  {
            // Edit mode replaces every other menu with the edit menu.
            menuInflater.inflate(R.menu.edit_mode_menu, menu);
        }
        // The base class adds its items after the type-specific menu on every path except a null
        // type.
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the value is in place when the base class builds the
        // list. Depth 3 or more turns it on.
        if (getStackCount() >= MAX_UI_ITEM_COUNT) {
            setUseRecentPlayInfoHighlight(true);
        }
        else {
            setUseRecentPlayInfoHighlight(false);
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (isRoot()) {
            // Only the root plays shortcut broadcasts, using the extras fileName, playListPath,
            // playPath and fileType, which defaults to 0.
            shortcutReceiver = new BroadCastReceiverEx();
            shortcutReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String title = intent.getStringExtra("fileName");
                    String path = intent.getStringExtra("playListPath");
                    String url = intent.getStringExtra("playPath");
                    int type = intent.getIntExtra("fileType", 0);

                    doPlay(title, path, url, type);
                }
            });

            IntentFilter intentFilter = new IntentFilter("com.peldavo.nplayer.action.shortcut_play");
            // From API 33 the flag form of registerReceiver is used, and RECEIVER_NOT_EXPORTED
            // keeps out broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getFragmentActivity().registerReceiver(shortcutReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getFragmentActivity().registerReceiver(shortcutReceiver, intentFilter);
            }
        }
        else
        {
            Logger.logError(TAG3, "onCreateView getStackCount : " + getStackCount());
            // Reordering is enabled only below the root at depth 2 or less. The root and deeper
            // levels fall through and are disabled.
            if (getStackCount() <= 2) {
                setReorderItemEnabled(true);
                return view;
            }
        }
        setReorderItemEnabled(false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; non-root instances have nothing to
        // unregister. Clearing the field stops a second call from unregistering twice.
        if (shortcutReceiver != null) {
            getFragmentActivity().unregisterReceiver(shortcutReceiver);
            shortcutReceiver = null;
        }
    }

    @Override
    protected boolean onItem(ItemSource itemSource, FileItem item) {
        // Types are compared by exact case here. directurl and both recent lists return false
        // without consulting the base class.
        String type = itemSource.getType();
        if (type.equals("directurl")) {
            return false;
        }
        else if (type.equals("recentPlayList"))
        {
            return false;
        }
        else if (type.equals("recentlyVisitedList"))
        {
            return false;
        }

        return super.onItem(itemSource, item);
    }

    @Override
    public void onItemClick(int position, View view) {
        FileListAdapter playlistAdapterEx = (FileListAdapter) netListView.getRecyclerAdapter();
        FileItem fileItem = playlistAdapterEx.getItem(position);
        String url = fileItem.getUrl();
        int type = fileItem.getType();
        String itemType = getType();
        if (type == FileItem.FOLDER_VIDEO_TYPE || type == FileItem.FOLDER_AUDIO_TYPE || type == FileItem.FOLDER_SUBTITLE_TYPE) {
            String path = "";
            // For bookmarks the item's stored folderPath is used, unless this fragment has folder
            // info, whose path then takes over.
            if (itemType.equals("bookmark")) {
                path = fileItem.getStringOr("folderPath", "");
                if (getFolderInfo() != null)
                {
                    path = getFolderInfo().getPath();
                }

                doPlay(fileItem.getName(), path, url, type);
                return;
            } else if (itemType.equals("recentPlayList")) {
                // Recent-play items carry their own folderPath and use no fragment folder info.
                path = fileItem.getStringOr("folderPath", "");
                doPlay(fileItem.getName(), path, url, type);
                return;
            }
        } else if (type == FileItem.FOLDER_DIRECT_URL_TYPE) {
            // Direct URLs whose file name ends in pls, cue or m3u, in any case such as "list.M3U",
            // open as playlists. Other direct URLs fall to the base class.
            String fileName = Util.getFileName(url);
            if (fileName != null && fileName.length() > 0) {
                String ext = Util.getFileExtenstion(fileName);
                if (ext != null) {
                    if (ext.equalsIgnoreCase("pls") || ext.equalsIgnoreCase("cue") || ext.equalsIgnoreCase("m3u")) {
                        doPlaylistURL(url);
                        return;
                    }
                }
            }
        }
        // Reached by media in other list types, by subtitles without a matching list type, and by
        // every other item type.
        super.onItemClick(position, view);
    }

    @Override
    public void onItemDismiss(int position) {
        Logger.logError(TAG3, "onItemDismiss : " + getType() + " " + position);
        "recentPlayList".compareTo(getType());
    }

    /**
     * Moves an item one adjacent swap at a time. Going from 1 to 4 swaps (1,2), (2,3) and (3,4),
     * so the moved item ends at 4 and the others shift up by one. Each swap also updates storage,
     * and the adapter is told once with the original positions. The root never reorders.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (isRoot()) {
            return false;
        }
        FileListAdapter playlistAdapterEx = (FileListAdapter) netListView.getRecyclerAdapter();
        List<FileItem> items = playlistAdapterEx.getItems();
        Logger.logError(TAG3, "onItemMove : " + fromPosition + " " + toPosition + " " + getType());

        if ("recentPlayList".compareTo(getType()) == 0) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i + 1);
                    // A failed swap in storage is only logged. The on-screen swap still happens so
                    // the drag continues.
                    try {
                        swapRecentPlayItem(fa, fb);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i - 1);
                    try {
                        swapRecentPlayItem(fa, fb);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    Collections.swap(items, i, i - 1);
                }
            }
            playlistAdapterEx.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        else if ("recentlyVisitedList".compareTo(getType()) == 0) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i + 1);
                    try {
                        swapRecentVisitedItem(fa, fb);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i - 1);
                    try {
                        swapRecentVisitedItem(fa, fb);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    Collections.swap(items, i, i - 1);
                }
            }
            playlistAdapterEx.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        else if ("directurl".compareTo(getType()) == 0) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i + 1);
                    // Unlike the recent lists, this call has no try block, so any exception leaves
                    // this method.
                    swapDirectUrlItem(fa, fb);
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i - 1);
                    swapDirectUrlItem(fa, fb);
                    Collections.swap(items, i, i - 1);
                }
            }
            playlistAdapterEx.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        else if ("bookmark".compareTo(getType()) == 0) {
            // Bookmark swaps touch only the in-memory list. The stored order is written once,
            // after all swaps.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i + 1);
                    Logger.logError(TAG3, "onItemMove Bookmark : " + fb.getIndex() + " " + fa.getIndex());
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    FileItem fa = items.get(i);
                    FileItem fb = items.get(i - 1);
                    Collections.swap(items, i, i - 1);
                    Logger.logError(TAG3, "onItemMove Bookmark : " + fb.getIndex() + " " + fa.getIndex());
                }
            }
            // The playlist is looked up by the index of the item now at fromPosition. Its items
            // are replaced with the adapter list in its new order and saved.
            FileItem fa = items.get(fromPosition);
            Playlist playlist = getDBCtrl().getBookmarkInfo(fa.getIndex());
            playlist.setItems(items);
            getDBCtrl().updateBookmark(playlist);
            playlistAdapterEx.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        // Any other type refuses the move.
        return false;
    }

    @Override
    public void onItemMoveEnded() {
        // Clears any selection left after a drag finishes.
        selectAll(false);
    }

    @Override
    public void onItemViewStyleChanged(int viewStyle) {
        // Root instances keep their own view style; only deeper levels pass the change to the base
        // class.
        if (isRoot() == false) {
            super.onItemViewStyleChanged(viewStyle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Nothing is handled while the fragment is detached or the list is disabled, and the base
        // class is not called in those cases.
        if (getFragmentActivity() == null || !isAdded())
            return false;

        if (netListView!=null && netListView.isEnabled() == false)
        {
            return false;
        }

        // A non-empty name inserts a bookmark of kind "playlist" and reloads. An empty name only
        // shows an alert, and nothing is inserted.
        if (id == R.id.menu_add_playlist) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
            builder.setTitle(getResources().getString(R.string.new_playlist));
            builder.setMessage(getResources().getString(R.string.enter_name_this_playlist));
            final EditText input = new EditText(getFragmentActivity());
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = input.getText().toString();
                    if (value.length() > 0) {
                        getDBCtrl().insertBookmark(value, "playlist", null);
                        reload();
                    } else {
                        Util.showAlert(getContext(), getResources().getString(R.string.enter_name_this_playlist));
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else if (id == R.id.menu_add_direct_url) {
            Dialog dialog;
            // From Lollipop onward the dialog uses the Material alert theme; older versions use
            // the default constructor.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                dialog = new DirectUrlDialog(getContext(), android.R.style.Theme_Material_Dialog_Alert, getDBCtrl());
            } else {
                dialog = new DirectUrlDialog(getContext(), getDBCtrl());
            }
            // Reloads on any dismissal, saved or cancelled, so a newly added URL appears.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    reload();
                }
            });
            dialog.show();
        }

        // The base class is called for every id, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logError(TAG3, "onResume : " + isRequestFileList());
        String flav = getString(R.string.pro);

        if ("pro".equals(flav) == true) {
            getFragmentActivity().getApplication();
        } else {
            "pro".equals(getString(R.string.eduplayer));
        }

        // reload(false) runs only when isRequestFileList() is false.
        if (isRequestFileList() == false) {
            Logger.logError(TAG3, "reload");
            reload(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
