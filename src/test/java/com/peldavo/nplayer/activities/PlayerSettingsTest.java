/*
 * Exercises the player's setting popups (subtitles, audio track, rate, aspect ratio, decoder,
 * repeat, A-B repeat) and its swipe gestures, with NPlayerActivity opened through
 * NPlayerApplication.playPlaylist as the file list opens it. Every file made by file() is
 * registered as playable, and .srt files get one cue so they can be loaded as subtitles. Popups
 * are taken from the application shadow's latest popup window, and their rows are found by exact
 * text through a recursive search, so assertions depend on the visible labels. Settings meant to
 * persist per file are checked by closing and reopening the same file with reopen().
 */
package com.peldavo.nplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.TimedText;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.widget.NPlayervideoViewV2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.NetListItemView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The player's setting popups and gestures, with the player opened as the file list opens it and
 * the system player's shadow playing the files made here (60 s each).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<DataSource> playable = new HashSet<>();
    private File folder;
    private ActivityController<NPlayerActivity> player;

    /** A device decoder that finds a video track and two audio tracks in every file. */
    @Implements(android.media.MediaPlayer.class)
    public static class TwoAudioTracks extends ShadowMediaPlayer {
        /**
         * Index of the selected audio track; it starts at 1, the first audio entry in
         * getTrackInfo's array, since index 0 is the video track.
         */
        private int audio = 1;

        /**
         * Builds a platform TrackInfo through ReflectionHelpers from a track type and a
         * MediaFormat that holds the mime type and language.
         */
        private static android.media.MediaPlayer.TrackInfo track(int type, String mime, String language) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            format.setString(MediaFormat.KEY_LANGUAGE, language);
            return ReflectionHelpers.callConstructor(android.media.MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }

        @Implementation
        protected android.media.MediaPlayer.TrackInfo[] getTrackInfo() {
            // Types 1 and 2 are MediaPlayer's video and audio track types: index 0 is video, 1 is
            // English audio and 2 is French audio.
            return new android.media.MediaPlayer.TrackInfo[]{track(1, "video/avc", "und"), track(2, "audio/mp4a-latm", "en"), track(2, "audio/ac3", "fr")};
        }

        @Implementation
        protected void selectTrack(int index) {
            // Any index is stored, whatever its track type, and getSelectedTrack reports it back
            // for audio.
            audio = index;
        }

        @Implementation
        protected int getSelectedTrack(int trackType) {
            // Audio returns the stored index, video 0, and any other type -1, meaning no track is
            // selected.
            return trackType == 2 ? audio : trackType == 1 ? 0 : -1;
        }
    }

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("videos").toFile();
        // Every file registered in playable gets 60 s with no preparation delay;
        // subtitleLineAtOneSecond may replace this provider for a single test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable.contains(source) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
        com.peldavo.nplayer.host.Launcher.bindServices();
    }

    @After
    public void tearDown() {
        close();
        DatabaseController.getInstance(app).close();
    }

    private void close() {
        if (player != null && !player.get().isDestroyed())
            player.pause().stop().destroy();
        player = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Duration duration) {
        // Moving the shadow clock and then idling lets the fake player's position advance and lets
        // scheduled events fire.
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    private File file(String name) throws Exception {
        File file = new File(folder, name);
        // A .srt file gets one cue reading Hello from 1 s to 4 s; other files just hold their
        // name. Every file made here is registered as playable, including .srt files.
        Files.write(file.toPath(), name.endsWith(".srt") ? "1\n00:00:01,000 --> 00:00:04,000\nHello\n".getBytes() : name.getBytes());
        playable.add(DataSource.toDataSource(file.getPath()));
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
        return open(list);
    }

    private NPlayerActivity open(MediaPlayerPlayList list) {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        ((NPlayerApplication) app).playPlaylist(browser, list, "file://" + folder.getPath(), 4096);
        // Robolectric only records the intent playPlaylist starts, so it is built into a real
        // controller here and kept for close().
        player = Robolectric.buildActivity(NPlayerActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        idle();
        return player.get();
    }

    private NPlayerActivity reopen(File file) {
        // Closes the current player, then opens a new one on the same file at index 0, which is
        // how settings kept for a file are checked.
        close();
        return open(0, file);
    }

    /** Opens a setting popup from the controller's menu button and gives its content. */
    private View menu(NPlayerActivity activity, int button) {
        activity.controller.findViewById(button).performClick();
        idle();
        // The popup is the most recent popup window shown anywhere in the application.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; it returns the
     * first match in child order, or null.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void click(View root, String text) {
        // An absent text makes find return null, so the test fails here with a
        // NullPointerException.
        find(root, text).performClick();
        idle();
    }

    private static int subtitleTracks(NPlayerActivity activity) {
        return activity.videoView.getSubtitleTrackInfos().size();
    }

    @Test
    public void aSubtitleChosenFromTheFilesFolderIsShownKeptSwitchedAndRemoved() throws Exception {
        File a = file("a.mp4");
        file("a.srt");
        NPlayerActivity activity = open(0, a);
        // The add-subtitle entry in the settings popup opens a file chooser in a second popup.
        click(menu(activity, R.id.btn_setting), activity.getString(R.string.add_subtitle));
        View chooser = shadowOf(app).getLatestPopupWindow().getContentView();
        // The chooser fills in its listing asynchronously, so this waits up to about 2 s (200
        // rounds of 10 ms) for a.srt to appear.
        for (int i = 0; i < 200 && find(chooser, "a.srt") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The null here means that no row is labelled a.mp4.
        assertEquals(null, find(chooser, "a.mp4")); // only subtitle files are offered
        View row = find(chooser, "a.srt");
        // Climbs from the label to its enclosing NetListItemView row, which takes the click.
        while (!(row instanceof NetListItemView))
            row = (View) row.getParent();
        row.performClick();
        idle();
        // Choosing a subtitle is expected to close the chooser and leave playback running.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(1, subtitleTracks(activity));
        // The added subtitle is expected to be the last track, at index size - 1, and to be
        // selected.
        assertEquals(activity.videoView.getTrackInfos().size() - 1, activity.videoView.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE));

        // After a reopen the subtitle track is still there, so the choice is kept for the file.
        activity = reopen(a);
        assertEquals(1, subtitleTracks(activity));
        View settings = menu(activity, R.id.btn_setting);
        click(settings, activity.getString(R.string.subtitle_none));
        assertEquals(-1, activity.videoView.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE));
        // The subtitle track's label is its number followed by its format name.
        click(settings, "1. X-SUBRIP");
        assertTrue(activity.videoView.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) >= 0);
        TextView name = find(settings, "a.srt");
        ((ViewGroup) name.getParent()).getChildAt(1).performClick();
        idle();
        // After removal, the name leaves the popup, no subtitle is selected and a reopen finds no
        // subtitle tracks.
        assertEquals(null, find(settings, "a.srt"));
        assertEquals(-1, activity.videoView.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE));
        assertEquals(0, reopen(a).videoView.getSubtitleTrackInfos().size());
    }

    /** The decoder shows a subtitle line at 1 s in the files it plays. */
    private void subtitleLineAtOneSecond(String text) {
        // A fresh MediaInfo, so the scheduled event belongs to this test alone.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        // At 1 000 ms the shadow reads MediaPlayer's private mOnTimedTextListener field and calls
        // it with a TimedText holding the given text, as a decoder delivering a cue would.
        info.scheduleEventAtOffset(1000, (mp, shadow) -> ReflectionHelpers.<android.media.MediaPlayer.OnTimedTextListener>getField(mp, "mOnTimedTextListener")
                .onTimedText(mp, new TimedText(text, null)));
        // Replaces the provider from setUp, so this must run before the player opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable.contains(source) ? info : null);
    }

    @Test
    public void aLocalFileWithASpaceInItsNamePlaysWithItsSubtitleInTheStoredColourAndLineHeight() throws Exception {
        // Stored before the player opens; the line shown later must carry exactly this colour.
        SettingManager.setSubtitleColor(app, 0xffffff00);
        // A spacing of 150 is expected to become a line spacing multiplier of 1.5 on the shown
        // line.
        SettingManager.setSubtitleLineSpacing(app, 150);
        file("night drive.mp4");
        file("night drive.srt");
        // the local list's URLs, names encoded
        String url = "file://" + folder.getPath() + "/" + Util.urlEncoding("night drive", "UTF-8");
        MediaPlayerItem item = new MediaPlayerItem(url + ".mp4", "night drive.mp4", "night drive.mp4", 5, 0);
        // The subtitle is attached to the item directly, using the same encoded URL form as the
        // video.
        item.addSubtitle("night drive.srt", url + ".srt", null);
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        list.addItem(item);
        subtitleLineAtOneSecond("Hello");

        NPlayerActivity activity = open(list);
        assertTrue(activity.videoView.isPlaying());
        assertEquals(1, subtitleTracks(activity));
        // Two seconds is past the 1 s cue, so the line has been delivered.
        play(Duration.ofSeconds(2));
        // The subtitle view's first child is the TextView that holds the line.
        TextView line = (TextView) ((ViewGroup) activity.videoView.getSubtitleView()).getChildAt(0);
        assertEquals("Hello", line.getText().toString());
        assertEquals(0xffffff00, line.getCurrentTextColor());
        assertEquals(1.5f, line.getLineSpacingMultiplier(), 0.001f);
    }

    @Test
    public void withTextToSpeechOnASubtitleLineIsSpokenInTheStoredLanguage() throws Exception {
        Util.setBoolForKey(app, "text_to_speech_enable", true);
        // Language fr with country FR is expected to reach the engine as Locale.FRANCE.
        AppSettings.setTextToSpeechLanguage(app, "fr");
        AppSettings.setTextToSpeechCountry(app, "FR");
        subtitleLineAtOneSecond("Bonjour");
        open(0, file("a.mp4"));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is bound
        play(Duration.ofSeconds(2));
        // The delivered line must reach the engine as spoken text.
        assertEquals("Bonjour", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.FRANCE, shadowOf(engine).getCurrentLanguage());
    }

    @Test
    public void betweenTheAAndBPointsSetOnTheControllerPlaybackRepeatsUntilUnchecked() throws Exception {
        NPlayerActivity activity = open(0, file("a.mp4"));
        View settings = menu(activity, R.id.btn_setting);
        // Checking A-B repeat is expected to show the start and end buttons on the controller.
        settings.findViewById(R.id.check_ab_repeat).performClick();
        View buttons = activity.controller.findViewById(R.id.ab_repeat_btn_layout);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        play(Duration.ofSeconds(5));
        // A is set at 5 s and B five seconds later, at 10 s.
        activity.controller.findViewById(R.id.btn_ab_repeat_start).performClick();
        play(Duration.ofSeconds(5));
        activity.controller.findViewById(R.id.btn_ab_repeat_end).performClick();
        play(Duration.ofSeconds(2));
        // Two seconds after B, the position is expected back near A: 5 000 ms, within 500 ms.
        assertEquals(5_000, activity.videoView.getCurrentPosition(), 500);

        // unchecked, the points are cleared: checked again, playback goes on past B
        settings.findViewById(R.id.check_ab_repeat).performClick();
        // Unchecking is expected to hide the buttons.
        assertEquals(View.GONE, buttons.getVisibility());
        settings.findViewById(R.id.check_ab_repeat).performClick();
        // From about 5 s, six more seconds give about 11 s, past the old B at 10 s, so no jump
        // back happens.
        play(Duration.ofSeconds(6));
        assertEquals(11_000, activity.videoView.getCurrentPosition(), 500);
    }

    @Test
    @Config(shadows = TwoAudioTracks.class)
    public void theChosenAudioTrackPlaysAndIsKeptForTheFile() throws Exception {
        File a = file("a.mp4");
        NPlayerActivity activity = open(0, a);
        View settings = menu(activity, R.id.btn_setting);
        // Audio tracks are labelled with a number, "Unknown" and the language in brackets.
        assertNotNull(find(settings, "1. Unknown (en)"));
        click(settings, "2. Unknown (fr)");
        // "2. Unknown (fr)" maps to index 2 in the shadow's track array.
        assertEquals(2, activity.videoView.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        // The reopened player selects index 2 again, so the choice is kept for the file.
        assertEquals(2, reopen(a).videoView.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
    }

    @Test
    public void rateAndAspectRatioTakeEffectAndAreKeptForTheFile() throws Exception {
        File a = file("a.mp4");
        NPlayerActivity activity = open(0, a);
        View rate = menu(activity, R.id.btn_menu_play);
        // One click on "+" is expected to raise the rate from 1.0 to 1.1, shown as x1.1.
        click(rate, "+");
        assertNotNull(find(rate, "x1.1"));
        assertEquals(1.1, activity.videoView.getPlaybackRate(), 0.001);
        click(menu(activity, R.id.btn_menu_screen), "16 : 9 (Wide screen)");
        // The aspect ratio is checked as a width-to-height quotient rather than as separate
        // values.
        assertEquals(16.0 / 9.0, activity.videoView.getAspectRatioWidth() / activity.videoView.getAspectRatioHeight(), 0.001);

        activity = reopen(a);
        // Both the rate and the aspect ratio must survive a reopen of the same file.
        assertEquals(1.1, activity.videoView.getPlaybackRate(), 0.001);
        assertEquals(16.0 / 9.0, activity.videoView.getAspectRatioWidth() / activity.videoView.getAspectRatioHeight(), 0.001);
    }

    @Test
    public void choosingTheAppsDecoderFallsBackToTheSystemOneAndPlaysOn() throws Exception {
        NPlayerActivity activity = open(0, file("a.mp4"));
        play(Duration.ofSeconds(20));
        Thread.sleep(1200); // the position is saved every second
        idle();
        // After the decoder_native entry is chosen, the decoder type is expected to read 0, with
        // playback going on from about the saved 20 s.
        click(menu(activity, R.id.btn_menu_decoder_type), activity.getString(R.string.decoder_native));
        assertEquals(0, activity.videoView.getDecoderType());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(20_000, activity.videoView.getCurrentPosition(), 1000);
    }

    @Test
    public void repeatAllChosenInItsMenuGoesBackToTheFirstFile() throws Exception {
        File a = file("a.mp4");
        NPlayerActivity activity = open(1, a, file("b.mp4"));
        // Choosing repeat-all in its menu is expected to store REPEAT_MODE_ALL in AppSettings.
        click(menu(activity, R.id.btn_menu_repeat), activity.getString(R.string.repeat_all));
        assertEquals(MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ALL, AppSettings.getRepeatMode(app));
        // Playback starts at b.mp4 (index 1), and 61 s passes its end, so repeat-all wraps to
        // a.mp4.
        play(Duration.ofSeconds(61));
        assertEquals(url(a), activity.videoView.getMediaPlayerPlayList().getCurrentItem().getUrl());
        assertTrue(activity.videoView.isPlaying());
    }

    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // All events are timed from the current uptime: a DOWN, four MOVE events 20 ms apart, each
        // a further quarter of the way, then an UP at 100 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Idles so that work posted by the gesture handling runs before the assertions.
        idle();
    }

    @Test
    public void swipingAcrossSeeksAndUpOnTheRightRaisesTheVolume() throws Exception {
        NPlayerActivity activity = open(0, file("a.mp4"));
        NPlayervideoViewV2 view = activity.videoView;
        // The view's size comes from the layout pass during setup; the swipes are placed as
        // fractions of it.
        int w = view.getWidth(), h = view.getHeight();
        // across half the width: the width spans the 60 s clip
        swipe(view, w * 0.25f, h / 2f, w * 0.75f, h / 2f);
        // Half the width over a 60 s clip is expected to seek to about 30 s.
        assertEquals(30_000, view.getCurrentPosition(), 1000);

        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The volume is set to 0 first, so the rise is measured from zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // On the right side, an upward swipe over half the height (from 60% to 10%) is expected to
        // reach about half the maximum volume, within 1.
        swipe(view, w * 0.75f, h * 0.6f, w * 0.75f, h * 0.1f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
    }

    @Test
    public void theReversedStepSwipeStepsForwardByTheForwardAmount() throws Exception {
        // The drag setting stored as 6 and a fast-forward amount of 30 are read when the player
        // opens.
        Util.setIntegerForKey(app, "screen_horizontal_drag", 6);
        Util.setIntegerForKey(app, "fast_foward", 30);
        NPlayerActivity activity = open(0, file("a.mp4"));
        NPlayervideoViewV2 view = activity.videoView;
        // A right-to-left swipe across half the width is expected to step forward by the stored 30
        // s, ending near 30 000 ms.
        swipe(view, view.getWidth() * 0.75f, view.getHeight() / 2f, view.getWidth() * 0.25f, view.getHeight() / 2f);
        assertEquals(30_000, view.getCurrentPosition(), 1000);
    }
}
