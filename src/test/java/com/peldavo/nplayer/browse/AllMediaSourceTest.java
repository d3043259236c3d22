/*
 * Lists pages of the all-media source and checks their items: first the root with its Video, Audio
 * and storage entries, then the folders found under the scan roots. Test files are made under the
 * external storage directory. The database's local paths are seeded on first access and filled in
 * once the main looper runs, and they supply the roots to scan. Each listing runs asynchronously,
 * so list polls the main looper until two end callbacks have arrived. Every item's URL is also
 * kept in urls across listings, so a test can open a folder that an earlier listing reported.
 */
package com.peldavo.nplayer.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.peldavo.nplayer.data2.DatabaseController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "All media": the storage roots, then the folders holding video or audio. */
@RunWith(RobolectricTestRunner.class)
public class AllMediaSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    @After
    public void closeDatabase() {
        DatabaseController.getInstance(context).close();
    }

    /**
     * Creates an empty file at the path under the storage root, making its parent folders first.
     */
    private void file(String path) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    /**
     * Maps each item name to its URL for every listing in this test; a later item with the same
     * name replaces the earlier one.
     */
    private final TreeMap<String, String> urls = new TreeMap<>();

    /** name -> type of what one listing reports, once it completed. */
    private TreeMap<String, Integer> list(String url) throws InterruptedException {
        // Each call builds a new source with false and the shared database.
        return list(new AllMediaSource(context, false, DatabaseController.getInstance(context)), url);
    }

    private TreeMap<String, Integer> list(ItemSource source, String url) throws InterruptedException {
        final TreeMap<String, Integer> items = new TreeMap<>();
        final List<String> ends = new ArrayList<>();
        source.enumerate(url, new ItemSource.EnumerateListener() {
            public void onSetup(ItemSource s) { }
            // Each JSON item is parsed into a FileItem; both maps are keyed by name, so when two
            // items share a name only the last is kept.
            public synchronized void onItem(ItemSource s, String json) {
                FileItem item = new FileItem(json);
                items.put(item.getName(), item.getType());
                urls.put(item.getName(), item.getUrl());
            }
            public void onError(ItemSource s, String u, int code, String msg) { ends.add("error"); }
            public void onComplete(ItemSource s) { ends.add("complete"); }
            public void onTearDown(ItemSource s) { ends.add("teardown"); }
        });
        // Waits at most about five seconds (500 rounds of 10 ms), draining the main looper each
        // round; any two of error, complete and teardown end the wait.
        for (int i = 0; i < 500 && ends.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if fewer than two arrived in time; which two is not checked, so a listing that
        // ended in error and teardown also passes here.
        assertEquals(2, ends.size());
        return items;
    }

    @Test
    public void rootOffersVideoAudioAndInternalStorage() throws Exception {
        TreeMap<String, Integer> root = list("allmedia://");
        // Each root entry is expected with its own type code, and Video's code must count as a
        // directory.
        assertEquals(Integer.valueOf(0x130000), root.get("Video"));
        assertEquals(Integer.valueOf(0x110000), root.get("Audio"));
        assertEquals(Integer.valueOf(0x190000), root.get("Internal storage"));
        assertTrue(FileItem.isDirectory(root.get("Video")));
    }

    @Test
    public void listsTheFoldersHoldingVideoOrAudioButNoHiddenOnes() throws Exception {
        // the database's local paths (seeded with the internal storage when it is made) are the
        // scan roots
        DatabaseController.getInstance(context).getLocalPathInfos();
        shadowOf(Looper.getMainLooper()).idle();
        file("Movies/a.mp4");
        file("Movies/Trip/b.mkv");
        // Folders whose names start with a dot, and everything under them, are expected to stay
        // out of the listing.
        file("Movies/.thumbs/c.mp4");
        file(".private/d.mp4");
        file("Music/e.mp3");
        // A folder holding only a PDF checks that folders without media are left out.
        file("Docs/f.pdf");

        TreeMap<String, Integer> video = list("allmedia://Video");
        // The sorted keys show Movies and its sub-folder Trip both listed at the same level, and
        // no hidden or non-video folder.
        assertEquals(List.of("Movies", "Trip"), new ArrayList<>(video.keySet()));
        assertEquals(Integer.valueOf(FileItem.FOLDER_TYPE), video.get("Trip"));
        assertEquals(List.of("Music"), new ArrayList<>(list("allmedia://Audio").keySet()));
    }

    @Test
    public void aFolderWithAPlusOrPercentInItsNameOpens() throws Exception {
        DatabaseController.getInstance(context).getLocalPathInfos();
        shadowOf(Looper.getMainLooper()).idle();
        // The folder name holds a plus sign and a literal %25, both of which URL decoding would
        // change into something else.
        file("Movies/A+B 100%25/x.mp4");

        list("allmedia://Video");
        String url = urls.get("A+B 100%25");
        // Opening the folder through a network item source with the URL the video listing gave,
        // and getting x.mp4 back, shows the URL round-trips without the + or % being decoded.
        assertEquals(List.of("x.mp4"), new ArrayList<>(list(new NetItemSource(context, url), url).keySet()));
    }
}
