/*
 * Lists recently played entries from the database on a background AsyncTask, and removes them by
 * index in a Runnable posted to the constructing thread's looper. The task field keeps the latest
 * enumeration so that cancel can stop it. onSetup, onComplete and onTearDown run on the UI thread,
 * but each onItem is called directly from the worker thread.
 */
package com.peldavo.nplayer.browse;

import android.os.AsyncTask;
import android.os.Handler;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FolderEntry;
import com.peldavo.nplayer.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentPlayListSource extends ItemSource
{
    private DatabaseController database;
    private RecentPlayListTask task;
    private Handler handler;

    public RecentPlayListSource(DatabaseController database)
    {
        this.database = database;
        handler = new Handler();
    }

    @Override
    public void cancel()
    {
        if(task != null)
        {
            // cancel(false) does not interrupt the worker; the loop checks isCancelled between
            // entries. A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
            // onComplete and onTearDown are never delivered.
            task.cancel(false);
            task = null;
        }
    }

    @Override
    public void setRetOnMessageHandler(boolean on)
    {
        // do nothing
    }

    @Override
    public void enumerate(String filter, EnumerateListener listener)
    {
        // Replaces the stored reference, so cancel reaches only the newest task.
        task = new RecentPlayListTask(filter, listener);
        task.execute();
    }

    @Override
    public String getType()
    {
        return "recentPlayList";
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
                    listener.onSetup(RecentPlayListSource.this);

                // Deletes every given index without checking that it exists and reports onItem for
                // each one.
                for(FileItem item : items)
                {
                    database.deleteRecentPlay(item.getIndex());
                    if(listener != null)
                        listener.onItem(RecentPlayListSource.this, item.toJsonString());
                }

                if(listener != null)
                    listener.onComplete(RecentPlayListSource.this);
                if(listener != null)
                    listener.onTearDown(RecentPlayListSource.this);
            }
        });
    }

    private class RecentPlayListTask extends AsyncTask<Void, Void, Void>
    {
        private EnumerateListener listener;

        private RecentPlayListTask(String filter, EnumerateListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if(database != null)
            {
                ArrayList<FolderEntry> recentPlayInfos = database.getRecentPlayInfos();
                if(recentPlayInfos != null)
                {
                    int count = recentPlayInfos.size();
                    for (int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                            break;

                        try
                        {
                            JSONObject jsonItem = new JSONObject();

                            FolderEntry item = recentPlayInfos.get(i);

                            String url = item.getTag();
                            String name = item.getName();
                            int type = item.getType();
                            String folderPath = item.getFolderPath();

                            jsonItem.put("index", item.getIndex());
                            jsonItem.put("name", name);
                            jsonItem.put("URL", url);
                            jsonItem.put("type", type);
                            jsonItem.put("folderPath", folderPath);

                            // Writes each entry's index and name to the error log.
                            Logger.logError(RecentPlayListSource.class.getSimpleName(), "X.Y.Z. item "+item.getIndex()+" ["+item.getName()+"]");

                            if(listener != null)
                                listener.onItem(RecentPlayListSource.this, jsonItem.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            if(listener != null)
            {
                listener.onComplete(RecentPlayListSource.this);
                listener.onTearDown(RecentPlayListSource.this);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(listener != null)
                listener.onSetup(RecentPlayListSource.this);
        }
    }
}
