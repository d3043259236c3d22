/*
 * Exercises the file list of MainActivity's local tab on a tree of files written under external
 * storage before each test. It covers navigation, sort and view per folder, filter, search,
 * deletion, folder lock, resetting playback history, and how documents, APKs and images are
 * opened. Listings arrive asynchronously, so steps that open or change a folder end in settle(),
 * which polls the shown FileListFragment until it has stopped requesting and holds an adapter.
 * top() finds that fragment, row() scrolls an entry into view, and menu() and contextMenu() hand
 * RoboMenuItems to the activity. settle(Supplier), names() and row() are static and
 * package-visible for reuse by other tests.
 */
package com.peldavo.nplayer.fragments;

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
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.peldavo.nplayer.activities.ImageViewerActivity;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.pro.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the file list, from MainActivity's local tab, on folders made for each test. */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {
    private final File storage = Environment.getExternalStorageDirectory();
    private MainActivity activity;

    /**
     * Writes size zero bytes at path below storage, making parent folders first; the sizes matter
     * only for the size sort (b.mp4 3000, c.mkv 2000, a.mp4 1000).
     */
    private void file(String path, int size) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    @Before
    public void makeFolders() throws IOException {
        file("Test/Movies/a.mp4", 1000);
        file("Test/Movies/b.mp4", 3000);
        file("Test/Movies/c.mkv", 2000);
        file("Test/Movies/Extras/x.mp4", 10);
        file("Test/Pics/p1.jpg", 10);
        file("Test/Pics/p2.jpg", 10);
        file("Test/Pics/p3.png", 10);
        file("Test/Private/secret.mp4", 10);
        file("Test/notes.pdf", 10);
        file("Test/song.mp3", 10);
        file("Test/app.apk", 10);
        // The activity is built only after every file exists, and settle waits for its first
        // listing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After
    public void closeDatabase() {
        DatabaseController.getInstance(activity).close();
    }

    private static void idle() {
        // idleFor moves the paused looper's clock on by 50 ms and runs what falls due, so delayed
        // posts run too, not only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Until the top list of the current tab has its listing. */
    private FileListFragment settle() {
        return settle(this::top);
    }

    /** Until the list that top finds has its listing. */
    static FileListFragment settle(Supplier<FileListFragment> top) {
        // Up to 300 rounds, each 50 ms of looper time plus 10 ms of real sleep, about three
        // seconds of real time, before failing with "no listing".
        for (int i = 0; i < 300; i++) {
            idle();
            FileListFragment list = top.get();
            // Ready means a shown list that is not requesting and has an adapter; one more idle
            // lets that listing's posted updates reach the views.
            if (list != null && !list.isRequestFileList() && list.displayAdapter != null) {
                idle();
                return list;
            }
            try {
                // The real sleep gives work on other threads time to finish between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no listing");
    }

    private FileListFragment top() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment that is added, not detached and has a shown view counts; the first
            // such one in the manager's list wins, and null means none yet.
            if (f instanceof FileListFragment && f.isAdded() && !f.isDetached() && f.getView() != null && f.getView().isShown()) {
                return (FileListFragment) f;
            }
        }
        return null;
    }

    static List<String> names(FileListFragment f) {
        List<String> names = new ArrayList<>();
        // Names in adapter order, which is the order the list shows.
        for (FileItem item : f.displayAdapter.getItems()) {
            names.add(item.getName());
        }
        return names;
    }

    /** The row of the entry of that name, scrolled into view. */
    static View row(FileListFragment f, String name) {
        int position = names(f).indexOf(name);
        // On failure the message lists the current names.
        assertTrue(name + " in " + names(f), position >= 0);
        // Scrolled and idled first so the row at that position has a view holder after layout.
        f.netListView.getRecyclerView().scrollToPosition(position);
        idle();
        return f.netListView.getViewHolder(position).itemView;
    }

    /** Taps the entry, then waits for what it opened. */
    private FileListFragment open(String name) {
        // settle() waits for the listing the tap opened; when the tap opens something else, it
        // returns the list that is still shown.
        row(top(), name).performClick();
        return settle();
    }

    private void menu(int id) {
        // Only the id is set; calling the handler directly skips showing the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void contextMenu(FileListFragment f, String name, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        // The tapped row goes in as the item's action view, the only thing tying the item to an
        // entry.
        item.setActionView(row(f, name));
        activity.onContextItemSelected(item);
        idle();
    }

    private FileListFragment openTest() {
        return open("Test");
    }

    @Test
    public void listsAFolderGoesIntoASubFolderAndBack() {
        FileListFragment test = openTest();
        assertTrue(names(test).containsAll(Arrays.asList("Movies", "Pics", "Private", "notes.pdf", "song.mp3")));
        FileListFragment movies = open("Movies");
        // The subfolder comes before the files, and the files are in name order.
        assertEquals(Arrays.asList("Extras", "a.mp4", "b.mp4", "c.mkv"), names(movies));

        // Back pops to Test, and settle finds the shown list again.
        activity.onBackPressed();
        FileListFragment back = settle();
        assertTrue(back.getUrl().endsWith("/Test"));
        assertTrue(names(back).contains("Pics"));
    }

    @Test
    public void sortBySizeDescendingIsKeptForThatFolderOnly() {
        openTest();
        FileListFragment movies = open("Movies");
        menu(R.id.menu_sort);
        Dialog popup = ShadowDialog.getLatestDialog();
        // Size order with ascending unchecked gives the folder first, then the files at 3000, 2000
        // and 1000 bytes.
        popup.findViewById(R.id.check_size).performClick();
        ((android.widget.CheckBox) popup.findViewById(R.id.check_asc)).setChecked(false);
        popup.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(Arrays.asList("Extras", "b.mp4", "c.mkv", "a.mp4"), names(movies));

        // Reopening Movies brings the size order back, while Pics, never changed, keeps name
        // order.
        activity.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Extras", "b.mp4", "c.mkv", "a.mp4"), names(open("Movies")));
        activity.onBackPressed();
        settle();
        assertEquals(Arrays.asList("p1.jpg", "p2.jpg", "p3.png"), names(open("Pics")));
    }

    @Test
    public void iconViewIsChosenPerFolder() {
        FileListFragment test = openTest();
        menu(R.id.menu_view);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the view dialog switches Test to view type 1, which is also stored in the
        // folder info under Test's URL; Movies opens with type 0.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, test.netListView.getViewType());
        assertEquals(1, DatabaseController.getInstance(activity).getFolderInfo(test.getUrl()).getItemViewType());
        assertEquals(0, open("Movies").netListView.getViewType());
    }

    @Test
    public void fileTypeFilterHidesVideos() {
        FileListFragment test = openTest();
        open("Movies");
        menu(R.id.menu_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the filter dialog, once confirmed, leaves only the Extras folder in Movies, so
        // every file there is hidden.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Extras"), names(settle()));
    }

    @Test
    public void searchKeepsTheMatchingEntries() {
        openTest();
        FileListFragment movies = open("Movies");
        // The search narrows the list in place, and cancelSearch brings back all four entries.
        movies.search("b.mp");
        assertEquals(Arrays.asList("b.mp4"), names(movies));
        movies.cancelSearch();
        assertEquals(4, names(movies).size());
    }

    @Test
    public void deletesTheSelectedEntriesOnceConfirmed() {
        openTest();
        FileListFragment movies = open("Movies");
        // In edit mode a tap selects a row; here a file and a folder are selected together.
        menu(R.id.menu_edit);
        assertTrue(movies.isEditMode());
        row(movies, "a.mp4").performClick();
        row(movies, "Extras").performClick();
        movies.getView().findViewById(R.id.btn_del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FileListFragment after = settle();
        // The deletion can finish after the first settle, so settle repeats up to 100 more times
        // until two names remain.
        for (int i = 0; i < 100 && names(after).size() != 2; i++) {
            after = settle();
        }
        assertEquals(Arrays.asList("b.mp4", "c.mkv"), names(after));
        assertFalse(new File(storage, "Test/Movies/a.mp4").exists());
        // The folder is removed along with its contents.
        assertFalse(new File(storage, "Test/Movies/Extras").exists());
    }

    @Test
    public void aLockedFolderOpensWithItsPasswordOnly() {
        FileListFragment test = openTest();
        contextMenu(test, "Private", R.id.lock_folder);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.edit_password)).setText("1234");
        ((EditText) create.findViewById(R.id.edit_password_confirm)).setText("1234");
        create.findViewById(R.id.btn_ok).performClick();
        test = settle();
        // On disk the locked folder is renamed with a prefix and keeps its file, yet the list
        // still names it "Private".
        assertTrue(new File(storage, "Test/._newin_lock_folder_.Private/secret.mp4").exists());
        assertTrue(names(test).contains("Private"));

        row(test, "Private").performClick();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_password)).setText("0000");
        input.findViewById(R.id.btn_ok).performClick();
        idle();
        // A wrong password keeps the dialog open and the same list shown.
        assertTrue(input.isShowing());
        assertEquals(test, top());

        ((EditText) input.findViewById(R.id.edit_password)).setText("1234");
        input.findViewById(R.id.btn_ok).performClick();
        // The right password opens the folder, showing its one file.
        assertEquals(Arrays.asList("secret.mp4"), names(settle()));
    }

    @Test
    public void resetPlaybackHistoryOfTheFolder() {
        openTest();
        FileListFragment movies = open("Movies");
        // The URL comes from the adapter's item, and the cache entry put under it holds position
        // 5000.
        String url = movies.displayAdapter.getItem(names(movies).indexOf("a.mp4")).getUrl();
        PlaybackConfig config = new PlaybackConfig(url);
        config.setPosition(5000);
        PlaybackConfigCache.getInstance().putPlaybackConfig(url, config);

        menu(R.id.menu_reset_play_info);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset is confirmed and then the test settles up to 100 times until the cached entry
        // is gone.
        for (int i = 0; i < 100 && PlaybackConfigCache.getInstance().getPlaybackConfig(url) != null; i++) {
            settle();
        }
        assertNull(PlaybackConfigCache.getInstance().getPlaybackConfig(url));
    }

    @Test
    public void aDocumentOpensInAnotherAppThroughTheFileProvider() {
        // A PDF goes out as ACTION_VIEW on a content URI of the provider authority, with its MIME
        // type and a read grant; a non-null getType means the provider resolves that URI.
        row(openTest(), "notes.pdf").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.peldavo.nplayer.pro.provider", intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(activity.getContentResolver().getType(intent.getData()));

        // an APK goes to the installer through the other authority
        row(top(), "app.apk").performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.peldavo.nplayer.pro.fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertNotNull(activity.getContentResolver().getType(intent.getData()));
    }

    @Test
    public void imagesOpenInTheImageViewerAtTheTappedOne() throws Exception {
        openTest();
        // p2.jpg is the second of three images, so start_index is 1 and json_items holds all
        // three.
        row(open("Pics"), "p2.jpg").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("start_index", -1));
        assertEquals(3, new JSONArray(intent.getStringExtra("json_items")).length());
    }

    @Test
    public void allMediaListsTheFoldersHoldingVideoAndAudio() {
        activity.findViewById(R.id.btn_all_media).performClick();
        FileListFragment root = settle();
        assertTrue(names(root).containsAll(Arrays.asList("Video", "Audio")));
        List<String> video = names(open("Video"));
        // A TreeSet sorts the names and drops repeats, so this check ignores order and duplicates
        // in the Video listing.
        assertEquals(Arrays.asList("Extras", "Movies", "Private"), new ArrayList<>(new java.util.TreeSet<>(video)));
        activity.onBackPressed();
        settle();
        // Audio lists only Test, the folder holding song.mp3.
        assertEquals(Arrays.asList("Test"), names(open("Audio")));
    }
}
