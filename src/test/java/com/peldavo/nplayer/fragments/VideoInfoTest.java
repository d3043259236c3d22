/*
 * Robolectric tests that start a local MetadataServer from a catalogue JSON resource and point the
 * app's "media_info_server_url" setting at it. They create empty video files in external storage
 * and start MainActivity. Most tests tap a file row in the shown FileListFragment to get a
 * VideoInfoPageFragment. They then read what the info page's WebView was told to show, by parsing
 * the JavaScript evaluated after the page finished. Background work is awaited by polling the main
 * looper against the shared MediaInfoCache and StringCache singletons. tearDown clears those
 * caches, stops the server and closes the database.
 */
package com.peldavo.nplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.metadata.MetadataServer;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.TMDBSearchActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data.StringCache;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaInfo2;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.host.Launcher;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/**
 * Video information from the metadata server stand-in: the info pages a tap on a video opens
 * from the local list (with "show video info" on, its default), picking another title, and the
 * list's thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {
    private static final String HARBOR = "Blue Harbor.mkv";
    /**
     * A name the catalogue doesn't match, so its page shows the name with no overview or image.
     */
    private static final String UNKNOWN = "Nothing Like This.mkv";

    private final Context context = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * A new server per test, so request counts start fresh.
     */
    private MetadataServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The catalogue resource is opened as a file through its URI.
        server = MetadataServer.start(new File(getClass().getResource("/metadata/catalogue.json").toURI()));
        // Written before any activity is built, so every fetch goes to this server.
        Util.setStringForKey(context, "media_info_server_url", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // The caches are singletons, so without clearing they would carry one test's entries into
        // the next.
        StringCache.getInstance().clear();
        MediaInfoCache.getInstance().clear();
        DatabaseController.getInstance(context).close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the background fetches run. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 tries, 25 ms apart (about 10 s); the final idle and assertion fail the test
        // when the condition never holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private String url(String name) {
        // The cache keys are file URLs with the name URL-encoded as UTF-8, so the space in HARBOR
        // is encoded too.
        return "file://" + storage.getPath() + "/" + Util.urlEncoding(name, "UTF-8");
    }

    private boolean hasMetadata(String name) {
        MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(url(name));
        // An entry can exist before its metadata arrives, since listing alone stores thumbnail
        // paths, so only non-null metadata counts as fetched.
        return info != null && info.getMetadata() != null;
    }

    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Several fragments of one type can sit in the manager, so only one that is added,
            // attached and visible counts; null when there is none.
            if (type.isInstance(f) && f.isAdded() && !f.isDetached() && f.getView() != null && f.getView().isShown()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps the video in the local list, which opens its info pages. */
    private VideoInfoPageFragment tap(String name) throws Exception {
        // The list loads in the background, so this waits until its adapter exists.
        waitFor(() -> shown(FileListFragment.class) != null && shown(FileListFragment.class).displayAdapter != null);
        FileListFragment list = shown(FileListFragment.class);
        List<FileItem> items = list.displayAdapter.getItems();
        int position = 0;
        // Linear search by name; an absent name runs past the end and throws.
        while (!items.get(position).getName().equals(name)) {
            position++;
        }
        // Scrolling first makes sure a view holder is bound for that row before it is clicked.
        list.netListView.getRecyclerView().scrollToPosition(position);
        idle();
        list.netListView.getViewHolder(position).itemView.performClick();
        idle();
        return shown(VideoInfoPageFragment.class);
    }

    /** Starts the app on the local tab, its folder holding the files. */
    private void start(String... names) throws Exception {
        for (String name : names) {
            // Empty files are enough; createNewFile returns false for an existing file, and that
            // result is ignored.
            new File(storage, name).createNewFile();
        }
        Launcher.bindServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app and taps the first file. */
    private VideoInfoPageFragment open(String... names) throws Exception {
        start(names);
        // Needs at least one name; the first one is tapped.
        return tap(names[0]);
    }

    private static ViewPager pager(VideoInfoPageFragment page) {
        return page.getView().findViewById(R.id.view_pager);
    }

    /**
     * The object the shown page's last script passed to load() in video_info.html, once the
     * WebView has finished loading the page.
     */
    private static JSONObject shownInfo(VideoInfoPageFragment page) throws Exception {
        ViewPager pager = pager(page);
        VideoInfoFragment shown = (VideoInfoFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        WebView webView = shown.getView().findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/video_info.html", shadow.getLastLoadedUrl());
        // Calling onPageFinished by hand makes the fragment evaluate its script for the page.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        String script = shadow.getLastEvaluatedJavascript();
        // For a script "load({...});showLoading(false);", the JSON runs from 5 characters past
        // "load(" up to the last ");showLoading(".
        String load = script.substring(script.indexOf("load(") + 5, script.lastIndexOf(");showLoading("));
        // The script is the failure message, so a mismatch shows what was evaluated.
        assertTrue(script, script.endsWith("showLoading(false);"));
        return new JSONObject(load);
    }

    @Test
    public void tappingAVideoShowsItsTitleOverviewAndImageAndTheNextPageAnUnknownTitleAsIs() throws Exception {
        VideoInfoPageFragment page = open(HARBOR, UNKNOWN);
        waitFor(() -> hasMetadata(HARBOR));
        JSONObject info = shownInfo(page);
        assertEquals("Blue Harbor", info.getString("title"));
        assertEquals("A lighthouse keeper finds a boat with no crew.", info.getString("overview"));
        assertEquals("Mira Stone", info.getString("director"));
        // The image is a path to a file the app downloaded, not a URL.
        assertTrue(new File(info.getString("image")).isFile());
        assertEquals(HARBOR, activity.getSupportActionBar().getTitle().toString());

        // Metadata is stored even for an unmatched name; waiting for it makes the next page's info
        // final before paging.
        waitFor(() -> hasMetadata(UNKNOWN));
        pager(page).setCurrentItem(pager(page).getCurrentItem() + 1);
        idle();
        info = shownInfo(page);
        assertEquals(UNKNOWN, info.getString("title"));
        // With no match, neither an overview nor an image key is sent.
        assertFalse(info.has("overview") || info.has("image"));
        assertEquals(UNKNOWN, activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theMetadataAndPosterAreFetchedOnceAndTakenFromTheCacheWhenThePageOpensAgain() throws Exception {
        VideoInfoPageFragment page = open(HARBOR);
        waitFor(() -> hasMetadata(HARBOR));
        // any fetch of the list's thumbnail task still under way ends too
        Thread.sleep(200);
        idle();
        // Taken once the first fetches have settled, as the baseline for the second opening.
        int requests = server.getRequestCount();
        assertTrue(new File(MediaInfoCache.getInstance().getMediaInfo(url(HARBOR)).getPosterPath()).isFile());

        // Closes the info pages and returns to the list, so the same row can be tapped again.
        page.pop();
        page = tap(HARBOR);
        Thread.sleep(200);
        idle();
        assertEquals("Blue Harbor", shownInfo(page).getString("title"));
        // An unchanged count means the second opening made no request to the server.
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void anotherTitlePickedInTheSearchIsKeptForTheFileAndShown() throws Exception {
        VideoInfoPageFragment page = open(HARBOR);
        waitFor(() -> hasMetadata(HARBOR));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_metadata_change));
        // The menu item starts the search activity for a result; the shadow records the intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TMDBSearchActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't launch started activities, so the search is built by hand from the
        // recorded intent.
        ActivityController<TMDBSearchActivity> search = Robolectric.buildActivity(TMDBSearchActivity.class, intent).setup();
        ListView results = search.get().findViewById(R.id.list_view);
        waitFor(() -> results.getAdapter().getCount() == 2);
        // "Blue Harbor" and "Blue Harbor Returns"
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        // Picking a result finishes the search activity.
        assertTrue(search.get().isFinishing());

        // Waits until the cached metadata is that of the picked title, not just any metadata.
        waitFor(() -> hasMetadata(HARBOR) && MediaInfoCache.getInstance().getMediaInfo(url(HARBOR)).getMetadata().toString().contains("Returns"));
        // The fetch hint keeps the picked catalogue entry's id, so later fetches for this file use
        // that title.
        assertEquals(102, MediaInfoCache.getInstance().getMediaInfo(url(HARBOR)).getMediaInfoFetchHint().getInt("id"));
        assertEquals("Blue Harbor Returns", shownInfo(page).getString("title"));
    }

    @Test
    public void listingAFolderFillsTheThumbnailCaches() throws Exception {
        // Only the listing runs here, with no tap; the thumbnail comes from the list's own task.
        start(HARBOR);
        waitFor(() -> StringCache.getInstance().get(url(HARBOR)) != null);
        String thumbnail = StringCache.getInstance().get(url(HARBOR));
        assertTrue(new File(thumbnail).isFile());
        // The same thumbnail path is stored in both caches.
        assertEquals(thumbnail, MediaInfoCache.getInstance().getMediaInfo(url(HARBOR)).getThumbnailPath());
        assertNotNull(PlaybackConfigCache.getInstance().getPlaybackConfig(url(HARBOR)));
    }
}
