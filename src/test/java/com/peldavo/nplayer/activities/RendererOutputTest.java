/*
 * Opens the player on a local 100 000-byte file and sends its output to other devices through the
 * device list in the player's controls. setUp clears MediaRouter and CastContext singletons that
 * live per process, makes the decoder know the file as 60 s, binds the app's services, and starts
 * a local UPnP renderer whose discovery target is written to preferences so the app finds it. The
 * devices run on real threads, so each check polls with waitFor, which drains the main looper
 * between short sleeps. In these tests the player reports decoder type 2 on a UPnP renderer, 3 on
 * a Cast device, and below 2 when it plays locally.
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.peldavo.lan.LanDevices;
import com.peldavo.nplayer.DtsHeadphoneXManager;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player's output to other devices: picked in the controls' device list, playback moves to a
 * UPnP renderer (LanDevices' stand-in on 127.0.0.1) or the Cast stand-in's device, which fetch the
 * file from the app's proxy; picking this device brings it back. The local decoder knows the file
 * made here (60 s).
 */
@RunWith(RobolectricTestRunner.class)
public class RendererOutputTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File file;
    private ActivityController<NPlayerActivity> player;
    /**
     * Started in setUp and stopped in tearDown; the tests read its transport state, the actions it
     * received and the bytes it fetched.
     */
    private LanDevices renderer;

    @Before
    public void setUp() throws Exception {
        // MediaRouter and CastContext are kept per process; each test has an application of its own
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.setStaticField(CastContext.class, "sharedInstance", null);
        File folder = Files.createTempDirectory("videos").toFile();
        file = new File(folder, "movie.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 000 bytes, the count the renderer must fetch through the proxy.
            out.write(new byte[100_000]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        // Only this one source gets 60 s media info; the missing-file test replaces the provider.
        ShadowMediaPlayer.setMediaInfoProvider(s -> s.equals(source) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
        com.peldavo.nplayer.host.Launcher.bindServices();
        // "Bedroom TV" is the name pick() looks for in the device list.
        renderer = LanDevices.startMediaRenderer("Bedroom TV", "uuid:4d696e69-0002");
        // Points the app's UPnP discovery at this renderer.
        Util.setStringForKey(app, "upnp_discovery_target", renderer.getTarget());
    }

    @After
    public void tearDown() {
        if (player != null && !player.get().isDestroyed())
            player.pause().stop().destroy();
        // Stops the renderer after every test, so the next test starts a new one.
        renderer.stop();
        DatabaseController.getInstance(app).close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the devices' threads and the main thread run until done holds (10 s at most). */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms come to about 10 s of sleep, plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        // fail throws, so a condition that never holds ends the test with this message.
        fail("timed out waiting for " + what);
    }

    private NPlayerActivity open() {
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        // The file's real length is passed into the item.
        list.addItem(new MediaPlayerItem("file://" + file.getPath(), file.getName(), file.getName(), 5, file.length()));
        list.setCurrentItem(list.itemAtIndex(0));
        // A plain activity plays the role of the file browser that starts the player.
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        ((NPlayerApplication) app).playPlaylist(browser, list, "file://" + file.getParent(), 4096);
        // The player is started with a plain startActivity here, so getNextStartedActivity, not
        // the for-result variant, holds the intent.
        player = Robolectric.buildActivity(NPlayerActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        idle();
        return player.get();
    }

    /** Opens the device list from the controls and picks the device named name once it is listed. */
    private void pick(NPlayerActivity activity, String name) throws InterruptedException {
        // This button opens the device list as an AlertDialog.
        activity.controller.findViewById(R.id.btn_upnp).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter devices = dialog.getListView().getAdapter();
        // A one-element array, so the lambda can store the index it finds.
        int[] index = {-1};
        waitFor(name + " in the device list", () -> {
            // Scans the whole adapter on each poll, because devices appear as discovery finds
            // them; the last match wins.
            for (int i = 0; i < devices.getCount(); i++) {
                if (devices.getItem(i).equals(name))
                    index[0] = i;
            }
            return index[0] >= 0;
        });
        shadowOf(dialog).clickOnItem(index[0]);
        idle();
    }

    private String proxyPrefix() {
        // Only the scheme and host are fixed; the port varies, so callers check the prefix only.
        return "http://127.0.0.1:";
    }

    @Test
    public void playbackMovesToAUPnPRendererAndBack() throws Exception {
        NPlayerActivity activity = open();
        assertTrue(activity.videoView.isPlaying());

        pick(activity, "Bedroom TV");
        // Waits for both sides: the renderer reports PLAYING and the local view still reports
        // playing.
        waitFor("the renderer to play", () -> "PLAYING".equals(renderer.getTransportState()) && activity.videoView.isPlaying());
        assertEquals(2, activity.videoView.getDecoderType());
        // The first action the renderer received must point it at the app's proxy for movie.mp4.
        String uri = renderer.getActions().get(0);
        assertTrue(uri, uri.startsWith("SetAVTransportURI " + proxyPrefix()) && uri.contains("/proxy/movie.mp4?url="));
        // The renderer fetched the whole file through the proxy.
        assertEquals(100_000, renderer.getFetchedBytes());

        activity.videoView.pause();
        waitFor("the renderer to pause", () -> "PAUSED_PLAYBACK".equals(renderer.getTransportState()) && !activity.videoView.isPlaying());
        // 65 000 ms is 65 s, sent to the renderer as 0:01:05.
        activity.videoView.seekTo(65_000);
        waitFor("the seek", () -> renderer.getActions().contains("Seek 0:01:05"));

        // Picking this device brings playback back and leaves the renderer STOPPED.
        pick(activity, activity.getString(R.string.this_device));
        waitFor("local play", () -> activity.videoView.getDecoderType() < 2 && activity.videoView.isPlaying());
        assertEquals("STOPPED", renderer.getTransportState());
    }

    @Test
    public void playbackMovesToACastDeviceAndBack() throws Exception {
        NPlayerActivity activity = open();

        pick(activity, "Cast device");
        // CastContext was cleared in setUp, so this is the instance created for this test's
        // application.
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        waitFor("the device to play", () -> sessions.getCurrentCastSession() != null
                && sessions.getCurrentCastSession().getRemoteMediaClient().isPlaying() && activity.videoView.isPlaying());
        assertEquals(3, activity.videoView.getDecoderType());
        RemoteMediaClient device = sessions.getCurrentCastSession().getRemoteMediaClient();
        String url = device.getMediaInfo().getContentId();
        // The Cast device also gets a proxy URL for movie.mp4 as its content id.
        assertTrue(url, url.startsWith(proxyPrefix()) && url.contains("/proxy/movie.mp4?url="));

        activity.videoView.pause();
        waitFor("the device to pause", () -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED && !activity.videoView.isPlaying());
        activity.videoView.seekTo(5_000);
        // The seek is checked at once, without waitFor: the device's approximate position already
        // reads 5 000 ms.
        assertEquals(5_000, device.getApproximateStreamPosition());

        pick(activity, activity.getString(R.string.this_device));
        waitFor("local play", () -> activity.videoView.getDecoderType() < 2 && activity.videoView.isPlaying());
        // Going back to this device ends the Cast session and leaves the remote player idle.
        assertNull(sessions.getCurrentCastSession());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getPlayerState());
    }

    @Test
    public void aMissingFileOnTheCastDeviceFallsBackToLocalPlay() throws Exception {
        NPlayerActivity activity = open();
        // the device asks the proxy for a file that is gone; the local decoder still knows it
        assertTrue(file.delete());
        // This provider gives media info for any source, so the local decoder can still play after
        // the file is deleted.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60_000, 0));

        pick(activity, "Cast device");
        waitFor("local play", () -> activity.videoView.getDecoderType() < 2 && activity.videoView.isPlaying());
        RemoteMediaClient device = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        // The device loaded no media and went idle with an error reason while the player went back
        // to local play.
        assertNull(device.getMediaInfo());
        assertEquals(MediaStatus.IDLE_REASON_ERROR, device.getIdleReason());
    }

    @Test
    public void withAHeadsetHeadphoneXStaysUnavailableWithoutTheDtsLibraries() throws Exception {
        // A wired headset is reported as plugged in before the player opens.
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        NPlayerActivity activity = open();
        assertFalse(DtsHeadphoneXManager.getInstance().isInitialized());
        // The headphone button stays hidden while the manager is not initialized.
        assertEquals(View.GONE, activity.controller.findViewById(R.id.btn_dts_headphone_x).getVisibility());
    }
}
