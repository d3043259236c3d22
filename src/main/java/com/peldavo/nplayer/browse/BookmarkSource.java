package com.peldavo.nplayer.browse;

import android.content.Context;
import android.os.Handler;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.Playlist;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSource extends ItemSource {

    private Context                     context;
    private Handler                     handler;
    private DatabaseController          database;
    private boolean                     playlistMode = false;


    public BookmarkSource(Context context, DatabaseController database) {
        this.context = context;
        handler = new Handler();
        this.database = database;
    }
    @Override
    public String getType() {
        return "bookmark";
    }

    @Override
    public void enumerate(String url, final EnumerateListener listener) {
        playlistMode = url.indexOf("playlist://")==0;
        final boolean listPlaylistMode = playlistMode;

        url = url.replaceAll("playlist://", "");
        url = url.replaceAll("bookmark://", "");
        if (url.length() > 0) {
            final int folderIndex = Integer.valueOf(url);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onSetup(BookmarkSource.this);

                    Playlist playlist = database.getBookmarkInfo(folderIndex);
                    if (playlist != null) {
                        for (FileItem item : playlist.getItems()) {
                            // Each item is stamped with its bookmark's index so that remove can
                            // load that bookmark again from the item alone.
                            item.setIndex(folderIndex);
                            listener.onItem(BookmarkSource.this, item.toJsonString());
                        }
                    }
                    if (listener != null) listener.onComplete(BookmarkSource.this);
                    if (listener != null) listener.onTearDown(BookmarkSource.this);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onSetup(BookmarkSource.this);

                    if (listPlaylistMode) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("index", 1);
                            jsonObject.put("type", 589824);
                            jsonObject.put("name", context.getString(R.string.favorites));
                            jsonObject.put("URL", String.format("bookmark://1"));
                            listener.onItem(BookmarkSource.this, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("index", 1);
                                jsonObject.put("type", 589824);
                                jsonObject.put("name", context.getString(R.string.favorites));
                                jsonObject.put("URL", String.format("bookmark://1"));
                                listener.onItem(BookmarkSource.this, jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The direct URL entry uses index -1, like the recent lists, so remove
                            // never treats it as a bookmark.
                            if (AppSettings.isShowDirectUrl(context)) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("index", -1);
                                    jsonObject.put("type", 983040);
                                    jsonObject.put("name", context.getString(R.string.direct_url));
                                    jsonObject.put("URL", String.format("directurl://"));
                                    listener.onItem(BookmarkSource.this, jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Both recent lists use index -1, which remove relies on to clear them
                            // instead of deleting a bookmark.
                            if (AppSettings.isShowRecentPlaylist(context)) {
                                {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("index", -1);
                                        jsonObject.put("type", 851968);
                                        jsonObject.put("name", context.getString(R.string.recently_visited));
                                        jsonObject.put("URL", String.format("recentlyVisitedList://"));
                                        listener.onItem(BookmarkSource.this, jsonObject.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("index", -1);
                                        jsonObject.put("type", 720896);
                                        jsonObject.put("name", context.getString(R.string.recent_play_list));
                                        jsonObject.put("URL", String.format("recentPlayList://"));
                                        listener.onItem(BookmarkSource.this, jsonObject.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                        ArrayList<Playlist> foders = database.getBookmarkInfos();
                        if (foders != null) {
                            for (Playlist folder : foders) {
                                if (listener != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("index", folder.getIndex());
                                        jsonObject.put("type", 1900544);
                                        jsonObject.put("name", folder.getName());
                                        jsonObject.put("URL", String.format("bookmark://%d", folder.getIndex()));
                                        Logger.logError(BookmarkSource.class.getSimpleName(), "onItem : " + folder.getIndex() + " " + folder.getName());

                                        listener.onItem(BookmarkSource.this, jsonObject.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    if (listener != null) listener.onComplete(BookmarkSource.this);
                    if (listener != null) listener.onTearDown(BookmarkSource.this);
                }
            });
        }
    }

    @Override
    public void setRetOnMessageHandler(boolean retOnMessageHandler) {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void remove(final FileItem[] items, final RemoveListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSetup(BookmarkSource.this);

                // Holds the bookmark whose items are removed. Only the first item that reaches the
                // last branch chooses it, by its index, so items from several bookmarks in one
                // call are all matched against that one bookmark.
                Playlist fc = null;
                for (FileItem item : items) {
                    if (item.getIndex() == -1 && item.getUrl().startsWith("recentPlayList://")) {
                        database.clearRecentPlayList();
                    } else if (item.getIndex() == -1 && item.getUrl().startsWith("recentlyVisitedList://")) {
                        database.clearRecentVisited();
                    } else if (item.getIndex() != -1 && item.getUrl().toLowerCase().startsWith("bookmark://")) {
                        database.deleteBookmark(item.getIndex());
                        if (listener != null) listener.onItem(BookmarkSource.this, item.toJsonString());
                    } else {
                        if (fc == null) {
                            fc = database.getBookmarkInfo(item.getIndex());
                        }
                    }
                }

                if (fc != null) {
                    ArrayList<FileItem> newFileInfos = new ArrayList<FileItem>();
                    List<FileItem> fileInfos = fc.getItems();
                    // Every selected item, whatever branch it took above, is compared by URL
                    // against the bookmark's items.
                    ArrayList<FileItem> delFileInfos = new ArrayList<FileItem>(Arrays.asList(items));

                    int size = fileInfos.size();
                    // Keeps order: for bookmark items a, b, c and a selection holding b, b is
                    // reported and a, c are written back.
                    for (int i = 0 ; i < size; i++) {
                        boolean deleted = false;
                        FileItem fn = fileInfos.get(i);
                        for (FileItem dn : delFileInfos) {
                            // An item matching several selected URLs is reported once per match
                            // but dropped only once.
                            if (fn.getUrl().equals(dn.getUrl())) {
                                if (listener != null) listener.onItem(BookmarkSource.this, fn.toJsonString());
                                deleted = true;
                            }
                        }
                        if (!deleted) {
                            newFileInfos.add(fn);
                        }
                    }

                    fc.setItems(newFileInfos);
                    // The filtered list is saved through DatabaseController.getInstance rather
                    // than the database passed to the constructor.
                    DatabaseController.getInstance(context).updateBookmark(fc);
                }

                if (listener != null) listener.onComplete(BookmarkSource.this);
                if (listener != null) listener.onTearDown(BookmarkSource.this);
            }
        });
    }
}
