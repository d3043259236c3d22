/*
 * Runs the bookmark source against the shared database and records, in order, every listener call
 * and item name that one enumeration produces. seedTheDatabase reads the bookmarks once and drains
 * the main looper, so the seeded Favorites row exists before any test runs, and the database is
 * closed after each test. enumerate drains the looper only once after starting, so the source's
 * callbacks must all have run by then for the recorded list to be complete.
 */
package com.peldavo.nplayer.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldavo.nplayer.data2.DatabaseController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSourceTest {
    private final DatabaseController db = DatabaseController.getInstance(RuntimeEnvironment.getApplication());
    private final BookmarkSource source = new BookmarkSource(RuntimeEnvironment.getApplication(), db);

    @Before
    public void seedTheDatabase() {
        // Reading the bookmarks starts the seeding, and the idle call that follows runs its posted
        // work.
        db.getBookmarkInfos();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    /** The listener calls and item names one enumeration gives. */
    private List<String> enumerate(String url) {
        final List<String> heard = new ArrayList<>();
        source.enumerate(url, new ItemSource.EnumerateListener() {
            public void onSetup(ItemSource s) { heard.add("setup"); }
            public void onTearDown(ItemSource s) { heard.add("teardown"); }
            public void onError(ItemSource s, String url, int code, String msg) { heard.add("error"); }
            public void onItem(ItemSource s, String json) { heard.add(new FileItem(json).getName()); }
            public void onComplete(ItemSource s) { heard.add("complete"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void aMissingBookmarkStillCompletes() {
        // An unknown index still ends in complete, not in error.
        assertEquals(Arrays.asList("setup", "complete", "teardown"), enumerate("bookmark://99"));
    }

    @Test
    public void playlistModeListsOnlyFavoritesAndLastsOneListing() {
        db.insertBookmark("Road trip", "playlist", null);
        assertEquals(Arrays.asList("setup", "Favorites", "Road trip", "complete", "teardown"), enumerate("playlist://"));
        assertEquals(Arrays.asList("setup", "Favorites", "Direct URL", "Recently visited", "Recent play list", "Road trip", "complete", "teardown"),
                enumerate("bookmark://"));
    }
}
