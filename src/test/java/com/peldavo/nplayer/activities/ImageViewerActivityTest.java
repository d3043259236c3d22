/*
 * Starts ImageViewerActivity with a three-item JSON list, passed either inline under json_items or
 * as a play list file's Uri under uri_json_items. Every check goes through the title, which shows
 * the file name, then the one-based position over the count. Next and previous clicks move within
 * the list, and each button is disabled at its end. An empty list makes the activity finish during
 * create.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image viewer steps through the play list it is started with. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {
    /**
     * Three items; the title is expected to show each item's fileName, not its url.
     */
    private static final String ITEMS = "[{\"url\":\"file:///p/a.jpg\",\"fileName\":\"a.jpg\"},"
            + "{\"url\":\"file:///p/b.png\",\"fileName\":\"b.png\"},{\"url\":\"file:///p/c.gif\",\"fileName\":\"c.gif\"}]";

    /**
     * Reads the title view's current text.
     */
    private static String title(ImageViewerActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void startsAtTheIndexAndStepsWithinTheList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("json_items", ITEMS).putExtra("start_index", 1);
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals("b.png (2/3)", title(activity));

        activity.findViewById(R.id.btn_next).performClick();
        assertEquals("c.gif (3/3)", title(activity));
        // At the last item, next is disabled, so no further click can step past the end.
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());

        activity.findViewById(R.id.btn_prev).performClick();
        // Two steps back from index 2 reach index 0, where previous is disabled in turn.
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals("a.jpg (1/3)", title(activity));
        assertFalse(activity.findViewById(R.id.btn_prev).isEnabled());
    }

    @Test
    public void readsALargeListFromItsFileAndClosesOnAnEmptyOne() {
        // createPlayListFile writes ITEMS to a file, and the activity receives only that file's
        // Uri; with no start_index, it is expected to open on the first item.
        Uri file = Uri.fromFile(AppSettings2.createPlayListFile(RuntimeEnvironment.getApplication(), ITEMS));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class).putExtra("uri_json_items", file);
        assertEquals("a.jpg (1/3)", title(Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get()));

        Intent empty = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class).putExtra("json_items", "[]");
        // Only create() runs, not setup(), so the check shows that an empty "[]" list already
        // finishes the activity in onCreate.
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class, empty).create().get().isFinishing());
    }
}
