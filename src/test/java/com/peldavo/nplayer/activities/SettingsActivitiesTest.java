/*
 * Drives four settings screens under Robolectric and checks what each stores or shows: the
 * preferred-language picker, the speech-language picker, the scan-folder list and the legal
 * notice. Rows are chosen by their displayed text through clickRow, which clicks the first
 * matching adapter item and then drains the main looper so the click's posted work finishes before
 * the assertions run. The language tests read results back through AppSettings. The folder test
 * uses the same DatabaseController singleton as the screen it opens, so the test sees what the
 * screen writes without any extra step.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.LabelHolder;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The screens the settings rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivitiesTest {
    /**
     * Runs the tasks queued on the main looper, so work a click posted is done before the test
     * reads its effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first row whose adapter item equals the text, passing the index as both position
     * and id, and fails with the missing text if no row matches; the adapter's items must be the
     * display strings themselves for equals to match.
     */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void preferredLanguagesAreStoredInTheOrderTickedUnderThePlayersKey() {
        // With preference_mode 1 the test expects the audio key to be written and the subtitle key
        // to stay unset.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceLanguageActivity.class).putExtra("preference_mode", 1);
        Activity activity = Robolectric.buildActivity(PreferenceLanguageActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_languages);
        // Row texts are display names in the runtime's default locale, so they are built with the
        // same Locale call rather than fixed strings, and the test holds whatever that locale is.
        String french = new Locale("fr").getDisplayLanguage();
        String german = new Locale("de").getDisplayLanguage();

        // Ticking German before French must store de,fr, so the order of ticking, not the list
        // order, decides the stored value.
        clickRow(list, german);
        clickRow(list, french);
        assertEquals("de,fr", AppSettings.getAudioPreferenceLanguages(activity));
        assertEquals(german + ", " + french, ((TextView) activity.findViewById(R.id.text_chosen_languages)).getText().toString());
        // A second click on a ticked row unticks it, leaving only fr.
        clickRow(list, german);
        assertEquals("fr", AppSettings.getAudioPreferenceLanguages(activity));
        assertEquals(null, AppSettings.getSubtitlePreferenceLanguages(activity));
        // The result is expected to be OK after a change, with the screen still open.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theSpeechLanguagePickedIsStoredAndTheScreenCloses() {
        // Both voices are registered before the activity is built, so they are already there when
        // the screen asks the engine for voices.
        ShadowTextToSpeech.addVoice(new Voice("de", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        Activity activity = Robolectric.buildActivity(TTSLanguageActivity.class).setup().get();
        // the engine reports that it started
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Rows show Locale.getDisplayName, so the German voice's row is found by the same call;
        // the stored value splits into language de and country DE.
        clickRow((ListView) activity.findViewById(R.id.list_tts_languages), Locale.GERMANY.getDisplayName());
        assertEquals("de", AppSettings.getTextToSpeechLanguage(activity));
        assertEquals("DE", AppSettings.getTextToSpeechCountry(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Picking a row both sets RESULT_OK and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderRemovedFromTheScanLeavesTheStoredListAndResetBringsTheVolumesBack() {
        // This singleton is the same object the screen reads and writes.
        DatabaseController database = DatabaseController.getInstance(RuntimeEnvironment.getApplication());
        // a new database fills the list with the storage volumes first
        database.getLocalPathInfos();
        idle();
        // Clearing the seeded volume leaves exactly the two test paths, which the count of 2 below
        // confirms.
        database.clearLocalPaths();
        database.insertLocalPath("/storage/one");
        database.insertLocalPath("/storage/two");
        Activity activity = Robolectric.buildActivity(ScanLocalStorageActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_scan_folders);
        assertEquals(2, list.getAdapter().getCount());

        clickRow(list, "/storage/one");
        // The row click shows a confirmation dialog, and the path is removed after its positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ArrayList<LabelHolder> stored = database.getLocalPathInfos();
        assertEquals(1, stored.size());
        assertEquals("/storage/two", stored.get(0).getLabel());
        // The on-screen list shrinks along with the stored one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Reset brings the storage volume back as the first stored path, the same value a new
        // database seeds.
        activity.findViewById(R.id.btn_reset_folders).performClick();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), database.getLocalPathInfos().get(0).getLabel());
    }

    @Test
    public void theLegalNoticeNamesTheIncludedSoftwareAndItsLicence() {
        Activity activity = Robolectric.buildActivity(LegalNoticeActivity.class).setup().get();
        // The notice's content view is a ScrollView whose first child is the TextView holding the
        // notice text.
        TextView text = (TextView) ((ScrollView) shadowOf(activity).getContentView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("HoloColorPicker"));
        assertTrue(text.getText().toString().contains("Apache License, Version 2.0"));
    }
}
