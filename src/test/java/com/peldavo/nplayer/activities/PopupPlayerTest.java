/*
 * Drives the player under Robolectric and checks where playback goes when it leaves the
 * full-screen activity: into the popup window, into picture-in-picture, or on in the background.
 * setUp lets the decoder accept only files written by video(), binds the download and player
 * services, and creates the main activity. Each test opens NPlayerActivity by replaying the intent
 * the main activity started. Started-service intents are only recorded, so runPopupCommands and
 * pressMediaButton take them from the queue and deliver them by hand. Playback time moves only
 * when play() advances the shadow clock and drains the main looper.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.DownloadService;
import com.peldavo.nplayer.PlayerService;
import com.peldavo.nplayer.RemoteControlClientReceiver;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.host.Launcher;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.PopupVideoView;
import com.peldavo.nplayer.media.widget.PopupVideoWindow;
import com.peldavo.nplayer.media.widget.VideoView;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback leaving the full player: into the popup window and back, into picture-in-picture, and
 * on in the background with the notification and media buttons. The device's decoder knows the
 * files made here (60 s each).
 */
@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Data sources the shadow decoder treats as 60-second media; the provider set in setUp gives
     * any other source no media info, so only files written by video() can play.
     */
    private final Set<DataSource> playable = new HashSet<>();
    /**
     * A fresh temporary folder per test, created in setUp and used as the playlist's base folder.
     */
    private File folder;
    /**
     * The bound PlayerService; pressMediaButton hands it the intents the media-button receiver
     * starts.
     */
    private PlayerService service;
    private MainActivity main;
    /**
     * Kept so tearDown can end the player's lifecycle; each startPlayer call replaces it.
     */
    private ActivityController<NPlayerActivity> player;
    /**
     * Null until runPopupCommands meets the first popup intent; tearDown destroys it only if it
     * was created.
     */
    private ServiceController<PopupVideoWindow> popup;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("videos").toFile();
        // MediaInfo(60_000, 0) is a 60 000 ms duration with no preparation delay, so a registered
        // file is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable.contains(source) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
        Launcher.bindService(DownloadService.class);
        service = Launcher.bindService(PlayerService.class);
        // as on a device, the app's own task is among its recent tasks
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
        // The main activity is the caller for playPlaylist and receives the player's results in
        // pressPopupButton.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup posted before any test starts.
        idle();
    }

    @After
    public void tearDown() {
        if (popup != null)
            popup.destroy();
        // Skipped when the player is already destroyed, as pressPopupButton does after a hand-off.
        if (player != null && !player.get().isDestroyed())
            player.pause().stop().destroy();
        // Closes the shared database instance after every test.
        DatabaseController.getInstance(app).close();
    }

    private static void idle() {
        // Runs every task now due on the paused main looper, including tasks those tasks post, so
        // UI work is done before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Duration duration) {
        // The shadow player takes its position from this clock; for example, play(20 s) after the
        // start puts getCurrentPosition near 20 000 ms.
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    private String video(String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        // Registered by plain path, because the provider compares against DataSource objects built
        // the same way.
        playable.add(DataSource.toDataSource(file.getPath()));
        return "file://" + file.getPath();
    }

    /**
     * The file name is used for both name fields. The first item is made current, so playback
     * starts at urls[0].
     */
    private static MediaPlayerPlayList list(String... urls) {
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        for (String url : urls)
            list.addItem(new MediaPlayerItem(url, Util.getFileName(url), Util.getFileName(url), 5, 0));
        list.setCurrentItem(list.itemAtIndex(0));
        return list;
    }

    /** Opens the player from the main screen, as the file list does. */
    private NPlayerActivity openPlayer(String... urls) {
        ((NPlayerApplication) app).playPlaylist(main, list(urls), "file://" + folder.getPath(), 4096);
        // playPlaylist starts the player for a result from main. The recorded intent is replayed
        // into a new controller, since Robolectric does not launch activities itself.
        return startPlayer(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private NPlayerActivity startPlayer(Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is stored
        // for tearDown and pressPopupButton.
        player = Robolectric.buildActivity(NPlayerActivity.class, intent).setup();
        idle();
        return player.get();
    }

    private static String playingUrl(VideoView video) {
        return video.getMediaPlayerPlayList().getCurrentItem().getUrl();
    }

    /** The player's popup button, and its result handed back to the main screen. */
    private void pressPopupButton(NPlayerActivity activity) {
        // The popup button is found by its tag under the player's controller view.
        activity.controller.findViewWithTag("TAG_BTN_POPUP_PLAY").performClick();
        idle();
        // The player finishes only when it hands playback off. Without the overlay permission it
        // stays open, and nothing more is done here.
        if (activity.isFinishing()) {
            // Robolectric does not route activity results, so the player's result code and data
            // are delivered to main by hand.
            shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            // Ends the finished player's lifecycle as the system would after finish();
            // runPopupCommands then runs the popup intents started along the way.
            player.pause().stop().destroy();
            runPopupCommands();
        }
    }

    /** Runs the commands the app sent the popup window's service, as the system would. */
    private void runPopupCommands() {
        // Drains the recorded started-service queue. Intents for other services are dropped and
        // are not put back.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!PopupVideoWindow.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            // One controller is reused, so later commands reach the same service instance, as a
            // running started service would.
            if (popup == null)
                popup = Robolectric.buildService(PopupVideoWindow.class, intent).create();
            // create() does not deliver the intent, so every intent, including the first, goes
            // through onStartCommand here.
            popup.get().onStartCommand(intent, 0, 0);
            idle();
        }
    }

    private VideoView popupVideo() {
        // Reads the popup's first window. After the window is closed getWindow(0) returns null, so
        // this must not be called then.
        PopupVideoView view = popup.get().getWindow(0).findViewById(R.id.video_view);
        return view.getVideoView();
    }

    /** A media button's press and release, as the system hands them to the app's receiver. */
    private void pressMediaButton(int keyCode) {
        // Down and then up, each sent as its own broadcast to a new receiver instance.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            new RemoteControlClientReceiver().onReceive(app,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // The receiver starts PlayerService with the key. Those intents go straight to the bound
        // instance; others are drained and ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PlayerService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 0);
        }
        idle();
    }

    @Test
    public void thePopupButtonHandsPlaybackToThePopupWindowAtTheSamePosition() throws Exception {
        // With the overlay permission granted, the popup button hands off instead of asking for
        // the permission.
        ShadowSettings.setCanDrawOverlays(true);
        String a = video("a.mp4");
        NPlayerActivity activity = openPlayer(a, video("b.mp4"));
        // Twenty seconds of playback, so the hand-off happens near 20 000 ms, which the popup must
        // resume from, within 1 s.
        play(Duration.ofSeconds(20));
        pressPopupButton(activity);

        assertTrue(popup.get().getWindow(0).isAttachedToWindow());
        VideoView video = popupVideo();
        assertEquals(a, playingUrl(video));
        assertTrue(video.isPlaying());
        assertEquals(20_000, video.getCurrentPosition(), 1000);
        // The popup's player keeps running on the clock: 3 more seconds take it from about 20 000
        // to about 23 000 ms.
        play(Duration.ofSeconds(3));
        assertEquals(23_000, video.getCurrentPosition(), 1000);
    }

    @Test
    public void aFileListPlaysInTheOpenPopupWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        pressPopupButton(openPlayer(video("a.mp4")));
        String b = video("b.mp4");
        ((NPlayerApplication) app).playPlaylist(main, list(b), "file://" + folder.getPath(), 4096);
        runPopupCommands();

        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        assertEquals(b, playingUrl(popupVideo()));
        assertTrue(popupVideo().isPlaying());
    }

    @Test
    public void aFileWithoutPictureGetsAMinimumSizedPopup() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // the decoder reports no video size, as for a music file
        pressPopupButton(openPlayer(video("a.mp3")));
        // Both window sides must equal this minimum dimension, because the decoder reports no
        // picture size for the file.
        int size = app.getResources().getDimensionPixelSize(R.dimen.popup_window_minimum_size);
        android.view.ViewGroup.LayoutParams params = popup.get().getWindow(0).getLayoutParams();
        assertEquals(size, params.width);
        assertEquals(size, params.height);
    }

    @Test
    public void unpluggingTheHeadsetPausesThePopup() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        pressPopupButton(openPlayer(video("a.mp4")));
        // A state extra of 0 on ACTION_HEADSET_PLUG means the headset was unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(popupVideo().isPlaying());
    }

    @Test
    public void withoutTheOverlayPermissionThePopupButtonPausesAndAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        NPlayerActivity activity = openPlayer(video("a.mp4"));
        pressPopupButton(activity);
        // Without the permission the player stays open but paused, and a dialog asks the user.
        assertFalse(activity.isFinishing());
        assertFalse(activity.videoView.isPlaying());
        // The dialog's positive button leads to the system screen that grants overlay permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void thePopupsFullSizeButtonReopensThePlayerWhereThePopupWas() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        String a = video("a.mp4");
        pressPopupButton(openPlayer(a));
        play(Duration.ofSeconds(10));
        // the popup saves its position every 100 ms while playing
        Thread.sleep(300);
        idle();

        // The full-size button goes back through main, which starts the player for a result again.
        popup.get().getWindow(0).findViewById(R.id.btn_fullsize).performClick();
        idle();
        NPlayerActivity activity = startPlayer(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(a, playingUrl(activity.videoView));
        assertTrue(activity.videoView.isPlaying());
        // The reopened player resumes at the saved 10 000 ms, within 1 s.
        assertEquals(10_000, activity.videoView.getCurrentPosition(), 1000);
        // the player closes the popup window
        runPopupCommands();
        // A closed popup window is gone from the service, so getWindow(0) returns null.
        assertEquals(null, popup.get().getWindow(0));
    }

    @Test
    public void pictureInPictureActionsPauseResumeAndSkip() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // With this preference set, the popup button puts the player into picture-in-picture
        // instead of the popup window.
        Util.setBoolForKey(app, "system_popup_play", true);
        String b = video("b.mp4");
        NPlayerActivity activity = openPlayer(video("a.mp4"), b);
        pressPopupButton(activity);
        assertTrue(activity.isInPictureInPictureMode());

        // State 0 toggles play and pause, so two sends pause and then resume; state 2 moves to the
        // next item, b.
        sendPipAction(0);
        assertFalse(activity.videoView.isPlaying());
        sendPipAction(0);
        assertTrue(activity.videoView.isPlaying());
        sendPipAction(2);
        assertEquals(b, playingUrl(activity.videoView));
    }

    /** The PiP action with the given state, found as the system holds it. */
    private void sendPipAction(int state) throws Exception {
        // FLAG_NO_CREATE returns the PendingIntent the player registered under request code state
        // with action "notification", or null if none exists, and then send() throws.
        PendingIntent action = PendingIntent.getBroadcast(app, state, new Intent("notification"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Checks that the stored intent carries the same state as its request code.
        assertEquals(state, shadowOf(action).getSavedIntent().getIntExtra("state", -1));
        action.send();
        idle();
    }

    @Test
    public void withBackgroundPlayLeavingThePlayerKeepsPlayingWithANotification() throws Exception {
        // With background play on, stopping the activity does not stop playback.
        Util.setBoolForKey(app, "background_play", true);
        NPlayerActivity activity = openPlayer(video("a.mp4"));
        // Paused and stopped but not destroyed, as when the user leaves the app.
        player.pause().stop();
        play(Duration.ofSeconds(5));
        assertTrue(activity.videoView.isPlaying());
        assertEquals(5_000, activity.videoView.getCurrentPosition(), 1000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is posted under id 100.
        Notification notification = shadowOf(notifications).getNotification(100);
        assertEquals(3, notification.actions.length);
        // previous, play/pause, next
        notification.actions[1].actionIntent.send();
        idle();
        assertFalse(activity.videoView.isPlaying());
    }

    @Test
    public void audioBecomingNoisyPausesThePlayer() throws Exception {
        NPlayerActivity activity = openPlayer(video("a.mp4"));
        // The system sends this broadcast, for example when audio output moves from headphones to
        // the speaker.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(activity.videoView.isPlaying());
    }

    @Test
    public void mediaButtonsReachThePlayer() throws Exception {
        String a = video("a.mp4");
        String b = video("b.mp4");
        NPlayerActivity activity = openPlayer(a, b);
        // The player opens already playing, so play-pause pauses it and the headset hook starts it
        // again.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(activity.videoView.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(activity.videoView.isPlaying());
        // Next goes from a to b, and previous returns to a.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(b, playingUrl(activity.videoView));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(a, playingUrl(activity.videoView));
    }
}
