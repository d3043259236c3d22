/*
 * Drives MainActivity's playlist tab under Robolectric: favorites, playlists (created, renamed,
 * reordered, deleted), the two recent lists and direct URLs. start() writes three 10-byte videos
 * into the external Music folder, binds Launcher's services and builds the activity. Tests move
 * through the UI with playlistTab, open, menu and contextMenu, each of which ends with idle or
 * settle. They check the shown names through FileListFragmentTest's helpers and the stored rows
 * through DatabaseController. played() reads back the intent the player was started with.
 */
package com.peldavo.nplayer.fragments;

import static com.peldavo.nplayer.fragments.FileListFragmentTest.names;
import static com.peldavo.nplayer.fragments.FileListFragmentTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.Playlist;
import com.peldavo.nplayer.data2.ShortcutEntry;
import com.peldavo.nplayer.host.Launcher;
import com.peldavo.nplayer.pro.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the playlist tab (favorites, playlists, recent lists, direct URLs) from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentV2Test {
    /**
     * The folder that start() fills with a.mp4, b.mp4 and c.mp4, 10 bytes each.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    private MainActivity activity;
    private DatabaseController db;

    @Before
    public void start() throws IOException {
        music.mkdirs();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) {
            Files.write(new File(music, name).toPath(), new byte[10]);
        }
        Launcher.bindServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = DatabaseController.getInstance(activity);
        // Waits until the first shown list has its listing before any test begins.
        settle();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    private static void idle() {
        // Moves the looper clock forward 50 ms, so tasks delayed by up to 50 ms run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Until the shown list has its listing. */
    private FileListFragment settle() {
        // The polling is done by FileListFragmentTest.settle, given top() to find the shown list
        // each time.
        return FileListFragmentTest.settle(this::top);
    }

    private FileListFragment top() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Child fragments of an added fragment are tried before the fragment itself, so a
            // visible inner list wins over its container.
            for (Fragment child : f.isAdded() ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (child instanceof FileListFragment && child.getView() != null && child.getView().isShown()) {
                    return (FileListFragment) child;
                }
            }
            if (f instanceof FileListFragment && f.getView() != null && f.getView().isShown()) {
                return (FileListFragment) f;
            }
        }
        // Null when no list is visible.
        return null;
    }

    private FileListFragment open(String name) {
        // Taps the named row of the current list, then waits for the list it opens.
        row(top(), name).performClick();
        return settle();
    }

    private FileListFragment playlistTab() {
        // The bookmark button of the main menu switches to the playlist tab.
        activity.findViewById(R.id.main_menu).findViewById(R.id.btn_bookmark).performClick();
        return settle();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void contextMenu(FileListFragment f, String name, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        // The row is passed as the item's action view; this is how onContextItemSelected learns
        // which row was long-pressed.
        item.setActionView(row(f, name));
        activity.onContextItemSelected(item);
        idle();
    }

    private FileListFragment confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return settle();
    }

    private static FileItem video(File file) {
        FileItem item = new FileItem();
        item.setName(file.getName());
        item.setUrl("file://" + file.getPath());
        // Every video item built here is given type 5.
        item.setType(5);
        return item;
    }

    private int playlist(String name, String... files) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (String file : files) {
            items.add(video(new File(music, file)));
        }
        // Stores the playlist under the kind "playlist", then finds its index by the first
        // matching name.
        db.insertBookmark(name, "playlist", items);
        for (Playlist p : db.getBookmarkInfos()) {
            if (p.getName().equals(name)) {
                return p.getIndex();
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> itemNames(Playlist playlist) {
        List<String> names = new ArrayList<>();
        for (FileItem item : playlist.getItems()) {
            names.add(item.getName());
        }
        return names;
    }

    /** The player's intent: the file names it got, in order, and the one it starts at. */
    private String played() throws JSONException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Polls, settling each time, for up to 300 rounds.
        for (int i = 0; i < 300 && intent == null; i++) {
            settle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no player started", intent);
        JSONArray items = new JSONArray(intent.getStringExtra("json_items"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            String name = items.getJSONObject(i).getString("fileName");
            // The name at start_index is marked with a star; with no extra the default -1 marks
            // none. For example "c.mp4 *a.mp4 b.mp4" means playback starts at the second item.
            names.append(i == intent.getIntExtra("start_index", -1) ? "*" + name : name).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theRootOffersANewPlaylistAndAnEmptyNameMakesNone() {
        FileListFragment root = playlistTab();
        // The root has four fixed entries, so a new playlist appears at index 4.
        assertEquals(Arrays.asList("Favorites", "Direct URL", "Recently visited", "Recent play list"), names(root));
        MenuBuilder options = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        assertNotNull(options.findItem(R.id.menu_add_playlist));

        menu(R.id.menu_add_playlist);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // OK is pressed with nothing typed, and no playlist may be created from an empty name.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.getBookmarkInfos());

        menu(R.id.menu_add_playlist);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Road trip");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Typing into the dialog's view and pressing OK adds "Road trip" after the fixed entries.
        assertEquals("Road trip", names(settle()).get(4));
        assertEquals("Road trip", db.getBookmarkInfos().get(0).getName());
    }

    @Test
    public void renamesAPlaylist() {
        int index = playlist("Road trip", "a.mp4");
        contextMenu(playlistTab(), "Road trip", R.id.rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Holiday");
        rename.findViewById(R.id.btn_ok).performClick();
        idle();
        // The dialog closes on OK.
        assertFalse(rename.isShowing());
        assertTrue(names(top()).contains("Holiday"));
        assertEquals("Holiday", db.getBookmarkInfo(index).getName());
        // Renaming keeps the playlist's items.
        assertEquals(Arrays.asList("a.mp4"), itemNames(db.getBookmarkInfo(index)));
    }

    @Test
    public void deletesAPlaylist() {
        int index = playlist("Road trip", "a.mp4");
        contextMenu(playlistTab(), "Road trip", R.id.delete);
        assertFalse(names(confirm()).contains("Road trip"));
        assertNull(db.getBookmarkInfo(index));
    }

    @Test
    public void reordersAndRemovesItemsOfAPlaylist() {
        int index = playlist("Road trip", "a.mp4", "b.mp4", "c.mp4");
        playlistTab();
        FileListFragment trip = open("Road trip");
        menu(R.id.menu_edit);
        assertTrue(trip.getReorderItemEnabled());
        // the drag NetListView reports to the list's adapter
        assertTrue(trip.displayAdapter.onMove(0, 2));
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), names(trip));
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), itemNames(db.getBookmarkInfo(index)));
        menu(R.id.edit_complete);

        // The delete from the context menu only takes effect after confirm() presses OK.
        contextMenu(trip, "c.mp4", R.id.delete);
        assertEquals(Arrays.asList("b.mp4", "a.mp4"), names(confirm()));
        assertEquals(Arrays.asList("b.mp4", "a.mp4"), itemNames(db.getBookmarkInfo(index)));
    }

    @Test
    public void playsAPlaylistInItsOrder() throws JSONException {
        playlist("Road trip", "c.mp4", "a.mp4", "b.mp4");
        playlistTab();
        // Tapping a.mp4, the second of c, a, b, plays the whole playlist starting there.
        row(open("Road trip"), "a.mp4").performClick();
        settle();
        assertEquals("c.mp4 *a.mp4 b.mp4", played());
    }

    @Test
    public void addsFilesFromTheLocalListToFavoritesAndToAPlaylist() {
        // Starts empty, so later it holds only what is added to it.
        int trip = playlist("Road trip");
        FileListFragment folder = open("Music");
        // In edit mode taps select rows instead of playing them.
        menu(R.id.menu_edit);
        row(folder, "a.mp4").performClick();
        row(folder, "b.mp4").performClick();
        folder.getView().findViewById(R.id.btn_bookmark).performClick();
        pick("Favorites");
        // Favorites is bookmark index 1, as read here.
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), itemNames(db.getBookmarkInfo(1)));

        contextMenu(folder, "c.mp4", R.id.add_playlist);
        pick("Road trip");
        assertEquals(Arrays.asList("c.mp4"), itemNames(db.getBookmarkInfo(trip)));

        playlistTab();
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names(open("Favorites")));
    }

    /** Taps the named row of the playlist chooser window. */
    private void pick(String name) {
        FrameLayout window = (FrameLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The chooser's rows are the playlist names themselves, compared as strings.
        ListView list = window.findViewById(R.id.list_playlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void recentPlayListShowsWhatWasPlayedPlaysFromItAndIsCleared() throws JSONException {
        File b = new File(music, "b.mp4");
        // as the player records a play
        db.addRecentPlayEntry("file://" + b.getPath(), "file://" + music.getPath(), "b.mp4", 5, 10);
        playlistTab();
        FileListFragment recent = open("Recent play list");
        assertEquals(Arrays.asList("b.mp4"), names(recent));
        row(recent, "b.mp4").performClick();
        settle();
        String played = played();
        // Playing from the recent list plays the whole folder, starting at b.mp4.
        assertTrue(played, played.contains("*b.mp4") && played.contains("a.mp4") && played.contains("c.mp4"));

        // Back to the root, where deleting the entry clears all recent plays.
        activity.onBackPressed();
        contextMenu(settle(), "Recent play list", R.id.delete);
        confirm();
        assertNull(db.getRecentPlayInfos());
    }

    @Test
    public void recentlyVisitedListOpensTheFolderAndIsCleared() throws JSONException {
        db.addRecentVisited(new ShortcutEntry("file://" + music.getPath(), "Music", 65536L));
        playlistTab();
        FileListFragment visited = open("Recently visited");
        assertEquals(Arrays.asList("Music"), names(visited));
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), names(open("Music")));

        // Two backs lead from Music through the visited list to the root.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        contextMenu(settle(), "Recently visited", R.id.delete);
        confirm();
        assertNull(db.getRecentVisitedInfos());
    }

    @Test
    public void addsADirectUrlRefusingAnEmptyOnePlaysAndDownloadsIt() throws Exception {
        byte[] movie = new byte[4096];
        new Random(7).nextBytes(movie);
        // A loopback server on a free port that answers every path with status 200 and the whole
        // movie.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, movie.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(movie);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/movie.mp4";
        playlistTab();
        open("Direct URL");
        menu(R.id.menu_add_direct_url);
        Dialog add = ShadowDialog.getLatestDialog();
        // OK with both fields empty leaves the dialog open and stores nothing.
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(add.isShowing());
        assertNull(db.getDirectUrlInfos());

        ((EditText) add.findViewById(R.id.edit_url)).setText(url);
        ((EditText) add.findViewById(R.id.edit_name)).setText("News");
        add.findViewById(R.id.btn_ok).performClick();
        FileListFragment urls = settle();
        assertEquals(Arrays.asList("News"), names(urls));

        row(urls, "News").performClick();
        // A direct URL plays as a single item starting at itself.
        assertEquals("*News", played());
        assertEquals(url, db.getDirectUrlInfos().get(0).getUrl());

        // long press > Download: the chooser opens on the Downloads folder
        contextMenu(urls, "News", R.id.download);
        // OK in the folder chooser saves into Downloads under the URL's last path segment,
        // movie.mp4.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.mp4");
        // Polls up to 500 times, 10 ms apart, until the file has the movie's full length.
        for (int i = 0; i < 500 && saved.length() < movie.length; i++) {
            idle();
            Thread.sleep(10);
        }
        assertArrayEquals(movie, Files.readAllBytes(saved.toPath()));
        server.stop(0);
    }
}
