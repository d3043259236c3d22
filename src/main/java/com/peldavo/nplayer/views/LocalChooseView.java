package com.peldavo.nplayer.views;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.browse.NetItemSource;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.dialogs.InputPasswordDialog;
import com.peldavo.nplayer.utils.StorageVolumes;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.CollatorComparator;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalChooseView extends LinearLayout {
    /**
     * The source of the listing in progress; replaced on every enumerate call.
     */
    private ItemSource enumerator = null;
    /**
     * Optional outer listener that sees each accepted item and the setup, error, teardown and
     * completion of each listing.
     */
    private ItemSource.EnumerateListener listener;
    private String currentPath;
    private String title;
    private boolean selectionPending;
    private boolean isShortcutPath;
    /**
     * Storage roots built in init. They are only compared with each finished path to set
     * isShortcutPath and are never shown as rows.
     */
    private ArrayList<FileItem> shortcuts = new ArrayList<>();
    /**
     * Lowercase extensions without the dot; null accepts every file.
     */
    private String[] extensions;
    private boolean foldersOnly = false;
    private boolean showHidden = false;

    private NetListView listView;
    private FileListAdapter adapter;
    private DatabaseController databaseController;
    private OnResultListener resultListener;

    /**
     * The first listing of path is not started here but posted from init, so setters called right
     * after construction are in effect before it runs.
     */
    public LocalChooseView(Context context, String path, String[] extensions, boolean foldersOnly, boolean showHidden, DatabaseController databaseController) {
        super(context);

        currentPath = path;
        this.extensions = extensions;
        this.foldersOnly = foldersOnly;
        this.showHidden = showHidden;
        this.databaseController = databaseController;

        init();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stops the previous source before a new one is created.
     */
    private void cancelEnumerate() {
        if(enumerator != null) {
            enumerator.cancel();
            enumerator = null;
        }
    }

    /**
     * goBack is true only when coming up from the ".." row. It decides how an unreadable
     * ".../emulated" folder is passed over.
     */
    private void enumerate(String path, boolean goBack) {
        if(!goBack) {
            if(path.endsWith("/emulated")) {
                File f = new File(path.replaceFirst("file://", ""));
                if(!f.canRead())
                    path = path + "/0";
            }
        } else {
            if(path.endsWith("emulated")) {
                File f = new File(path.replaceFirst("file://", ""));
                if(!f.canRead())
                    path = path.replace("/emulated", "");
            }
        }


        // Stops any earlier listing before starting a new one.
        cancelEnumerate();
        // Final copy of the possibly adjusted path for use in the callbacks.
        final String enumPath = path;
        enumerator = new NetItemSource(getContext(), path);
        // the listener below works on the list's views: its calls come on the main thread
        enumerator.setRetOnMessageHandler(true);
        enumerator.enumerate(path, new ItemSource.EnumerateListener() {
            // A new list for each listing, so items from two listings never mix.
            private ArrayList<FileItem> items = new ArrayList<>();
            @Override
            public void onSetup(ItemSource e) {
                listView.startLoading();

                if(listener != null) {
                    listener.onSetup(e);
                }

                if(!enumPath.equals("file:///")) {
                    FileItem item = new FileItem();
                    item.setIndex(-1);
                    item.setName("..");
                    // parent directory entry
                    item.setType(1769472);
                    items.add(item);

                    if(listener != null)
                        listener.onItem(e, item.getJson().toString());
                }


            }

            @Override
            public void onItem(ItemSource e, String jsonString) {
                FileItem item = new FileItem(jsonString);
                // Hidden names (leading dot) are dropped for files and folders alike unless
                // showHidden is set.
                if(!showHidden && item.getDisplayName().startsWith("."))
                    return;

                // file entry
                if((item.getType() & 1) == 1) {
                    // In folders-only mode files are neither listed nor passed to the outer
                    // listener.
                    if(foldersOnly) {
                        return;
                    }

                    // Matches "Clip.MP4" for extension "mp4". The loop stops at the first
                    // match.
                    if(extensions != null) {
                        for(String ext: extensions) {
                            if(item.getDisplayName().toLowerCase().endsWith("." + ext)) {
                                items.add(item);

                                if(listener != null) {
                                    listener.onItem(e, jsonString);
                                }
                                break;
                            }
                        }
                    } else {
                        items.add(item);
                        if(listener != null) {
                            listener.onItem(e, jsonString);
                        }
                    }
                } else {
                    // Non-file entries such as folders always pass, whatever the extension filter.
                    items.add(item);
                    if(listener != null) {
                        listener.onItem(e, jsonString);
                    }
                }
            }

            @Override
            public void onComplete(ItemSource e) {

            }

            @Override
            public void onError(ItemSource e, String url, int errorCode, String message) {
                if(listener != null)
                    listener.onError(e, url, errorCode, message);
            }

            @Override
            public void onTearDown(ItemSource e) {
                listView.stopLoading();

                if(listener != null)
                    listener.onTearDown(e);

                // Do not continue if there are no items
                if(items.size() == 0) {
                    return;
                }

                // Reached only with items. Since every non-root listing holds the ".." row, only
                // an empty root listing returns above, leaving the path, title and adapter
                // unchanged.
                currentPath = enumPath;

                // Uses sort type 0 and order 0: folders first, then ascending by name, with the
                // rules of getComparator.
                Collections.sort(items, getComparator(0, 0));

                adapter = new FileListAdapter(enumPath, items);

                listView.setAdapter(adapter);

                // isShortcutPath becomes true when the finished path equals one of the storage
                // root URLs. Both flags are reset on every completed listing.
                boolean isInShortcuts = false;
                for(FileItem shortcutItem: shortcuts) {
                    if(shortcutItem.getUrl().equals(enumPath)) {
                        selectionPending = false;
                        isShortcutPath = true;
                        isInShortcuts = true;
                    }
                }

                if(!isInShortcuts) {
                    selectionPending = false;
                    isShortcutPath = false;
                }

                if(!currentPath.equals("file:///")) {
                    File file = new File(Util.urlDecoding(currentPath.replace("file://", ""), "UTF-8"));
                    title = file.getName();
                } else
                    title = "/";

                // onComplete is passed on only here, after the adapter, path and title are
                // updated, so the outer listener can read getCurrentPath and getTitle.
                if(listener != null) {
                    listener.onComplete(e);
                }
            }

        });
    }
    
    /**
     * sortOrder 0 means ascending, any other value descending. sortType 0 is name, 1 is modified
     * date, 2 is size, 3 is extension, and any other value keeps the type comparison.
     */
    public Comparator<FileItem> getComparator(final int sortOrder, final int sortType) {
        return new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                int type1 = o1.getType();
                int type2 = o2.getType();

                // Folders come before files whatever the sort order, so descending order only
                // reverses items within each group.
                if(FileItem.isDirectory(type1) && !FileItem.isDirectory(type2))
                    return Integer.MIN_VALUE;
                else if(!FileItem.isDirectory(type1) && FileItem.isDirectory(type2))
                    return Integer.MAX_VALUE;

                Integer type1Int = Integer.valueOf(type1);
                Integer type2Int = Integer.valueOf(type2);

                // Default result, kept when the chosen sort type does not set one. Example: an
                // unknown sortType, or a date that fails to parse, orders by the raw type value.
                int result = type1Int.compareTo(type2Int);

                // PRIMARY strength ignores case and accent differences, so "apple" and "Äpple"
                // compare as equal.
                if(sortType == 0 || (type1 & 0x50000) == 327680) { // alphabetical
                    String name1 = o1.getName();
                    String name2 = o2.getName();

                    Collator collator = Collator.getInstance(java.util.Locale.getDefault());
                    collator.setStrength(Collator.PRIMARY);
                    CollatorComparator c = new CollatorComparator(collator);

                    // Descending order swaps the arguments instead of negating the result.
                    if(sortOrder == 0)
                        result = c.compare(name1, name2);
                    else
                        result = c.compare(name2, name1);
                } else if(2 == sortType) { // size
                    // Compares sizes as longs.
                    long size1 = o1.getFileSize();
                    long size2 = o2.getFileSize();

                    if(sortOrder == 0)
                        result = Long.valueOf(size1).compareTo(size2);
                    else
                        result = Long.valueOf(size2).compareTo(size1);
                } else if(3 == sortType) { // type
                    // Compares only the extensions from Util.getFileExtenstion, with the same
                    // collator rules as names.
                    String name1 = o1.getName();
                    String name2 = o2.getName();

                    String ext1 = Util.getFileExtenstion(name1);
                    String ext2 = Util.getFileExtenstion(name2);

                    Collator collator = Collator.getInstance(java.util.Locale.getDefault());
                    collator.setStrength(Collator.PRIMARY);
                    CollatorComparator c = new CollatorComparator(collator);

                    if(sortOrder == 0)
                        result = c.compare(ext1, ext2);
                    else
                        result = c.compare(ext2, ext1);
                } else if(1 == sortType) { // Date Modified
                    // Dates must match "yyyy/MM/dd HH:mm:ss" and are parsed with an English
                    // locale. Example: "2020/01/31 09:05:00".
                    String date1 = o1.getModifiedDate();
                    String date2 = o2.getModifiedDate();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        Date d1 = dateFormat.parse(date1);
                        Date d2 = dateFormat.parse(date2);

                        if(sortOrder == 0)
                            result = d1.compareTo(d2);
                        else
                            result = d2.compareTo(d1);

                    } catch (ParseException e) {
                        // On a parse failure the type comparison computed above is returned.
                        e.printStackTrace();
                    }
                }

                return result;
            }
        };
    }

    /**
     * Builds the list, wires clicks, collects the storage shortcuts, and schedules the first
     * listing.
     */
    private void init() {
        listView = new NetListView(getContext());
        listView.setPullToRefreshEnabled(false);
        listView.setOnItemClickListener(new NetListView.ItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, long id) {
                // Clicks that arrive before any listing has finished are consumed without effect.
                if(adapter == null) {
                    return true;
                }

                final FileItem item = adapter.getItem(position);

                if((item.getType() & 0x1b0000) == 1769472) {
                    File file = new File(currentPath.replace("file://", ""));
                    enumerate("file://" + file.getParent(), true);
                } else if((item.getType() & 0x70000) == 458752){
                    enumerate(item.getUrl(), false);
                } else if((item.getType() & FileItem.FOLDER_TYPE) == FileItem.FOLDER_TYPE) {
                    // Lock state is kept per decoded folder path. Folders with no record or not
                    // locked open at once.
                    final FileConfig fileConfig = databaseController.getFolderInfo(Util.urlDecoding(item.getUrl(), "UTF-8"));
                    if(fileConfig != null && fileConfig.isLocked()) {
                        // The biometric prompt is used only when the setting is on, the context is
                        // an AppCompatActivity, and biometrics are available for its task. A
                        // failed prompt leaves the list where it was.
                        if(AppSettings.isUseTouchId(getContext()) && getContext() instanceof AppCompatActivity && AppSettings2.getInstance(((AppCompatActivity) getContext()).getTaskId()).isBiometricAvailable()) {
                            AppSettings2.getInstance(((Activity) getContext()).getTaskId()).showBiometricPrompt(getContext(), ((AppCompatActivity) getContext()).getSupportFragmentManager(), new AppSettings2.LockCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if(success) {
                                        enumerate(item.getUrl(), false);
                                    }
                                }
                            });
                        } else {
                            // Otherwise the password is asked for in a dialog.
                            InputPasswordDialog inputPasswordDialog = new InputPasswordDialog(getContext(), new InputPasswordDialog.PasswordEnteredListener() {
                                @Override
                                public void onPasswordEntered(InputPasswordDialog dialog, String password) {
                                    // Exact, case-sensitive match. On a match the folder opens and
                                    // the dialog closes; on a mismatch an alert is shown and the
                                    // dialog stays open for another try.
                                    if (fileConfig.getPassword().compareTo(password) == 0) {
                                        enumerate(item.getUrl(), false);
                                        dialog.dismiss();
                                    } else {
                                        Util.showAlert(getContext(), getContext().getString(R.string.incorrect_password));
                                    }
                                }
                            });
                            inputPasswordDialog.show();
                        }
                    } else {
                        enumerate(item.getUrl(), false);
                    }
                } else {
                    // Any other item is treated as a file and reported without a folder change;
                    // with no listener the click does nothing.
                    if(resultListener != null)
                        resultListener.onResult(item.getName(), item.getUrl());
                }

                return true;
            }
        });

        // Setup shortcuts
        // Internal Storage
        try {
            // Internal storage shortcut, named from a string resource and pointing at the primary
            // external storage directory.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", getContext().getString(R.string.internal_storage));
            jsonObject.put("URL", "file://" + Environment.getExternalStorageDirectory().getPath());
            jsonObject.put("type", 1638400);
            FileItem internStorage = new FileItem(jsonObject.toString());
            shortcuts.add(internStorage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // External Storages
        for(String storageLoc: StorageVolumes.getStoragePaths(getContext())) {
            // One shortcut per storage path that exists and is readable. A failure on one path is
            // printed and skipped, so the others are still added.
            try {
                File file = new File(storageLoc);
                if(file.exists() && file.canRead()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", file.getName());
                        jsonObject.put("URL", "file://" + file.getPath());
                        jsonObject.put("type", 458752);
                        FileItem internStorage = new FileItem(jsonObject.toString());
                        shortcuts.add(internStorage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Start enumeration
        Handler handler = new Handler();
        // Posted so the first listing starts after the constructor returns, once the caller has
        // had a chance to set its listeners.
        handler.post(new Runnable() {
            @Override
            public void run() {
                enumerate(currentPath, false);
            }
        });
    }

    /**
     * Takes effect for callbacks of the listing in progress as well, since the inner listener
     * reads this field on each call.
     */
    public void setOnEnumerateListener(ItemSource.EnumerateListener listener) {
        this.listener = listener;
    }

    /**
     * Receives name and URL of a clicked file; folders never reach it.
     */
    public void setOnResult(OnResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Applies from the next listing on; call reload to refresh the current one.
     */
    public void setShowHiddenFolder(boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Lists currentPath again as a downward move, so the emulated-folder rule of enumerate
     * applies.
     */
    public void reload() {
        enumerate(currentPath, false);
    }

    private String getParentName(String currentPath) {
        String currentTitle = Util.urlDecoding(currentPath, "UTF-8").replace("file://", "");

        int index = currentTitle.lastIndexOf("?");

        if(index != -1) {
            currentTitle = currentTitle.substring(0, index);
        }

        if(!currentTitle.equals("/")) {
            index = currentTitle.lastIndexOf("/");
            if(index != -1)
                currentTitle = currentTitle.substring(0, index);
        }

        if(currentTitle.length() == 0)
            return "/";

        File file = new File(currentTitle);

        return file.getName();
    }

    public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
        private ArrayList<FileItem> items;

        /**
         * Also sets the outer currentPath, so rows bound later label ".." from the listed folder.
         */
        public FileListAdapter(String currentPath, ArrayList<FileItem> items) {
            LocalChooseView.this.currentPath = currentPath;
            this.items = items;
        }

        public FileItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.bind(items.get(position), position);
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row is a full-width NetListItemView held by this view's own list.
            NetListItemView listItemView = new NetListItemView(parent.getContext());
            listItemView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FileViewHolder(listView, listItemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class FileViewHolder extends NetListView.NetItemHolder {
        private NetListItemView itemView;
        public FileViewHolder(NetListView listView, NetListItemView itemView) {
            super(listView, itemView);
            this.itemView = itemView;
        }

        @Override
        public void bind(FileItem item, int index) {
            super.bind(item, index);
            // The ".." row shows the parent folder's name instead of file info.
            if((item.getType() & 0x1b0000) == 1769472) {
                String parentName = getParentName(currentPath);
                itemView.setParentDirectory(parentName);
            } else {
                boolean isLocked = false;

                // Folder rows query the database for lock state on every bind so the lock icon
                // matches the current record.
                if((item.getType() & FileItem.FOLDER_TYPE) == FileItem.FOLDER_TYPE) {
                    final FileConfig fileConfig = databaseController.getFolderInfo(Util.urlDecoding(item.getUrl(), "UTF-8"));
                    if(fileConfig != null && fileConfig.isLocked()) {
                        isLocked = true;
                    }
                }

                itemView.setFileInfo(item.getUrl(), item.getDisplayName(), item.getType(), 0, "", null, true, isLocked);
            }

        }
    }

    /**
     * Receives the display name and URL of the file the user picked.
     */
    public interface OnResultListener {
        void onResult(String name, String url);
    }
}
