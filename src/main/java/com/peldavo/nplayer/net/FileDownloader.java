/*
 * Downloads a URL into a local file, optionally resuming from a byte offset, and reports progress
 * to a DownloadListener2. The URLConnection calls back into connectionListener. onConnect works
 * out the total size and the final name, creates the file at savePath and opens an appending
 * stream. The data callbacks write to that stream under the FileDownloader lock, and onComplete
 * closes it and renames the file to fileName when the two differ. Every listener event is posted
 * through handler, so it arrives on the thread that built the downloader; cancel() nulls both
 * connection and handler, and callbacks that find them null stop there.
 */
package com.peldavo.nplayer.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileDownloader  {
    private String url;
    private URLConnection connection;
    private String savePath;
    private String fileName;
    /**
     * Total size in bytes; 0 means unknown, and onConnect then fills it in from the response.
     */
    private long totalBytes;
    /**
     * Bytes on disk so far, starting at the resume offset; the data callbacks update it under the
     * FileDownloader lock, but getReceivedBytes reads it without the lock.
     */
    private long receivedBytes;
    private DownloadListener2 listener;
    private Context context;
    /**
     * Created with the downloader, so it binds to the Looper of the constructing thread, and that
     * thread must have one. It is read and nulled under the FileDownloader lock; once cancel sets
     * it to null, no further listener events are sent.
     */
    private Handler handler = new Handler();

    /**
     * Appending stream to the file at savePath, opened in onConnect and null before then and after
     * closing; fileChannel is this stream's channel.
     */
    private FileOutputStream outputStream = null;
    private FileChannel fileChannel = null;

    /**
     * Events are always posted through handler. onData carries null in both places it is sent, so
     * listeners read progress from getReceivedBytes.
     */
    public interface DownloadListener2 {
        void onFinished(FileDownloader downloader);

        void onCancelled(FileDownloader downloader);

        void onData(FileDownloader downloader, byte[] data);

        /**
         * code is the connection's own code when it comes from onError, or -12, -13 or -16 for
         * failures raised here, with an empty domain: -12 when the file can't be created, -13 when
         * a write fails, -16 when the stream can't be opened.
         */
        void onError2(FileDownloader downloader, String domain, int code, String description);

        void onSetup2(FileDownloader downloader);

        void onConnected(FileDownloader downloader, URLResponse response);
    }

    /**
     * A listener that ignores every event; subclasses override the ones they need.
     */
    public static class DownloadListener2Impl implements DownloadListener2 {
        public void onFinished(FileDownloader downloader) {}
        public void onCancelled(FileDownloader downloader) {}
        public void onData(FileDownloader downloader, byte[] data) {}
        public void onError2(FileDownloader downloader, String domain, int code, String description) {}
        public void onSetup2(FileDownloader downloader) {}
        public void onConnected(FileDownloader downloader, URLResponse response) {}
    }

    /**
     * Keeps the text after the last '/' or '\\', so "a/b\\c.mp4" gives "c.mp4". A name with
     * neither separator comes back whole, because both indexes are -1 and the result is
     * substring(0). "." and ".." become empty, so the result never names the current or parent
     * directory; null stays null.
     */
    private static String lastPathSegment(String name) {
        if (name == null)
            return null;

        String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (segment.equals(".") || segment.equals(".."))
            return "";

        return segment;
    }

    /**
     * On API 21 and above, when FileUtils says the file needs DocumentFile access, this creates
     * the parent of path through FileUtils; in every other case it leaves the directory to
     * onConnect.
     */
    private void prepareDirectory(Context context, String path) {
        if (Build.VERSION.SDK_INT < 21)
            return;

        File file = new File(path);
        if(FileUtils.requiresDocumentFile(file, context)) {
            FileUtils.mkdirs(file.getParentFile(), context);
        }
    }

    public FileDownloader(Context context, final String savePath, final String fileName, long totalBytes, String url) {
        // Uses the context parameter, since this.context is not set yet.
        prepareDirectory(context, savePath);
        this.context = context;
        this.receivedBytes = 0;
        this.totalBytes = totalBytes;
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
        this.connection = new URLConnection(url, connectionListener);

        Logger.logError("FileURLConnection", "190320  construct : " + fileName);
    }

    /**
     * Resuming form: receivedBytes starts at curRecvBytes and the same offset goes to
     * URLConnection. The stream opened later appends, so the new bytes follow the ones already in
     * the file.
     */
    public FileDownloader(Context context, final String savePath, final String fileName, long totalBytes, String url, long curRecvBytes) {
        prepareDirectory(context, savePath);
        this.context = context;
        this.receivedBytes = curRecvBytes;
        this.totalBytes = totalBytes;
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
        this.connection = new URLConnection(url, curRecvBytes, connectionListener);
    }

    /**
     * First clears pending posts and nulls handler under the lock, so no queued or later event
     * reaches the listener. Then it cancels and drops the connection, and last it closes the file.
     * The callbacks call this while already holding the lock, which is fine because Java monitors
     * are reentrant.
     */
    public void cancel() {
        Logger.logError("FileURLConnection", "cancel");

        synchronized (this) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            handler = null;
        }

        if (connection != null) {
            connection.cancel();
            connection = null;
        }

        closeFile();
    }

    /** Closes the channel and the stream, under the lock the data callbacks write under. */
    private synchronized void closeFile() {
        try {
            if (fileChannel != null) {
                fileChannel.close();
                fileChannel = null;
            }

            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the URLConnection events; targetFile is the file at savePath that onConnect creates
     * and onComplete renames.
     */
    private URLConnection.OnURLConnectionListener connectionListener = new URLConnection.OnURLConnectionListener() {
        private File targetFile;

        // Opens targetFile for appending. When FileUtils says the file needs DocumentFile access
        // and a DocumentFile is found, it goes through the content resolver in "wa" mode;
        // otherwise it is a plain appending FileOutputStream. On FileNotFoundException this posts
        // onError2 with -16, cancels and returns null, so onConnect opens no channel and sends no
        // onConnected.
        private FileOutputStream openStream(File targetFile) {
            FileOutputStream outputStream = null;

            try {
                if(Build.VERSION.SDK_INT >= 21 && FileUtils.requiresDocumentFile(targetFile, context)) {
                    DocumentFile documentFile = FileUtils.getDocumentFile(targetFile, targetFile.isDirectory(), context);
                    if(documentFile != null) {
                        outputStream = (FileOutputStream) context.getContentResolver().openOutputStream(documentFile.getUri(), "wa");
                    }
                    else {
                        outputStream = new FileOutputStream(targetFile, true);
                    }
                }
                else {
                    outputStream = new FileOutputStream(targetFile, true);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                synchronized (FileDownloader.this) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onError2(FileDownloader.this, "", -16, e.getLocalizedMessage());
                            }
                        });
                    }
                }

                cancel();
                return null;
            }

            return outputStream;
        }

        @Override
        public void onConnect(URLConnection conn, URLResponse urlResponse) {
            if (connection == null)
                return;

            // Example: resuming at 1000 bytes with a response content length of 4000 gives a total
            // of 5000. A non-zero total passed to the constructor is kept as it is.
            if(totalBytes == 0) {
                totalBytes = receivedBytes + urlResponse.getContentLenght();
            }

            // Only for the package "com.peldavo.nplayer.pro" and http(s) URLs, the last segment of
            // fileName is replaced by the server's name. The directory part is kept.
            if(context != null && context.getPackageName().compareTo("com.peldavo.nplayer.pro") == 0 ) {
                if(url.startsWith("http")) {
                    // pos marks where the directory part of fileName ends; with no '/', the
                    // server's name replaces fileName whole.
                    int pos = fileName.lastIndexOf("/");

                    String responseName = lastPathSegment(urlResponse.getFilename());

                    if(pos != -1) {
                        String prevName = fileName;

                        try {
                            // Read before fileName is overwritten, so a server name without an
                            // extension can get the old one back. For example, with an old
                            // extension of mp4 and a server name of video, the new name ends in
                            // video.mp4.
                            String orgExt = Util.getFileExtenstion(Util.getFileName(fileName));

                            fileName = fileName.substring(0, pos + 1);
                            fileName += responseName;

                            String cur = Util.getFileExtenstion(Util.getFileName(responseName));

                            if(cur == null || cur.length() == 0)
                            {
                                if(orgExt != null && orgExt.length() > 0)
                                    fileName += "." + orgExt;
                            }
                        } catch (Exception e) {
                            // If a helper throws, the name falls back to the directory part plus
                            // the server name, and the extension step is skipped.
                            fileName = prevName.substring(0, pos + 1);
                            fileName += responseName;

                            e.printStackTrace();
                        }
                    } else {
                        fileName = responseName;
                    }

                    Logger.logError("FileURLConnection", "190320 onConnect : " + fileName);
                }
            }

            // The directory of savePath is made before the file is created inside it.
            String filePath = Util.getFilePath(savePath);
            File directory = new File(filePath);

            // 폴더가 존재하지 않으면 생성
            if(directory.exists() == false) {
                FileUtils.mkdirs(directory, context);
            }

            // The download is always written to savePath; a name taken from the server only takes
            // effect at the rename in onComplete.
            targetFile = new File(savePath);

            if(targetFile.exists() == false) {
                try {
                    FileUtils.createFile(targetFile, context);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the error is posted first and cancel runs after it on the handler
                    // thread; when there is no handler, cancel runs here at once.
                    synchronized (FileDownloader.this) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.onError2(FileDownloader.this, "", -12, e.getMessage());
                                    cancel();
                                }
                            });
                        }
                        else
                            cancel();
                    }
                    return;
                }
            }

            // The stream and its channel are set under the lock, so a data callback never sees a
            // stream without its channel.
            synchronized (FileDownloader.this) {
                outputStream = openStream(targetFile);

                if (outputStream != null) {
                    fileChannel = outputStream.getChannel();

                    // onConnected is sent only when the stream opened; on failure, openStream has
                    // already reported the error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onConnected(FileDownloader.this, urlResponse);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onError(URLConnection conn, final String domain, final int code, final String desc) {
            synchronized (FileDownloader.this) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onError2(FileDownloader.this, domain, code, desc);
                        }
                    });
                }
            }
        }

        @Override
        public void onSetup(URLConnection conn) {
            synchronized (FileDownloader.this) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onSetup2(FileDownloader.this);
                        }
                    });
                }
            }
        }

        @Override
        public void onComplete(URLConnection conn) {
            Logger.logError("FileURLConnection", "onComplete");

            // Skipped when cancel has already run.
            if (connection == null)
                return;

            try {
                synchronized (FileDownloader.this) {
                    // Closed before the rename, so every byte is flushed and the file is not held
                    // open while it moves.
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                        outputStream = null;
                    }

                    if (fileChannel != null) {
                        fileChannel.close();
                        fileChannel = null;
                    }
                }

                // fileName differs from savePath when the caller gave a different final name or
                // onConnect replaced it with the server's. The comparison ignores case, so names
                // that differ only in case are not renamed.
                if (savePath.equalsIgnoreCase(fileName) == false) {
                    /* Need to rename the file */

                    String namePath = Util.getFilePath(fileName);
                    String extenstion = Util.getFileExtenstion(fileName);
                    String fileNameOnly = Util.getFileOnlyName(fileName);
                    String saveFileName = fileName;

                    // Tries fileName first, then numbered names until one does not exist. If the
                    // helpers split the name into a folder, movie and mp4, and movie.mp4 is
                    // already taken, index 1 tries "<folder>/movie(1).mp4", then "(2)", and so on.
                    for (int index = 0; ; index++) {
                        if (index > 0) {
                            saveFileName = String.format("%s/%s(%d)%s", namePath, fileNameOnly, index, extenstion == null ? "" : "." + extenstion);
                        }

                        File file = new File(saveFileName);
                        if (file.exists() == false) {
                            if(Build.VERSION.SDK_INT >= 21) {
                                FileUtils.renameFile(targetFile, file, context);
                            }
                            else {
                                targetFile.renameTo(file);
                            }

                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onFinished is posted even when flushing, closing or renaming threw an IOException,
            // which is only printed.
            synchronized (FileDownloader.this) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onFinished(FileDownloader.this);
                        }
                    });
                }
            }
        }

        @Override
        public void onTearDown(URLConnection conn) {
            Logger.logError("FileURLConnection", "onTearDown");

            closeFile();

            synchronized (FileDownloader.this) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onCancelled(FileDownloader.this);
                        }
                    });
                }
            }
        }

        @Override
        public void onRecevieData(URLConnection connection, ByteBuffer buffer) {
            if (FileDownloader.this.connection == null) {
                return;
            }

            synchronized (FileDownloader.this) {
                try {
                    if (outputStream != null) {
                        receivedBytes += buffer.remaining();
                        fileChannel.write(buffer);
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onError2(FileDownloader.this, "", -13, e.getMessage());
                        }
                    });
                    cancel();
                    return;
                }

                /* Notify to app that we have download */
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onData(FileDownloader.this, null);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onRecevieData(URLConnection connection, byte[] data) {
            if (FileDownloader.this.connection == null) {
                return;
            }

            synchronized (FileDownloader.this) {
                try {
                    if (outputStream != null) {
                        outputStream.write(data);
                    }

                    receivedBytes += data.length;
                } catch (final IOException e) {
                    e.printStackTrace();
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onError2(FileDownloader.this, "", -13, e.getMessage());
                        }
                    });
                    cancel();
                    return;
                }
            }

            synchronized (FileDownloader.this) {
                /* Notify to app that we have download */
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onData(FileDownloader.this, null);
                            }
                        }
                    });
                }
            }
        }
    };

    public long getReceivedBytes() {
        return this.receivedBytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    /**
     * connection is nulled only by cancel, so this skips a downloader that has already been
     * cancelled.
     */
    public void cancelIfActive() {
        if (connection != null)
            cancel();
    }

    /**
     * Can be set or changed at any time: each posted event reads the current listener when it
     * runs, and a null listener turns them into no-ops.
     */
    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }
}
