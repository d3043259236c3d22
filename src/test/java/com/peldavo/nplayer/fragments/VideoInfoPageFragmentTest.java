package com.peldavo.nplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.metadata.MetadataServer;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.TMDBSearchActivity;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaInfo2;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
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
 * The video information pager, its metadata from the stand-in server, and picking another title.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoPageFragmentTest {
    private static final String FOLDER = "file:///sdcard/Movies";
    private static final String HARBOR = FOLDER + "/Blue Harbor.mkv";
    private static final String UNKNOWN = FOLDER + "/Nothing Like This.mkv";

    private final Context context = RuntimeEnvironment.getApplication();
    private MetadataServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = MetadataServer.start(new File(getClass().getResource("/metadata/catalogue.json").toURI()));
        Util.setStringForKey(context, "media_info_server_url", server.getUrl());
        com.peldavo.nplayer.host.Launcher.bindDownloadService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
        MediaInfoCache.getInstance().clear();
        DatabaseController.getInstance(context).close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the pager's worker fetches. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static boolean hasMetadata(String url) {
        MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(url);
        return info != null && info.getMetadata() != null;
    }

    /** Pushes the info pager for the files on the current tab's stack, showing the first. */
    private VideoInfoPageFragment open(String... urls) {
        MediaPlayerPlayList playList = new MediaPlayerPlayList();
        for (String url : urls) {
            String name = Util.getFileName(url);
            playList.addItem(new MediaPlayerItem(url, name, name, 5, 0L));
        }
        playList.setCurrentItem(playList.itemAtIndex(0));
        int tab = activity.getCurrentFragmentIndex();
        StackFragment stack = (StackFragment) activity.getSupportFragmentManager().findFragmentByTag("tab" + tab);
        VideoInfoPageFragment page = new VideoInfoPageFragment(playList, FOLDER, tab);
        stack.push(page);
        idle();
        return page;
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
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        String script = shadow.getLastEvaluatedJavascript();
        String load = script.substring(script.indexOf("load(") + 5, script.lastIndexOf(");showLoading("));
        assertTrue(script, script.endsWith("showLoading(false);"));
        return new JSONObject(load);
    }

    @Test
    public void aVideosPageShowsTitleOverviewAndImageFromTheServerAndTheNextPageAnUnknownTitleAsIs() throws Exception {
        VideoInfoPageFragment page = open(HARBOR, UNKNOWN);
        waitFor(() -> hasMetadata(HARBOR));
        JSONObject info = shownInfo(page);
        assertEquals("Blue Harbor", info.getString("title"));
        assertEquals("A lighthouse keeper finds a boat with no crew.", info.getString("overview"));
        assertEquals("Mira Stone", info.getString("director"));
        assertTrue(new File(info.getString("image")).isFile());
        assertEquals("Blue Harbor.mkv", activity.getSupportActionBar().getTitle().toString());

        waitFor(() -> hasMetadata(UNKNOWN));
        pager(page).setCurrentItem(pager(page).getCurrentItem() + 1);
        idle();
        info = shownInfo(page);
        assertEquals("Nothing Like This.mkv", info.getString("title"));
        assertFalse(info.has("overview") || info.has("image"));
        assertEquals("Nothing Like This.mkv", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theMetadataAndPosterAreFetchedOnceAndTakenFromTheCacheWhenThePageOpensAgain() throws Exception {
        VideoInfoPageFragment page = open(HARBOR);
        waitFor(() -> hasMetadata(HARBOR));
        Thread.sleep(200);
        idle();
        // search, details, poster and backdrop
        assertEquals(4, server.getRequestCount());
        assertTrue(new File(MediaInfoCache.getInstance().getMediaInfo(HARBOR).getThumbnailPath()).isFile());

        page.pop();
        idle();
        page = open(HARBOR);
        Thread.sleep(200);
        idle();
        assertEquals("Blue Harbor", shownInfo(page).getString("title"));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void anotherTitlePickedInTheSearchIsKeptForTheFileAndShown() throws Exception {
        VideoInfoPageFragment page = open(HARBOR);
        waitFor(() -> hasMetadata(HARBOR));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_metadata_change));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TMDBSearchActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TMDBSearchActivity> search = Robolectric.buildActivity(TMDBSearchActivity.class, intent).setup();
        ListView results = search.get().findViewById(R.id.list_view);
        waitFor(() -> results.getAdapter().getCount() == 2);
        // "Blue Harbor" and "Blue Harbor Returns"
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        assertTrue(search.get().isFinishing());

        waitFor(() -> hasMetadata(HARBOR) && MediaInfoCache.getInstance().getMediaInfo(HARBOR).getMetadata().toString().contains("Returns"));
        assertEquals(102, MediaInfoCache.getInstance().getMediaInfo(HARBOR).getMediaInfoFetchHint().getInt("id"));
        assertEquals("Blue Harbor Returns", shownInfo(page).getString("title"));
    }
}
