/*
 * Exercises DatabaseController, which every test reaches through getInstance, with insert, read,
 * update and delete round trips for each kind of record: bookmarks and playlists, servers, recent
 * plays and visited folders, direct URLs, downloads, playback records and folder settings. The
 * first open seeds Favorites and the local paths through a task posted on the main looper, so
 * tests that need those rows call idle after the first access. Empty tables read back as null
 * rather than as empty lists. One test writes an old version-one file with the platform SQLite API
 * before the controller first opens it, and checks the upgrade path.
 */
package com.peldavo.nplayer.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.utils.InstallationId;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's database through DatabaseController, on the SQLCipher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private DatabaseController db() {
        return DatabaseController.getInstance(context);
    }

    @After
    public void closeDatabase() {
        db().close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a FileItem with only the URL and name set, the fields the bookmark tests read back.
     */
    private static FileItem item(String url, String name) {
        FileItem item = new FileItem();
        item.setUrl(url);
        item.setName(name);
        return item;
    }

    @Test
    public void freshDatabaseSeedsFavoritesAndLocalPathsAndKeepsTheDeviceRecord() {
        // The seeding is posted from onCreate and runs on the main looper afterwards.
        assertNull(db().getBookmarkInfos());
        idle();
        Playlist favorites = db().getBookmarkInfo(1);
        assertEquals("Favorites", favorites.getName());
        assertEquals("bookmark", favorites.getTitle());
        assertTrue(favorites.getItems().isEmpty());
        // Favorites (idx 1) is left out of the list.
        assertNull(db().getBookmarkInfos());
        // The first seeded local path is the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), db().getLocalPathInfos().get(0).getLabel());

        // No device record exists until insertAppInfo writes one, and the record's name is the
        // installation id.
        assertNull(db().getAppInfo(context));
        db().insertAppInfo(context);
        SavedItem record = db().getAppInfo(context);
        assertEquals(InstallationId.getInstallationId(context), record.getName());
    }

    @Test
    public void upgradeFromVersionOneCreatesTheMissingTablesAndMigratesRecentPlays() throws Exception {
        // nplayer is the file the controller opens, so the old tables written here are what it
        // upgrades.
        File file = context.getDatabasePath("nplayer");
        file.getParentFile().mkdirs();
        // The platform SQLite API writes the old layout straight to the file, outside the
        // controller.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SERVER_INFO (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, info VARCHAR(2048))");
        old.execSQL("CREATE TABLE MEDIA_INFO (path VARCHAR(1024) PRIMARY KEY NOT NULL, info VARCHAR(2048))");
        old.execSQL("CREATE TABLE DOWNLOAD_LIST_INFO (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, info VARCHAR(2048), state INTEGER, errorCode INTEGER)");
        old.execSQL("CREATE TABLE RECENT_PLAY_LIST_INFO (idx INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, info VARCHAR(2048))");
        old.execSQL("INSERT INTO SERVER_INFO (info) VALUES (?)", new Object[] {"{\"type\":\"SMB\",\"address\":\"nas\"}"});
        old.execSQL("INSERT INTO RECENT_PLAY_LIST_INFO (info) VALUES (?)", new Object[] {"{\"URL\":\"file:///m/a.mp4\",\"name\":\"a.mp4\",\"type\":5}"});
        // Version 1 makes the controller's first open run every upgrade step from that version.
        old.setVersion(1);
        old.close();

        // The server row from the old file survives the upgrade and still parses.
        assertEquals("nas", db().getServerInfos().get(0).getAddress());
        ArrayList<FolderEntry> recent = db().getRecentPlayInfos();
        assertEquals(1, recent.size());
        // The old JSON's URL and name end up in the recent entry's tag and name.
        assertEquals("file:///m/a.mp4", recent.get(0).getTag());
        assertEquals("a.mp4", recent.get(0).getName());
        // An upgraded file is seeded too, once the looper runs.
        idle();
        assertEquals("Favorites", db().getBookmarkInfo(1).getName());
        // Tables that only upgrade steps create are there and work.
        assertTrue(db().insertDirectUrl("http://h/v.mp4", "v"));
        assertEquals(1, db().getDirectUrlInfos().size());
        db().createFolderInfo("file:///m", "m", null);
        assertEquals("m", db().getFolderInfo("file:///m").getName());
        db().addRecentVisited(new ShortcutEntry("file:///m", "m", 65536L));
        assertEquals(1, db().getRecentVisitedInfos().size());
        db().insertBrowserBookmark("Home", "http://h/");
        assertEquals("http://h/", db().getBrowserBookmarkInfos().get(0).getName());
    }

    @Test
    public void bookmarksAndPlaylistsRoundTrip() {
        assertNull(db().getBookmarkInfos());
        idle();
        // Items are stored with the bookmark; a null list is read back as an empty item list.
        db().insertBookmark("Movies", "bookmark", new ArrayList<>(Arrays.asList(item("file:///m/a.mp4", "a"), item("file:///m/b.mp4", "b"))));
        db().insertBookmark("Music", "bookmark", null);
        // Favorites is left out, so only the two inserted lists come back, in insertion order.
        ArrayList<Playlist> lists = db().getBookmarkInfos();
        assertEquals(2, lists.size());
        Playlist movies = lists.get(0);
        assertEquals("Movies", movies.getName());
        assertEquals("file:///m/b.mp4", movies.getItems().get(1).getUrl());
        assertTrue(lists.get(1).getItems().isEmpty());

        // updateBookmark writes back the whole item list, so dropping the first item leaves only
        // b.
        movies.getItems().remove(0);
        db().updateBookmark(movies);
        db().updateBookmarkTitle(movies.getIndex(), "Films");
        Playlist read = db().getBookmarkInfo(movies.getIndex());
        assertEquals("Films", read.getName());
        assertEquals(1, read.getItems().size());
        assertEquals("b", read.getItems().get(0).getName());

        // After the delete a single read gives null, and the list still holds Music.
        db().deleteBookmark(movies.getIndex());
        assertNull(db().getBookmarkInfo(movies.getIndex()));
        assertEquals(1, db().getBookmarkInfos().size());
    }

    @Test
    public void serversRoundTripAndBuildTheirUrls() {
        assertNull(db().getServerInfos());
        ServerConfig nas = new ServerConfig();
        nas.setType("SMB");
        nas.setAddress("nas");
        nas.setUser("me");
        nas.setPath(Util.urlEncoding("/my films/a&b", "UTF-8"));
        long nasIdx = db().insertServerInfo(nas);
        ServerConfig drive = new ServerConfig();
        drive.setType("WebDAV");
        drive.setAddress("dav.example");
        // The id set here is the key getServerById looks up.
        drive.setId("acct-7");
        long driveIdx = db().insertServerInfo(drive);

        assertEquals(2, db().getServerInfos().size());
        // The insert returns a long index, while getServerInfo takes an int.
        ServerConfig read = db().getServerInfo((int) nasIdx);
        assertEquals("smb://me:@nas/my+films/a%26b", read.buildUrl());
        assertEquals(driveIdx, db().getServerById("acct-7").getIndex());
        assertNull(db().getServerById("other"));

        read.setAddress("nas2");
        db().updateServerInfo(nasIdx, read);
        // The update keeps the row's index, which is found again under the new address.
        assertEquals(nasIdx, db().findServerInfoByAddress("nas2").getIndex());
        db().deleteServerInfo(driveIdx);
        assertNull(db().getServerInfo((int) driveIdx));
        assertEquals(1, db().getServerInfos().size());
    }

    @Test
    public void recentPlaysAndVisitedFoldersRoundTrip() throws Exception {
        // Adding a path that is already stored moves it to the front instead of adding a second
        // row.
        db().addRecentPlayEntry("file:///m/a.mp4", "file:///m", "a.mp4", 5, 100L);
        db().addRecentPlayEntry("file:///m/b.mp3", "file:///m", "b.mp3", 3, 100L);
        db().addRecentPlayEntry("file:///m/a.mp4", "file:///m", "a.mp4", 5, 100L);
        ArrayList<FolderEntry> plays = db().getRecentPlayInfos();
        // One row per path, the last played first, with the fields the recent list reads.
        assertEquals(2, plays.size());
        FolderEntry first = plays.get(0);
        assertEquals("file:///m/a.mp4", first.getTag());
        assertEquals("a.mp4", first.getName());
        assertEquals("file:///m", first.getFolderPath());
        assertEquals(5, first.getType());

        first.setName("renamed");
        db().updateRecentPlayInfo(first);
        assertEquals("renamed", db().getRecentPlayInfo(first.getIndex()).getName());
        // A URL with a ?t=10 query still removes the entry stored under the bare path.
        db().removeRecentPlayInfo("file:///m/a.mp4?t=10");
        assertNull(db().getRecentPlayInfo(first.getIndex()));
        // With b.mp3 still stored, 51 new entries make 52, and the list keeps 50: b.mp3 and 0.mp4,
        // the oldest, are dropped, so the oldest kept entry is 1.mp4.
        for (int i = 0; i < 51; i++) {
            db().addRecentPlayEntry("file:///n/" + i + ".mp4", "file:///n", i + ".mp4", 5, 0L);
        }
        plays = db().getRecentPlayInfos();
        assertEquals(50, plays.size());
        assertEquals("file:///n/1.mp4", plays.get(49).getTag());

        db().addRecentVisited(new ShortcutEntry("file:///m", "m", 65536L));
        db().addRecentVisited(new ShortcutEntry("file:///m/sub", "sub", 65536L));
        db().addRecentVisited(new ShortcutEntry("file:///m", "m", 65536L));
        ArrayList<ShortcutEntry> visited = db().getRecentVisitedInfos();
        assertEquals(2, visited.size());
        assertEquals("file:///m", visited.get(0).getUrl());
        ShortcutEntry sub = visited.get(1);
        sub.setName("Sub");
        db().updateRecentVisited(sub);
        assertEquals("Sub", db().getRecentVisitedInfo(sub.getIndex()).getName());
        // Every entry containing the path goes, the sub-folder too.
        db().deleteRecentVisitedByPath("file:///m");
        // With every row gone, reading the list gives null.
        assertNull(db().getRecentVisitedInfos());
        assertNull(db().getRecentVisitedInfo(sub.getIndex()));
    }

    @Test
    public void directUrlsRoundTripDecoded() {
        assertNull(db().getDirectUrlInfos());
        // The URL with a space and query characters must come back exactly as inserted, so any
        // encoding applied when it is stored is undone on read.
        db().insertDirectUrl("http://h/a b.mp4?x=1&y=2", "First one");
        db().insertDirectUrl("http://h/c.mp4", "Second");
        ArrayList<DirectUrlInfo> urls = db().getDirectUrlInfos();
        // Newest first: Second was inserted last and comes back at index 0.
        assertEquals("Second", urls.get(0).getName());
        DirectUrlInfo first = urls.get(1);
        assertEquals("http://h/a b.mp4?x=1&y=2", first.getUrl());

        db().updateDirectUrl(first.getIndex(), "http://h/d.mp4", "Renamed");
        assertEquals("Renamed", db().getDirectUrlInfo(first.getIndex()).getName());
        db().deleteDirectUrl(first.getIndex());
        assertNull(db().getDirectUrlInfo(first.getIndex()));
        assertEquals(1, db().getDirectUrlInfos().size());
    }

    @Test
    public void downloadsRoundTripAsMediaItems() {
        // The returned row index grows with each insert. On read, the temporary path becomes the
        // title, the final path the path, the number the modified value and the source URL the
        // category, and the order starts at 0.
        int a = db().insertDownload("http://h/a.mp4", "/sd/a.mp4.x.TMP", "/sd/a.mp4", 1000L);
        int b = db().insertDownload("http://h/b.mp4", "/sd/b.mp4.y.TMP", "/sd/b.mp4", 2000L);
        assertTrue(b > a);
        ArrayList<MediaItem> items = db().getDownloadInfos();
        MediaItem first = items.get(0);
        assertEquals(a, first.getIndex());
        assertEquals("/sd/a.mp4.x.TMP", first.getTitle());
        assertEquals("/sd/a.mp4", first.getPath());
        assertEquals(1000L, first.getModified());
        assertEquals("http://h/a.mp4", first.getCategory());
        assertEquals(0, first.getOrder());

        MediaItem second = items.get(1);
        // updateDownloadInfo writes back the order, the state and the tag, so 404 and its message
        // stay with the row.
        second.setOrder(3);
        second.setState(404);
        second.setTag("not found");
        db().updateDownloadInfo(second);
        first.setOrder(2);
        db().updateDownloadInfo(first);
        items = db().getDownloadInfos();
        assertEquals(404, items.get(1).getState());
        assertEquals("not found", items.get(1).getTag());
        // Order 2 (finished) rows are the ones cleared.
        db().deleteFailedDownloads();
        // Only b, with order 3, is left.
        assertEquals(b, db().getDownloadInfos().get(0).getIndex());
        // The row is found by its stored text, error message included.
        db().deleteDownload(items.get(1));
        assertNull(db().getDownloadInfos());
        db().insertDownload("http://h/c.mp4", "/sd/c.mp4.z.TMP", "/sd/c.mp4", 3000L);
        // clearDownloadList removes even a new row whose order is still 0.
        db().clearDownloadList();
        assertNull(db().getDownloadInfos());
    }

    @Test
    public void playbackRecordsRoundTripThroughTheCache() throws Exception {
        // Records put into the cache are written to the database given here, so getMediaInfo reads
        // them back.
        PlaybackConfigCache cache = PlaybackConfigCache.getInstance();
        cache.setDatabase(db());
        PlaybackConfig a = new PlaybackConfig("file:///m/a.mp4");
        // The position of 61000 and the rate of 1.5 come back unchanged.
        a.setPosition(61000);
        a.setPlaybackRate(1.5);
        // The subtitle is expected to get its MIME type from its .srt name, read back as
        // application/x-subrip.
        a.addSubtitle("a.srt", "file:///m/a.srt");
        cache.putPlaybackConfig("hash-a", a);
        PlaybackConfig b = new PlaybackConfig("file:///m/b.mp4");
        b.setPlayComplete(true);
        cache.putPlaybackConfig("hash-b", b);

        PlaybackConfig read = db().getMediaInfo("hash-a");
        assertEquals(61000, read.getPosition());
        assertEquals(1.5, read.getPlaybackRate(), 0);
        assertEquals("application/x-subrip", read.getSubtitles().get(0).getMimeType());
        assertTrue(db().getMediaInfo("hash-b").isPlayComplete());
        // An unknown hash reads as null.
        assertNull(db().getMediaInfo("hash-c"));

        cache.removePlaybackConfig("hash-a");
        assertNull(cache.getPlaybackConfig("hash-a"));
        // Old records list subtitles as bare URLs; removing one removes every copy.
        PlaybackConfig old = new PlaybackConfig("p", "{\"subtitles\":[\"s.srt\",\"s.srt\",\"t.srt\"]}");
        old.removeSubtitle("s.srt");
        assertEquals(1, old.getSubtitles().size());

        // This folder's last-play URL shows that clearCache also resets folder records, to an
        // empty string rather than null.
        FileConfig folder = db().createFolderInfo("file:///m", "m", null);
        folder.setLastPlayUrl("file:///m/b.mp4");
        db().updateFolderInfo(folder);
        cache.clearCache();
        assertNull(db().getMediaInfo("hash-b"));
        assertEquals("", db().getFolderInfo("file:///m").getLastPlayUrl());
    }

    @Test
    public void folderSettingsRoundTripAndLastPlayReachesEveryAncestor() {
        // Each folder is created with its parent's path, giving the chain root, tv, show that
        // setFolderPlayPath walks upward.
        db().createFolderInfo("file:///root", "root", null);
        db().createFolderInfo("file:///root/tv", "tv", "file:///root");
        FileConfig show = db().createFolderInfo("file:///root/tv/show", "show", "file:///root/tv");
        // Only these options are changed, so showing video files stays at its default of true.
        show.setSortOption(2);
        show.setKeepFoldersOnTop(false);
        show.setShowAudioFile(false);
        show.setPlayListPath("file:///root/tv/show");
        db().updateFolderInfo(show);

        FileConfig read = db().getFolderInfo("file:///root/tv/show");
        assertEquals(2, read.getSortOption());
        assertFalse(read.isKeepFoldersOnTop());
        assertFalse(read.isShowAudioFile());
        assertTrue(read.isShowVideoFile());
        assertEquals("file:///root/tv/show", read.getPlayListPath());
        assertNull(db().getFolderInfo("file:///elsewhere"));
        // A path inside the stored folder tree counts as being in a root folder, and an unrelated
        // path does not.
        assertTrue(db().isInRootFolder("file:///root/tv/show"));
        assertFalse(db().isInRootFolder("file:///elsewhere"));

        read.setLastPlayUrl("file:///root/tv/show/e1.mp4");
        read.setLastPlayPosition(42000L);
        // Each level's play path names the child leading down to the file: e1.mp4 on show, show on
        // tv and tv on root. The top folder also takes the last-play URL and position from the
        // record passed in.
        db().setFolderPlayPath(read.getPath(), "e1.mp4", read);
        assertEquals("e1.mp4", db().getFolderInfo("file:///root/tv/show").getPlayPath());
        assertEquals("show", db().getFolderInfo("file:///root/tv").getPlayPath());
        FileConfig root = db().getFolderInfo("file:///root");
        assertEquals("tv", root.getPlayPath());
        assertEquals("file:///root/tv/show/e1.mp4", root.getLastPlayUrl());
        assertEquals(42000L, root.getLastPlayPosition());

        // Locking tv is what makes isFolderExcluded true for it.
        assertFalse(db().isFolderExcluded("file:///root/tv"));
        FileConfig tv = db().getFolderInfo("file:///root/tv");
        tv.setLock(true);
        db().updateFolderInfo(tv);
        assertTrue(db().isFolderExcluded("file:///root/tv"));
        // Deleting by the record removes its row, so the lookup then gives null.
        db().deleteFolderInfo(tv);
        assertNull(db().getFolderInfo("file:///root/tv"));
    }
}
