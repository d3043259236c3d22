package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.pro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int[] MENU_ENTRIES = {
            R.id.btn_local, R.id.btn_all_media, R.id.btn_network, R.id.btn_bookmark, R.id.btn_recent_play_list,
            R.id.btn_recent_play, R.id.btn_download, R.id.btn_browser, R.id.btn_setting,
    };

    private static MainActivity start() {
        com.peldavo.nplayer.host.Launcher.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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
            assertTrue(entry.isSelected());
            assertEquals(entry.getText().toString(), activity.getSupportActionBar().getTitle().toString());
        }
        menu.findViewById(R.id.btn_web_server).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WifiUploadActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void backAtATabRootWarnsThenASecondBackWithinTwoSecondsFinishes() {
        MainActivity activity = start();
        String hint = activity.getString(R.string.exit_comment);

        activity.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
