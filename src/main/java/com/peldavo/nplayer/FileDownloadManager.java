/*
 * Keeps a download queue, stored through DatabaseController, and runs its items one at a time
 * through FileDownloader. Items sit in pendingList or completedList, split by their order value,
 * which also serves as a status: 1 connected, 2 finished, 3 failed and 5 taken for download,
 * besides the queued and paused values. addDownload and startDownloads pick an item with
 * takeNextDownload and hand it to startDownload. When an item finishes or fails, startDownload's
 * listener moves on to the next eligible item, so the queue drains without further calls. Changes
 * are written back to the database and announced to registered listeners and through the
 * onDownloadInfoChanaged notification, which carries the pending count.
 */
package com.peldavo.nplayer;

import android.content.Context;
import android.os.Handler;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaItem;
import com.peldavo.nplayer.net.FileDownloader;
import com.peldavo.nplayer.net.URLResponse;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.util.ArrayList;

public class FileDownloadManager {

    /**
     * Some of these callbacks are invoked directly on the calling thread and some are posted
     * through handler, depending on the path that fires them.
     */
    public interface DownloadListener2 {
        void onStart();
        void onProgress(MediaItem downloadFile, long totalDownloaded);
        void onError(MediaItem downloadFile, String url, int errorCode, String errorMessage);
        void onStop();
        void onPause();
        void onAdded();
        void onRemoved();
    }

    /**
     * Tracks only the item being handled: OPENING after startDownload, OPENED on connect,
     * DOWNLOADING on data, then COMPLETE or ERROR, and WAIT when the queue stops or is paused.
     */
    public enum DownloadState {
        WAIT,
        OPENING,
        OPENED,
        DOWNLOADING,
        COMPLETE,
        ERROR
    };

    private Context context;
    /**
     * True while an item is being worked on; addDownload and startDownloads check it so that they
     * do not start a second task.
     */
    private boolean downloading = false;
    private MediaItem currentDownload;
    private DownloadState state = DownloadState.WAIT;
    private FileDownloader currentTask;
    private DatabaseController database;

    /**
     * Created without a Looper argument, so posted runnables run on the thread that built this
     * manager.
     */
    private Handler handler = new Handler();

    /**
     * Holds queued, running, paused and failed items; code that scans or edits it synchronizes on
     * the list itself.
     */
    private ArrayList<MediaItem> pendingList;
    private ArrayList<MediaItem> completedList;
    private ArrayList<DownloadListener2> listeners;

    public FileDownloadManager(Context con, DatabaseController db) {
        context = con;
        database = db;

        loadDownloads();
    }

    /**
     * Splits stored rows by order: 2 goes to completedList and every other value to pendingList.
     * The first pending item becomes currentDownload, but nothing starts and downloading stays
     * false until startDownloads or addDownload runs.
     */
    private void loadDownloads() {
        pendingList = new ArrayList<MediaItem>();
        completedList = new ArrayList<MediaItem>();
        listeners = new ArrayList<DownloadListener2>();

        ArrayList<MediaItem> list = database.getDownloadInfos();
        if (list != null) {
            int listSize = list.size();
            for(int i = 0; i < listSize; i++) {
                MediaItem file = list.get(i);
                if(file.getOrder() == 2) {
                    completedList.add(file);
                } else {
                    pendingList.add(file);
                }
            }

            if(pendingList.size() > 0) {
                currentDownload = pendingList.get(0);
            }
        }

        downloading = false;
        NotificationCenter.defaultCenter().postNotification("onDownloadInfoChanaged", pendingList.size());
    }

    /**
     * Rebuilds both lists from the database the same way as loadDownloads, but keeps the
     * registered listeners and leaves currentDownload and downloading as they were.
     */
    public void reloadDownloads() {
        pendingList = new ArrayList<MediaItem>();
        completedList = new ArrayList<MediaItem>();

        ArrayList<MediaItem> list = database.getDownloadInfos();
        if (list != null) {
            int listSize = list.size();
            for(int i = 0; i < listSize; i++) {
                MediaItem file = list.get(i);
                if(file.getOrder() == 2) {
                    completedList.add(file);
                } else {
                    pendingList.add(file);
                }
            }
        }
    }

    /**
     * Builds the final path from the non-empty parts, and a temporary path that adds
     * Util.getMD5Hash of the URL and a TMP suffix. For root /music, sub folder album and name
     * a.mp3, the file is saved as /music/album/a.mp3 and downloaded into
     * /music/album/a.mp3.<hash>.TMP. Without a sub folder, the temporary path is
     * /music/a.mp3.<hash>.TMP.
     */
    public void addDownload(String downloadUrl, String rootFolder, String subFolder, String downloadName, long fileLength) {
        String saveName = "" + rootFolder;
        if(subFolder != null && subFolder.length() > 0) {
            saveName += "/" + subFolder;
        }
        if(downloadName != null && downloadName.length() > 0) {
            saveName += "/" + downloadName;
        }
        String tempDownloadPath;
        if(subFolder != null && subFolder.length() > 0) {
            tempDownloadPath = String.format("%s/%s/%s.%s.TMP", rootFolder, subFolder, downloadName, Util.getMD5Hash(downloadUrl));
        } else {
            tempDownloadPath = String.format("%s/%s.%s.TMP", rootFolder, downloadName, Util.getMD5Hash(downloadUrl));
        }

        Logger.logError("FileDownloadManager", "addDownloadFile : ");
        Logger.logError("FileDownloadManager", "\tsavePathName : " + saveName);
        Logger.logError("FileDownloadManager", "\tdownloadPathName : " + tempDownloadPath);

        // A URL matching, ignoring case, the getCategory of an item already in pendingList returns
        // silently, with no listener call or notification.
        int size = 0;
        synchronized (pendingList) {
            int count = pendingList.size();
            for (int i = 0; i < count; i++) {
                MediaItem check = pendingList.get(i);
                if (check.getCategory().equalsIgnoreCase(downloadUrl)) {
                    return;
                }
            }

            MediaItem file = new MediaItem(tempDownloadPath, saveName, fileLength, downloadUrl);
            pendingList.add(file);

            // The value that insertDownload returns becomes the item's index.
            size = database.insertDownload(downloadUrl, tempDownloadPath, saveName, fileLength);
            file.setIndex(size);
        }
        if(listeners != null && listeners.size() > 0) {
            for(DownloadListener2 listener : listeners) {
                listener.onAdded();
            }
        }

        // While a download is running, the new item is only announced and waits its turn.
        // Otherwise the first item with order 0 or 4 is taken and started.
        if(downloading || !hasPendingDownload()) {
            NotificationCenter.defaultCenter().postNotification("onDownloadInfoChanaged", pendingList.size());
            return;
        }

        downloading = true;

        MediaItem currentFile = takeNextDownload();
        startDownload(currentFile);

        if(listeners.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(DownloadListener2 listener : listeners) {
                        listener.onStart();
                    }
                }
            });
        }

        NotificationCenter.defaultCenter().postNotification("onDownloadInfoChanaged", pendingList.size());
    }

    /**
     * Removes the item from both lists and deletes its temporary file, named by getTitle, and its
     * database row.
     */
    public void removeDownload(MediaItem downloadFile) {
        completedList.remove(downloadFile);

        synchronized (pendingList){
            File file = new File(downloadFile.getTitle());
            if(file.exists())
                file.delete();

            pendingList.remove(downloadFile);
        }

        database.deleteDownload(downloadFile);

        if(listeners != null && listeners.size() > 0) {
            for(DownloadListener2 listener : listeners) {
                listener.onRemoved();
            }
        }
        NotificationCenter.defaultCenter().postNotification("onDownloadInfoChanaged", pendingList.size());
    }

    /**
     * Deletes every pending item's temporary file, empties both lists and the database table, and
     * stops the running task; listeners get onStop directly.
     */
    public synchronized void clearAll() {
        completedList.clear();

        synchronized (pendingList){
            int count = pendingList.size();
            for(int i = 0; i < count; i++) {
                MediaItem file = pendingList.get(i);
                File tempFile = new File(file.getTitle());
                if(tempFile.exists())
                    tempFile.delete();
            }
            pendingList.clear();
        }

        if(currentTask != null) {
            // The listener is detached before cancel, so the handlers set in startDownload are no
            // longer registered on the task and cannot move the queue on after it is cleared.
            currentTask.setListener(null);
            currentTask.cancel();
            currentTask = null;
        }
        currentDownload = null;
        database.clearDownloadList();

        downloading = false;
        if(listeners.size() > 0) {
            for(DownloadListener2 listener : listeners) {
                listener.onStop();
            }
        }

        NotificationCenter.defaultCenter().postNotification("onDownloadInfoChanaged", pendingList.size());
    }

    /**
     * Clears completedList and the finished rows (state 2) from the database; pending and failed
     * items stay.
     */
    public synchronized void clearWaiting() {
        completedList.clear();
        database.deleteFailedDownloads();
    }

    public void removeListener(DownloadListener2 listener) {
        Logger.logError("FileDownloadManager", "removeOnNotifyInfoListener");
        listeners.remove(listener);
    }

    /**
     * Resets the item to order 0 and moves it to the end of pendingList. takeNextDownload scans
     * from the front, so earlier eligible items are still taken first. No download starts here,
     * though currentDownload now points at this item.
     */
    public void prioritize(MediaItem downloadFile) {
        synchronized (pendingList){
            pendingList.remove(downloadFile);
            downloadFile.setOrder(0);
            currentDownload = downloadFile;
            database.updateDownloadInfo(downloadFile);
            pendingList.add(downloadFile);
        }
    }

    /**
     * Returns at once while downloading. Otherwise every pending item, including failed ones with
     * order 3, is reset to order 0 and saved, so failed items are retried along with the rest.
     */
    public synchronized void startDownloads() {
        if(downloading)
            return;

        currentDownload = null;
        int pendingSize = pendingList.size();
        for(int i = 0; i < pendingSize; i++) {
            MediaItem file = pendingList.get(i);
            file.setOrder(0);
            database.updateDownloadInfo(file);
        }

        Logger.logError("FileDownloadManager", "start1 : " + hasPendingDownload());
        if(hasPendingDownload()) {
            MediaItem currentFile = takeNextDownload();
            startDownload(currentFile);

            downloading = true;
            if(listeners.size() > 0) {
                for(DownloadListener2 listener : listeners) {
                    listener.onStart();
                }
            }
        } else {
            // With nothing eligible, references are cleared, listeners get onStop and state
            // returns to WAIT.
            currentTask = null;
            currentDownload = null;
            if(listeners.size() > 0) {
                for(DownloadListener2 listener : listeners) {
                    listener.onStop();
                }
            }

            state = DownloadState.WAIT;
        }
    }

    public void addListener(DownloadListener2 listener) {
        Logger.logError("FileDownloadManager", "addOnNotifyInfoListener");
        listeners.add(listener);
    }

    /**
     * Builds a FileDownloader from the item's temporary path, save path, expected length and URL,
     * and records it as currentTask and currentDownload. Its own listener calls this method again,
     * so each finish or failure chains to the next eligible item.
     */
    public void startDownload(MediaItem downloadFile)
    {
        Logger.logError("FileDownloadManager", "downloadStart : " + downloadFile.getCategory());

        File tempFile = new File(downloadFile.getTitle());
        FileDownloader task;
        if(tempFile.exists()) {
            // resume from the bytes already in the temporary file
            task = new FileDownloader(
                    this.context,
                    downloadFile.getTitle(),
                    downloadFile.getPath(),
                    downloadFile.getModified(),
                    downloadFile.getCategory(),
                    tempFile.length());
        } else {
            task = new FileDownloader(
                    this.context,
                    downloadFile.getTitle(),
                    downloadFile.getPath(),
                    downloadFile.getModified(),
                    downloadFile.getCategory());
        }

        state = DownloadState.OPENING;

        currentTask = task;
        currentDownload = downloadFile;
        // File.length is 0 when no temporary file exists, so size holds the bytes already on disk
        // or zero. Duration is reset here and then set by onConnected to the connect time in
        // milliseconds.
        currentDownload.setSize(tempFile.length());
        currentDownload.setDuration(0);
        task.setListener(new FileDownloader.DownloadListener2() {
            @Override
            public void onData(FileDownloader downloader, byte[] data) {
                // A WAIT set by pause stays WAIT if data still arrives, so a paused queue is not
                // reported as downloading.
                if(state != DownloadState.WAIT)
                    state = DownloadState.DOWNLOADING;
                currentDownload.setPosition(currentTask.getReceivedBytes());
                if(listeners.size() > 0) {
                    for(DownloadListener2 listener : listeners) {
                        listener.onProgress(currentDownload, currentTask.getReceivedBytes());
                    }
                }
            }

            @Override
            public void onConnected(FileDownloader downloader, URLResponse response) {
                Logger.logError("FileDownloadManager", "onConnect");
                state = DownloadState.OPENED;
                currentDownload.setOrder(1);
                // An unknown expected length (0) becomes the total the downloader worked out on
                // connecting: bytes already on disk plus the response's content length.
                if(currentDownload.getModified() == 0) {
                    currentDownload.setModified(downloader.getTotalBytes());
                }
                currentDownload.setDuration(System.currentTimeMillis());
            }

            @Override
            public void onFinished(FileDownloader downloader) {
                state = DownloadState.COMPLETE;
                // Order 2 is what loadDownloads uses to put the item in completedList; adding at
                // index 0 keeps that list newest first.
                currentDownload.setOrder(2);
                synchronized (pendingList){
                    pendingList.remove(currentDownload);
                }
                completedList.add(0, currentDownload);
                database.updateDownloadInfo(currentDownload);

                // The notification is posted through handler, while the next item starts at once
                // on the callback's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().postNotification("onDownloadInfoChanaged", pendingList.size());
                    }
                });

                if(hasPendingDownload()) {
                    MediaItem nextDownload = takeNextDownload();
                    startDownload(nextDownload);
                    if(listeners.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for(DownloadListener2 listener : listeners) {
                                    listener.onStart();
                                }
                            }
                        });
                    }
                } else {
                    // With nothing left the queue stops: references are cleared and downloading
                    // becomes false, so a later addDownload or startDownloads can start again.
                    currentTask = null;
                    currentDownload = null;
                    downloading = false;
                    if(listeners.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for(DownloadListener2 listener : listeners) {
                                    listener.onStop();
                                }
                            }
                        });
                    }
                    state = DownloadState.WAIT;
                }
            }

            @Override
            public void onSetup2(FileDownloader downloader) {
                Logger.logDebug("FileDownloadManager", "onSetup");
            }

            @Override
            public void onCancelled(FileDownloader downloader) {
                Logger.logDebug("FileDownloadManager", "onTearDown");
            }

            @Override
            public void onError2(FileDownloader downloader, String url, int errorCode, String errorMessage) {
                Logger.logError("FileDownloadManager", "onError " + errorCode + " " + errorMessage);
                // Listeners hear onError directly, before the item is stored with order 3, the
                // error code as its state and the message as its tag.
                state = DownloadState.ERROR;
                if(currentDownload != null) {
                    if(listeners.size() > 0) {
                        for(DownloadListener2 listener : listeners) {
                            listener.onError(currentDownload, url, errorCode, errorMessage);
                        }
                    }

                    currentDownload.setOrder(3);
                    currentDownload.setState(errorCode);
                    currentDownload.setTag(errorMessage);
                    database.updateDownloadInfo(currentDownload);

                    // A failure does not stop the queue: the next item with order 0 or 4 starts.
                    // The failed item stays in pendingList, but hasPendingDownload and
                    // takeNextDownload skip it until startDownloads resets its order.
                    if(hasPendingDownload()) {
                        MediaItem nextDownload = takeNextDownload();
                        startDownload(nextDownload);
                        if(listeners.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for(DownloadListener2 listener : listeners) {
                                        listener.onStart();
                                    }
                                }
                            });
                        }
                    } else {
                        currentTask = null;
                        currentDownload = null;
                        downloading = false;
                        if(listeners.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for(DownloadListener2 listener : listeners) {
                                        listener.onStop();
                                    }
                                }
                            });
                        }
                        state = DownloadState.WAIT;
                    }
                }
            }
        });

    }

    public MediaItem getCurrentDownload() {
        return currentDownload;
    }

    public ArrayList<MediaItem> getCompletedDownloads() {
        return completedList;
    }

    public ArrayList<MediaItem> getPendingDownloads() {
        return pendingList;
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * Looks only at orders 0 and 4, so running, connected and failed items do not count.
     */
    public boolean hasPendingDownload() {
        synchronized (pendingList) {
            int size = pendingList.size();
            for(int i = 0; i < size; i++) {
                MediaItem downloadFile = pendingList.get(i);
                // 0 = queued, 4 = paused
                if(downloadFile.getOrder() == 0 || downloadFile.getOrder() == 4) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Counts any pending item, failed and running ones included, unlike hasPendingDownload.
     */
    public boolean hasDownloads() {
        if (pendingList == null) {
            return false;
        }
        return !pendingList.isEmpty();
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Marks the first eligible item with order 5 before returning it, so a later scan does not
     * pick it again. Returns null when no item has order 0 or 4.
     */
    public synchronized MediaItem takeNextDownload() {
        synchronized (pendingList) {
            int size = pendingList.size();
            for(int i = 0; i < size; i++) {
                MediaItem downloadFile = pendingList.get(i);
                if(downloadFile.getOrder() == 0 || downloadFile.getOrder() == 4) {
                    downloadFile.setOrder(5);
                    return downloadFile;
                }
            }
        }
        return null;
    }

    /**
     * Cancels the active task and sets the item's order to 4, which keeps it eligible for
     * takeNextDownload. state and downloading are reset even when nothing was running.
     */
    public void pause() {
        Logger.logError("FileDownloadManager", "pause");

        if(downloading && currentTask != null) {
            currentTask.cancelIfActive();
            currentDownload.setOrder(4);

            if(listeners.size() > 0) {
                for(DownloadListener2 listener : listeners) {
                    listener.onPause();
                }
            }

        }
        state = DownloadState.WAIT;
        downloading = false;
    }

}
