/*
 * Dialog that runs a network scan, lists the servers it finds and turns the one the user picks
 * into a ServerConfig. startScan creates a NetworkScanner whose callbacks toggle a spinner and a
 * refresh button in the title bar, and add each found URL to servers, which is re-sorted after
 * every addition. The list view's adapter reads servers directly. A tap stores the row and reports
 * getServerEntry() to the listener; buildConfig maps the picked item's URL to a type, workgroup,
 * address and path. The scanner is cancelled on refresh and when the view leaves the window.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.browse.NetworkScanner;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.CollatorComparator;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ScanServerPopView extends AddServerDialog {
    private ListView serverList;
    private View okButton;
    private RelativeLayout loadingLayout;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    private View cancelButton;

    /**
     * Optional; when null, a tap only updates the stored selection.
     */
    private OnServerSelectListener selectListener;
    private ServerAdapter adapter;

    /**
     * Item from the last tap, kept so getServerEntry still has it after the list changes.
     */
    private FileItem selectedServer;
    /**
     * Position of the tapped row. It is set on each tap and reset to -1 by refresh and by each
     * newly found server, because re-sorting shifts rows.
     */
    private int selectedPosition;

    /**
     * Backing list for ServerAdapter, which overrides getItem and getCount to read it. Every
     * change to it must be followed by adapter.notifyDataSetChanged().
     */
    private ArrayList<FileItem> servers = new ArrayList<>();
    private int serverType = 0;
    /**
     * The running scan. It is null before the first scan and right after a refresh cancels it.
     */
    private NetworkScanner scanner = null;

    public ScanServerPopView(Context context, View attachView, int type) {
        super(context, attachView, R.layout.scan_server_pop_view);
        this.serverType = type;
        initViews();
    }
    // directories first, then by name
    Comparator<FileItem> serverComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem item1, FileItem item2) {
            // Mixed pairs are decided by the directory flag alone. A directory against a
            // non-directory returns Integer.MIN_VALUE, and the reverse returns Integer.MAX_VALUE.
            // Pairs that are both directories or both not fall through to the name test.
            int t1 = item1.getType();
            int t2 = item2.getType();

            if(FileItem.isDirectory(t1) && !FileItem.isDirectory(t2)) {
                return Integer.MIN_VALUE;
            } else if(!FileItem.isDirectory(t1) && FileItem.isDirectory(t2)) {
                return Integer.MAX_VALUE;
            }

            String name1 = item1.getName();
            String name2 = item2.getName();


            // PRIMARY strength compares base letters only, so case and accents are ignored. For
            // example, "server" and "Server" compare as equal and keep their relative order,
            // because Collections.sort is stable.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            CollatorComparator comparator = new CollatorComparator(collator);
            int compareValue =  comparator.compare(name1, name2);
            return compareValue;
        }
    };

    private void initViews() {
        // -1 means no row has been picked since the list last changed, and getServerEntry then
        // falls back to selectedServer.
        selectedPosition = -1;

        // Created before startScan below, because onItem notifies this adapter as results arrive.
        adapter = new ServerAdapter(getContext());
        serverList = (ListView) getContentView().findViewById(R.id.list_view);
        okButton = getContentView().findViewById(R.id.btn_ok);
        cancelButton = getContentView().findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                dismiss();
            }
        });

        // Holder for the spinner and the refresh button, stacked in the same centered spot.
        // showProgress and showRefreshButton each show one of them and hide the other.
        loadingLayout = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(lp);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        int padding = Util.dpToPixel(getContext(), 7);
        progressBar.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, lpProgress);

        refreshButton = new ImageButton(getContext());
        refreshButton.setImageResource(R.drawable.default_ptr_rotate);
        refreshButton.setBackgroundResource(R.drawable.selectable_background_nplayer_main_theme);
        refreshButton.setFocusable(true);
        refreshButton.setColorFilter(AppSettings.getIconColor(getContext()), PorterDuff.Mode.SRC_ATOP);

        RelativeLayout.LayoutParams lpRefresh = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpRefresh.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(refreshButton, lpRefresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The old scanner is cancelled and dropped, so that scanner refers only to the
                // scan started below.
                if(scanner != null) {
                    scanner.cancel();
                    scanner = null;
                }

                // Clearing the list and resetting the position keeps stale rows and a stale index
                // out of the new scan's results.
                if(servers != null && !servers.isEmpty()) {
                    servers.clear();
                    adapter.notifyDataSetChanged();
                }
                selectedPosition = -1;
                startScan();
            }
        });

        // addRightButton places the spinner and refresh holder in the dialog beside the title.
        addRightButton(loadingLayout);

        serverList.setAdapter(adapter);

        setTitle(getContext().getString(R.string.search_network));

        // Scanning starts as soon as the dialog is built; the caller does not need to start it.
        startScan();

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes servers directly, matching ServerAdapter.getItem.
                FileItem item = servers.get(position);
                String log = "itemClick : " + item.toJsonString();
                selectedServer = item;
                selectedPosition = position;

                if(selectListener != null) {
                    // The listener receives a freshly built ServerConfig, or null if
                    // getServerEntry has no item.
                    selectListener.onServerSelected(getServerEntry());
                }

            }
        });
        setTitleColor(AppSettings2.getTitleColor(getContext()));
        setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
        getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
    }

    private void showRefreshButton() {
        progressBar.setVisibility(View.INVISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces scanner with a new NetworkScanner. The refresh handler cancels the
     * previous one before calling this.
     */
    private void startScan() {
        scanner = new NetworkScanner(getContext());
        String url = "";
        if(serverType == 1) {
            url = "upnp://";
        } else {
            url = "scanserver://";
        }
        Logger.logError("ScanServerPopView", "load : " + url);

        // onSetup shows the spinner and onTearDown swaps back to the refresh button. onError and
        // onComplete are ignored here.
        scanner.enumerate(url, new ItemSource.EnumerateListener() {

            @Override
            public void onTearDown(ItemSource source) {
                showRefreshButton();
            }

            @Override
            public void onSetup(ItemSource source) {
                showProgress();
            }

            @Override
            public void onItem(ItemSource source, String url) {

                FileItem item = new FileItem(url);
                // Each result is added and the whole list re-sorted, so existing rows can move.
                // The stored position is cleared because it may now point at a different server.
                servers.add(item);
                Collections.sort(servers, serverComparator);
                selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ItemSource source, String message, int code, String url) {
            }

            @Override
            public void onComplete(ItemSource source) {
            }

        });
    }


    @Override
    public View getOkButton() {
        return okButton;
    }


    @Override
    public boolean isInputValid() {
        return true;
    }


    @Override
    public ServerConfig getServerEntry() {
        // Re-reads the row at the stored position. Any change to the list resets it to -1, so the
        // picked item is used then.
        if(selectedPosition != -1) {
            selectedServer = adapter.getItem(selectedPosition);
        }
        // Null until a row has been tapped, so no config is returned before a pick.
        if(selectedServer == null) {
            return null;
        }

        return buildConfig(selectedServer);
    }
    private ServerConfig buildConfig(FileItem server) {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.setIndex(-1);

        String url = server.getUrl();

        String type = "none";

        // The scheme is matched by prefix in this order. "https" URLs pass the "http" test and
        // become WebDAV, and anything unmatched keeps the type "none".
        if(url.startsWith("smb")) {
            type = "SMB";
        } else if(url.startsWith("upnp")) {
            type = "UPNP";
        } else if(url.startsWith("ftp")) {
            type = "FTP";
        } else if(url.startsWith("sftp")) {
            type = "SFTP";
        } else if(url.startsWith("http")) {
            type = "WebDAV";
        }
        serverConfig.setType(type);

        // Drops the scheme and "://"; when there is no "://", the string stays as it is.
        int index = url.indexOf("://");
        if(index != -1) {
            url = url.substring(index + 3);
        }

        // Text before the first ';' becomes the workgroup and is removed from the rest.
        int groupIndex = url.indexOf(";");
        if(groupIndex != -1) {
            String workgroup = url.substring(0, groupIndex);
            url = url.substring(groupIndex + 1);
            serverConfig.setWorkGroup(workgroup);
        }

        // When there is an '@', everything up to it and everything from the next '/' is dropped,
        // so only the host part remains and no path is set. For example, "user@host/share" gives
        // address "host".
        int authIndex = url.indexOf("@");
        if(authIndex != -1) {
            url = url.substring(authIndex + 1);
            int slashIndex = url.indexOf("/");
            if(slashIndex != -1) {
                url = url.substring(0, slashIndex);
            }

            serverConfig.setAddress(url);
        } else {
            // Without an '@', the text before the first '/' is the address, and the rest,
            // including the slash, becomes the path.
            int loginSlashIndex = url.indexOf("/");
            if(loginSlashIndex != -1) {
                String address = url.substring(0, loginSlashIndex);
                String path = url.substring(loginSlashIndex);
                if(path.length() > 0) {
                    serverConfig.setPath(path);
                }
                serverConfig.setAddress(address);
            } else {
                serverConfig.setAddress(url);
            }
        }

        serverConfig.setTitle(server.getName());

        return serverConfig;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the current scan when the dialog leaves the window.
        if(scanner != null) {
            scanner.cancel();
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.INVISIBLE);
    }

    public void setOnServerSelectListener(OnServerSelectListener listener) {
        selectListener = listener;
    }

    public interface OnServerSelectListener {
        public void onServerSelected(ServerConfig config);
    }
    /**
     * getItem and getCount are overridden to read the outer servers list, so these calls do not
     * use the ArrayAdapter's own item storage.
     */
    private class ServerAdapter extends ArrayAdapter<FileItem>{

        public ServerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public FileItem getItem(int position) {
            return servers.get(position);
        }

        @Override
        public int getCount() {
            if(servers == null) return 0;
            return servers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ScanServerItemView itemView = null;
            // Reuses the recycled row when one is given. Casting is sound because every path in
            // this method returns a ScanServerItemView.
            if(convertView == null) {
                itemView = new ScanServerItemView(getContext());
            } else {
                itemView = (ScanServerItemView) convertView;
            }

            FileItem item = servers.get(position);
            int type = item.getType();
            String text = item.getName();
            // only server items get an entry chosen by the URL scheme
            if(type == FileItem.FOLDER_REMOTE_SERVER_ITEM) {
                String url = item.getUrl();
                int networkType;
                if(url.startsWith("smb")) {
                    networkType = FileItem.FOLDER_REMOTE_SMB;
                } else if(url.startsWith("upnp")) {
                    // UPnP rows get their own icon and return at once; the other server schemes
                    // share net_type_normal below.
                    itemView.setInfo(FileItem.FOLDER_REMOTE_UPNP, text, R.drawable.upnp_normal);
                    return itemView;
                } else if(url.startsWith("ftp")) {
                    networkType = FileItem.FOLDER_REMOTE_FTP;
                } else if(url.startsWith("sftp")) {
                    networkType = FileItem.FOLDER_REMOTE_SFTP;
                } else if(url.startsWith("http")) {
                    networkType = FileItem.FOLDER_REMOTE_WEBDAV;
                } else {
                    // A server item with an unknown scheme, like any non-server item, gets a new
                    // ScanServerItemView with no info set.
                    return new ScanServerItemView(getContext());
                }
                itemView.setInfo(networkType, text, R.drawable.net_type_normal);
            } else {
                itemView = new ScanServerItemView(getContext());
            }

            return itemView;
        }


    }
}
