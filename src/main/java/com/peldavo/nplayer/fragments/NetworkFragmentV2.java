/*
 * Shows the saved network servers as the root list of a fragment stack, and opens each server as a
 * new child instance of this class pushed onto that stack. At root the add flow picks a server
 * type and then shows an input dialog, a network scan or an OAuth2 login; the resulting
 * ServerConfig is stored in the database and a list for it is pushed. Editing goes through
 * showModifyNetServerAlert, behind a biometric or password check when the server is locked.
 * selectedNetItem passes from parent to child through createListFragemt, so onError can find the
 * server's row and ask for its login again.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.data.AppSettings;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.dialogs.InputPasswordDialog;
import com.peldavo.nplayer.dialogs.LoginDialog;
import com.peldavo.nplayer.menu.views.AddServerDialog;
import com.peldavo.nplayer.menu.views.CloudEditMenu;
import com.peldavo.nplayer.menu.views.CloudLoginFragment;
import com.peldavo.nplayer.menu.views.FtpAddView;
import com.peldavo.nplayer.menu.views.NfsAddDialog;
import com.peldavo.nplayer.menu.views.ScanServerPopView;
import com.peldavo.nplayer.menu.views.SelectServerTypePopView;
import com.peldavo.nplayer.menu.views.SftpAddDialog;
import com.peldavo.nplayer.menu.views.SmbAddDialog;
import com.peldavo.nplayer.menu.views.UpnpAddPopView;
import com.peldavo.nplayer.menu.views.WebdavAddPopView;
import com.peldavo.nplayer.menu.views.YandexPopup;
import com.peldavo.nplayer.net.OAuth2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.CollatorComparator;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.ServerSortPopupView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NetworkFragmentV2 extends FileListFragment {
    /**
     * Also used as the log tag by CloudLoginCallback and OAuthLoginListener.
     */
    public static final String TAG2 = NetworkFragmentV2.class.getSimpleName();

    /**
     * The cloud login dialog currently shown, registered under the tag "CloudLoginPopup". It is
     * looked up by that tag again on dismiss and after recreation.
     */
    private CloudLoginFragment cloudLoginPopup;

    /**
     * Package-visible so OAuthLoginListener can close it after a cloud login. Every place that
     * dismisses it also sets it to null.
     */
    SelectServerTypePopView addServerMenu;
    /**
     * Found in onCreateView after the parent inflates the layout. onCreateOptionsMenu hides both
     * and shows them only for "net" folder lists.
     */
    private Button bookmarkButton2, downloadButton2;
    /**
     * The dialog opened from the type menu to add a server. Its dismiss listener resets it to
     * null, and onDestroyView closes it at root.
     */
    private AddServerDialog popupView = null;
    /**
     * The details dialog from showModifyNetServerAlert. Its OK handler reads this field, so the
     * field is cleared only after the entry has been taken out.
     */
    private AddServerDialog modifyPopup = null;

    private BroadCastReceiverEx oauthReceiver;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public NetworkFragmentV2() {
        super();
    }

    /**
     * Used only by createListFragemt, so child lists reuse this fragment's layout and tag id with
     * a server URL as root.
     */
    @SuppressLint("ValidFragment")
    private NetworkFragmentV2(int layoutId, int tagId, String title, String root, String type) {
        super(layoutId, tagId, title, root, type);
    }

    @SuppressLint("ValidFragment")
    public NetworkFragmentV2(Integer tagId, String title) {
        super(R.layout.fragment_network, tagId, title, "netserver://", null);
    }

    /**
     * The server item last opened or created. Children receive a copy in createListFragemt, and
     * onError matches it by index against the stored servers.
     */
    FileItem selectedNetItem = null;
    /**
     * Set by onItemClick before the lock check, because the password callback reads it after the
     * dialog returns.
     */
    ServerConfig selectedServer = null;

    /**
     * Shows the login dialog for oauth2's authorize URL and redirect URI. The code it yields goes
     * to a CloudLoginCallback carrying entry and type, and that callback's listener inserts or
     * updates the server. executePendingTransactions runs the show transaction at once, so
     * getDialog() returns the dialog when the dismiss listener is attached right after.
     */
    final void loginCloud(final ServerConfig entry, final OAuth2 oauth2, final String type) {
        Logger.logError(TAG2, "loginCloud getAuthorizeUrl : " + oauth2.getAuthorizeUrl());
        Logger.logError(TAG2, "loginCloud getRedirectUri : " + oauth2.getRedirectUri());

        cloudLoginPopup = CloudLoginFragment.newInstance(getContext(),
                oauth2.getAuthorizeUrl(), oauth2.getRedirectUri(), type);
        cloudLoginPopup.setCallback(new CloudLoginCallback(this, oauth2, entry, type));

        cloudLoginPopup.show(getChildFragmentManager(), "CloudLoginPopup");
        getChildFragmentManager().executePendingTransactions();
        cloudLoginPopup.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.logError(TAG2, "onDismiss : " + isAdded());
                // The child fragment manager can only be used while this fragment is attached, so
                // a dismiss arriving after detach does nothing. Otherwise the tagged dialog is
                // closed, the reference is forgotten and root() is called.
                if(isAdded()) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("CloudLoginPopup");
                    if (fragment != null) {
                        ((DialogFragment)fragment).dismiss();
                        cloudLoginPopup = null;
                    }

                    root();
                }
            }
        });
    }

    /**
     * Exchanges a Google Drive code that arrived through the broadcast receiver. On success the
     * JSON fields id, title, url and type fill a new ServerConfig, which is inserted, listed and
     * opened. No lookup by id happens here, so each successful login attempts a fresh insert.
     */
    private void loginGoogleDrive(OAuth2 oauth, String code) {
        netListView.showLoading();

        oauth.login(code, new OAuth2.OnOAuth2Listener() {
            @Override
            public void onError(OAuth2 oauth2, String errorType, int errCode, String errMessage) {
                Logger.logError(TAG2, "onError OAuth2 " + errCode);
                netListView.hideLoading();
                Util.showAlert(getContext(), errMessage);
            }

            @Override
            public void onLogin(OAuth2 oauth2, JSONObject obj) {
                netListView.hideLoading();

                // getString throws JSONException when a key is missing. Nothing is stored in that
                // case, the add menu stays open and only the stack trace is printed.
                try {
                    String id = obj.getString("id");
                    String title = obj.getString("title");
                    String url = obj.getString("url");
                    String type = obj.getString("type");

                    ServerConfig info = new ServerConfig();
                    info.setTitle(title);
                    info.setAddress(url);
                    info.setType(type);
                    info.setId(id);

                    long index = getDBCtrl().insertServerInfo(info);
                    // -1 is treated as not stored: no list is pushed, but the add menu below still
                    // closes.
                    if(index != -1) {
                        // Reloading before the push means the root list already holds the new
                        // server when the user returns to it.
                        reload();
                        // The index must be set before getServerInfoToNetItem, which writes it
                        // into the item JSON.
                        info.setIndex(index);
                        selectedNetItem = getServerInfoToNetItem(info);
                        FileListFragment fragment = createListFragemt(selectedNetItem.getDisplayName(), selectedNetItem.getUrl(), null);
                        fragment.setUseRecentPlayInfoHighlight(true);

                        push(fragment);
                    }

                    if(addServerMenu != null) {
                        addServerMenu.dismiss();
                        addServerMenu = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.logError(TAG2, "onLogin OAuth2 " + obj.toString());
            }
        });
    }

    /**
     * Shown after an authentication error, with the server's current user and password prefilled.
     * New values are URL-encoded as UTF-8, written to the server's row by its index, and the
     * server is opened again as a fresh child list.
     */
    private void retryLogin(final ServerConfig info) {
        new LoginDialog(getFragmentActivity(), info.getUser(), info.getPassword(), new LoginDialog.LoginListener() {
            @Override
            public void onLogin(LoginDialog d, String user, String password) {
                info.setUser(Util.urlEncoding(user, "UTF-8"));
                info.setPassword(Util.urlEncoding(password, "UTF-8"));
                getDBCtrl().updateServerInfo(info.getIndex(), info);

                selectedNetItem = getServerInfoToNetItem(info);
                FileListFragment fragment = createListFragemt(selectedNetItem.getDisplayName(), selectedNetItem.getUrl(), null);
                fragment.setUseRecentPlayInfoHighlight(true);

                push(fragment);
            }
        }).show();
    }

    /**
     * Chooses the dialog from the server's type string, compared case-insensitively. The six OAuth
     * cloud types share CloudEditMenu and Yandex has its own popup. Only the protocol dialogs
     * receive the add flag. Any other type leaves modifyPopup null, so nothing is shown. When the
     * OK button is pressed with valid input, the server is saved, and an open type menu or add
     * dialog is closed as well.
     */
    private void showModifyNetServerAlert(final ServerConfig info, boolean add) {
        String type = info.getType();
        if("FTP".equalsIgnoreCase(type)) {
            modifyPopup = new FtpAddView(getFragmentActivity(), netListView, info, add);
        } else if("SFTP".equalsIgnoreCase(type)) {
            modifyPopup = new SftpAddDialog(getFragmentActivity(), netListView, info, add);
        } else if("SMB".equalsIgnoreCase(type)) {
            modifyPopup = new SmbAddDialog(getFragmentActivity(), netListView, info, add);
        } else if("NFS".equalsIgnoreCase(type)) {
            modifyPopup = new NfsAddDialog(getFragmentActivity(), netListView, info, add);
        } else if("WebDAV".equalsIgnoreCase(type)) {
            modifyPopup = new WebdavAddPopView(getFragmentActivity(), netListView, info, add);
        } else if("UPNP".equalsIgnoreCase(type)) {
            modifyPopup = new UpnpAddPopView(getFragmentActivity(), netListView, info, add);
        } else if("Amazon Cloud Drive".equalsIgnoreCase(type) ||
                "Box".equalsIgnoreCase(type) ||
                "Dropbox".equalsIgnoreCase(type) ||
                "Google Drive".equalsIgnoreCase(type) ||
                "OneDrive".equalsIgnoreCase(type) ||
                "pCloud".equalsIgnoreCase(type)) {
            modifyPopup = new CloudEditMenu(getFragmentActivity(), netListView, info);
        } else if("Yandex".equalsIgnoreCase(type)) {
            modifyPopup = new YandexPopup(getFragmentActivity(), netListView, info);
        } else {
            modifyPopup = null;
        }

        if(modifyPopup != null) {
            modifyPopup.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modifyPopup.isInputValid()) {
                        modifyPopup.dismiss();
                        ServerConfig info = modifyPopup.getServerEntry();
                        modifyPopup = null;

                        // Index -1 marks an entry that is not in the database yet, such as one
                        // passed in with add set to true. It is inserted and opened at once. A
                        // stored entry is updated in place and only the root list reloads.
                        if (info.getIndex() == -1) {
                            long index = getDBCtrl().insertServerInfo(info);
                            // A failed insert (-1) opens nothing, but the menus below still close.
                            if (index != -1) {
                                info.setIndex(index);
                                selectedNetItem = getServerInfoToNetItem(info);
                                FileListFragment fragment = createListFragemt(selectedNetItem.getDisplayName(), selectedNetItem.getUrl(), null);
                                fragment.setUseRecentPlayInfoHighlight(true);

                                push(fragment);
                            }
                        } else {
                            getDBCtrl().updateServerInfo(info.getIndex(), info);
                            reload();
                        }

                        // Closing both add dialogs means a server added from a scan leaves neither
                        // the type menu nor the scan list open.
                        if (addServerMenu != null) {
                            addServerMenu.dismiss();
                            addServerMenu = null;
                        }

                        if(popupView != null) {
                            popupView.dismiss();
                            popupView = null;
                        }
                    }
                }
            });
            modifyPopup.show();
        }
    }

    /**
     * Passes selectedNetItem down, so errors raised anywhere inside a server's folders can still
     * be tied to that server's database row.
     */
    @Override
    protected FileListFragment createListFragemt(String title, String root, String type) {
        NetworkFragmentV2 fragment = new NetworkFragmentV2(getLayoutId(), getTagId(), title, root, type);
        fragment.setUseRecentPlayInfoHighlight(true);
        fragment.selectedNetItem = selectedNetItem;
        return fragment;
    }

    public FileItem getServerInfoToNetItem(ServerConfig sinfo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", sinfo.getType());
            long id = sinfo.getIndex();
            String domain = sinfo.getAddress();
            String netname = sinfo.getTitle();
            String account = sinfo.getUser();
            String url = sinfo.buildUrl();

            obj.put("URL", url);
            obj.put("index", id);

            if(netname != null && netname.length() > 0) {
                obj.put("name", netname);
            } else {
                int index = domain.indexOf("://");
                if(index != -1)
                    domain = domain.substring(index + 3);

                if(account.length() > 0)
                    obj.put("name", account + "@" + domain);
                else
                    obj.put("name", domain);
            }

            FileItem item = new FileItem(obj.toString());
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the server list (type "netserver", with an attached context) gets its own order; every
     * other list uses the parent's sort. The fully qualified AppSettings is a different class from
     * the imported data.AppSettings. Sort option 1 orders by item type and any other value orders
     * by name. Names use a PRIMARY-strength collator for the default locale, which ignores case
     * and accent differences. A nonzero sort setting reverses the order.
     */
    @Override
    public void sort(String urlType, FileConfig folderInfo, List<FileItem> items) {
        if(!"netserver".equalsIgnoreCase(urlType) || getContext() == null) {
            super.sort(urlType, folderInfo, items);
            return;
        }
        final int sortOption = com.peldavo.nplayer.AppSettings.getServerSortOption(getContext());
        final boolean descending = com.peldavo.nplayer.AppSettings.getServerSort(getContext()) != 0;
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        final CollatorComparator names = new CollatorComparator(collator);
        Collections.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                int result = sortOption == 1 ? Integer.compare(o1.getType(), o2.getType()) : names.compare(o1.getName(), o2.getName());
                // Negation flips the order. Collections.sort is stable, so items that compare
                // equal keep their earlier relative order.
                return descending ? -result : result;
            }
        });
    }

    @Override
    public boolean onBackPressed() { return super.onBackPressed(); }

    /**
     * Each menu item carries the pressed row as its action view, set in onCreateContextMenu, and
     * the row's tag holds its adapter position. The holder check confirms the position still maps
     * to that same row view, since rows are recycled. Otherwise the event goes straight to the
     * parent. Only "edit" on the root list is handled here. The parent's result is returned on
     * every path, so it can act on the other items.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Logger.logError(TAG2, "onContextItemSelected");

        View v =  item.getActionView();
        int position = (int)v.getTag();
        RecyclerView.ViewHolder holder = netListView.getViewHolder(position);
        if(holder == null)
            return super.onContextItemSelected(item);

        if(holder.itemView != v) {
            return super.onContextItemSelected(item);
        }
        int menuItemIndex = item.getItemId();
        final FileItem file = ((FileListAdapter)netListView.getRecyclerAdapter()).getItem(position);
        Logger.logError(TAG2, "onContextItemSelected menuItemIndex : " + menuItemIndex);

        if(menuItemIndex == R.id.edit && isRoot()) {
            final int serverIndex = file.getIndex();
            final ServerConfig server = getDBCtrl().getServerInfo(serverIndex);
            // An index with no stored server is ignored.
            if(server != null) {
                // Locked servers need biometrics when that setting is on and the hardware is
                // available, and the stored password otherwise. A wrong password shows an alert
                // and leaves the password dialog open for another try.
                if(server.isLockPassword()) {
                    if(com.peldavo.nplayer.AppSettings.isUseTouchId(getFragmentActivity()) && AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable()) {
                        AppSettings2.getInstance(getFragmentActivity().getTaskId()).showBiometricPrompt(getFragmentActivity(), getFragmentManager(), new AppSettings2.LockCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if(result) {
                                    showModifyNetServerAlert(server, false);
                                }
                            }
                        });
                    } else {
                        new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
                            @Override
                            public void onPasswordEntered(InputPasswordDialog d, String password) {
                                if(server.getPassword().compareTo(password) == 0) {
                                    showModifyNetServerAlert(server, false);
                                    d.dismiss();
                                } else {
                                    Util.showAlert(getFragmentActivity(), getResources().getString(R.string.incorrect_password));
                                }
                            }
                        }).show();
                    }
                } else {
                    showModifyNetServerAlert(server, false);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu while in edit mode.
        if(isEditMode())
            return;

        Integer position = (Integer)v.getTag();
        MenuInflater inflater = getFragmentActivity().getMenuInflater();

        final FileItem file = ((FileListAdapter)netListView.getRecyclerAdapter()).getItem(position);
        menu.setHeaderTitle(file.getName());

        // Root rows are servers and get the server menu. Rows inside a server get the network
        // menu, adjusted below by item type.
        if(isRoot()) {
            inflater.inflate(R.menu.server_context_menu, menu);
        } else {
            inflater.inflate(R.menu.network_context_menu, menu);

            // For non-directory items, lock is hidden, and open shows only when the type is
            // FOLDER_FILE_TYPE.
            if(!FileItem.isDirectory(file.getType())) {
                if(menu.findItem(R.id.lock_folder) != null)
                    menu.findItem(R.id.lock_folder).setVisible(false);

                if(menu.findItem(R.id.open) != null) {
                    if (file.getType() == FileItem.FOLDER_FILE_TYPE) {
                        menu.findItem(R.id.open).setVisible(true);
                    } else {
                        menu.findItem(R.id.open).setVisible(false);
                    }
                }
            } else {
                if(menu.findItem(R.id.open) != null) {
                    menu.findItem(R.id.open).setVisible(false);
                }

                if(menu.findItem(R.id.reset_play_info) != null) {
                    menu.findItem(R.id.reset_play_info).setVisible(false);
                }

                // The lock entry's title follows the stored folder info. A folder without stored
                // info counts as unlocked and shows "lock".
                FileConfig info = getDBCtrl().getFolderInfo(file.getUrl());
                if(info != null && info.isLocked()) {
                    menu.findItem(R.id.lock_folder).setTitle(getResources().getString(R.string.unlock));
                } else {
                    menu.findItem(R.id.lock_folder).setTitle(getResources().getString(R.string.lock));
                }
            }
        }

        // Gives every item the pressed row as its action view, which onContextItemSelected reads
        // back to find the position.
        int count = menu.size();
        for(int i=0; i<count; i++) {
            menu.getItem(i).setActionView(v);
        }
    }

    /**
     * Depends on onCreateView having found both buttons. Both are hidden first, so any type other
     * than "net" leaves them gone. The server list ("netserver") inflates a menu only at root,
     * choosing the edit-mode menu in edit mode; folder lists ("net") do the same with the main
     * menu. After that, reload and new-folder are always hidden. Search hides at root or when the
     * search-view setting is off. Recent-folder play shows only when the folder info has a
     * non-empty play path, and reset-play-info shows only below root.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (netListView == null)
            return;

        if (getType() == null) // nothing to do
            return;

        bookmarkButton2.setVisibility(View.GONE);
        downloadButton2.setVisibility(View.GONE);

        String type = getType();
        Logger.logError(TAG2, "onCreateOptionsMenu  type " + type);

        if(type.equals("netserver")) {
            if(isRoot()) {
                if(!isEditMode())
                    inflater.inflate(R.menu.net_server_menu, menu);
                else
                    inflater.inflate(R.menu.edit_mode_menu, menu);
            }
        } else if(type.equalsIgnoreCase("net")) {
            bookmarkButton2.setVisibility(View.VISIBLE);
            downloadButton2.setVisibility(View.VISIBLE);

            if(!isEditMode())
                inflater.inflate(R.menu.main_menu, menu);
            else
                inflater.inflate(R.menu.edit_mode_menu, menu);
        }

        MenuItem reload = menu.findItem(R.id.menu_reload);
        if(reload != null)
            reload.setVisible(false);

        MenuItem createFolder = menu.findItem(R.id.menu_new_folder);
        if(createFolder != null)
            createFolder.setVisible(false);

        if(!AppSettings.getInstance(getFragmentActivity()).isSearchView() || isRoot()) {
            MenuItem searchNet = menu.findItem(R.id.action_search);
            if (searchNet != null)
                searchNet.setVisible(false);
        }

        MenuItem recentFolder = menu.findItem(R.id.menu_recent_folder_play);
        if(recentFolder != null) {
            recentFolder.setVisible(false);
            FileConfig info = getFolderInfo();
            if(info != null && info.getPlayPath() != null && info.getPlayPath().length() > 0) {
                recentFolder.setVisible(true);
            }
        }

        MenuItem resetPlayInfo = menu.findItem(R.id.menu_reset_play_info);
        if(resetPlayInfo != null) {
            if(isRoot()) {
                resetPlayInfo.setVisible(false);
            } else {
                resetPlayInfo.setVisible(true);
            }
        }

        // The parent runs last, so it sees the items inflated and hidden above.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Root-only setup: the receiver here is registered below and unregistered in
        // onDestroyView.
        if(isRoot()) {
            setResizeIcon(false);

            oauthReceiver = new BroadCastReceiverEx();
            oauthReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener () {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logError(TAG2, "OAuthReceiver onReceive");

                    // The "url" extra is the redirect URL. The code starts after the 20-character
                    // marker "oauth2callback?code=" and ends before "&scope". Example:
                    // "...oauth2callback?code=a%2Fb&scope=x" yields "a%2Fb", which decodes to
                    // "a/b". Without the marker or "&scope", nothing happens.
                    String url = intent.getStringExtra("url");
                    int index = url.indexOf("oauth2callback?code=");
                    if(index != -1) {
                        index += 20;
                        String code = url.substring(index);
                        int scopePos = code.indexOf("&scope");
                        if(scopePos != -1) {
                            code = Util.urlDecoding(code.substring(0, scopePos), "UTF-8");
                            OAuth2 oauth = OAuth2.newGoogleDrive();
                            loginGoogleDrive(oauth, code);
                        }
                    }
                }
            });

            // The info button on a server row opens the edit dialog behind the same lock checks as
            // the context menu's edit entry.
            setOnItemInfoClickListener(new ItemInfoClickListener() {
                @Override
                public boolean onItemInfoClick(View view, int position, long id) {
                    FileItem item = ((FileListAdapter)netListView.getRecyclerAdapter()).getItem(position);
                    final int index = item.getIndex();

                    final ServerConfig server = getDBCtrl().getServerInfo(index);
                    if(server != null) {
                        if(server.isLockPassword()) {
                            if(com.peldavo.nplayer.AppSettings.isUseTouchId(getFragmentActivity()) && AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable()) {
                                AppSettings2.getInstance(getFragmentActivity().getTaskId()).showBiometricPrompt(getFragmentActivity(), getFragmentManager(), new AppSettings2.LockCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if(result) {
                                            showModifyNetServerAlert(server, false);
                                        }
                                    }
                                });
                            } else {
                                new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
                                    @Override
                                    public void onPasswordEntered(InputPasswordDialog d, String password) {
                                        if(server.getPassword().compareTo(password) == 0) {
                                            showModifyNetServerAlert(server, false);
                                            d.dismiss();
                                        } else {
                                            Util.showAlert(getFragmentActivity(), getResources().getString(R.string.incorrect_password));
                                        }
                                    }
                                }).show();
                            }
                        } else {
                            showModifyNetServerAlert(server, false);
                        }
                    }
                    return false;
                }
            });

            IntentFilter filter = new IntentFilter("com.peldavo.nplayer.pro.action.oauth.google");
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            Util.registerReceiver(getContext(), oauthReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        // A login dialog restored with the child fragment manager is closed rather than resumed.
        // dismissAllowingStateLoss allows this while state may already be saved.
        if (savedInstanceState != null) {
            if(isRoot()) {
                cloudLoginPopup = (CloudLoginFragment) getChildFragmentManager().findFragmentByTag("CloudLoginPopup");
                if (cloudLoginPopup != null) {
                    cloudLoginPopup.dismissAllowingStateLoss();
                }
                cloudLoginPopup = null;
            }
        }

        // The buttons can only be found once the parent has inflated the layout.
        View fragView = super.onCreateView(inflater, container, savedInstanceState);

        bookmarkButton2 = (Button)fragView.findViewById(R.id.btn_bookmark);
        downloadButton2 = (Button)fragView.findViewById(R.id.btn_download);
        return fragView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Root-only cleanup that mirrors onCreateView. The receiver is set to null after
        // unregistering, so it is never unregistered twice.
        if(isRoot()) {
            if (addServerMenu != null) {
                addServerMenu.dismiss();
                addServerMenu = null;
            }

            if (popupView != null) {
                popupView.dismiss();
                popupView = null;
            }

            if (oauthReceiver != null) {
                getContext().unregisterReceiver(oauthReceiver);
                oauthReceiver = null;
            }
        }
    }

    @Override
    public void onError(ItemSource itemSource, String source, String path, int errorCode, String message) {
        // Alerts and resources need a live activity and an attached fragment, so otherwise the
        // error is dropped.
        if(getFragmentActivity() == null || getFragmentActivity().isFinishing() || !isAdded()) {
            return;
        }

        // Rebuilds the options menu after the failed load.
        getFragmentActivity().supportInvalidateOptionsMenu();

        // authentication failures ask for the login again
        if(selectedNetItem != null && ((source.toLowerCase().startsWith("ftp") && errorCode == 67) ||
                (source.toLowerCase().startsWith("sftp") && errorCode == -18) ||
                (source.toLowerCase().startsWith("http") && errorCode == 401) ||
                (source.toLowerCase().startsWith("upnp") && errorCode == 401) ||
                (source.toLowerCase().startsWith("smb") && errorCode == 13))) {

            // The failing server is found by the index in selectedNetItem, which children inherit.
            // A match opens the login dialog again.
            for(ServerConfig info : getDBCtrl().getServerInfos()) {
                if(info.getIndex() == selectedNetItem.getIndex()) {
                    retryLogin(info);
                }
            }
        } else {
            // Other errors read as "message(code)", for example "Connection refused(111)". A 401
            // that did not reach the re-login branch, such as one raised while selectedNetItem is
            // null, uses a fixed text instead.
            String errmessage = String.format("%s(%d)", message, errorCode);
            if(errorCode == 401) {
                errmessage = getResources().getString(R.string.error_code_401);
            }

            Util.showAlert(getContext(), errmessage);
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        FileItem item = ((FileListAdapter)netListView.getRecyclerAdapter()).getItem(position);

        final String url = item.getUrl();
        final String name = item.getName();

        // At root, the click opens the server as a child list, after the lock check when the
        // server is locked. Below root, the parent handles it. selectedNetItem and selectedServer
        // are set before the check, so both the callbacks and later errors refer to this server.
        if(isRoot()) {
            selectedNetItem = item;
            selectedServer = getDBCtrl().getServerInfo(item.getIndex());
            if(selectedServer.isLockPassword()) {
                if(com.peldavo.nplayer.AppSettings.isUseTouchId(getFragmentActivity()) && AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable()) {
                    AppSettings2.getInstance(getFragmentActivity().getTaskId()).showBiometricPrompt(getFragmentActivity(), getFragmentManager(), new AppSettings2.LockCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if(result) {
                                FileListFragment fragment = createListFragemt(name, url, null);
                                fragment.setUseRecentPlayInfoHighlight(true);

                                push(fragment);
                            }
                        }
                    });
                } else {
                    new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
                        @Override
                        public void onPasswordEntered(InputPasswordDialog d, String password) {
                            // A wrong password keeps the dialog open with an alert. The dialog
                            // closes only after a match has pushed the list.
                            if (selectedServer.getPassword().compareTo(password) == 0) {
                                FileListFragment fragment = createListFragemt(name, url, null);
                                fragment.setUseRecentPlayInfoHighlight(true);

                                push(fragment);
                                d.dismiss();
                            } else {
                                Util.showAlert(getFragmentActivity(), getResources().getString(R.string.incorrect_password));
                            }
                        }
                    }).show();
                }
            } else {
                FileListFragment fragment = createListFragemt(name, url, null);
                fragment.setUseRecentPlayInfoHighlight(true);

                push(fragment);
            }
        } else {
            super.onItemClick(position, view);
        }
    }

    @Override
    public void onItemViewStyleChanged(final int style) {
        // The root server list keeps its fixed style; only folder lists pass style changes on.
        if(!isRoot())
            super.onItemViewStyleChanged(style);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.logError(TAG2, "onOptionsItemSelected : ");

        // Detached fragments and disabled lists skip this fragment's actions and go to the parent
        // only.
        if(getFragmentActivity() == null || !isAdded()) {
            Logger.logError(TAG2, "onOptionsItemSelected : return 1");
            return super.onOptionsItemSelected(item);
        }
        if(netListView != null && !netListView.isEnabled()) {
            Logger.logError(TAG2, "onOptionsItemSelected : return 2");
            return super.onOptionsItemSelected(item);
        }

        if(item.getItemId() == R.id.menu_add_server || item.getItemId() == R.id.menu_add_server1) {
            // A single click listener serves every type button and compares the clicked view to
            // each getter in turn. Types that need a form set popupView and fall through to the
            // shared setup at the end. Cloud types start loginCloud instead and leave popupView
            // untouched.
            addServerMenu = new SelectServerTypePopView(getFragmentActivity(), netListView);
            addServerMenu.setOnTypeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serverType = 0;
                    if (v == addServerMenu.getFtpButton()) {
                        popupView = new FtpAddView(v.getContext(), netListView);   // ftp
                    } else if (v == addServerMenu.getSftpButton()) {
                        popupView = new SftpAddDialog(v.getContext(), netListView);// sftp
                    } else if (v == addServerMenu.getWebdavButton()) {
                        popupView = new WebdavAddPopView(v.getContext(), netListView);  //webdav
                    } else if (v == addServerMenu.getSmbButton()) {
                        popupView = new SmbAddDialog(v.getContext(), netListView);    //smb
                    } else if (v == addServerMenu.getNfsButton()) {
                        popupView = new NfsAddDialog(v.getContext(), netListView);
                    } else if (v == addServerMenu.getUpnpButton() || v == addServerMenu.getScanButton()) {
                        // Scanning and UPnP need a local network through Wi-Fi, tethering or
                        // ethernet. Without one, an alert is shown and nothing opens.
                        if(!Util.isWifi(getContext()) && !Util.isTetheringActive(getContext()) && !Util.isEthernet(getContext())) {
                            String error = getString(R.string.wifi_not_connected);
                            Util.showAlert(getFragmentActivity(), error);
                            return;
                        }

                        // ScanServerPopView receives 1 for the UPnP button and 0 for the scan
                        // button.
                        serverType = v == addServerMenu.getUpnpButton() ? 1 : 0;
                        popupView = new ScanServerPopView(v.getContext(), netListView, serverType);
                        ((ScanServerPopView)popupView).setOnServerSelectListener(new ScanServerPopView.OnServerSelectListener() {
                            @Override
                            public void onServerSelected(ServerConfig info) {
                                showModifyNetServerAlert(info, true);
                            }
                        });
                        popupView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                popupView = null;
                            }
                        });
                        popupView.show();
                        return;
                    } else if (v == addServerMenu.getGoogleDriveButton()) {
                        OAuth2 oauth2 = OAuth2.newGoogleDrive();

                        // On TV devices or API 21 and later, the login runs in the in-app dialog.
                        // Older devices open the authorize URL in a Custom Tab, and the receiver
                        // registered in onCreateView accepts a redirect URL carrying the code.
                        if (Util.is_gtv_device_type_tv(getContext()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            loginCloud(null, oauth2, "Google Drive");
                        } else {
                            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                            intentBuilder.setToolbarColor(getResources().getColor(R.color.main_action_bar_color));
                            CustomTabsIntent customTabsIntent = intentBuilder.build();
                            Intent intent = customTabsIntent.intent;
                            intent.setData(Uri.parse(oauth2.getAuthorizeUrl()));
                            getActivity().startActivityForResult(intent, 12294);

                            ((NPlayerApplication) getActivity().getApplication()).waitForOAuthCallback();
                        }
                    } else if (v == addServerMenu.getBoxButton()) {
                        OAuth2 oauth2 = OAuth2.newBox();
                        loginCloud(null, oauth2, "Box");
                    } else if (v == addServerMenu.getDropboxButton()) {
                        OAuth2 oauth2 = OAuth2.newDropBox();
                        loginCloud(null, oauth2, "Dropbox");
                    } else if (v == addServerMenu.getOneDriveButton()) {
                        OAuth2 oauth2 = OAuth2.newOneDrive();
                        loginCloud(null, oauth2, "OneDrive");
                    } else if (v == addServerMenu.getYandexButton()) {
                        // Handled by the shared dismiss and OK setup below.
                        popupView = new YandexPopup(getFragmentActivity(), netListView);
                    } else if (v == addServerMenu.getPcloudButton()) {
                        OAuth2 oauth2 = OAuth2.newPCloud();
                        loginCloud(null, oauth2, "pCloud");
                    }

                    // Shared setup for the form dialogs chosen above: forget the reference on
                    // dismiss, then save on OK.
                    if(popupView != null) {
                        Logger.logError(TAG2, "add popview : " +  popupView.getOkButton());

                        popupView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                popupView = null;
                            }
                        });

                        // Some dialogs have no OK button, and those skip the save handler.
                        if (popupView.getOkButton() != null) {
                            popupView.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Invalid input or a null entry keeps the dialog open. A scan
                                    // dialog's entry goes to the details dialog in add mode. Any
                                    // other entry closes both dialogs before it is inserted, and a
                                    // failed insert (-1) opens nothing.
                                    if (popupView.isInputValid()) {
                                        ServerConfig info = popupView.getServerEntry();
                                        if (info == null)
                                            return;

                                        if(popupView instanceof ScanServerPopView) {
                                            showModifyNetServerAlert(info, true);
                                        } else {
                                            popupView.dismiss();
                                            addServerMenu.dismiss();
                                            addServerMenu = null;

                                            long serverIndex = getDBCtrl().insertServerInfo(info);
                                            if (serverIndex != -1) {
                                                info.setIndex(serverIndex);

                                                selectedNetItem = getServerInfoToNetItem(info);
                                                FileListFragment fragment = createListFragemt(selectedNetItem.getDisplayName(), selectedNetItem.getUrl(), null);
                                                fragment.setUseRecentPlayInfoHighlight(true);

                                                push(fragment);
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        popupView.show();
                    }
                }
            });
            addServerMenu.show();
        } else if(item.getItemId() == R.id.menu_server_sort && isRoot() && netListView != null) {
            final ServerSortPopupView serverSortMenu = new ServerSortPopupView(getFragmentActivity(), netListView);
            serverSortMenu.setOnCompleteListener(new ServerSortPopupView.OnCompleteListener() {
                @Override
                public void onComplete() {
                    if(isEditMode()) {
                        setEditMode(false);
                        hideActionBottomBar();
                    }

                    refresh(true);
                    serverSortMenu.dismiss();

                    getFragmentActivity().supportInvalidateOptionsMenu();
                    Logger.logError(TAG2, "setOnSettingCompletion");
                }
            });

            serverSortMenu.setCancelable(true);
            serverSortMenu.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root reloads on every resume, so servers added or edited while away are shown.
        if(isRoot()) {
            reload(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
