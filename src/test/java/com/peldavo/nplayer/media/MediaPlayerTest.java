/*
 * Drives the app's MediaPlayer facade through open, prepare, start and pause, with Robolectric's
 * ShadowMediaPlayer answering only for data sources placed in the playable set (60 s long) and
 * failing any other. The main looper is idled by hand after each asynchronous step so queued
 * callbacks run. Info codes the facade reports are recorded in order and compared at the end.
 */
package com.peldavo.nplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The player facade on decoder 0, with the system player's shadow answering as a device decoder
 * would: a file it knows plays for 60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private final List<Integer> infos = new ArrayList<>();
    /**
     * Sources the info provider treats as playable; filled by each test before it opens a player.
     */
    private final Set<DataSource> playable = new HashSet<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable.contains(source) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
    }

    private MediaPlayer open(String path) throws Exception {
        MediaPlayer player = new MediaPlayer(RuntimeEnvironment.getApplication(), 0);
        // The info listener is attached before setDataSource and prepareAsync so codes sent while
        // opening are recorded too.
        player.setOnInfoListener((mp, what, extra) -> infos.add(what));
        player.setDataSource(path);
        player.prepareAsync();
        return player;
    }

    @Test
    public void playsAFileAndReportsItsStates() throws Exception {
        File file = File.createTempFile("movie", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        playable.add(DataSource.toDataSource(file.getPath()));
        boolean[] prepared = {false};
        MediaPlayer player = open("file://" + file.getPath());
        player.setOnPreparedListener(mp -> prepared[0] = true);
        // The prepared listener was set after prepareAsync; that still works because nothing is
        // delivered until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prepared[0]);
        assertEquals(60_000.0, player.getDuration(), 0);
        assertEquals(1, player.getMediaType());

        player.start();
        // Advancing the shadow clock by 2 s and idling moves the playback position, checked
        // against 2000 ms with 100 ms slack.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(2_000.0, player.getCurrentPosition(), 100);
        player.pause();
        // The recorded info codes must equal this list exactly and in this order, including those
        // sent while opening.
        assertEquals(List.of(0x10000001, 0x10000002, 0x10000011, 0x10000012), infos);
    }
}
