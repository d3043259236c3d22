/*
 * Drives VideoInfoView's WebView under Robolectric and reads back the last script the view
 * evaluated. This checks the playback time sent through setPlaybackTime before and after the page
 * finishes loading.
 */
package com.peldavo.nplayer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoViewTest {
    /** An item set before the page loads reaches it on load; one set afterwards at once. */
    @Test
    public void theItemsPlaybackTimeReachesThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoInfoView view = new VideoInfoView(activity);
        WebView web = view.findViewById(R.id.web_view);
        PlaybackConfig item = new PlaybackConfig("/sdcard/movie.mp4");
        item.setDuration(120000);
        item.setPosition(30000);

        view.setCurrentItem(item);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // Calling the installed WebViewClient's onPageFinished directly marks the page as loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/video_info.html");
        // Runs the work left on the main looper after the load, before the script is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setPlaybackTime('" + Util.timeToPlayerString(30000) + "');", shadowOf(web).getLastEvaluatedJavascript());

        item.setPosition(60000);
        view.setCurrentItem(item);
        // There is no looper idle here, so the script must already have run when setCurrentItem
        // returned.
        assertEquals("setPlaybackTime('" + Util.timeToPlayerString(60000) + "');", shadowOf(web).getLastEvaluatedJavascript());
    }
}
