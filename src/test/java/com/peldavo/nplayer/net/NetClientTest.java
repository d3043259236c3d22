package com.peldavo.nplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldavo.nplayer.browse.FileItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local listing and removal, as NetItemSource drives them. */
@RunWith(RobolectricTestRunner.class)
public class NetClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records the callbacks in order; "done" once onTearDown came. */
    private static class Recorder implements NetClient.OnEnumerateListener, NetClient.OnRemoveListener {
        /**
         * Only lifecycle events go here; items go to their own list, so event assertions do not
         * depend on how many items were listed.
         */
        final List<String> events = new ArrayList<>();
        final List<FileItem> items = new ArrayList<>();
        /**
         * volatile because callbacks may run on another thread while await polls on the test
         * thread.
         */
        volatile boolean done;
        /**
         * The thread that ran onSetup, compared with the main looper's thread in the removal test.
         */
        volatile Thread thread;

        /**
         * The callbacks are synchronized because the lists may be appended to from a worker
         * thread.
         */
        public synchronized void onSetup(NetClient c) { events.add("setup"); thread = Thread.currentThread(); }
        public synchronized void onItem(NetClient c, String json) { items.add(new FileItem(json)); }
        public synchronized void onError(NetClient c, String url, int code, String msg) { events.add("error " + code); }
        public synchronized void onComplete(NetClient c) { events.add("complete"); }
        public synchronized void onTearDown(NetClient c) { events.add("teardown"); done = true; }

        /**
         * Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds; fails
         * if onTearDown never came.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(done);
        }

        /**
         * Items with the same name overwrite earlier ones in the map.
         */
        Map<String, FileItem> byName() {
            Map<String, FileItem> map = new HashMap<>();
            for (FileItem item : items) map.put(item.getName(), item);
            return map;
        }
    }

    private File file(String path) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Parent folders are created so paths like sub/deep.jpg work; the file stays empty unless
        // written afterwards.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void listsAFolderWithKindsSizesAndEncodedChildUrls() throws Exception {
        // 1234 zero bytes so the listed size can be checked.
        java.nio.file.Files.write(file("my clip.mp4").toPath(), new byte[1234]);
        file("song.mp3");
        file("a.srt");
        file("notes.pdf");
        file("sub/deep.jpg");
        // The folder path has no trailing slash; child URLs are expected to be this plus a slash
        // and the encoded name.
        String url = "file://" + folder.getRoot().getPath();

        Recorder r = new Recorder();
        new NetClient(url).enumerate(url, r);
        r.await();

        assertEquals(List.of("setup", "complete", "teardown"), r.events);
        Map<String, FileItem> items = r.byName();
        // Five entries: four files and the folder sub; deep.jpg lies inside sub and is not listed
        // at this level.
        assertEquals(5, items.size());
        FileItem clip = items.get("my clip.mp4");
        assertEquals(FileItem.FOLDER_VIDEO_TYPE, clip.getType());
        assertEquals(1234, clip.getFileSize());
        // The space in the name is encoded as a plus sign in the child URL.
        assertEquals(url + "/my+clip.mp4", clip.getUrl());
        assertTrue(clip.getModifiedDate().length() > 0);
        assertEquals(FileItem.FOLDER_AUDIO_TYPE, items.get("song.mp3").getType());
        assertEquals(FileItem.FOLDER_SUBTITLE_TYPE, items.get("a.srt").getType());
        // A pdf is listed with the text type.
        assertEquals(FileItem.FOLDER_TEXT_TYPE, items.get("notes.pdf").getType());
        assertTrue(FileItem.isDirectory(items.get("sub").getType()));

        // A child's URL lists that child.
        Recorder sub = new Recorder();
        // The child's URL serves as both the client's base and the URL to list.
        new NetClient(items.get("sub").getUrl()).enumerate(items.get("sub").getUrl(), sub);
        sub.await();
        assertEquals(FileItem.FOLDER_IMAGE_TYPE, sub.items.get(0).getType());
    }

    @Test
    public void listingErrorsEndWithoutComplete() throws Exception {
        file("plain.txt");
        // A missing folder, a plain file given as a path without scheme, and an unknown scheme;
        // each must still get setup and teardown around its error, but no complete.
        String[] urls = {"file://" + folder.getRoot() + "/missing", folder.getRoot() + "/plain.txt", "gopher://host/dir"};
        String[] expected = {"error " + NetClient.ERROR_NOT_FOUND, "error " + NetClient.ERROR_NOT_DIRECTORY, "error " + NetClient.ERROR_UNSUPPORTED_PROTOCOL};
        for (int i = 0; i < urls.length; i++) {
            Recorder r = new Recorder();
            new NetClient(urls[i]).enumerate(urls[i], r);
            r.await();
            assertEquals(List.of("setup", expected[i], "teardown"), r.events);
        }
    }

    @Test
    public void removeDeletesFoldersWithTheirContentAndReportsOnTheMainThread() throws Exception {
        file("dir/a.mp4");
        file("dir/inner/b.mp4");
        File keep = file("keep.mp4");
        String base = "file://" + folder.getRoot().getPath();

        NetClient client = new NetClient(base);
        // With this flag set, the listener is expected to be called on the main thread, which the
        // check on r.thread confirms.
        client.setRetOnMessageHandler(true);
        Recorder r = new Recorder();
        // One existing folder and one missing file: the folder goes with all its contents and is
        // reported as an item, while the missing file gives ERROR_NOT_FOUND.
        client.remove(new String[] {base + "/dir", base + "/gone.mp4"}, r);
        r.await();

        assertEquals(Looper.getMainLooper().getThread(), r.thread);
        // Unlike a listing error, a failed entry in remove does not hold back the complete event.
        assertEquals(List.of("setup", "error " + NetClient.ERROR_NOT_FOUND, "complete", "teardown"), r.events);
        assertEquals(1, r.items.size());
        assertEquals("dir", r.items.get(0).getName());
        assertFalse(new File(folder.getRoot(), "dir").exists());
        assertTrue(keep.exists());
    }

    @Test
    public void cancelSilencesTheListener() throws Exception {
        file("a.mp4");
        String url = "file://" + folder.getRoot().getPath();
        NetClient client = new NetClient(url);
        client.setRetOnMessageHandler(true);
        Recorder r = new Recorder();
        client.enumerate(url, r);
        // cancel right after enumerate must keep every callback, setup and teardown included, from
        // reaching the listener.
        client.cancel();
        // The sleep gives a worker time to run before the looper is idled, so any late callback
        // would show up in the lists.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(r.events.isEmpty());
        assertTrue(r.items.isEmpty());
    }
}
