/*
 * Lists saved server configurations from the database as browse entries and deletes them by index.
 * Both operations run in full inside one Runnable posted to a Handler on the constructing thread's
 * looper, so callbacks always arrive after enumerate or remove has returned. cancel and
 * setRetOnMessageHandler do nothing, so posted work cannot be stopped.
 */
package com.peldavo.nplayer.browse;

import android.content.Context;
import android.os.Handler;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ServerConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetServerSource extends ItemSource
{
    /**
     * new Handler() binds to the looper of the constructing thread, so this source must be created
     * on a thread that has one.
     */
    private Handler handler = new Handler();
    private DatabaseController database;

    public NetServerSource(Context context, DatabaseController database)
    {
        this.database = database;
    }

    @Override
    public void cancel() { }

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
                    listener.onSetup(NetServerSource.this);

                ArrayList<ServerConfig> serverInfos = database.getServerInfos();

                if(serverInfos != null)
                {
                    for (ServerConfig serverInfo : serverInfos)
                    {
                        try
                        {
                            JSONObject jsonItem = new JSONObject();

                            jsonItem.put("type", serverInfo.getType());

                            long index = serverInfo.getIndex();
                            String address = serverInfo.getAddress();
                            String name = serverInfo.getTitle();
                            String user = serverInfo.getUser();
                            String url = serverInfo.buildUrl();
                            jsonItem.put("URL", url);

                            jsonItem.put("index", index);
                            if (name != null && name.length() > 0)
                            {
                                jsonItem.put("name", name);
                            } else
                            {
                                int URLTypePos = address.indexOf("://");
                                if (URLTypePos != -1)
                                    address = address.substring(URLTypePos + 3);
                                if (user.length() > 0)
                                    jsonItem.put("name", user + "@" + address);
                                else
                                    jsonItem.put("name", address);
                            }

                            if (listener != null)
                                listener.onItem(NetServerSource.this, jsonItem.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(listener != null)
                    listener.onComplete(NetServerSource.this);
                if(listener != null)
                    listener.onTearDown(NetServerSource.this);
            }
        });
    }

    @Override
    public String getType()
    {
        return "netserver";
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
                    listener.onSetup(NetServerSource.this);

                for(FileItem item : items)
                {
                    int index = item.getIndex();
                    ServerConfig serverInfo = database.getServerInfo(index);
                    // Indices with no stored server are skipped without a callback, so onItem only
                    // reports entries that were actually deleted.
                    if(serverInfo != null)
                    {
                        database.deleteServerInfo(serverInfo.getIndex());
                        if(listener != null)
                            listener.onItem(NetServerSource.this, item.toJsonString());
                    }
                }

                if(listener != null)
                    listener.onComplete(NetServerSource.this);
                if(listener != null)
                    listener.onTearDown(NetServerSource.this);
            }
        });
    }
}
