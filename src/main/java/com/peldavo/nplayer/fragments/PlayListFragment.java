package com.peldavo.nplayer.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldavo.nplayer.db.BookmarkInfo;
import com.peldavo.nplayer.db.DbController;
import com.peldavo.nplayer.db.FolderInfo;
import com.peldavo.nplayer.db.RecentPlayInfo;
import com.peldavo.nplayer.db.RecentVisitInfo;
import com.peldavo.nplayer.app.client.FileClient;
import com.peldavo.nplayer.app.client.FileItem;
import com.peldavo.nplayer.dialog.DirectUrlDialog;
import com.peldavo.nplayer.dialog.RenameDialog;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.NetListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayListFragment extends BaseListFragment{
    /**
     * Text shown by updateActionBar. It is set to the play_list string in onCreate and
     * onCreateView, to the URL in onItemAdded, and to the loaded title in onComplete.
     */
    private String listTitle;
    public final String logTag = "PlayListFragment";

    /**
     * The icon follows history depth: a count of 2 or more shows back_normal, while 0 or 1 shows
     * wifi_normal. Without an attached activity it returns and changes nothing.
     */
    private void updateActionBar() {
        if(getFragmentActivity() == null) {
            return;
        }
        setActionBarTitle(listTitle);
        if(historyView != null && historyView.getCount() > 1) {
            setActionBarIcon(R.drawable.back_normal);
        } else {
            setActionBarIcon(R.drawable.wifi_normal);
        }
    }

    /**
     * Registered with setOnLoadCompleteListener in onCreateView. Its callbacks drop out early when
     * the activity is gone or finishing, or when the page is not visible to the user.
     */
    private FileLoadListener loadCompleteListener = new FileLoadListener() {
        @Override
        public void onItemAdded(FileClient client, String url) {
            // The URL is stored before the visibility checks, so a hidden page still keeps the
            // latest URL as its title and shows it on its next updateActionBar call.
            listTitle = url;
            if(getFragmentActivity() == null || getFragmentActivity().isFinishing()) {
                return;
            }

            if(!getUserVisibleHint()) {
                return;
            }

            updateActionBar();
        }

        // Load errors get no handling in this fragment; title and menus keep their previous state.
        @Override
        public void onError2(FileClient client, String url, String title, int errorCode, String message) {

        }

        @Override
        public void onComplete(FileClient client, String title, String url, String message, List<FileItem> result) {
            if(getFragmentActivity() == null || getFragmentActivity().isFinishing()) {
                return;
            }

            if(!getUserVisibleHint()) {
                return;
            }

            String debugString = "onLoadComplete " + getUserVisibleHint();
            // A null title falls back to the play_list string, so the action bar never receives
            // null from this path.
            if(title != null) {
                listTitle = title;
            } else {
                listTitle = getResources().getString(R.string.play_list);
            }

            // Highlighting is turned on only at depth 3 or more. For example, a count of 2 turns
            // it off and a count of 3 turns it on.
            if(historyView.getCount() >= 3) {
                setUseRecentPlayInfoHighlight(true);
            } else {
                setUseRecentPlayInfoHighlight(false);
            }

            updateActionBar();
            // The options menu is rebuilt because onCreateOptionsMenu picks its items from the
            // history depth and type that this load may have changed.
            getFragmentActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public boolean shouldSkipItem(FileClient client, FileItem item) {
            // Returning false keeps every loaded item in the list.
            return false;
        }
    };

    public PlayListFragment() {
        listTitle = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context-menu listener sets the pressed row as the action view of each menu item. A
        // missing view, or one outside this listView, means the item did not come from this list's
        // menu, so the base class handles it.
        View view = item.getActionView();
        if(view == null || !hasChildView(listView, view)) {
            return super.onContextItemSelected(item);
        }
        // The row's tag holds its adapter position, which is used to fetch the FileItem the menu
        // was opened on.
        Integer idx = (Integer)view.getTag();
        int menuItemID = item.getItemId();

        FileListAdapter adapter = (FileListAdapter)listView.getRecyclerAdapter();
        final FileItem fileItem = adapter.getItem(idx);
        if(menuItemID == R.id.edit) {
            // Only type 11 entries are edited here. Their id, URL and name seed DirectUrlDialog,
            // and reload on dismiss shows whatever the dialog saved.
            if(fileItem.getType() == 11) {
                final DirectUrlDialog dialog = new DirectUrlDialog(getContext(), fileItem.getId(), fileItem.getUrl(), fileItem.getName(), getDBCtrl());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        reload();
                    }
                });
                dialog.show();
            }
        } else if (menuItemID == R.id.rename) {
            // The old name is captured before any setName call, because the Local branch needs it
            // to build the new file path.
            final String oldName = fileItem.getName();
            RenameDialog dlg = RenameDialog.newInstance(getFragmentActivity(), fileItem.getName());
            dlg.setOnRenameListener(new RenameDialog.OnRenameListener() {
                @Override
                public void onRename(RenameDialog dialog, String name) {
                    // An empty name changes nothing, but the list is still refreshed and the
                    // dialog still dismissed below.
                    if (name.length() > 0) {
                        if (getType().equalsIgnoreCase("Bookmark")) {
                            BookmarkInfo item = getDBCtrl().getBookmark(fileItem.getId());
                            if (item != null) {
                                fileItem.setName(name);
                                // Below the root, the entry is matched by URL, ignoring case,
                                // inside the bookmark loaded by this item's id. Only the first
                                // match is renamed, and the whole bookmark is then saved. At the
                                // root, the bookmark itself is renamed by id.
                                if(isRoot() == false) {
                                    for (FileItem subItem : item.getItems()) {
                                        if (subItem.getUrl().equalsIgnoreCase(fileItem.getUrl())) {
                                            subItem.setName(name);
                                            break;
                                        }
                                    }
                                    DbController.getInstance(getContext()).updateBookmark(item);
                                } else {
                                    getDBCtrl().renameBookmark(fileItem.getId(), name);
                                }
                            }
                        } else if (getType().equalsIgnoreCase("RecentPlayList")) {
                            // The in-memory name is set before the lookup, so the list shows the
                            // new name even when no record exists for this id.
                            fileItem.setName(name);
                            RecentPlayInfo item = getDBCtrl().getRecentPlay(fileItem.getId());
                            if (item != null) {
                                item.setName(name);
                                getDBCtrl().updateRecentPlay(item);
                            }
                        } else if (getType().equalsIgnoreCase("RecentlyVisitedList")) {
                            fileItem.setName(name);
                            RecentVisitInfo item = getDBCtrl().getRecentVisit(fileItem.getId());
                            if (item != null) {
                                item.setName(name);
                                getDBCtrl().updateRecentVisit(item);
                            }
                        } else if (getType().equalsIgnoreCase("Local")) {
                            try {
                                String oldUri = fileItem.getUrl();
                                // Stripping the scheme turns the URL into a plain path for File.
                                // Util.replaceLast builds the target path from that path, the old
                                // name and the new name.
                                oldUri = oldUri.replace("file://", "");
                                String newUri = Util.replaceLast(oldUri, oldName, name);
                                File oldFile = new File(oldUri);
                                File newFile = new File(newUri);
                                // The item's name and URL change only when the file exists and
                                // renameTo reports success. A false result leaves the item as it
                                // was and shows no message. Exceptions are printed and shown in an
                                // alert.
                                if(oldFile.exists() && oldFile.renameTo(newFile)) {
                                    fileItem.setName(name);
                                    fileItem.setUrl("file://" + newUri);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                                Util.showAlert(getFragmentActivity(), e.getMessage());
                            }
                        }
                    }
                    // Runs for every outcome, including an empty name and a failed file rename.
                    refresh(false);
                    dialog.dismiss();
                }
            });
            dlg.show();
        }

        // The super result is returned even after an edit or rename was started here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default title needs resources, so it is set here rather than in the constructor.
        this.listTitle = getResources().getString(R.string.play_list);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the page hidden, no list yet or no type, nothing is inflated and super is not
        // called.
        if(getUserVisibleHint() == false) {
            return;
        }

        if(this.listView == null) {
            return;
        }

        if(this.getType() == null) {
            return;
        }

        // Edit mode takes precedence over every list type.
        if(getEditMode() == true) {
            inflater.inflate(R.menu.edit_mode_menu, menu);
        } else if(getType().equalsIgnoreCase("recentPlayList") || getType().equalsIgnoreCase("recentlyVisitedList")) {
            inflater.inflate(R.menu.recent_play_menu, menu);
        } else if(getType().equalsIgnoreCase("directurl")) {
            inflater.inflate(R.menu.direct_url_menu, menu);
        } else if(historyView.getCount() == 1) {
            inflater.inflate(R.menu.playlist_menu, menu);
        } else {
            if(getEditMode() == true) {
                inflater.inflate(R.menu.edit_mode_menu, menu);
            } else {
                inflater.inflate(R.menu.default_playlist_menu, menu);
            }

            // Recent-folder play is hidden unless depth is at least 3 and the current FolderInfo
            // has a non-empty last played URL.
            MenuItem menuItem = menu.findItem(R.id.menu_recent_folder_play);
            if(menuItem != null) {
                menuItem.setVisible(false);
                if(historyView.getCount() >= 3) {
                    FolderInfo info = getFolderInfo();
                    if(info != null && info.getLastPlayUrl() != null && info.getLastPlayUrl().length() > 0) {
                        menuItem.setVisible(true);
                    }
                }
            }

            // Search is shown only below the top level: a count of 0 hides it, and 2 or more shows
            // it.
            MenuItem item2 = menu.findItem(R.id.action_search);
            if(item2 != null) {
                if(historyView.getCount() > 1) {
                    item2.setVisible(true);
                } else {
                    item2.setVisible(false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super creates listView and historyView, so the listeners below are attached after it.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The highlight starts off. onComplete turns it on once the depth reaches 3.
        setUseRecentPlayInfoHighlight(false);
        listView.setOnItemLongClickListener(new NetListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, final int position, long id) {
                // Returning false reports the long click as not handled by this listener.
                String debugString = "onItemLongClick : " + getType();
                return false;
            }
        });

        setOnEditModeListener(new EditModeListener() {
            @Override
            public void onEditModeChanged() {
                // The action bar is shown only while in edit mode. The options menu is then
                // rebuilt, since edit mode swaps in edit_mode_menu.
                if(getEditMode() == false) {
                    hideActionBar();
                } else {
                    showActionBar();
                }

                getFragmentActivity().supportInvalidateOptionsMenu();
            }
        });

        setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // In edit mode nothing is added, so no context menu items appear.
                if(getEditMode() == true) {
                    return;
                }
                Integer idx = (Integer)v.getTag();
                FileListAdapter adapter = (FileListAdapter)listView.getRecyclerAdapter();
                FileItem fileItem = adapter.getItem(idx);
                menu.setHeaderTitle(fileItem.getName());
                MenuInflater menuInflater = getFragmentActivity().getMenuInflater();
                String debugString = "onCreateContextMenu : " + getType();
                debugString = "onCreateContextMenu : " + isRoot() + " " + fileItem.getType() + " " + fileItem.getStatus();

                // The full menu is inflated and then trimmed. Move and edit start hidden, and edit
                // is shown again only for type 11.
                menuInflater.inflate(R.menu.playlist_context_menu, menu);
                if(menu.findItem(R.id.move) != null) {
                    menu.findItem(R.id.move).setVisible(false);
                }
                if(menu.findItem(R.id.edit) != null) {
                    menu.findItem(R.id.edit).setVisible(false);
                }

                // For type values 720896 and 983040, items are hidden only at the root; deeper
                // levels keep the full menu. 983040 also hides delete.
                if(fileItem.getType() == 720896) {
                    if(isRoot()) {
                        if (menu.findItem(R.id.select) != null) {
                            menu.findItem(R.id.select).setVisible(false);
                        }
                        if (menu.findItem(R.id.rename) != null) {
                            menu.findItem(R.id.rename).setVisible(false);
                        }
                        if (menu.findItem(R.id.download) != null) {
                            menu.findItem(R.id.download).setVisible(false);
                        }
                    }
                } else if(fileItem.getType() == 983040) {
                    if(isRoot()) {
                        if (menu.findItem(R.id.select) != null) {
                            menu.findItem(R.id.select).setVisible(false);
                        }
                        if (menu.findItem(R.id.rename) != null) {
                            menu.findItem(R.id.rename).setVisible(false);
                        }
                        if (menu.findItem(R.id.delete) != null) {
                            menu.findItem(R.id.delete).setVisible(false);
                        }
                        if (menu.findItem(R.id.download) != null) {
                            menu.findItem(R.id.download).setVisible(false);
                        }
                    }
                } else if(fileItem.getType() == 11) {
                    if (menu.findItem(R.id.rename) != null) {
                        menu.findItem(R.id.rename).setVisible(false);
                    }
                    if (menu.findItem(R.id.edit) != null) {
                        menu.findItem(R.id.edit).setVisible(true);
                    }
                    if (menu.findItem(R.id.lock_folder) != null) {
                        menu.findItem(R.id.lock_folder).setVisible(false);
                    }
                } else if(fileItem.getType() == 589824 || fileItem.getType() == 1900544) {
                    if(isRoot()) {
                        if (menu.findItem(R.id.select) != null) {
                            menu.findItem(R.id.select).setVisible(false);
                        }
                        if (menu.findItem(R.id.download) != null) {
                            menu.findItem(R.id.download).setVisible(false);
                        }

                        // At the root, the entry with id 1 of these types also loses rename and
                        // delete.
                        if(fileItem.getId() == 1) {
                            if (menu.findItem(R.id.rename) != null) {
                                menu.findItem(R.id.rename).setVisible(false);
                            }
                            if (menu.findItem(R.id.delete) != null) {
                                menu.findItem(R.id.delete).setVisible(false);
                            }
                        }
                    }
                } else if(fileItem.getType() == 851968) {
                    // Type 851968 hides select, rename and download at every depth.
                    if(menu.findItem(R.id.select) != null) {
                        menu.findItem(R.id.select).setVisible(false);
                    }
                    if(menu.findItem(R.id.rename) != null) {
                        menu.findItem(R.id.rename).setVisible(false);
                    }
                    if(menu.findItem(R.id.download) != null) {
                        menu.findItem(R.id.download).setVisible(false);
                    }
                } else if(getType().equalsIgnoreCase("Local")) {
                    // In the Local list, only non-folder entries lose lock and download.
                    if(FileItem.isFolderType(fileItem.getType()) == false) {
                        if (menu.findItem(R.id.lock_folder) != null) {
                            menu.findItem(R.id.lock_folder).setVisible(false);
                        }
                        if (menu.findItem(R.id.download) != null) {
                            menu.findItem(R.id.download).setVisible(false);
                        }
                    }
                } else {
                    if (menu.findItem(R.id.rename) != null) {
                        menu.findItem(R.id.rename).setVisible(false);
                    }
                    if (menu.findItem(R.id.lock_folder) != null) {
                        menu.findItem(R.id.lock_folder).setVisible(false);
                    }
                    if (menu.findItem(R.id.download) != null) {
                        menu.findItem(R.id.download).setVisible(false);
                    }

                    if(fileItem.getUrl().startsWith("file://") == false) {
                        menu.findItem(R.id.download).setVisible(true);
                    } else {
                        menu.findItem(R.id.download).setVisible(false);
                    }
                }

                // Lock and unlock share one item. Its title is Unlock only when a FolderInfo
                // stored for this URL is locked, and Lock otherwise.
                FolderInfo folderInfo = getDBCtrl().getFolderInfo(fileItem.getUrl());
                if(folderInfo != null && folderInfo.isLocked() == true) {
                    menu.findItem(R.id.lock_folder).setTitle(getResources().getString(R.string.unlock));
                } else {
                    menu.findItem(R.id.lock_folder).setTitle(getResources().getString(R.string.lock));
                }

                // the clicked row view carries the item position for onContextItemSelected
                int size = menu.size();
                for(int i=0;i<size;i++) {
                    menu.getItem(i).setActionView(v);
                }
            }
        });

        // The load listener is attached here, before connect below starts the first load.
        setOnLoadCompleteListener(loadCompleteListener);

        // Only a fresh creation connects to the root. A restored fragment skips this and leaves
        // loading to onResume.
        if(savedInstanceState == null) {
            this.connect("bookmark://", "bookmark", getResources().getString(R.string.play_list));
            this.listTitle = getResources().getString(R.string.play_list);
        }

        this.listView.setViewType(0);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(int position, View view, FileLoadListener listener) {
        // Intercepts some clicks before the default handling in BaseListFragment.
        FileListAdapter adapter = (FileListAdapter)listView.getRecyclerAdapter();
        final FileItem item = adapter.getItem(position);
        final String actionURL = item.getUrl();
        final int itemType = item.getType();
        final String nav_type = getType();

        // play
        if(itemType == 5 ||
           itemType == 3 ||
           itemType == 9) {

            if(nav_type.equals("bookmark")) {
                // The folder comes from the item's "folderPath" extra, or an empty string when the
                // extra is missing. In bookmark lists, the current FolderInfo URL replaces it
                // whenever one exists.
                String folderUrl = item.getExtra("folderPath", "");
                if(getFolderInfo() != null) {
                    folderUrl = getFolderInfo().getUrl();
                }
                // The item's name is passed as doPlay's first argument and its URL as the third.
                String playURL = item.getName();
                doPlay(playURL, folderUrl, actionURL, itemType);
                return;
            } else if(nav_type.equals("recentPlayList")) {
                String folderUrl = item.getExtra("folderPath", "");
                String playURL = item.getName();
                doPlay(playURL, folderUrl, actionURL, itemType);
                return;
            }
        } else if(itemType == 11) {
            // A type 11 entry whose file extension is pls, cue or m3u, in any case, is opened with
            // doPlaylistURL. Other type 11 URLs, or ones with no file name, fall through to super.
            String fileName = Util.getFileName(actionURL);
            if(fileName != null && fileName.length() > 0) {
                String extension = Util.getFileExtenstion(fileName);
                if(extension != null) {
                    if (extension.equalsIgnoreCase("pls") || extension.equalsIgnoreCase("cue") || extension.equalsIgnoreCase("m3u")) {
                        doPlaylistURL(actionURL);
                        return;
                    }
                }
            }
        }

        super.onItemClick(position, view, listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A detached fragment, or a list that is currently disabled, ignores options actions and
        // returns false without calling super.
        if(getFragmentActivity() == null || isAdded() == false) {
            return false;
        }
        if (this.listView != null && this.listView.isEnabled() == false) {
            return false;
        }

        if(id == R.id.menu_add_playlist) {
            AlertDialog.Builder ab=new AlertDialog.Builder(this.getFragmentActivity());
            ab.setTitle(getResources().getString(R.string.new_playlist));
            ab.setMessage(getResources().getString(R.string.enter_name_this_playlist));

            final EditText input = new EditText(this.getFragmentActivity());
            ab.setView(input);

            // setup action handler
            ab.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichbutton) {
                    String name = input.getText().toString();
                    // A non-empty name adds a bookmark of kind "playlist" with no items and
                    // reloads the list. An empty name only shows an alert, and the dialog closes
                    // either way.
                    if (name.length() > 0) {
                        getDBCtrl().addBookmark(name, "playlist", (ArrayList) null);
                        reload();
                    } else {
                        Util.showAlert(getContext(), getResources().getString(R.string.enter_name_this_playlist));
                    }
                }
            });
            ab.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichbutton) {

                }
            });
            ab.show();
        } else if(id == R.id.menu_add_direct_url) {
            DirectUrlDialog item1;
            // On API 21 and above the dialog uses the platform Material alert theme. Either way,
            // dismissing it reloads the list.
            if(21 <= Build.VERSION.SDK_INT) {
                item1 = new DirectUrlDialog(getContext(), android.R.style.Theme_Material_Dialog_Alert, getDBCtrl());
            } else {
                item1 = new DirectUrlDialog(getContext(), getDBCtrl());
            }
            item1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    reload();
                }
            });
            item1.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden or detached pages skip the refresh. Visible ones update the title and icon,
        // rebuild the menu, and call reload(false) unless isRequestFileList() reports true.
        if(getUserVisibleHint() == false) {
            return;
        }

        if (getFragmentActivity() == null) {
            return;
        }

        updateActionBar();
        getFragmentActivity().invalidateOptionsMenu();
        if(!isRequestFileList()) {
            reload(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Edit mode is left first. History is cleared and the root reconnected only while the list is
     * enabled, so a disabled list keeps its current history.
     */
    @Override
    public void root() {
        if(getEditMode() == true) {
            setEditMode(false);
        }
        if (this.listView.isEnabled() == true) {
            this.historyView.clear();
            this.connect("bookmark://", "bookmark", getResources().getString(R.string.play_list));
        }
    }
}
