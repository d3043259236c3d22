/*
 * Lists recently visited shortcuts from the database as browse entries and deletes them by index.
 * As in NetServerSource, each operation runs in full inside one Runnable posted to a Handler on
 * the constructing thread's looper, so callbacks always arrive after the call returns. cancel does
 * nothing, so posted work cannot be stopped.
 */
package com.peldavo.nplayer.browse;

import android.os.Handler;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ShortcutEntry;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentVisitedSource extends ItemSource
{
    private DatabaseController database;
    private Handler handler;

    public RecentVisitedSource(DatabaseController database)
    {
        this.database = database;
        // Binds to the looper of the constructing thread, so this source must be created on a
        // thread that has one.
        handler = new Handler();
    }

    @Override
    public void cancel()
    {

    }

    @Override
    public void setRetOnMessageHandler(boolean on)
    {
        // do nothing
    }

    @Override
    public void enumerate(String filter, EnumerateListener listener)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(listener != null)
                    listener.onSetup(RecentVisitedSource.this);

                ArrayList<ShortcutEntry> recentVisitedInfos = database.getRecentVisitedInfos();
                if(recentVisitedInfos != null)
                {
                    int count = recentVisitedInfos.size();

                    for (int i = 0; i < count; i++)
                    {
                        try
                        {
                            JSONObject jsonItem = new JSONObject();

                            String url = recentVisitedInfos.get(i).getUrl();
                            String name = recentVisitedInfos.get(i).getName();
                            // The type is stored as an integer, so FileItem reads it through its
                            // integer fallback and not through parseType.
                            int type = recentVisitedInfos.get(i).getType();

                            jsonItem.put("index", recentVisitedInfos.get(i).getIndex());
                            jsonItem.put("name", name);
                            jsonItem.put("URL", url);
                            jsonItem.put("type", type);

                            if(listener != null)
                                listener.onItem(RecentVisitedSource.this, jsonItem.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                if(listener != null)
                    listener.onComplete(RecentVisitedSource.this);
                if(listener != null)
                    listener.onTearDown(RecentVisitedSource.this);
            }
        });
    }

    @Override
    public String getType()
    {
        return "recentlyVisitedList";
    }

    @Override
    public void remove(final FileItem[] items, final RemoveListener listener)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(listener != null)
                    listener.onSetup(RecentVisitedSource.this);

                for(FileItem item : items)
                {
                    // Deletes every given index without checking that it exists and reports onItem
                    // for each one, even when no row matched.
                    database.deleteRecentVisited(item.getIndex());
                    if(listener != null)
                        listener.onItem(RecentVisitedSource.this, item.toJsonString());
                }

                if(listener != null)
                    listener.onComplete(RecentVisitedSource.this);
                if(listener != null)
                    listener.onTearDown(RecentVisitedSource.this);
            }
        });
    }
}
