/*
 * A LinearLayout that lists a network location and lets the user walk its folders and pick a file.
 * The constructor stores the start path, filters and folder store, and initView builds the single
 * NetListView and posts the first navigateTo. Each navigateTo cancels the running listing and
 * starts a NetItemSource. The source's callbacks filter entries, add a ".." row unless at the
 * root, and on completion sort the rows and swap in a new FileAdapter. Taps on ".." or a folder
 * (after a biometric or password check if locked) navigate again, and taps on a file go to the
 * ResultListener. An optional enumerateListener is sent each callback.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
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
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.CollatorComparator;
import com.peldavo.nplayer.utils.Util;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class NetworkChooseView extends LinearLayout {

    /**
     * The one child view, created in initView; the enumeration callbacks drive its loading
     * indicator and set its adapter.
     */
    private NetListView listView;

    /**
     * Called only when the user taps a row that is neither the ".." row nor a folder, with that
     * item's name and URL.
     */
    public interface ResultListener {
        public void onResult(String name, String url);
    }

    /**
     * Binds either the synthetic ".." row or a normal row, reading the outer currentPath and
     * accessStore.
     */
    public class FileViewHolder extends NetListView.NetItemHolder {
        private NetListItemView itemView;
        public FileViewHolder(NetListView listView, NetListItemView v) {
            super(listView, v);
            itemView = v;
        }

        @Override
        public void bind(FileItem item, int i) {


            super.bind(item, i);
            // parent directory ("..") entry
            if ((item.getType() & 0x1b0000)
                    == 0x1b0000) {
                // currentPath is the listed path here, since onComplete and the FileAdapter
                // constructor both set it before the adapter is attached.
                itemView.setParentDirectory(getParentPath(currentPath));
            }
            else {

                boolean isLocked = false;
                // directory entry
                if ((item.getType() & FileItem.FOLDER_TYPE) == FileItem.FOLDER_TYPE) {
                    // The lock state is looked up by the decoded URL, the same key the click
                    // handler uses, so the lock shown and the prompt on tap agree; no stored
                    // config means unlocked.
                    FileConfig config = accessStore.getFolderInfo(Util.urlDecoding(item.getUrl(), "UTF-8"));
                    if (config != null) {
                        isLocked = config.isLocked();
                    }
                }
                // Rows get size 0 and an empty date; only folders can show as locked.
                itemView.setFileInfo(item.getUrl(), item.getDisplayName(), item.getType(), 0L, "", null, true, isLocked);
            }
        }
    }

    public class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        private ArrayList<FileItem> items;

        /**
         * Writes the outer currentPath as a side effect, so any holder bound from this adapter
         * computes its parent from this listing's path.
         */
        public FileAdapter(String currentPath, ArrayList<FileItem> items) {
            NetworkChooseView.this.currentPath = currentPath;
            this.items = items;
        }

        public FileItem getItem(int index) {
            return items.get(index);
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            holder.bind(items.get(position), position);
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Row views are built in code, full width and wrapping their content height.
            NetListItemView v = new NetListItemView(parent.getContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FileViewHolder holder = new FileViewHolder(listView, v);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    private String title;
    private ResultListener resultListener;
    /**
     * At most one listing runs at a time; cancelEnumeration cancels and drops it before a new one
     * starts.
     */
    private ItemSource enumerator = null;
    /**
     * Optional outside observer. It gets each setup, teardown, error and completion, but item
     * events only for rows that pass the filters, plus the synthetic ".." row.
     */
    private ItemSource.EnumerateListener enumerateListener;
    /**
     * Stays null until the first listing completes; the click handler ignores taps until then.
     */
    private FileAdapter adapter = null;
    /**
     * When true, entries with type bit 1 set are dropped and only the rest are listed.
     */
    private boolean hideFiles = false;
    /**
     * Set from the constructor, then changed only on completion. While a new listing loads, it
     * still names the one on screen.
     */
    private String currentPath;
    /**
     * Null lists every file; otherwise a file's lowercased display name must end with "." plus an
     * entry, so entries must be lowercase and without the dot.
     */
    private String[] extensions;
    private DatabaseController accessStore;

    public String getCurrentPath() {
        return currentPath;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The listing does not start here: initView posts it to the thread's Handler, so it runs after
     * the constructor returns.
     */
    public NetworkChooseView(Context context, String initialPath, String[] extensions, boolean hideFiles, DatabaseController db) {

        super(context);
        this.currentPath = initialPath;
        this.extensions = extensions;
        this.hideFiles = hideFiles;
        this.accessStore = db;

        initView();
    }

    private void cancelEnumeration() {
        if (enumerator != null) {
            enumerator.cancel();
            enumerator = null;
        }
    }

    /**
     * Directories always come before files. sortBy 0, or a first item whose type has all bits of
     * 0x50000, sorts by name. 1 sorts by modified date, 2 by file size, 3 by extension.
     * sortDirection 0 is ascending and any other value descending. Any other sortBy, or a date
     * that fails to parse, leaves the numeric type comparison. The only call in this view uses (0,
     * 0).
     */
    public Comparator<FileItem> createComparator(final int sortDirection, final int sortBy) {
        return new Comparator<FileItem>() {
            @Override
            public int compare(FileItem item, FileItem item2) {
                int type1 = item.getType();
                int type2 = item2.getType();

                // Only the sign matters to Collections.sort, so the extreme values just mean
                // before or after.
                if (FileItem.isDirectory(type1) && !FileItem.isDirectory(type2))
                    return Integer.MIN_VALUE;

                if (!FileItem.isDirectory(type1) && FileItem.isDirectory(type2))
                    return Integer.MAX_VALUE;

                // Default result, kept whenever none of the branches below overwrites cp.
                Integer cp = Integer.valueOf(type1).compareTo(Integer.valueOf(type2));
                // sort by 0 and archive entries always sort by name
                if (sortBy != 0 && (type1 & 0x50000) != 0x50000) {
                    if (sortBy == 1) {
                        String m1 = item.getModifiedDate();
                        String m2 = item2.getModifiedDate();
                        // Dates must match this exact pattern; a ParseException is printed and the
                        // type comparison stands.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                        try {
                            Date dm1 = sdf.parse(m1);
                            Date dm2 = sdf.parse(m2);
                            if (sortDirection == 0) {
                                cp = dm1.compareTo(dm2);
                            } else {
                                cp = dm2.compareTo(dm1);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (sortBy == 2) {
                        long f1 = item.getFileSize();
                        long f2 = item2.getFileSize();
                        if (sortDirection == 0) {
                            cp = Long.valueOf(f1).compareTo(Long.valueOf(f2));
                        } else {
                            cp = Long.valueOf(f2).compareTo(Long.valueOf(f1));
                        }
                    } else if (sortBy == 3) {
                        String n1 = item.getName();
                        String n2 = item2.getName();
                        // Only extensions are compared, so two files with the same extension
                        // compare equal and keep their relative order, as Collections.sort is
                        // stable.
                        String e1 = Util.getFileExtenstion(n1);
                        String e2 = Util.getFileExtenstion(n2);

                        Collator collator = Collator.getInstance(Locale.getDefault());
                        // Strength 0 is Collator.PRIMARY, so case and accents are ignored: "abc",
                        // "ABC" and "ábc" compare equal.
                        collator.setStrength(0);

                        CollatorComparator comparator = new CollatorComparator(collator);
                        if (sortDirection == 0) {
                            cp = comparator.compare(e1, e2);
                        } else {
                            cp = comparator.compare(e2, e1);
                        }

                    }
                } else {
                    String n1 = item.getName();
                    String n2 = item2.getName();

                    Collator collator = Collator.getInstance(Locale.getDefault());
                    collator.setStrength(0);

                    CollatorComparator comparator = new CollatorComparator(collator);
                    if (sortDirection == 0) {
                        cp = comparator.compare(n1, n2);
                    } else {
                        cp = comparator.compare(n2, n1);
                    }

                }

                return cp;
            }
        };
    }

    private String extractTitle(String path) {
        String title = "/";

        int drive = path.indexOf("//");
        if (drive != -1) {
            drive = path.indexOf("/", drive + 2);
        }

        title = Util.urlDecoding(path, "UTF-8");
        int relPathStart = path.lastIndexOf("?");
        if (relPathStart != -1) {
            title = path.substring(0, relPathStart);
        }

        int tpos = title.lastIndexOf("/");

        if (tpos != -1) {

            if (tpos >= drive && drive != -1) {
                title = Util.getFileName(title);
            } else {
                title = "/";
            }

        } else {
            title = Util.getFileName(title);
        }

        return title;
    }

    /**
     * Each call gets a fresh item list. The title is worked out up front so onSetup knows whether
     * this path is the root and needs no ".." row.
     */
    private void navigateTo(final String path) {
        cancelEnumeration();

        final String displayName = extractTitle(Util.urlDecoding(path, "UTF-8"));
        enumerator = new NetItemSource(getContext(), path);
        // the listener below works on the list's views: its calls come on the main thread
        enumerator.setRetOnMessageHandler(true);

        enumerator.enumerate(path, new ItemSource.EnumerateListener() {
            private ArrayList<FileItem> items = new ArrayList<>();
            @Override
            public void onItem(ItemSource enumerator, String itemJson) {
                FileItem item = new FileItem(itemJson);
                // Names starting with "." are skipped, so real "." and ".." entries never show and
                // the synthetic ".." row is the only one.
                if (item.getDisplayName().startsWith(".")) {
                    return;
                }

                // plain file entry
                if ((item.getType() & 1) == 1) {
                    if (hideFiles) {
                        return;
                    }

                    if (extensions != null) {
                        for (String extension : extensions) {
                            // With extensions {"mp3"}, "Song.MP3" lowercases to "song.mp3", which
                            // ends with ".mp3", so it is kept.
                            if (item.getDisplayName().toLowerCase().endsWith("." + extension)) {
                                items.add(item);

                                if (enumerateListener != null) {
                                    enumerateListener.onItem(enumerator, itemJson);
                                }
                            }
                        }
                    } else {
                        items.add(item);

                        if (enumerateListener != null) {
                            enumerateListener.onItem(enumerator, itemJson);
                        }
                    }
                }
                else {
                    items.add(item);

                    if (enumerateListener != null) {
                        enumerateListener.onItem(enumerator, itemJson);
                    }
                }

            }

            @Override
            public void onTearDown(ItemSource enumerator) {
                // Ends the loading state begun in onSetup.
                listView.stopLoading();
                if (enumerateListener != null) {
                    enumerateListener.onTearDown(enumerator);
                }
            }

            @Override
            public void onSetup(ItemSource enumerator) {
                listView.startLoading();
                if (enumerateListener != null) {
                    enumerateListener.onSetup(enumerator);
                }

                // The ".." row is added before any real item, with index -1 and the marker type
                // that bind and the click handler test for.
                if (!displayName.equalsIgnoreCase("/")) {
                    FileItem upDir = new FileItem();
                    upDir.setIndex(-1);
                    upDir.setName("..");
                    upDir.setType(0x1b0000);
                    items.add(upDir);
                    if (enumerateListener != null) {
                        // The observer receives the ".." row as JSON built from the FileItem, the
                        // same form as real items.
                        enumerateListener.onItem(enumerator, upDir.getJson().toString());
                    }
                }
            }

            @Override
            public void onError(ItemSource enumerator, String path, int errorCode, String message) {
                // Comes after every item; onSetup is where the ".." row
                // is added first.
                if (enumerateListener != null) {
                    enumerateListener.onError(enumerator, path, errorCode, message);
                }
            }

            @Override
            public void onComplete(ItemSource enumerator) {
                // Only here do currentPath, adapter and title change, so a listing still in
                // progress or cancelled never touches what is shown. The rows are sorted
                // directories first, then by name ascending, into a new adapter.
                currentPath = path;
                Collections.sort(items, createComparator(0, 0));
                adapter = new FileAdapter(path, items);
                listView.setAdapter(adapter);
                title = extractTitle(Util.urlDecoding(currentPath, "UTF-8"));
                if (enumerateListener != null) {
                    enumerateListener.onComplete(enumerator);
                }
            }
        });
    }

    private String getParentPath(String currentPath) {
        int pos = currentPath.indexOf("//");
        if (pos != -1) {
            pos = currentPath.indexOf("/", pos + 2);
        }

        String path = Util.urlDecoding(currentPath, "UTF-8");

        int relPathStart = path.lastIndexOf("?");
        if (relPathStart != -1) {
            path = path.substring(0, relPathStart);
        }

        int slen = path.length();
        int lpos = path.lastIndexOf("/");
        if (slen == lpos + 1) {
            path = path.substring(0, lpos);
            lpos = path.lastIndexOf("/");
        }

        if (lpos != -1) {

            if (lpos > pos && pos != -1) {
                path = path.substring(0, lpos);
            }
            else {
                return "/";
            }

        }

        return Util.getFileName(path);
    }

    /**
     * Read on every callback, so it takes effect for the next event. Set right after construction
     * on the same thread, it also covers the first listing.
     */
    public void setOnEnumerateListener(ItemSource.EnumerateListener listener) {
        this.enumerateListener = listener;
    }

    public void setOnResult(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    private void initView() {

        // Pull-to-refresh is off; the only way to reload is to navigate.
        listView = new NetListView(getContext());
        listView.setPullToRefreshEnabled(false);
        listView.setOnItemClickListener(new NetListView.ItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, long id) {
                // Returning true consumes taps made before any listing has completed.
                if (adapter == null) {
                    return true;
                }
                final FileItem item = adapter.getItem(position);

                String path;
                // parent directory ("..") entry
                if ((item.getType() & 0x1b0000)
                        == 0x1b0000) {
                    String tpath = currentPath;
                    String relPath = "";
                    int relPathStart = currentPath.lastIndexOf("?");
                    if (relPathStart != -1) {
                        relPath = currentPath.substring(relPathStart);
                        tpath = currentPath.substring(0, relPathStart);
                    }
                    int slen = tpath.length();
                    int lpos = tpath.lastIndexOf("/");
                    if (slen == lpos + 1) {
                        tpath = tpath.substring(0, lpos);
                        lpos = tpath.lastIndexOf("/");
                    }

                    if (lpos != -1) {

                        int sdiff = tpath.indexOf("//");
                        if (lpos + 1 > sdiff) {
                            tpath= tpath.substring(0, lpos);
                        }
                    }

                    if (relPath.length() > 0) {
                        tpath += relPath;
                    }

                    path = tpath;
                } else if ((item.getType() & FileItem.FOLDER_TYPE)
                        == FileItem.FOLDER_TYPE) {

                    // For a locked folder, the biometric prompt is used when it is enabled in
                    // settings, the context is an AppCompatActivity, and biometrics are available;
                    // otherwise a password dialog is shown. Navigation happens only on success.
                    FileConfig config = accessStore.getFolderInfo(Util.urlDecoding(item.getUrl(), "UTF-8"));

                    if (config != null && config.isLocked()) {

                        if (AppSettings.isUseTouchId(getContext())
                                && getContext() instanceof AppCompatActivity
                                && AppSettings2.getInstance(((AppCompatActivity)getContext()).getTaskId()).isBiometricAvailable()) {
                            AppSettings2.getInstance(((AppCompatActivity)getContext()).getTaskId())
                                    .showBiometricPrompt(getContext(), ((AppCompatActivity)getContext()).getSupportFragmentManager(), new AppSettings2.LockCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                navigateTo(item.getUrl());
                                            }
                                        }
                                    });

                            // Navigation, if any, happens later in the callback; a failed or
                            // cancelled prompt leaves the current listing.
                            return true;
                        }

                        InputPasswordDialog dialog = new InputPasswordDialog(getContext(), new InputPasswordDialog.PasswordEnteredListener() {
                            @Override
                            public void onPasswordEntered(InputPasswordDialog dialog, String password) {
                                // Exact, case-sensitive match. On a mismatch the dialog stays open
                                // behind the alert so the user can try again.
                                if (config.getPassword().compareTo(password) == 0) {
                                    navigateTo(item.getUrl());
                                    dialog.dismiss();
                                }
                                else {
                                    Util.showAlert(getContext(), getContext().getString(R.string.incorrect_password));
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    }

                    path = item.getUrl();
                } else {
                    // File taps never navigate; they only report the choice.
                    if (resultListener != null) {
                        resultListener.onResult(item.getName(), item.getUrl());
                    }
                    return true;
                }
                navigateTo(path);
                return true;
            }
        });

        addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The Handler uses the constructing thread's Looper, so the first navigateTo runs after
        // the current message finishes, once setters called right after construction have run.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                navigateTo(currentPath);
            }
        };
        handler.post(r);
    }

}
