/*
 * Checks RegBrowserBookmarkActivity against bookmarks stored through DatabaseController: three are
 * inserted before each test and read back in stored order through getBrowserBookmarkInfos. One
 * test uses edit mode to move and delete rows and checks both the database and the adapter; the
 * other sets the leanback feature so that a row click returns the bookmark as the activity's
 * result.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.common.widget.swipe.ItemActionListener;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ServerEntry;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The browser bookmark list: edit mode, reordering and deleting, and picking on a TV. */
@RunWith(RobolectricTestRunner.class)
public class RegBrowserBookmarkActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The shared controller instance for the application, which the test closes after each test.
     */
    private DatabaseController db() {
        return DatabaseController.getInstance(context);
    }

    @Before
    public void seedBookmarks() {
        // The insertion order, One, Two, Three, is the list order the assertions start from.
        db().insertBrowserBookmark("One", "http://127.0.0.1/one.html");
        db().insertBrowserBookmark("Two", "http://127.0.0.1/two.html");
        db().insertBrowserBookmark("Three", "http://127.0.0.1/three.html");
    }

    @After
    public void closeDatabase() {
        db().close();
    }

    private static RegBrowserBookmarkActivity start() {
        // visible() attaches the window so the RecyclerView lays out and its view holders exist.
        RegBrowserBookmarkActivity activity = Robolectric.buildActivity(RegBrowserBookmarkActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ArrayList<String> storedTitles() {
        ArrayList<String> titles = new ArrayList<String>();
        for (ServerEntry entry : db().getBrowserBookmarkInfos())
            titles.add(entry.getHost());
        return titles;
    }

    @Test
    public void editModeReordersAndDeletesBookmarks() {
        RegBrowserBookmarkActivity activity = start();
        assertEquals("Bookmark", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        // Edit mode shows each row's delete button.
        shadow.clickMenuItem(R.id.menu_edit);
        RecyclerView list = activity.findViewById(R.id.recyler_view);
        shadowOf(Looper.getMainLooper()).idle();

        // A drag of the first row onto the second, as SwipeDeleteCallback reports it to the adapter.
        ((ItemActionListener) list.getAdapter()).onItemMove(0, 1);
        // Moving row 0 onto row 1 swaps the first two, and the new order is already in the
        // database.
        assertEquals("[Two, One, Three]", storedTitles().toString());

        // After the move, position 2 is Three, so deleting it leaves Two, One.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_delete).performClick();
        assertEquals("[Two, One]", storedTitles().toString());
        assertEquals(2, list.getAdapter().getItemCount());

        // Leaving edit mode hides the delete buttons again.
        shadow.clickMenuItem(R.id.edit_complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void onATvAClickOnARowPicksTheBookmark() {
        // The leanback feature makes the activity treat the device as a TV, where a click picks
        // the row.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        RegBrowserBookmarkActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyler_view);

        // Position 1 is Two, so its URL and title come back as the result extras.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertEquals("http://127.0.0.1/two.html", data.getStringExtra("url"));
        assertEquals("Two", data.getStringExtra("title"));
    }
}
