/*
 * Opens NPlayerActivity the way the file list does: a plain activity calls
 * NPlayerApplication.playPlaylist, and the intent it starts is built into a real player
 * controller. Files are written to a temporary folder, and only those registered in playable get
 * media info from ShadowMediaPlayer, so the others fail to play. Playback time moves through
 * ShadowSystemClock followed by a main-looper idle, so positions follow the virtual clock. The
 * tests cover the controls, audio focus, repeat and shuffle, resume, the recent lists, the service
 * fallback and the error dialog. tearDown closes the player before the database.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FolderEntry;
import com.peldavo.nplayer.data2.ShortcutEntry;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The player as the file list opens it (NPlayerApplication.playPlaylist), playing local files
 * through the system player's shadow; the device's decoder knows the files made here (60 s each)
 * and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The Robolectric application, cast to NPlayerApplication when a play list is opened.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Data sources the fake decoder knows; the provider set up in setUp returns null for any other
     * source.
     */
    private final Set<DataSource> playable = new HashSet<>();
    private File folder;
    /**
     * Kept so close() can take the player through its lifecycle; null while no player is open.
     */
    private ActivityController<NPlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("videos").toFile();
        // MediaInfo(60_000, 0) gives a 60 s duration and no preparation delay, so prepare
        // completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable.contains(source) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
        com.peldavo.nplayer.host.Launcher.bindServices();
    }

    @After
    public void tearDown() {
        close();
        DatabaseController.getInstance(app).close();
    }

    private void close() {
        // Skips a player that is already destroyed; otherwise pause, stop and destroy run in
        // lifecycle order.
        if (player != null && !player.get().isDestroyed())
            player.pause().stop().destroy();
        player = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Duration duration) {
        // Moving the shadow clock and then idling lets the fake player's position advance and lets
        // timed callbacks run.
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    private File video(String name, boolean playable) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is just the name; the fake decoder matches on the data source, not on
            // the bytes.
            out.write(name.getBytes());
        }
        // An unregistered file gets no media info, which the error test relies on.
        if (playable)
            this.playable.add(DataSource.toDataSource(file.getPath()));
        return file;
    }

    private static String url(File file) {
        return "file://" + file.getPath();
    }

    /** Opens the player on the files, at the one given, as the file list does. */
    private NPlayerActivity open(int start, File... files) {
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        for (File file : files)
            list.addItem(new MediaPlayerItem(url(file), file.getName(), file.getName(), 5, file.length()));
        // The current item marks where playback starts; start is a zero-based index into files.
        list.setCurrentItem(list.itemAtIndex(start));
        // A plain activity plays the file list's role: playPlaylist starts the player from it, and
        // the intent is read back from its shadow.
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        ((NPlayerApplication) app).playPlaylist(browser, list, "file://" + folder.getPath(), 4096);
        // Robolectric only records the started intent, so it is built into a real player here.
        return start(shadowOf(browser).getNextStartedActivity());
    }

    private NPlayerActivity start(Intent intent) {
        // setup() runs create, start and resume; the idle then lets posted prepare and start work
        // run.
        player = Robolectric.buildActivity(NPlayerActivity.class, intent).setup();
        idle();
        return player.get();
    }

    private String playingUrl(NPlayerActivity activity) {
        // Reads the current item from the view's own play list, the one that next, previous and
        // repeat move through.
        return activity.videoView.getMediaPlayerPlayList().getCurrentItem().getUrl();
    }

    private void click(NPlayerActivity activity, int id) {
        // Controls are looked up in the controller view, not in the activity's layout.
        activity.controller.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aTappedVideoOpensAndPlays() throws Exception {
        File first = video("a.mp4", true);
        NPlayerActivity activity = open(1, first, video("b.mp4", true));
        // open(1, ...) starts at index 1, so b.mp4 is expected to be playing.
        assertTrue(activity.videoView.isPlaying());
        assertEquals(url(new File(folder, "b.mp4")), playingUrl(activity));
        play(Duration.ofSeconds(3));
        // 3 s on the virtual clock is expected to give a position of about 3 000 ms, within 200
        // ms.
        assertEquals(3000, activity.videoView.getCurrentPosition(), 200);
    }

    @Test
    public void aCallsShortFocusLossPausesAndItsEndResumes() throws Exception {
        NPlayerActivity activity = open(0, video("a.mp4", true));
        // The player's focus listener is taken from the last focus request the shadow AudioManager
        // received.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss is expected to pause playback; the gain below resumes it after an idle.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.videoView.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void playPauseAndSeekFromTheControls() throws Exception {
        NPlayerActivity activity = open(0, video("a.mp4", true));
        // btn_play toggles, so the first click pauses and the second resumes.
        click(activity, R.id.btn_play);
        assertFalse(activity.videoView.isPlaying());
        click(activity, R.id.btn_play);
        assertTrue(activity.videoView.isPlaying());
        // forward by the fast-forward step, 10 s
        click(activity, R.id.btn_forward);
        // The forward step from 0 is expected to land at 10 000 ms.
        assertEquals(10_000, activity.videoView.getCurrentPosition(), 200);
    }

    @Test
    public void forwardWithinTheLastStepNeverGoesBack() throws Exception {
        NPlayerActivity activity = open(0, video("a.mp4", true));
        play(Duration.ofSeconds(57));
        click(activity, R.id.btn_forward);
        // 57 s plus the 10 s step would pass the 60 s end; the position is expected to stay at 57
        // 000 ms.
        assertEquals(57_000, activity.videoView.getCurrentPosition(), 200);
    }

    @Test
    public void nextAndPreviousInTheFolderList() throws Exception {
        File a = video("a.mp4", true);
        File b = video("b.mp4", true);
        NPlayerActivity activity = open(0, a, b);
        // next moves from a.mp4 to b.mp4, and previous moves back, with playback continuing each
        // time.
        click(activity, R.id.btn_next);
        assertEquals(url(b), playingUrl(activity));
        assertTrue(activity.videoView.isPlaying());
        click(activity, R.id.btn_prev);
        assertEquals(url(a), playingUrl(activity));
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void repeatOneReplaysAndShuffleIsKept() throws Exception {
        // The repeat mode is stored before open so that the player reads it when it starts.
        AppSettings.setRepeatMode(app, MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ONE);
        File a = video("a.mp4", true);
        NPlayerActivity activity = open(0, a, video("b.mp4", true), video("c.mp4", true));
        // 61 s passes the 60 s end; with repeat-one the same file restarts, so the position is
        // about 1 s, within 1 000 ms.
        play(Duration.ofSeconds(61));
        assertEquals(url(a), playingUrl(activity));
        assertTrue(activity.videoView.isPlaying());
        assertEquals(1000, activity.videoView.getCurrentPosition(), 1000);

        // Turning shuffle on is expected to store the setting without changing the current file.
        click(activity, R.id.btn_shuffle);
        assertTrue(AppSettings.isMediaPlayerListShuffle(app));
        assertEquals(url(a), playingUrl(activity));
    }

    @Test
    public void leavingSavesThePositionAndTheNextPlayResumesThere() throws Exception {
        File a = video("a.mp4", true);
        NPlayerActivity activity = open(0, a);
        play(Duration.ofSeconds(20));
        // the position is saved every second while playing
        Thread.sleep(1200);
        idle();
        // Back is expected to set a result intent whose double extra "position" holds about 20 000
        // ms.
        activity.onBackPressed();
        assertEquals(20_000, shadowOf(activity).getResultIntent().getDoubleExtra("position", 0), 200);
        close();

        // Reopening the same file under the default resume option is expected to resume near 20 s.
        activity = open(0, a);
        assertEquals(20_000, activity.videoView.getCurrentPosition(), 1000);
        close();

        // the resume option as the settings list stores it: 2 asks first, 0 starts from 0
        Util.setStringForKey(app, "resume_playback_video_option", "2");
        activity = open(0, a);
        // Confirming the resume prompt resumes near the saved 20 s.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(20_000, activity.videoView.getCurrentPosition(), 1000);
        close();
        Util.setStringForKey(app, "resume_playback_video_option", "0");
        // With option "0", playback of the same file starts at 0.
        assertEquals(0, open(0, a).videoView.getCurrentPosition(), 1000);
    }

    @Test
    public void thePlayedFileGoesToRecentPlayAndItsFolderToRecentlyVisited() throws Exception {
        File a = video("a.mp4", true);
        // Opening the file alone is expected to record it in both recent lists.
        open(0, a);
        DatabaseController db = DatabaseController.getInstance(app);
        // The first entry of the recent play list, compared by its tag with the file's URL.
        FolderEntry recent = db.getRecentPlayInfos().get(0);
        assertEquals(url(a), recent.getTag());
        ShortcutEntry visited = db.getRecentVisitedInfos().get(0);
        // The visited entry's URL must equal the folder URL that open() passed to playPlaylist.
        assertEquals("file://" + folder.getPath(), visited.getUrl());
    }

    @Test
    public void startedWithoutItemsThePlayerPlaysWhatTheServiceHolds() throws Exception {
        File b = video("b.mp4", true);
        open(1, video("a.mp4", true), b);
        // The first player is closed while b.mp4 is current, and the next one starts from an
        // intent that carries no items.
        close();
        NPlayerActivity activity = start(new Intent(app, NPlayerActivity.class));
        // With no items in the intent, the player is expected to pick up b.mp4 from the service
        // and keep playing it.
        assertEquals(url(b), playingUrl(activity));
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void anUnplayableFileShowsThePlayersError() throws Exception {
        // The file is not registered, so the shadow has no media info for it and the player
        // reports an error.
        NPlayerActivity activity = open(0, video("broken.mp4", false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is the can_not_played string followed by "(1)".
        assertEquals(activity.getString(R.string.can_not_played) + "(1)", shadowOf(dialog).getMessage().toString());
        // Confirming the error dialog is expected to finish the player.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
