/*
 * Lists saved direct URLs from the database as JSON items and deletes them by index; both
 * operations run on the Handler made in the constructor and report onSetup first, then onComplete
 * and onTearDown.
 */
package com.peldavo.nplayer.browse;

import android.os.Handler;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.DirectUrlInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectUrlSource extends ItemSource {

    private Handler                     handler;
    private DatabaseController          database;

    public DirectUrlSource(DatabaseController database) {
        this.database = database;
        handler = new Handler();
    }
    @Override
    public String getType() {
        return "directurl";
    }

    @Override
    public void enumerate(String url, final EnumerateListener listener) {
        // The url argument is not read; every call lists all stored direct URLs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSetup(DirectUrlSource.this);

                ArrayList<DirectUrlInfo> directUrlInfos = database.getDirectUrlInfos();
                if (directUrlInfos != null) {
                    for (DirectUrlInfo url : directUrlInfos) {
                        int index = url.getIndex();
                        String name = url.getName();
                        String url_album = url.getUrl();

                        try {
                            JSONObject jsonObject = new JSONObject();
                            // The database index is kept on each item so remove can pass it back
                            // to deleteDirectUrl.
                            jsonObject.put("index", index);
                            jsonObject.put("type", FileItem.FOLDER_DIRECT_URL_TYPE);
                            jsonObject.put("URL", url_album);
                            jsonObject.put("name", name);
                            if (listener != null) listener.onItem(DirectUrlSource.this, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (listener != null) listener.onComplete(DirectUrlSource.this);
                if (listener != null) listener.onTearDown(DirectUrlSource.this);
            }
        });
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
                if (listener != null) listener.onSetup(DirectUrlSource.this);

                for (FileItem item : items) {
                    int remove_index = item.getIndex();
                    database.deleteDirectUrl(remove_index);
                    // One empty string is reported per deleted item, so listeners can count
                    // deletions but get no item details.
                    if (listener != null) listener.onItem(DirectUrlSource.this, "");
                }

                if (listener != null) listener.onComplete(DirectUrlSource.this);
                if (listener != null) listener.onTearDown(DirectUrlSource.this);
            }
        });
    }
}
