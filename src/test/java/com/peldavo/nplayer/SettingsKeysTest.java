package com.peldavo.nplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.peldavo.nplayer.utils.Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written under one name and read by the player under another, and AppSettings2's rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeysTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void whatOneSideWritesThePlayerReads() {
        // the settings list stores the buffer size as text; the player reads it as seconds
        Util.setStringForKey(context, AppSettings.bufferSizeKey, "10");
        assertEquals(10.0, AppSettings.getBufferSize(context), 0);
        // the brightness gesture saves through data.AppSettings, the player restores through AppSettings
        com.peldavo.nplayer.data.AppSettings.getInstance(context).setBrightness(120);
        assertEquals(120, AppSettings.getSavedScreenBrightness(context));
    }

    @Test
    public void playbackIsRefusedOnceTheUsingPeriodExpired() {
        assertTrue(AppSettings2.isPlaybackAllowed(context, null, false));
        AppSettings.setAppUsingPeriodExpired(context, true);
        assertFalse(AppSettings2.isPlaybackAllowed(context, null, false));
    }

    @Test
    public void aPlayListHandedOverAsAFileReadsBack() {
        String json = "[{\"url\":\"file:///sdcard/a.mp4\",\"fileName\":\"a.mp4\",\"fileType\":5}]";
        File file = AppSettings2.createPlayListFile(context, json);
        // the player gets it as a file Uri, the popup window as a plain path
        assertEquals(json, AppSettings2.readJsonItems(Uri.fromFile(file)));
        assertEquals(json, AppSettings2.readJsonItems(Uri.parse(file.getPath())));
    }
}
