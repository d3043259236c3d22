/*
 * Robolectric tests that start MainActivity, switch it to the settings tab and drive the
 * SettingsFragment found in its fragment manager. Each test clicks preference rows and answers the
 * dialog, picker or popup they open. It then checks the stored value through the app's settings
 * accessors, the row summaries and the action bar title. Tests that need stored settings, files,
 * database rows or a TV feature set them up before open(), so the fragment sees them as it builds.
 * The helpers idle the main looper after each step, so posted work has run before the assertions.
 */
package com.peldavo.nplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data.StringCache;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.pro.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen in the main screen's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Built by open() in each test, so no activity is shared between tests.
     */
    private MainActivity activity;
    /**
     * A single fragment instance that swaps its preference screen when a nested screen opens or
     * Back is pressed, so findPreference and getPreferenceScreen follow the screen currently
     * shown.
     */
    private SettingsFragment fragment;

    /**
     * Runs the tasks queued on the main looper so far, so work posted by a click, a dialog button
     * or a delivered result has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        com.peldavo.nplayer.host.Launcher.bindServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the tab commits the fragment, and the idle that follows lets that transaction
        // run before the fragment list is searched.
        activity.selectTab(MainActivity.TAB_SETTING);
        idle();
        // Keeps the last SettingsFragment among the activity's fragments; the assertion fails the
        // test when the tab produced none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment)
                fragment = (SettingsFragment) f;
        }
        assertNotNull(fragment);
    }

    private void click(String key) {
        Preference preference = fragment.findPreference(key);
        // The key is the failure message, so clicking a key that isn't on the current nested
        // screen reports which key was missing.
        assertNotNull(key, preference);
        preference.performClick();
        idle();
    }

    /**
     * Nested screens change the action bar title, so tests use it to tell which screen is shown.
     */
    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void opensWithItsRowsAndTheirStoredValues() {
        open();
        assertEquals(activity.getString(R.string.setting), title());
        // More than 10 rows shows the root screen's adapter was filled, without depending on the
        // exact count.
        assertTrue(fragment.getListView().getAdapter().getItemCount() > 10);
        // With no folder picked yet, the download row's summary is the internal storage label
        // rather than a path.
        assertEquals(activity.getString(R.string.internal_storage), fragment.findPreference("download_save_path_lollipop").getSummary());
        assertEquals(activity.getString(R.string.name), fragment.findPreference("sort_list").getSummary());
        assertFalse(fragment.findPreference("version_check").isVisible());
    }

    @Test
    public void nestedScreensOpenWithTheirTitleAndBackReturnsToTheOneBefore() {
        // The path is root, then video_screen, then hardware_decoder, and Back is pressed three
        // times; the second visit to hardware_decoder checks that the first Back left video_screen
        // as the screen to return to.
        open();
        click("video_screen");
        assertEquals(activity.getString(R.string.pref_video), title());
        click("hardware_decoder");
        assertEquals(activity.getString(R.string.pref_hardware_decoder), title());

        activity.onBackPressed();
        idle();
        assertEquals("video_screen", fragment.getPreferenceScreen().getKey());
        // the screen shown after Back is the one a further screen returns to
        click("hardware_decoder");
        activity.onBackPressed();
        idle();
        assertEquals("video_screen", fragment.getPreferenceScreen().getKey());
        assertEquals(activity.getString(R.string.pref_video), title());

        // The third Back leaves the nested screens, so the title is the settings title again and
        // the root-only row scan_local_storage is found.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.setting), title());
        assertNotNull(fragment.getPreferenceScreen().findPreference("scan_local_storage"));
    }

    @Test
    public void aListAndASwitchWriteTheKeysThePlayerAndTheListsRead() {
        open();
        click("video_screen");
        click("screen_ratio");
        // The androidx preference library adds a list preference's dialog to the parent fragment
        // manager under this fixed tag.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView entries = ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView();
        // Position 5 is the sixth entry; the assertions below expect the stored ratio 5 and the
        // sixth string of R.array.screenRatio as summary, so entries and stored values line up by
        // index.
        entries.performItemClick(null, 5, 5);
        idle();
        ListPreference ratio = fragment.findPreference("screen_ratio");
        assertEquals(5, SettingManager.getScreenRatio(activity));
        assertEquals(activity.getResources().getStringArray(R.array.screenRatio)[5], ratio.getSummary().toString());

        // Back returns to the root screen, where list_screen is found by the next click.
        activity.onBackPressed();
        click("list_screen");
        ((SwitchPreferenceCompat) fragment.findPreference("show_hide_file")).performClick();
        // One click turns the switch on, so it was off before.
        assertTrue(AppSettings.isShowHideFile(activity));
        // The last broadcast sent by the application must be the refresh action with reload set to
        // true.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.peldavo.nplayer.action.refresh", refresh.getAction());
        assertTrue(refresh.getBooleanExtra("reload", false));
    }

    @Test
    public void theFolderPickedForDownloadsBecomesTheDownloadFolder() {
        open();
        click("download_save_path_lollipop");
        // The row starts a system folder picker for a result; the shadow records it instead of
        // starting anything.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Worked example: the tree id "primary:Movies/New" on the external storage provider must
        // map to the external storage directory followed by "/Movies/New".
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies/New");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Movies/New", AppSettings2.getDownloadSavePath(activity));
        // After the pick, the summary shows the stored path itself rather than the internal
        // storage label.
        assertEquals(AppSettings2.getDownloadSavePath(activity), fragment.findPreference("download_save_path_lollipop").getSummary());
    }

    @Test
    public void aFolderFromAProviderWithoutVolumeIdsLeavesTheDownloadFolder() {
        open();
        String before = AppSettings2.getDownloadSavePath(activity);
        click("download_save_path_lollipop");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The id "downloads" has no "volume:path" form, so it can't be mapped to a path, and the
        // stored folder must stay what it was before.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        assertEquals(before, AppSettings2.getDownloadSavePath(activity));
    }

    @Test
    @Config(qualifiers = "de")
    public void withACommaLocaleTheAudioDelayKeepsItsValueOnOk() {
        // Stored before open(), so the dialog starts from 0.5 formatted for the German locale,
        // where the decimal separator is a comma; pressing OK unedited must store 0.5 again.
        AppSettings.setAudioDelayTime(RuntimeEnvironment.getApplication(), 0.5);
        open();
        click("audio_screen");
        click("audio_delay_time");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0.5, AppSettings.getAudioDelayTime(activity), 0.001);
    }

    @Test
    public void theDefaultSortStoresFieldAndDirectionAsTheListsReadThem() {
        open();
        click("list_screen");
        click("sort_list");
        // positions: name asc, name desc, date asc, date desc, ...
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        // Position 3 stores 1 for both values, which is what position / 2 and position % 2 give: 3
        // / 2 = 1 (date) and 3 % 2 = 1 (descending).
        assertEquals(1, AppSettings.getSortOption(activity));
        assertEquals(1, AppSettings.getSort(activity));
        // The summary names only the field, not the direction.
        assertEquals(activity.getString(R.string.date), fragment.findPreference("sort_list").getSummary());
    }

    @Test
    public void theFontFolderPickerListsHiddenFolders() throws Exception {
        File fonts = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fonts");
        // One dot-prefixed folder and one plain folder; && makes the assertion fail if either
        // mkdirs fails.
        assertTrue(new File(fonts, ".hidden").mkdirs() && new File(fonts, "shown").mkdirs());
        // Stored before open(), so the picker starts in this folder.
        AppSettings2.setTypefaceFolderPath(RuntimeEnvironment.getApplication(), fonts.getPath());
        open();
        click("subtitle_screen");
        click("typeface_folder");
        View chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ArrayList<View> rows = new ArrayList<>();
        // The popup's listing fills in after it opens, so this polls up to 200 times, 10 ms apart
        // (about 2 s), until the "shown" row appears.
        for (int i = 0; i < 200 && rows.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
            chooser.findViewsWithText(rows, "shown", View.FIND_VIEWS_WITH_TEXT);
        }
        chooser.findViewsWithText(rows, ".hidden", View.FIND_VIEWS_WITH_TEXT);
        // Two matches means one row for "shown" and one for ".hidden".
        assertEquals(2, rows.size());
    }

    @Test
    public void aColourPickedIsStoredOpaqueUnderThePlaybackUiKey() {
        open();
        click("video_screen");
        click("playback_ui_color");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText hex = dialog.findViewById(R.id.edit_color_value);
        // Six hex digits carry no alpha.
        hex.setText("FF0000");
        // The done action applies the typed value to the picker before OK is pressed.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The alpha byte is FF in the stored value, so the colour is opaque.
        assertEquals(0xFFFF0000, AppSettings.getPlaybackUiColor(activity));
    }

    @Test
    public void onTvANumberOutsideItsRangeIsRefused() {
        // With the leanback feature the app treats the device as a TV and shows line_spacing_tv in
        // place of line_spacing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        open();
        click("subtitle_screen");
        assertFalse(fragment.findPreference("line_spacing").isVisible());
        click("line_spacing_tv");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the number field itself.
        EditText number = (EditText) shadowOf(dialog).getView();

        // 300 is out of range: OK leaves the dialog open and the stored value stays at its value
        // before, 100.
        number.setText("300");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(100, SettingManager.getSubtitleLineSpacing(activity));

        // 150 is accepted: the dialog closes, the value is stored, and the summary shows it as a
        // percentage.
        number.setText("150");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(150, SettingManager.getSubtitleLineSpacing(activity));
        assertEquals("150%", fragment.findPreference("line_spacing_tv").getSummary());
    }

    @Test
    public void clearingThePlaybackHistoryAndTheThumbnailCache() throws Exception {
        DatabaseController database = DatabaseController.getInstance(RuntimeEnvironment.getApplication());
        // Seeds a playback record with a duration for one path, so that clearing the history has
        // something to remove.
        PlaybackConfig config = new PlaybackConfig("/sdcard/a.mp4");
        config.setDuration(60);
        database.setMediaInfo("/sdcard/a.mp4", config);
        File thumbnails = new File(AppSettings2.getThumbnailCachePath(RuntimeEnvironment.getApplication()));
        thumbnails.mkdirs();
        assertTrue(new File(thumbnails, "a.jpg").createNewFile());
        // Maps the file URL to the thumbnail file, so the in-memory cache entry can be checked as
        // well as the folder.
        StringCache.getInstance().put("file:///sdcard/a.mp4", new File(thumbnails, "a.jpg").getPath());
        open();

        click("reset_play_info");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, database.getMediaInfo("/sdcard/a.mp4"));

        click("remove_thumbnail_cache");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing empties the thumbnail folder but keeps the folder itself, and drops the
        // in-memory mapping too.
        assertTrue(thumbnails.isDirectory());
        assertEquals(0, thumbnails.list().length);
        assertEquals(null, StringCache.getInstance().get("file:///sdcard/a.mp4"));
    }

    @Test
    public void restoringDefaultsWritesTheXmlDefaultsBack() {
        open();
        click("video_screen");
        ListPreference ratio = fragment.findPreference("screen_ratio");
        // setValue stores the value directly, without a dialog.
        ratio.setValue("5");
        activity.onBackPressed();
        idle();

        // A fake menu item is passed straight to the handler, bypassing the toolbar menu.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_default_value));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, SettingManager.getScreenRatio(activity));
        // The test never set buffer_size, so "5" is the value written back by the restore.
        assertEquals("5", com.peldavo.nplayer.utils.Util.getStringForKey(activity, "buffer_size", null));
    }
}
