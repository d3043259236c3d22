/*
 * Reads and writes settings through static AppSettings methods on a Robolectric application
 * context. It covers defaults while a key is unset, values read back after a set, a list option
 * stored as text, and a URI removed by setting null.
 */
package com.peldavo.nplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.peldavo.nplayer.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings through AppSettings over Util's key-value store. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesReadBackAndDefaultsApplyWhileUnset() {
        assertEquals(1, AppSettings.getScaleMode(context));
        // A delta of 0 asks for an exact match, so the default must equal this float value
        // exactly.
        assertEquals(0.035000001f, AppSettings.getLyricsSize(context), 0);
        AppSettings.setScaleMode(context, 3);
        AppSettings.setLyricsSize(context, 0.05);
        AppSettings.setOpenSubtitlesLanguage(context, "ko");
        assertEquals(3, AppSettings.getScaleMode(context));
        // Read back against the double passed to setLyricsSize, again with no tolerance.
        assertEquals(0.05, AppSettings.getLyricsSize(context), 0);
        assertEquals("ko", AppSettings.getOpenSubtitlesLanguage(context));
    }

    @Test
    public void aValueOfAnotherTypeFallsBackAsTheGetterSays() {
        // a list preference stores text: the int read throws and AppSettings parses the text
        Util.setStringForKey(context, "resume_playback_video_option", "2");
        assertEquals(2, AppSettings.getResumePlaybackVideoOption(context));
    }

    @Test
    public void aNullUriRemovesTheStoredOne() {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        AppSettings.setExternalCardUri(context, uri);
        assertEquals(uri, AppSettings.getExternalCardUri(context));
        AppSettings.setExternalCardUri(context, null);
        // After the null set, the getter finds no stored URI and returns null rather than the
        // earlier one.
        assertNull(AppSettings.getExternalCardUri(context));
    }
}
