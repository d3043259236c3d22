/*
 * Queues selected items for download through DownloadService, expanding folders along the way.
 * Each entry pairs an item with its target subfolder. downloadFrom walks the entries from a
 * position and enqueues files. At the first unlocked folder it lists that folder with a
 * NetItemSource, inserts the children and resumes once listing ends or fails. The tasks map holds
 * the sources still listing, keyed by URL. onStart fires only for a walk begun at position 0, and
 * onEnd when a walk reaches the end of the queue.
 */
package com.peldavo.nplayer.browse;

import com.peldavo.nplayer.DownloadService;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager {

    private DownloadService service;
    private ArrayList<FileItem> items;
    private ArrayList<DownloadEntry> entries;
    private String destDir;
    private String  baseUrl;
    private HashMap<String, ItemSource> tasks = new HashMap<String, ItemSource>();
    private DownloadListener2 listener;
    private DatabaseController database;


    public DownloadManager(DownloadService service, ArrayList<FileItem> items, String destDir, String baseUrl, DatabaseController database) {
        this.service = service;
        this.items = items;
        this.destDir = destDir;
        this.baseUrl = baseUrl;
        this.database = database;

        int pos = baseUrl.lastIndexOf("?");
        if (pos != -1) {
            this.baseUrl = this.baseUrl.substring(0, pos);
        }

        if (this.baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length()-1);
        }
        entries = new ArrayList<DownloadEntry>();
        int size = items.size();
        for (int i = 0 ; i < size; i++) {
            DownloadEntry entry = new DownloadEntry();
            entry.item = items.get(i);
            // Top-level entries get an empty folder, which lets downloadFrom build child paths
            // without a leading slash.
            entry.folder = "";
            entries.add(entry);
        }
    }

    // Lists a folder's items into the queue right after it, then resumes downloading from there
    private void startDownload(final String url, final String folder, final int index) {
        final NetItemSource netItemSource = new NetItemSource(service, url);
        synchronized (tasks) {
            tasks.put(url, netItemSource);
        }
        // the queue builds downloaders, which need the main thread's looper
        netItemSource.setRetOnMessageHandler(true);
        netItemSource.enumerate(url, new ItemSource.EnumerateListener() {
            int indexbase = 0;
            @Override
            public void onSetup(ItemSource source) {

            }

            @Override
            public void onItem(ItemSource source, String json) {
                DownloadEntry entry = new DownloadEntry();
                entry.item = new FileItem(json);
                entry.folder = folder;
                // Children are inserted in listing order from index: for a folder at position 2,
                // index is 3, its first child lands at 3 and the next at 4, pushing later entries
                // back.
                entries.add(index+indexbase, entry);
                indexbase++;
            }

            @Override
            public void onTearDown(ItemSource source) {

            }

            @Override
            public void onError(ItemSource source, String errorUrl, int error, String description) {
                // An error resumes the walk just like completion, so the folder is passed over
                // with whatever children arrived before the error.
                synchronized (tasks) {
                    tasks.remove(url);
                }
                downloadFrom(index, folder);
            }

            @Override
            public void onComplete(ItemSource source) {
                synchronized (tasks) {
                    tasks.remove(url);
                }
                downloadFrom(index, folder);
            }
        });
    }

    public void downloadFrom(int index, String folder) {
        // Resumes after a folder always pass a position of at least 1, so onStart fires once per
        // walk begun at 0.
        if (index == 0) {
            if (listener != null) {
                listener.onStart();
            }
        }

        for (int i = index; i < entries.size(); i++) {
            DownloadEntry entry = entries.get(i);

            FileItem item = entry.item;
            String url = item.getUrl();
            int type = item.getType();
            long fileSize = item.getFileSize();
            String displayName = item.getDisplayName();

            // Direct URL items take their name from the URL's file name rather than their display
            // name.
            if (FileItem.FOLDER_DIRECT_URL_TYPE == type) {
                displayName = Util.getFileName(url);
            }
            displayName = toLocalName(displayName);

            if (FileItem.isSelectable(type)) {
                if (FileItem.FOLDER_TYPE == type) {
                    FileConfig fileConfig = database.getFolderInfo(url);
                    // A locked folder is skipped together with its contents.
                    if (fileConfig != null && fileConfig.isLocked()) {
                        continue;
                    }

                    if (entry.folder.length() > 0) {
                        // Nested folders build a slash-joined path, so Movies then Season 1 gives
                        // Movies/Season 1. The loop stops here, and the listing's callbacks
                        // continue it from the first child.
                        startDownload(url, entry.folder + "/" + displayName, i+1);
                    } else {
                        startDownload(url, displayName, i+1);
                    }
                    return;
                } else {
                    if (service != null) {
                        String saveFileName = displayName;
                        // A name over 70 characters is cut to a 70-character base plus its
                        // extension: an 80-character name ending .mkv has a 76-character base,
                        // which is cut to 70, giving a 74-character name.
                        if (saveFileName.length() > 70) {
                            String ext = Util.getFileExtenstion(saveFileName);
                            String fname = Util.getFileOnlyName(saveFileName);
                            if (fname.length() > 70) {
                                fname = fname.substring(0, 70);
                            }
                            saveFileName = String.format("%s.%s", fname, ext);
                        }

                        // With no service, nothing is enqueued, but the walk and onEnd still
                        // happen.
                        service.enqueueDownload(url, destDir, entry.folder, saveFileName, fileSize);
                    }
                }
            }
        }

        // Reached only when the loop finishes without meeting a folder to list.
        if (listener != null) {
            listener.onEnd();
        }
    }

    // Turns a listed name into a single local path component
    private static String toLocalName(String name) {
        if (name == null) {
            return null;
        }
        // Separators of either kind become underscores, so a/b becomes a_b, and . or .. become _
        // or __.
        String local = name.replace('/', '_').replace('\\', '_');
        if (local.equals(".") || local.equals("..")) {
            local = local.replace('.', '_');
        }
        return local;
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    public class DownloadEntry {
        /**
         * Slash-joined subfolder path passed with destDir to enqueueDownload; empty for top-level
         * items.
         */
        FileItem item;
        String folder;
    }


    public interface DownloadListener2 {
        public void onEnd();
        public void onStart();
    }
}
