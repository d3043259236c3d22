/*
 * Adapts a NetClient to the ItemSource contract for local paths and network URLs. enumerate and
 * remove store their listener in a field and forward each client callback to it, so cancel and
 * release, which clear those fields, stop later callbacks from reaching the caller. Removal of
 * local files on storage that needs DocumentFile access runs in LocalRemoveTask, and every other
 * removal goes through the client. cancel and release also drop the client, so later calls to
 * enumerate, remove or setRetOnMessageHandler find it null.
 */
package com.peldavo.nplayer.browse;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.net.NetClient;
import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.Util;

import java.io.File;

public class NetItemSource extends ItemSource
{
    private NetClient client;
    private String type;

    private EnumerateListener enumerateListener;
    private RemoveListener removeListener;


    private Context context;
    private Handler handler;

    /**
     * Checks prefixes in order on the lower-cased URL, so "https" maps to WebDAV. It returns null
     * when no prefix matches.
     */
    public static String detectProtocol(String url)
    {
        String proto = null;
        if(url.toLowerCase().startsWith("http"))
            proto = "WebDAV";
        else if(url.toLowerCase().startsWith("ftp"))
            proto = "FTP";
        else if(url.toLowerCase().startsWith("sftp"))
            proto = "SFTP";
        else if(url.toLowerCase().startsWith("/"))
            proto = "Local";
        else if(url.toLowerCase().startsWith("file"))
            proto = "Local";
        else if(url.toLowerCase().startsWith("smb"))
            proto = "SMB";
        else if(url.toLowerCase().startsWith("upnp"))
            proto = "UPNP";
        return proto;
    }

    public NetItemSource(Context context, String url)
    {
        String proto = detectProtocol(url);

        // Only file URLs and absolute paths count as Local; an unknown protocol (null) is treated
        // as "net".
        if(proto != null && proto.equalsIgnoreCase("Local"))
            type = "Local";
        else
            type = "net";

        client = new NetClient(url);
        this.context = context;
        // Bound to the main looper, so the posted onItem calls in LocalRemoveTask run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void cancel()
    {
        // Listeners are cleared before the client is cancelled, so any callback that fires during
        // or after the cancel is dropped.
        enumerateListener = null;
        removeListener = null;
        if(client != null)
        {
            client.cancel();
            client = null;
        }
    }

    @Override
    public void setRetOnMessageHandler(boolean on)
    {
        client.setRetOnMessageHandler(on);
    }

    @Override
    public void enumerate(String filter, EnumerateListener listener)
    {
        enumerateListener = listener;
        // Each callback reads enumerateListener again at call time, rather than using the
        // argument, so that cancel can detach it.
        client.enumerate(filter, new NetClient.OnEnumerateListener()
        {
            @Override
            public void onSetup(NetClient client)
            {
                if(enumerateListener != null)
                    enumerateListener.onSetup(NetItemSource.this);
            }

            @Override
            public void onTearDown(NetClient client)
            {
                if(enumerateListener != null)
                    enumerateListener.onTearDown(NetItemSource.this);
            }

            @Override
            public void onError(NetClient client, String URL, int ErrorCode, String ErrorMsg)
            {
                if(enumerateListener != null)
                    enumerateListener.onError(NetItemSource.this, URL, ErrorCode, ErrorMsg);
            }

            @Override
            public void onItem(NetClient client, String json)
            {
                if(enumerateListener != null)
                    enumerateListener.onItem(NetItemSource.this, json);
            }

            @Override
            public void onComplete(NetClient client)
            {
                if(enumerateListener != null)
                    enumerateListener.onComplete(NetItemSource.this);
            }
        });
    }

    @Override
    public String getType()
    {
        if(type != null)
            return type;
        else
            return "net";
    }

    @Override
    public void remove(final FileItem[] items, final RemoveListener listener)
    {

        removeListener = listener;

        // items must be non-null here, because its length is read before the null check below.
        String[] authId = new String[items.length];
        for(int i = 0; i < items.length; i++)
        {
            authId[i] = items[i].getUrl();
        }

        boolean local = false;
        if(items != null && items.length > 0)
        {
            // Only the first item decides the path for the whole batch, and only on API 21 or
            // higher.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                String filePath = Util.urlDecoding(items[0].getUrl(), "UTF-8");
                if(filePath.startsWith("file://"))
                {
                    filePath = filePath.replace("file://", "");
                    File file = new File(filePath);

                    // If the file is missing or not on removable storage, local stays false and the removal
                    // goes through the client.
                    if(file.exists() && FileUtils.requiresDocumentFile(file, context))
                    {
                        // Throws FileOpException straight to the caller, before any listener
                        // callback, when the file needs DocumentFile access but no external card
                        // URI is stored or the document cannot be found.
                        if(AppSettings.getExternalCardUri(context) == null)
                        {
                            // Attempt to remove local file without permission
                            throw new FileUtils.FileOpException();
                        }
                        else
                        {
                            DocumentFile docFile = FileUtils.getDocumentFile(file, file.isDirectory(), context);
                            if(docFile != null)
                            {
                                if(docFile.exists())
                                {
                                    local = true;
                                }
                                else
                                {
                                    throw new FileUtils.FileOpException();
                                }
                            }
                            else
                            {
                                throw new FileUtils.FileOpException();
                            }
                        }
                    }
                }
            }
        }

        if(local)
        {
            // Gets the listener argument directly, not the field, so cancel does not silence this
            // task.
            new LocalRemoveTask(items, listener).execute();
        }
        else
        {
            client.remove(authId, new NetClient.OnRemoveListener()
            {
                @Override
                public void onSetup(NetClient client)
                {
                    if(removeListener != null)
                        removeListener.onSetup(NetItemSource.this);
                }

                @Override
                public void onTearDown(NetClient client)
                {
                    if(removeListener != null)
                        removeListener.onTearDown(NetItemSource.this);
                }

                @Override
                public void onError(NetClient client, String URL, int ErrorCode, String ErrorMsg)
                {
                    if(removeListener != null)
                        removeListener.onError(NetItemSource.this, URL, ErrorCode, ErrorMsg);
                }

                @Override
                public void onItem(NetClient client, String json)
                {
                    if(removeListener != null)
                        removeListener.onItem(NetItemSource.this, json);
                }

                @Override
                public void onComplete(NetClient client)
                {
                    if(removeListener != null)
                        removeListener.onComplete(NetItemSource.this);
                }
            });
        }
    }

    public void release()
    {
        if(client != null)
        {
            client.release();
            client = null;
        }
        enumerateListener = null;
        removeListener = null;
    }

    /**
     * Deletes local files off the main thread. onSetup and the final onComplete and onTearDown
     * come through AsyncTask's UI-thread hooks, and each onItem is posted to the main-thread
     * handler.
     */
    private class LocalRemoveTask extends AsyncTask<Void, Void, Void>
    {
        private FileItem[] items;
        private RemoveListener listener;

        private LocalRemoveTask(FileItem[] items, RemoveListener listener)
        {
            this.items = items;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            for(FileItem item : items)
            {
                String filePath = Util.urlDecoding(item.getUrl(), "UTF-8");
                filePath = filePath.replace("file://", "");
                File file = new File(filePath);

                // A file that is missing or that removeLocalFile fails to delete is skipped
                // without any onError, so only removed items are reported.
                if(file.exists())
                {
                    if(FileUtils.removeLocalFile(file, context))
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(listener != null)
                                    listener.onItem(NetItemSource.this, item.toJsonString());
                            }
                        });
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v)
        {
            if(listener != null)
                listener.onComplete(NetItemSource.this);
            if(listener != null)
                listener.onTearDown(NetItemSource.this);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if(listener != null)
                listener.onSetup(NetItemSource.this);
        }
    }
}
