/*
 * Builds a side drawer whose expandable list shows saved servers and bookmarks from
 * DatabaseController as two groups, with shortcut buttons for local storage, the camera folder,
 * search and the recent playlist. Row taps and shortcuts are forwarded to the
 * OnServerInfoClickListener the host registers; without one nothing is forwarded. The add button
 * leads through a type chooser to a protocol dialog whose OK inserts the entry and calls
 * reloadData, and a long press on a row opens an edit or delete popup. The adapter and the
 * handlers share the servers and bookmarks lists, indexing them by child position when each event
 * fires.
 */
package com.peldavo.nplayer.menu.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.Playlist;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;

public class LeftSlidingMenuLayout extends LinearLayout {
    private ServerListAdapter serverAdapter;
    private ExpandableListView serverListView;
    private View addNetButton;
    private View localButton;
    private View searchButton;
    private View cameraButton;
    private View recentPlayListButton;

    private OnServerInfoClickListener serverInfoClickListener;
    /**
     * Rows of group 0, read by child position in the adapter and in the click handlers; reloadData
     * swaps in a new list rather than editing this one.
     */
    private ArrayList<ServerConfig> servers;
    /**
     * Rows of group 1, handled the same way as servers.
     */
    private ArrayList<Playlist> bookmarks;

    /**
     * Type chooser most recently shown; typeClickListener compares the clicked view with this
     * instance's buttons, so it is assigned before the chooser is shown.
     */
    private SelectServerTypePopView addServerMenu;
    /**
     * Add or edit dialog now open; the OK handlers read this field when clicked instead of a
     * captured copy, so they act on whichever dialog was assigned last.
     */
    private AddServerDialog currentMenu = null;

    public LeftSlidingMenuLayout(Context context) {
        super(context);

        initViews();
    }

    public LeftSlidingMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Redraws the rows from the current lists; the shortcut handlers call it before handing
     * control to the host.
     */
    private void refreshAdapter() {
        serverAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children here, which is why the
        // findViewById calls below search this view.
        inflater.inflate(R.layout.left_sliding_menu, this);

        addNetButton = findViewById(R.id.btn_net_add);

        serverListView = (ExpandableListView)findViewById(R.id.left_list_view);
        localButton = findViewById(R.id.btn_local);
        cameraButton = findViewById(R.id.btn_camera);
        searchButton = findViewById(R.id.btn_search);
        recentPlayListButton = findViewById(R.id.btn_recent_play_list);

        // A 1-pixel divider whose gradient runs transparent, opaque white, transparent, so each
        // separator fades out toward both edges.
        serverListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0, 0xFFFFFFFF, 0}));
        serverListView.setDividerHeight(1);

        // Wiring listeners before the lists are loaded works because the handlers that use servers
        // and bookmarks read them only when an event arrives.
        setupListeners();

        servers = DatabaseController.getInstance(getContext()).getServerInfos();
        bookmarks = DatabaseController.getInstance(getContext()).getBookmarkInfos();

        serverAdapter = new ServerListAdapter();
        // The adapter is attached first so that groups 0 and 1 exist when they are expanded; both
        // start open.
        serverListView.setAdapter(serverAdapter);
        serverListView.expandGroup(0);
        serverListView.expandGroup(1);
    }

    private void setupListeners() {

        // Shared by every button of the type chooser: it closes the chooser, builds the add dialog
        // matching the clicked button and wires that dialog's OK button to save.
        final View.OnClickListener typeClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                addServerMenu.dismiss();
                // Cleared first so a click on no known button leaves no dialog, and the null check
                // below then shows nothing.
                currentMenu = null;
                if (view == addServerMenu.getFtpButton()) {
                    currentMenu = new FtpAddView(view.getContext(), LeftSlidingMenuLayout.this);
                } else if (view == addServerMenu.getSftpButton()) {
                    currentMenu = new SftpAddDialog(view.getContext(), LeftSlidingMenuLayout.this);
                } else if (view == addServerMenu.getWebdavButton()) {
                    currentMenu = new WebdavAddPopView(view.getContext(), LeftSlidingMenuLayout.this);
                } else if (view == addServerMenu.getSmbButton()) {
                    currentMenu = new SmbAddDialog(view.getContext(), LeftSlidingMenuLayout.this);
                }

                if (currentMenu != null) {
                    currentMenu.getOkButton().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Invalid input leaves the dialog open; valid input closes it, inserts
                            // the entry built by getServerEntry and reloads both lists so the new
                            // server appears.
                            if (currentMenu.isInputValid()) {
                                currentMenu.dismiss();
                                DatabaseController.getInstance(getContext()).insertServerInfo(currentMenu.getServerEntry());
                                reloadData();
                            }
                        }
                    });

                    // The dialog is shown only after its OK listener is attached.
                    currentMenu.show();
                }
            }
        };

        addNetButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new chooser is made on every press and stored in addServerMenu, the instance
                // the type listener compares against.
                addServerMenu = new SelectServerTypePopView(getContext(), LeftSlidingMenuLayout.this);
                addServerMenu.setOnTypeClickListener(typeClickListener);
                addServerMenu.show();
            }
        });

        cameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (serverInfoClickListener != null) {
                    // The camera shortcut works only with a host listener and storage mounted
                    // read-write or read-only; for example a DCIM directory at
                    // /storage/emulated/0/DCIM gives the path /storage/emulated/0/DCIM/Camera.
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED) ||
                            state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        refreshAdapter();
                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
                        serverInfoClickListener.browseFolder(path);
                    }
                }
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshAdapter();
                if (serverInfoClickListener != null)
                    serverInfoClickListener.openSearch();
            }
        });

        localButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (serverInfoClickListener != null) {
                    // Same storage check as the camera shortcut, but the host is sent the storage
                    // root itself.
                    String path = Environment.getExternalStorageDirectory().toString();
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED) ||
                            state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        refreshAdapter();
                        serverInfoClickListener.browseFolder(path);
                    }
                }
            }
        });

        recentPlayListButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (serverInfoClickListener != null) {
                    serverInfoClickListener.openRecentPlayList();
                }
            }
        });

        serverListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                    int groupPosition, int childPosition, long id) {
                // Group 0 rows map to servers and group 1 rows to bookmarks, by the same child
                // position the adapter used to draw them.
                if (groupPosition == 0) {
                    ServerConfig entry = servers.get(childPosition);
                    if (serverInfoClickListener != null) {
                        serverInfoClickListener.onServerClick(entry);
                    }
                } else if (groupPosition == 1) {
                    Playlist infoData = bookmarks.get(childPosition);
                    if (serverInfoClickListener != null) {
                        serverInfoClickListener.onBookmarkClick(infoData);
                    }
                }
                // Returning false reports the click as unhandled, leaving the list's default child
                // click behaviour in place.
                return false;
            }
        });

        // Long press on a server or bookmark shows its edit/delete popup
        serverListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @SuppressLint("NewApi")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // position is a flat row index that counts group headers; converting it to a
                // packed position recovers the group and child, and only child rows get a popup.
                long packedPosition = serverListView.getExpandableListPosition(position);
                int itemType  = ExpandableListView.getPackedPositionType(packedPosition);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                    final int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                    PopupDialog menu = null;
                    View buttonView = null;
                    OnClickListener listener = null;

                    if (groupPosition == 0) {
                        final ServerInfoPopupMenu serverMenu = new ServerInfoPopupMenu(getContext(), LeftSlidingMenuLayout.this);

                        serverMenu.getDeleteButton().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Deletes by the entry's stored index in the database, then
                                // removes the same position from the in-memory list, so the row
                                // disappears without a full reload.
                                ServerConfig entry = servers.get(childPosition);

                                DatabaseController.getInstance(getContext()).deleteServerInfo(entry.getIndex());
                                servers.remove(childPosition);
                                // Both notifications are sent: the first redraws the rows, the
                                // second tells the list its earlier data is no longer valid.
                                serverAdapter.notifyDataSetChanged();
                                serverAdapter.notifyDataSetInvalidated();
                                serverMenu.dismiss();
                            }
                        });

                        buttonView = serverMenu.getModifyButton();
                        listener = new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Opens the dialog for the entry's type string, compared
                                // case-insensitively; a type matching none of the four opens
                                // nothing, but the popup is still closed.
                                final ServerConfig entry = servers.get(childPosition);
                                String type = entry.getType();
                                currentMenu = null;
                                if ("FTP".equalsIgnoreCase(type)) {
                                    currentMenu = new FtpAddView(getContext(), LeftSlidingMenuLayout.this, entry, false);
                                } else if ("SFTP".equalsIgnoreCase(type)) {
                                    currentMenu = new SftpAddDialog(getContext(), LeftSlidingMenuLayout.this, entry, false);
                                } else if ("SMB".equalsIgnoreCase(type)) {
                                    currentMenu = new SmbAddDialog(getContext(), LeftSlidingMenuLayout.this, entry, false);
                                } else if ("WebDAV".equalsIgnoreCase(type)) {
                                    currentMenu = new WebdavAddPopView(getContext(), LeftSlidingMenuLayout.this, entry, false);
                                }
                                if (currentMenu != null) {
                                    currentMenu.getOkButton().setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (currentMenu.isInputValid()) {
                                                currentMenu.dismiss();
                                                // On valid input the database row keyed by the
                                                // original entry's index is updated with the
                                                // dialog's result, then both lists are reloaded.
                                                DatabaseController.getInstance(getContext()).updateServerInfo(entry.getIndex(), currentMenu.getServerEntry());
                                                reloadData();
                                            }
                                        }
                                    });

                                    currentMenu.show();
                                }

                                serverMenu.dismiss();
                            }
                        };

                        menu = serverMenu;
                        // The popup is titled with the server's title, read at the same position
                        // the handlers will use.
                        menu.setTitle(servers.get(childPosition).getTitle());
                    } else if (groupPosition == 1) {
                        final BookmarkMenu bookmarkMenu = new BookmarkMenu(getContext(), LeftSlidingMenuLayout.this);

                        Playlist infoData = bookmarks.get(childPosition);

                        menu = bookmarkMenu;
                        buttonView = bookmarkMenu.getDeleteButton();
                        listener = new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Same delete sequence as for servers: the database row by stored
                                // index first, then the list entry at the same position, then both
                                // adapter notifications.
                                Playlist infoData = bookmarks.get(childPosition);
                                DatabaseController.getInstance(getContext()).deleteBookmark(infoData.getIndex());
                                bookmarks.remove(childPosition);
                                serverAdapter.notifyDataSetChanged();
                                serverAdapter.notifyDataSetInvalidated();
                                bookmarkMenu.dismiss();
                            }
                        };

                        menu.setTitle(infoData.getName());


                    } else {
                        // Any group index other than 0 or 1 consumes the long press without
                        // showing a menu.
                        return true;
                    }

                    // Wires the one button chosen per group: modify for a server, whose delete
                    // button was wired directly above, and delete for a bookmark.
                    buttonView.setOnClickListener(listener);

                    menu.show();
                }
                // Returning true consumes every long press, including ones on group headers, which
                // get no popup.
                return true;
            }
        });
    }

    private void setSelectItemIndex(int index) {
        serverAdapter.notifyDataSetChanged();
    }

    public View getBtnRecentPlayList() {
        return recentPlayListButton;
    }

    /**
     * Replaces both list references with what the database returns, then redraws. It is called
     * after an add or edit is saved, and by the host each time the drawer opens.
     */
    public void reloadData() {
        bookmarks = DatabaseController.getInstance(getContext()).getBookmarkInfos();
        servers = DatabaseController.getInstance(getContext()).getServerInfos();

        serverAdapter.notifyDataSetChanged();
    }

    public void setOnServerInfoClickListener(OnServerInfoClickListener listener) {
        serverInfoClickListener = listener;
    }

    public interface OnServerInfoClickListener {
        public void onServerClick(ServerConfig info);
        public void onBookmarkClick(Playlist info);
        public void openSearch();
        public void openRecentPlayList();
        public void browseFolder(String path);
    }

    /**
     * Draws rows straight from servers and bookmarks by position; getChild, getGroup and the id
     * methods return null or 0 and rows are drawn without them, and hasStableIds reports false,
     * consistent with every id being 0.
     */
    private class ServerListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (groupPosition == 0) {
                ServerInfoItemView itemView = null;
                // Server rows and bookmark rows use different view classes, so a recycled view is
                // reused only when it has the class this group needs.
                if (convertView != null && convertView instanceof ServerInfoItemView) {
                    itemView = (ServerInfoItemView)convertView;
                } else {
                    itemView = new ServerInfoItemView(getContext());
                }

                ServerConfig info = servers.get(childPosition);
                String address = info.getAddress();

                // Each server row shows its type icon and its address.
                itemView.setServerInfo(info.getType(), address);
                return itemView;
            } else if (groupPosition == 1) {
                TextView itemView = null;
                if (convertView != null && convertView instanceof TextView) {
                    itemView = (TextView)convertView;
                } else {
                    itemView = new TextView(getContext());
                    // Padding and white text are set only when the view is created, since a reused
                    // TextView already carries them.
                    itemView.setPadding(5, 10, 5, 10);
                    itemView.setTextColor(0xFFFFFFFF);
                }

                itemView.setText(bookmarks.get(childPosition).getName());

                return itemView;
            }

            return null;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null list counts as an empty group, and any group past 1 has no children.
            if (groupPosition == 0) {
                if (servers == null)
                    return 0;

                return servers.size();
            } else if(groupPosition == 1) {
                if (bookmarks == null)
                    return 0;
                return bookmarks.size();
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Fixed at two: servers and bookmarks.
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            TextView view = null;
            if (convertView == null)
                convertView = view = new TextView(getContext());
            else
                view = (TextView)convertView;

            // Headers are plain TextViews labelled by position: group 0 for servers, every other
            // group for bookmarks.
            view.setText(groupPosition == 0 ? "Server List : " : "Bookmark : ");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

}
