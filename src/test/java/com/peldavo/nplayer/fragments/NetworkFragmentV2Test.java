package com.peldavo.nplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.dialogs.LoginDialog;
import com.peldavo.nplayer.menu.views.FtpAddView;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.views.NetListItemView;
import com.peldavo.nplayer.views.ServerSortPopupView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The network tab: saved servers added, opened, logged in again, edited, sorted and deleted. */
@RunWith(RobolectricTestRunner.class)
public class NetworkFragmentV2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void openNetworkTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(MainActivity.TAB_NETWORK);
        idle();
    }

    @After
    public void closeDatabase() {
        DatabaseController.getInstance(activity).close();
    }

    @Test
    public void addedFtpServerWithAWrongPasswordAsksToLogInAgainAndThenOpens() throws Exception {
        File root = tmp.newFolder("ftp");
        new File(root, "clips").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("right");
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            NetworkFragmentV2 list = top();
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_server));
            list.addServerMenu.getFtpButton().performClick();
            FtpAddView add = (FtpAddView) ShadowDialog.getLatestDialog();
            idle();
            type(add, R.id.edit_address, "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort());
            type(add, R.id.edit_user, "alice");
            type(add, R.id.edit_password, "wrong");
            add.getOkButton().performClick();
            idle();

            final NetworkFragmentV2 opened = top();
            LoginDialog login = waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog ? (LoginDialog) ShadowDialog.getLatestDialog() : null);
            assertEquals("alice", ((EditText) login.findViewById(R.id.edit_user)).getText().toString());
            ((EditText) login.findViewById(R.id.edit_password)).setText("right");
            login.findViewById(R.id.btn_ok).performClick();

            assertEquals("right", DatabaseController.getInstance(activity).getServerInfos().get(0).getPassword());
            List<String> names = waitFor(() -> top() != opened && items(top()).size() > 0 ? names(top()) : null);
            assertEquals(Collections.singletonList("clips"), names);
        } finally {
            server.stop();
        }
    }

    @Test
    public void savedServersAreSortedEditedAndDeleted() throws Exception {
        save("FTP", "b-ftp", "ftp://host-b");
        save("SMB", "a-smb", "host-a");
        NetworkFragmentV2 list = top();
        list.reload(false);
        assertEquals(List.of("a-smb", "b-ftp"), waitFor(() -> items(list).size() == 2 ? names(list) : null));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_server_sort));
        ServerSortPopupView sort = (ServerSortPopupView) ShadowDialog.getLatestDialog();
        sort.getContentView().findViewById(R.id.check_server_type).performClick();
        assertTrue(((CheckBox) sort.getContentView().findViewById(R.id.check_asc)).isChecked());
        sort.getContentView().findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(List.of("b-ftp", "a-smb"), names(list));

        NetListItemView row = (NetListItemView) list.netListView.getViewHolder(0).itemView;
        row.getImageInfo().performClick();
        FtpAddView edit = (FtpAddView) ShadowDialog.getLatestDialog();
        idle();
        type(edit, R.id.edit_title, "nas");
        edit.getOkButton().performClick();
        waitFor(() -> names(list).contains("nas") ? true : null);
        assertEquals("nas", DatabaseController.getInstance(activity).getServerInfo(items(list).get(0).getIndex()).getTitle());

        list.setEditMode(true);
        list.setSelect(0, true);
        list.getView().findViewById(R.id.btn_del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("a-smb"), waitFor(() -> items(list).size() == 1 ? names(list) : null));
        assertEquals(1, DatabaseController.getInstance(activity).getServerInfos().size());
    }

    private void save(String type, String title, String address) {
        ServerConfig config = new ServerConfig();
        config.setType(type);
        config.setTitle(title);
        config.setAddress(address);
        DatabaseController.getInstance(activity).insertServerInfo(config);
    }

    /** The shown fragment of the network tab's stack. */
    private NetworkFragmentV2 top() {
        StackFragment tab = (StackFragment) activity.getSupportFragmentManager().findFragmentByTag("tab" + MainActivity.TAB_NETWORK);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NetworkFragmentV2 && tab.isTopFragment((BaseFragment) f))
                return (NetworkFragmentV2) f;
        }
        throw new AssertionError("no network list shown");
    }

    private static List<FileItem> items(FileListFragment list) {
        FileListFragment.FileListAdapter adapter = (FileListFragment.FileListAdapter) list.netListView.getRecyclerAdapter();
        return adapter == null ? new ArrayList<>() : adapter.getItems();
    }

    private static List<String> names(FileListFragment list) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items(list))
            names.add(item.getName());
        return names;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            T value = check.call();
            if (value != null)
                return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
