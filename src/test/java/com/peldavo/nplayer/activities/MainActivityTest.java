/*
 * Drives MainActivity through its side menu, the back key, the options menu and the drawer under
 * Robolectric. start() binds the host services before building the activity, then idles the main
 * looper so posted work runs. Side-menu entries are checked by their selected state and the action
 * bar title, and back presses by the toast and isFinishing. The options menu is compared, item id
 * by item id, against a freshly inflated recent_play_menu. The playlist test goes from the
 * add-playlist dialog to the drawer's expandable list, and the database controller is closed after
 * each test.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.pro.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Entries that switch the screen inside this activity; btn_web_server is not listed because it
     * starts another activity, which the first test checks separately.
     */
    private static final int[] MENU_ENTRIES = {
            R.id.btn_local, R.id.btn_all_media, R.id.btn_network, R.id.btn_bookmark, R.id.btn_recent_play_list,
            R.id.btn_recent_play, R.id.btn_download, R.id.btn_browser, R.id.btn_setting,
    };

    private static MainActivity start() {
        // Services are bound before the activity is built; setup() then takes it through create,
        // start and resume.
        com.peldavo.nplayer.host.Launcher.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void closeDatabase() {
        // Runs after every test, whether it passed or failed, so no test ends with the database
        // controller left open.
        DatabaseController.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** The current tab's options menu, once its screen makes one (a list does once it has its listing). */
    private static Menu options(MainActivity activity) throws InterruptedException {
        // Each round sleeps first so background loading can post its results, then idles the main
        // looper and asks again. The loop reuses one builder and stops once any item is in it, or
        // after about 3 s (300 rounds of 10 ms).
        MenuBuilder menu = new MenuBuilder(activity);
        for (int i = 0; i < 300 && menu.size() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        return menu;
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NPlayerApplication);
        MainActivity activity = start();
        View menu = activity.findViewById(R.id.main_menu);
        for (int id : MENU_ENTRIES) {
            TextView entry = menu.findViewById(id);
            entry.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After its own click, each entry must be selected, and the action bar title must
            // equal the entry's label.
            assertTrue(entry.isSelected());
            assertEquals(entry.getText().toString(), activity.getSupportActionBar().getTitle().toString());
        }
        menu.findViewById(R.id.btn_web_server).performClick();
        // The web server entry is expected to start WifiUploadActivity for a result rather than
        // switch tabs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WifiUploadActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void backAtATabRootWarnsThenASecondBackWithinTwoSecondsFinishes() {
        MainActivity activity = start();
        String hint = activity.getString(R.string.exit_comment);

        // A first back press at a tab root shows the exit hint as a toast instead of finishing.
        activity.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // Advancing 2.1 s moves past the two-second window, so the next press counts as a first
        // one again and only warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // This press comes right after the previous one, inside the window, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRecentPlayListTabOffersTheRecentListsMenu() throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.main_menu).findViewById(R.id.btn_recent_play_list).performClick();
        Menu options = options(activity);
        MenuBuilder recent = new MenuBuilder(activity);
        // recent_play_menu inflated into a separate builder serves as the reference; ids are
        // compared by position, so item order matters as well as count.
        activity.getMenuInflater().inflate(R.menu.recent_play_menu, recent);
        assertEquals(recent.size(), options.size());
        for (int i = 0; i < recent.size(); i++) {
            assertEquals(recent.getItem(i).getItemId(), options.getItem(i).getItemId());
        }
    }

    @Test
    public void aPlaylistMadeInThePlaylistTabIsListedInTheSideMenuWhenTheDrawerOpens() throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.main_menu).findViewById(R.id.btn_bookmark).performClick();
        // The add-playlist item is taken from the playlist tab's options menu, once options() has
        // seen that menu filled.
        activity.onOptionsItemSelected(options(activity).findItem(R.id.menu_add_playlist));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Mine");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListAdapter sideMenu = ((ExpandableListView) activity.findViewById(R.id.left_list_view)).getExpandableListAdapter();
        // Group 1 of the side menu's adapter is where the playlists are expected; exactly one
        // child means only the new playlist is listed there.
        assertEquals(1, sideMenu.getChildrenCount(1));
        assertEquals("Mine", ((TextView) sideMenu.getChildView(1, 0, true, null, null)).getText().toString());
    }
}
