/*
 * Plays a media file on a Google Cast receiver through the app's generic media player interface.
 * Loading starts when a subtitle download completion notification arrives or a cast session
 * starts. loadMedia attaches receiver listeners, picks either a proxied URL or the index URL of a
 * fresh HLS session, and hands off to MediaLoadTask, which builds the MediaInfo with WebVTT
 * subtitle tracks and sends the load. The load result comes back through the shared Handler as an
 * error callback or as LoadSuccessRunnable. Receiver status updates become info, buffering and
 * completion events. A change of audio or video track reloads the media, while a subtitle change
 * only switches the receiver's active track ids.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.net.CastRoute;
import com.peldavo.nplayer.net.HLSSession;
import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.net.NetworkDevice;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CastMediaPlayer class implements the IMediaPlayer interface
 * and uses Google Cast to play videos on a Chromecast device.
 */
public class CastMediaPlayer implements IMediaPlayer, Observer {
    private Context context;
    /**
     * Registered in the constructor and set to null in release, which makes a repeated release
     * skip the removal.
     */
    private SessionManagerListener sessionListener = new SessionListener();
    /**
     * Package-visible so LoadSuccessRunnable can inspect its video tracks; each loadMedia stops
     * the previous session before replacing it.
     */
    HLSSession hlsSession;
    private String dataSource;
    private String fallbackDecoderName;

    IMediaPlayer.OnErrorListener errorListener;
    IMediaPlayer.OnPreparedListener preparedListener;
    IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnSubtitleTrackSelectedListener subtitleSelectedListener;
    /**
     * Keeps the last position and duration reported by the receiver, both in milliseconds;
     * getCurrentPosition and getDuration return these instead of querying the client.
     */
    private RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long l, long l1) {
            streamPosition = l;
            streamDuration = l1;
        }
    };
    /**
     * Only status updates are handled; they drive updatePlaybackState, which turns receiver states
     * into this player's info and completion events.
     */
    private RemoteMediaClient.Listener mediaClientListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            updatePlaybackState();
        }

        @Override
        public void onMetadataUpdated() {

        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    };

    private CastRoute castRoute;
    private MediaLoadTask loadTask;
    private boolean fullyStyledAss;
    /**
     * Holds the latest target from scrubToTime while scrubbing is true; stopScrubbing seeks to it
     * once.
     */
    private double scrubTime;
    private boolean scrubbing = false;
    private boolean looping = false;
    /**
     * False from the start of each loadMedia until LoadResultCallback sees a successful load;
     * selectTrack, deselectTrack, selectVideoTrack and state mapping do nothing while it is false.
     */
    private boolean loaded = false;
    // 0: initial, 1: idle, 2: paused, 3: playing, 6: buffering
    private int playbackState = 0;

    private CastSession castSession;
    RemoteMediaClient remoteMediaClient;
    private MediaInfo mediaInfo;
    /**
     * Bound to the constructing thread's looper, and listener callbacks are posted through it.
     * stop() sets it to null, and the load callbacks and session listener check it before posting
     * so nothing new is queued after stop.
     */
    Handler handler = new Handler();

    /**
     * Subtitle TrackInfo entries refilled by each buildMediaInfo, one per successfully exported
     * subtitle track.
     */
    private ArrayList<TrackInfo> tracks = new ArrayList<>();
    private int pendingTrackIndex = -1;
    /**
     * Stays -1 until the first progress update or successful load result arrives.
     */
    private long streamPosition = -1;
    private long streamDuration = -1;
    /**
     * Keys are global subtitle track positions, which are also the MediaTrack ids given to the
     * receiver. Only true values are ever stored, and a deselect removes the key.
     */
    private HashMap<Long, Boolean> selectedTrackIds = new HashMap<>();
    /**
     * Position among audio tracks in getTrackInfo order; loadMedia sends it as DefaultAudioTrack
     * when it creates the HLS session, and videoTrackIndex is sent the same way as
     * DefaultVideoTrack.
     */
    private int audioTrackIndex = 0;
    private int videoTrackIndex = 0;
    /**
     * Subtitle sources in the order they were added. The running sum of their track counts maps a
     * global subtitle position to its source and local track index.
     */
    private ArrayList<Subtitle> subtitles;
    private SessionManager sessionManager;


    /**
     * Registers for cast session events and for the subtitle download notification; either one can
     * start loading through loadMedia.
     */
    public CastMediaPlayer(Context context, NetworkDevice device)
    {
        this.context = context;
        // The device passed in must be a CastRoute, or this cast throws ClassCastException.
        this.castRoute = (CastRoute)device;
        this.sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener);

        subtitles = new ArrayList<>();

        NotificationCenter.defaultCenter().addObserver("onSubtitleDownloadComplete", this);
    }

    /**
     * Builds the MediaInfo on a background thread, because buildMediaInfo exports subtitle tracks
     * to files under the server document root. onPostExecute then sends the load from the main
     * thread, reading the result from the outer mediaInfo field.
     */
    private class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        private String mediaTitle;
        private String contentUrl;
        private List<Subtitle> subtitleList;

        public MediaLoadTask(String mediaTitle, String contentUrl, List<Subtitle> subtitleList) {
            this.mediaTitle = mediaTitle;
            this.contentUrl = contentUrl;
            this.subtitleList = subtitleList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mediaInfo = buildMediaInfo(mediaTitle, contentUrl, subtitleList);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Locked on the player instance so the load is not sent while stop() is clearing
            // remoteMediaClient; after stop the null check skips the load.
            synchronized (CastMediaPlayer.this) {
                if (remoteMediaClient != null && mediaInfo != null) {
                    // The false argument loads without autoplay, so playback waits for start().
                    // The outcome is handled in LoadResultCallback.
                    remoteMediaClient.load(mediaInfo, false)
                            .setResultCallback(new LoadResultCallback(""));
                }
            }
        }
    }

    /**
     * Routes the receiver's load result back through handler. A failure reports the status code to
     * the error listener; a success marks the media loaded and hands off to LoadSuccessRunnable.
     */
    class LoadResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
        private final String tag;

        public LoadResultCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
            final Status status = mediaChannelResult.getStatus();

            if (!status.isSuccess()) {
                // error
                synchronized (CastMediaPlayer.this) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (errorListener != null)
                                    errorListener.onError(CastMediaPlayer.this, status.getStatusCode(), 0);
                            }
                        });
                    }
                }
            } else {
                // Set before the success post, so track selection and state mapping accept calls
                // as soon as the receiver sends status.
                loaded = true;

                // Read into a local once, so both reads use the same client even if stop() clears
                // the field in between.
                RemoteMediaClient client = remoteMediaClient;
                if (client != null) {
                    streamPosition = client.getApproximateStreamPosition();
                    streamDuration = client.getStreamDuration();
                }

                // success
                synchronized (CastMediaPlayer.this) {
                    if (handler != null) {
                        handler.post(new LoadSuccessRunnable(CastMediaPlayer.this, status));
                    }
                }
            }
        }
    }

    /**
     * Returns the position of trackInfo among audio tracks only, counted in getTrackInfo order, or
     * 0 when it is not found. Example: for [V0, A0, A1, S0], A1 gives 1.
     */
    private int audioIndexOf(TrackInfo trackInfo) {
        ArrayList<TrackInfo> infos = getTrackInfo();
        if (infos != null) {
            int count = infos.size();
            int index = 0;
            TrackInfo info;
            for (int i = 0; i < count; i++) {
                info = infos.get(i);

                if (info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (trackInfo.isEqual(info)) {
                        return index;
                    }

                    index++;
                }
            }
        }

        return 0;
    }

    /**
     * Same counting as audioIndexOf, restricted to video tracks; 0 when not found.
     */
    private int videoIndexOf(TrackInfo trackInfo) {
        ArrayList<TrackInfo> infos = getTrackInfo();
        if (infos != null) {
            int count = infos.size();
            int index = 0;
            TrackInfo info;
            for (int i = 0; i < count; i++) {
                info = infos.get(i);

                if (info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    if (trackInfo.isEqual(info)) {
                        return index;
                    }

                    index++;
                }
            }
        }

        return 0;
    }

    /**
     * Position among subtitle tracks only, or 0 when not found. As long as every track's JSON
     * parses, this matches the MediaTrack id numbering of buildMediaInfo, because both walk the
     * sources and their tracks in the same order.
     */
    private int subtitleIndexOf(TrackInfo trackInfo) {
        ArrayList<TrackInfo> infos = getTrackInfo();
        if (infos != null) {
            int count = infos.size();
            int index = 0;
            TrackInfo info;
            for (int i = 0; i < count; i++) {
                info = infos.get(i);

                if (info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    if (trackInfo.isEqual(info)) {
                        return index;
                    }

                    index++;
                }
            }
        }

        return 0;
    }

    /**
     * Exports every track of every subtitle source as N.vtt, where N is a running global index,
     * and describes each successful export as a text MediaTrack with id N. It also refills tracks
     * and returns a MediaInfo for contentUrl with a movie title and a caption style.
     */
    private MediaInfo buildMediaInfo(String mediaTitle, String contentUrl, List<Subtitle> subtitles) {
        tracks.clear();

        List<MediaTrack> mediaTracks = new ArrayList<>();

        if (subtitles != null) {
            int size = subtitles.size();
            int index = 0;

            for (int i = 0; i < size; i++) {
                Subtitle subtitle = subtitles.get(i);

                String sourceFilePath = HttpServer.sharedServer().getDocuemtnRoot();

                int count = subtitle.getTrackCount();
                for (int j = 0; j < count; j++) {
                    // index advances for every track, exported or not, so MediaTrack ids stay
                    // equal to global subtitle positions. Example: with sources of 2 and 3 tracks,
                    // the second source's first track becomes 2.vtt with id 2.
                    String subtitlePath = String.format("%d.vtt", index);
                    String url;

                    // VTT
                    if (subtitle.exportVTT(j, sourceFilePath + "/" + subtitlePath)) {
                        // Track metadata comes back as JSON. A missing key throws JSONException,
                        // which drops only this track, while index still advances.
                        String trackInfo = subtitle.getTrack(j);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(trackInfo);

                            String name = jsonObject.getString("name");
                            String lang = jsonObject.getString("language");
                            String dataType = jsonObject.getString("dataType");
                            boolean selected = jsonObject.getBoolean("enabled");

                            HashMap<String, String> formatMap = new HashMap<String, String>();
                            formatMap.put("dataType", dataType);

                            TrackInfo info = new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, formatMap, name, 0, lang, selected);
                            tracks.add(info);

                            // The local file URL is converted into the HTTP server's proxy URL,
                            // which becomes the track's content id on the receiver.
                            url = String.format("file://%s/%s", sourceFilePath, subtitlePath);

                            url = HttpServer.sharedServer().getProxyUrl(url);

                            MediaTrack.Builder builder =
                                    new MediaTrack.Builder(index, MediaTrack.TYPE_TEXT)
                                            .setName("")
                                            .setContentId(url)
                                            .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                            .setContentType("text/vtt")
                                            .setLanguage("");

                            mediaTracks.add(builder.build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    index++;
                }
            }
        }

        MediaMetadata movieMetadata =
                new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, mediaTitle);

        // Outlined black text at 1.3 times scale. The argb alpha of 1 out of 255 leaves the
        // caption background almost fully transparent.
        TextTrackStyle textTrackStyle = new TextTrackStyle();
        textTrackStyle.setEdgeColor(Color.BLACK);
        textTrackStyle.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
        textTrackStyle.setFontStyle(0);
        textTrackStyle.setFontFamily("aria");
        textTrackStyle.setFontScale(1.3f);
        textTrackStyle.setBackgroundColor(Color.argb(1, 0, 0, 0));

        // The same buffered stream type and video/mp4 content type are declared whether contentUrl
        // is the proxied file or the HLS index URL.
        MediaInfo mediaInfo =
                new MediaInfo.Builder(contentUrl)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType("video/mp4")
                        .setMetadata(movieMetadata)
                        .setMediaTracks(mediaTracks)
                        .setTextTrackStyle(textTrackStyle)
                        .setStreamDuration(0)
                        .build();

        return mediaInfo;
    }

    /**
     * Collects the keys marked true and returns them in ascending order as a primitive array, or
     * an empty array when nothing is selected. Example: {2=true, 0=true} gives [0, 2].
     */
    final long[] getActiveTrackIds() {
        ArrayList<Long> longs = new ArrayList<>();
        Set<Long> keys = selectedTrackIds.keySet();
        for (Long key : keys) {
            boolean selected = selectedTrackIds.get(key);
            if (selected) {
                longs.add(key);
            }
        }

        Collections.sort(longs, new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o1.compareTo(o2);
            }
        });

        long[] res = new long[longs.size()];
        int count = longs.size();
        for (int i = 0; i < count; i++) {
            Long l = longs.get(i);
            res[i] = l;
        }

        return res;
    }

    /**
     * Starts a load or reload on the receiver. It attaches the listeners, wraps the source in a
     * new HLS session built from the current default audio and video indexes, and leaves the rest
     * to MediaLoadTask. Callers are onSessionStarted, update, and selectTrack for audio or video
     * changes.
     */
    private void loadMedia() {
        // 최초 진입시 remoteMediaClient 가 null 이고 여기가 호출됨.
        if (remoteMediaClient == null && castSession != null) {
            remoteMediaClient = castSession.getRemoteMediaClient();
        }

        // Registered once per client; a reload from selectTrack replaces the earlier registration.
        remoteMediaClient.removeListener(mediaClientListener);
        remoteMediaClient.addListener(mediaClientListener);

        String msg = String.format("Add-Listener : %d", mediaClientListener.hashCode());

        // The receiver's progress is reported every 100 ms into streamPosition and streamDuration.
        remoteMediaClient.addProgressListener(progressListener, 100);

        // The title shown on the receiver is the URL-decoded file name of the data source.
        String title = Util.getFileName(Util.urlDecoding(dataSource, "UTF-8"));

        String media = HttpServer.sharedServer().getProxyUrl(this.dataSource);
        // customData configures the HLS session with the default audio and video stream indexes
        // and the Chromecast Dolby AC3 and EAC3 passthrough settings.
        JSONObject customData = new JSONObject();
        try {
            customData.put("Type", "GoogleCast");
            customData.put("DefaultAudioTrack", audioTrackIndex);
            customData.put("DefaultVideoTrack", videoTrackIndex);
            customData.put("Passthru.Dolby.AC3", SettingManager.getDolbyAC3PassthroughChromecastEnabled(context));
            customData.put("Passthru.Dolby.EAC3", SettingManager.getDolbyEAC3PassthroughChromecastEnabled(context));

            // Stopping the previous session before creating a new one keeps a track-change reload
            // from leaving the old session running alongside the new one.
            if (hlsSession != null) {
                hlsSession.stop();
            }
            hlsSession = HttpServer.sharedServer().createHLSSession(this.dataSource, customData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the HLS session reports it cannot pass the source through, the receiver gets the
        // session's index URL and the session is started. Otherwise the plain proxy URL of the
        // data source is used.
        if (hlsSession != null && !hlsSession.canPassthru()) {
            media = hlsSession.getIndexUrl();
            hlsSession.start();
        }

        List<Subtitle> subtitles = getSubtitles();

        // Cleared before the task runs, so status updates from the previous load are ignored until
        // LoadResultCallback sets it again.
        loaded = false;
        loadTask = new MediaLoadTask(title, media, subtitles);
        loadTask.execute();
    }

    /**
     * Maps receiver player states to playbackState codes and info events, and drops a repeated
     * PAUSED or PLAYING status. Example: BUFFERING followed by PLAYING emits buffering start, then
     * buffering end, then INFO_PLAYING.
     */
    private void updatePlaybackState()
    {
        if (remoteMediaClient == null) {
            return;
        }

        int state = remoteMediaClient.getPlayerState();
        int idleReason = remoteMediaClient.getIdleReason();

        // ignore state changes until the media has been loaded
        if (!loaded) {
            return;
        }

        // 여기서 적절한 mediaplayer 의 이벤트로 바꿔준다.
        switch (state) {
            case MediaStatus.PLAYER_STATE_BUFFERING:
                playbackState = 6;
                if (infoListener != null)
                    infoListener.onInfo(CastMediaPlayer.this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                if (playbackState == 2) {
                    return;
                }

                playbackState = 2;
                if (infoListener != null)
                    infoListener.onInfo(CastMediaPlayer.this, MediaPlayer.INFO_PAUSED, 0);
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                // Leaving buffering for playing closes the buffering episode before the playing
                // event is sent.
                if (playbackState == 6) {
                    if (infoListener != null)
                        infoListener.onInfo(CastMediaPlayer.this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }

                if (playbackState == 3) {
                    return;
                }

                playbackState = 3;
                if (infoListener != null)
                    infoListener.onInfo(CastMediaPlayer.this, MediaPlayer.INFO_PLAYING, 0);
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // Only a finished idle is handled; idle for other reasons leaves playbackState as
                // it was. Completion fires only if playback had been active, so a repeated
                // finished status after state 1 does not fire it twice.
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    if (playbackState != 0 && playbackState != 1) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (completionListener != null) {
                                    completionListener.onCompletion(CastMediaPlayer.this);
                                }
                            }
                        });
                    }

                    playbackState = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on session start and end. A start stores the session and loads media if no
     * receiver client is held yet; an end reports error code 0.
     */
    private class SessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Without a client no media was ever sent, so an ended session reports nothing.
            if (remoteMediaClient != null && errorListener != null) {
                synchronized (CastMediaPlayer.class) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (errorListener != null) {
                                    errorListener.onError(CastMediaPlayer.this, 0, 0);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {

        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;

            // A non-null client means loadMedia has already run, so a new session does not trigger
            // a second load.
            if (remoteMediaClient == null) {
                CastMediaPlayer.this.loadMedia();
            }
        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }
    }

    /**
     * Counts only the subtitle entries from the last buildMediaInfo, not the HLS video and audio
     * tracks listed by getTrackInfo.
     */
    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public Subtitle getEmbeddedSubtitle()
    {
        return null;
    }

    @Override
    public boolean isSPDIFOutput() {
        return false;
    }

    @Override
    public void setSPDIFOutput(boolean enabled) {

    }

    @Override
    public Bitmap getSnapshot()
    {
        return null;
    }

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean fontsEnabled) {

    }

    @Override
    public void setHardwareVideoDecodingEnabled(boolean hardwareEnabled) {

    }

    @Override
    public boolean isHardwareVideoDecodingEnabled() {
        return false;
    }

    @Override
    public void setNetworkCacheSize(int cacheSize) {

    }


    /**
     * Milliseconds from the last progress update: -1 until one arrives, and 0 when no client is
     * held.
     */
    @Override
    public double getDuration()
    {
        if (remoteMediaClient != null) {
            return streamDuration;
        }

        return 0;
    }

    @Override
    public double getPlayTime()
    {
        return 0;
    }

    @Override
    public double getRealPlayTime()
    {
        return 0;
    }

    @Override
    public void setPlaybackRate(double rate)
    {

    }

    @Override
    public double getPlaybackRate()
    {
        return 1.0;
    }

    @Override
    public double getVolume()
    {
        return 1.0;
    }

    @Override
    public void setVolume(double volume)
    {

    }

    @Override
    public double getAudioBoost()
    {
        return 1.0;
    }

    @Override
    public void setAudioBoost(double volume)
    {

    }

    @Override
    public double getAudioDelayTime()
    {
        return 0.0;
    }

    @Override
    public void setAudioDelayTime(double timeSec)
    {

    }

    @Override
    public String getLyrics()
    {
        return null;
    }

    @Override
    public int getSelectedVideoStreamIndex()
    {
        return -1;
    }

    @Override
    public int getSelectedAudioStreamIndex()
    {
        return -1;
    }

    /**
     * index is an absolute position in getTrackInfo, and a value past the end throws
     * IndexOutOfBoundsException from tracks.get. Only subtitle entries have an effect; video and
     * audio entries are ignored.
     */
    @Override
    public void deselectTrack(int index)
    {
        if (!loaded) {
            return;
        }

        if (index < 0) {
            return;
        }

        ArrayList<TrackInfo> tracks = getTrackInfo();
        if (tracks == null) {
            return;
        }

        TrackInfo trackInfo = tracks.get(index);
        if (trackInfo == null) {
            return;
        }

        if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {

        } else if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {

        } else if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
            int selectedIndex = subtitleIndexOf(trackInfo);

            selectedTrackIds.remove((long) selectedIndex);

            // Finds the source that holds the global position. Example: with sources of 2 and 3
            // tracks, position 3 skips the first source (base becomes 2) and deselects local track
            // 1 of the second.
            int base = 0;
            for (Subtitle subtitle : subtitles) {
                if (selectedIndex < base + subtitle.getTrackCount()) {
                    subtitle.deselectTrack(selectedIndex - base);
                    break;
                }

                base += subtitle.getTrackCount();
            }

            // The receiver gets the full remaining active id set, so other selected subtitles stay
            // on.
            if (remoteMediaClient != null) {
                long[] trackIds = getActiveTrackIds();
                if (trackIds != null) {
                    remoteMediaClient.setActiveMediaTracks(trackIds);
                }
            }
        }
    }

    /**
     * index counts audio tracks only and is converted to the absolute getTrackInfo position for
     * selectTrack. Example: for [V0, A0, A1], index 1 becomes position 2. An index with no match
     * does nothing.
     */
    @Override
    public void selectAudioTrack(int index)
    {
        ArrayList<TrackInfo> trackInfo = this.getTrackInfo();
        if (trackInfo != null) {
            int realindex = -1;
            int audioindex = 0;
            for (TrackInfo track : trackInfo) {
                realindex++;

                if (track.getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    continue;
                }

                if (audioindex++ == index) {
                    selectTrack(realindex);
                    break;
                }
            }
        }
    }

    @Override
    public void setSurface(Surface surface)
    {

    }

    @Override
    public void setSurfaceChanged(Surface surface, int width, int height)
    {

    }

    @Override
    public boolean isPlaying() {
        if (remoteMediaClient != null) {
            return remoteMediaClient.isPlaying();
        }

        return false;
    }

    @Override
    public void pause()
    {
        if (remoteMediaClient != null) {
            remoteMediaClient.pause();
        }
    }

    @Override
    public void start()
    {
        if (remoteMediaClient != null) {
            remoteMediaClient.play();
        }
    }

    /**
     * Reports the receiver's friendly name as the decoder name.
     */
    @Override
    public String getDecoderName()
    {
        if (this.castRoute != null)
            return this.castRoute.getFriendlyName();
        else
            return this.fallbackDecoderName;
    }

    /**
     * Only emits opening info events. The receiver load is started by update, onSessionStarted or
     * a track change, and onPrepared comes later from LoadSuccessRunnable.
     */
    @Override
    public void prepare() throws IllegalStateException, IOException
    {
        if (this.infoListener != null) {
            this.infoListener.onInfo(CastMediaPlayer.this, MediaPlayer.INFO_OPENING, 0);
            this.infoListener.onInfo(CastMediaPlayer.this, 536870914, 0);
        }
    }

    /**
     * Same as prepare; any exception is printed, not rethrown.
     */
    @Override
    public void prepareAsync()
    {
        try {
            this.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unsubscribes from notifications and session events first, so no new load is triggered. stop
     * then drops handler callbacks and receiver listeners, and finally each subtitle source is
     * released.
     */
    @Override
    public void release()
    {
        NotificationCenter.defaultCenter().removeObserver("onSubtitleDownloadComplete", this);

        if (sessionListener != null) {
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        }
        sessionListener = null;

        this.stop();

        for (Subtitle subtitle : subtitles) {
            subtitle.release();
        }
    }

    /**
     * Releases the subtitle sources but keeps them in the list, and leaves the receiver session
     * alone.
     */
    @Override
    public void reset()
    {
        if (this.subtitles != null) {
            for (Subtitle subtitle : this.subtitles) {
                subtitle.release();
            }
        }
    }

    /**
     * Only stored here; loadMedia reads it later to build the title, the proxy URL and the HLS
     * session.
     */
    @Override
    public void setDataSource(String dataSource) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        this.dataSource = dataSource;
    }

    @Override
    public void setDisplay(SurfaceHolder sh)
    {

    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener)
    {
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener)
    {
        this.infoListener = listener;
    }

    @Override
    public int getFrameWidth()
    {
        return 0;
    }

    @Override
    public int getFrameHeight()
    {
        return 0;
    }

    @Override
    public void setLooping(boolean flag)
    {
        looping = flag;
    }

    @Override
    public boolean isLooping()
    {
        return looping;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    /**
     * Last progress value in milliseconds: -1 before the first update, and 0 without a client.
     */
    @Override
    public double getCurrentPosition()
    {
        if (remoteMediaClient == null) {
            return 0;
        }

        return streamPosition;
    }

    /**
     * position is truncated to a long and sent to the receiver, whose seek takes milliseconds.
     */
    @Override
    public void seekTo(double position)
    {
        if (remoteMediaClient != null) {
            remoteMediaClient.seek((long)position);
        }
    }

    /**
     * The timeout and interval arguments are ignored; only the truncated position is sent.
     */
    @Override
    public void seekTo(double positionSec, double timeoutSec, double maxInterval)
    {
        if (remoteMediaClient != null) {
            remoteMediaClient.seek((long)positionSec);
        }
    }

    @Override
    public int getVideoWidth()
    {
        return 0;
    }

    @Override
    public int getVideoHeight()
    {
        return 0;
    }

    /**
     * index counts subtitle tracks only, which is the same global position used as the MediaTrack
     * id. It is applied directly to selectedTrackIds and to the owning source. Unlike selectTrack,
     * this also works before the load completes, but the listener is told only once loaded.
     */
    @Override
    public void selectSubtitleTrack(int index, boolean subtitleEnabled)
    {
        ArrayList<TrackInfo> trackInfo = this.getTrackInfo();
        if (trackInfo != null) {
            int trackIndex = 0;
            for (TrackInfo track : trackInfo) {
                if (track.getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    continue;
                }

                if (trackIndex++ == index) {
                    int base = 0;
                    // Example: with sources of 2 and 3 tracks, index 4 falls in the second source
                    // (base 2) as local track 2.
                    int selectedIndex = index;
                    for (Subtitle subtitle : subtitles) {
                        if (selectedIndex < base + subtitle.getTrackCount()) {
                            if (subtitleEnabled) {
                                selectedTrackIds.put((long) selectedIndex, true);
                                subtitle.selectTrack(selectedIndex - base);
                            } else {
                                selectedTrackIds.remove((long) selectedIndex);
                                subtitle.deselectTrack(selectedIndex - base);
                            }
                            break;
                        }

                        base += subtitle.getTrackCount();
                    }

                // After every change, the receiver's active track ids are replaced with the whole
                // current set.
                if (remoteMediaClient != null) {
                    long[] trackIds = getActiveTrackIds();
                    if (trackIds != null) {
                        remoteMediaClient.setActiveMediaTracks(trackIds);
                    }
                }

                    if (this.loaded && this.subtitleSelectedListener != null)
                        this.subtitleSelectedListener.onSubtitleTrackSelected(index, subtitleEnabled);
                    break;
                }
            }
        }
    }

    @Override
    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener)
    {
        this.subtitleSelectedListener = listener;
    }

    @Override
    public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener)
    {

    }

    @Override
    public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener)
    {

    }

    @Override
    public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener)
    {

    }

    @Override
    public void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener)
    {

    }

    /**
     * Changes the receiver device volume through the cast session, unlike setVolume. An
     * IOException is printed.
     */
    @Override
    public void setStreamVolume(double volume)
    {
        if (castSession != null) {
            try {
                castSession.setVolume(volume);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first source added gets its track 0 selected and id 0 marked active; later sources are
     * added unselected. getSubtitles wraps this same list, so the size check sees the current
     * contents.
     */
    @Override
    public void addSubtitle(Subtitle subtitle) {

        if (getSubtitles().size() == 0) {
            subtitle.selectTrack(0);
            selectedTrackIds.put((long) 0, true);
        }

        subtitles.add(subtitle);
    }

    /**
     * selectedTrackIds and the receiver's tracks are left as they are until the next load rebuilds
     * the MediaInfo.
     */
    @Override
    public void removeSubtitle(Subtitle subtitle) {
        subtitles.remove(subtitle);
    }

    @Override
    public Bitmap getAttachedPicture()
    {
        return null;
    }

    /**
     * Calls made outside startScrubbing and stopScrubbing are ignored. Example: scrubbing to 10,
     * 20 and 30 leads to a single seek to 30 when stopScrubbing runs.
     */
    @Override
    public void scrubToTime(double timeSec)
    {
        if (scrubbing) {
            scrubTime = timeSec;
        }
    }

    @Override
    public void startScrubbing()
    {
        scrubbing = true;
    }

    @Override
    public boolean isScrubbing()
    {
        return scrubbing;
    }

    @Override
    public void stopScrubbing()
    {
        if (scrubbing) {
            seekTo(scrubTime);
            scrubbing = false;
        }
    }

    @Override
    public HashMap<String, Object> getB2BServiceSettings()
    {
        return null;
    }

    @Override
    public boolean isFullyStyledAss()
    {
        return this.fullyStyledAss;
    }

    @Override
    public void setFullyStyledAss(boolean fullyStyledAss)
    {
        this.fullyStyledAss = fullyStyledAss;
    }

    @Override
    public String getLastError()
    {
        return null;
    }

    @Override
    public void setHardwareCodecEnabled(String codecName, boolean enabled)
    {

    }

    @Override
    public boolean getHardwareCodecEnabled(String codecName)
    {
        return false;
    }

    @Override
    public void setUserAgent(String userAgent)
    {

    }

    @Override
    public double getNetworkBufferTime()
    {
        return 0;
    }

    @Override
    public void setNetworkBufferTime(double bufferTimeSec)
    {

    }

    @Override
    public boolean isHardwareVideoDecodingAvailable()
    {
        return false;
    }

    @Override
    public String getFileHash()
    {
        return null;
    }

    @Override
    public int getMediaType()
    {
        return 0;
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    /**
     * Rebuilt on each call as HLS video tracks, then HLS audio tracks, then each subtitle source's
     * tracks in order. Absolute indexes in selectTrack and deselectTrack refer to this order. A
     * subtitle track whose JSON lacks a key is left out.
     */
    @Override
    public ArrayList<TrackInfo> getTrackInfo()
    {
        ArrayList<TrackInfo> infos = new ArrayList<>();

        if (hlsSession != null) {
            ArrayList<TrackInfo> target1 = hlsSession.getVideoTracks();
            ArrayList<TrackInfo> target2 = hlsSession.getAudioTracks();

            if (target1 != null) {
                infos.addAll(target1);
            }

            if (target2 != null) {
                infos.addAll(target2);
            }
        }

        for (Subtitle subtitle : subtitles) {
            int count = subtitle.getTrackCount();

            for (int i = 0; i < count; i++) {
                String trackInfo = subtitle.getTrack(i);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(trackInfo);

                    String name = jsonObject.getString("name");
                    String lang = jsonObject.getString("language");
                    String dataType = jsonObject.getString("dataType");
                    boolean selected = jsonObject.getBoolean("enabled");

                    HashMap<String, String> formatMap = new HashMap<String, String>();
                    formatMap.put("dataType", dataType);

                    TrackInfo info =
                            new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, formatMap,
                                    name, 0, lang, selected);
                    infos.add(info);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return infos;
    }

    @Override
    public List<Subtitle> getSubtitles() {
        // Returns a synchronized wrapper over the same list, so changes made through it reach
        // subtitles.
        return Collections.synchronizedList(subtitles);
    }

    /**
     * index is an absolute getTrackInfo position. Choosing a different video or audio track
     * records its per-type position and reloads the media, which rebuilds the HLS session with the
     * new defaults; choosing the current one does nothing. A subtitle is only activated on the
     * receiver, without a reload.
     */
    @Override
    public void selectTrack(int index) {
        if (!loaded) {
            return;
        }

        if (index < 0) {
            return;
        }

        ArrayList<TrackInfo> tracks = getTrackInfo();
        if (tracks == null) {
            return;
        }

        TrackInfo trackInfo = tracks.get(index);
        if (trackInfo == null) {
            return;
        }

        int mediaType = trackInfo.getTrackType();

        if (mediaType == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            int targetIndex = videoIndexOf(trackInfo);

            if (videoTrackIndex == targetIndex) {
                return;
            }

            videoTrackIndex = targetIndex;
        } else if (mediaType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            int targetIndex = audioIndexOf(trackInfo);

            if (audioTrackIndex == targetIndex) {
                return;
            }

            audioTrackIndex = targetIndex;
        } else if (mediaType == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
            // Subtitle ids accumulate here; selecting one does not deactivate the others.
            int selectedIndex = subtitleIndexOf(trackInfo);

            selectedTrackIds.put((long) selectedIndex, true);

            int base = 0;
            for (Subtitle subtitle : subtitles) {
                if (selectedIndex < base + subtitle.getTrackCount()) {
                    subtitle.selectTrack(selectedIndex - base);
                    break;
                }

                base += subtitle.getTrackCount();
            }

            if (remoteMediaClient != null) {
                long[] trackIds = getActiveTrackIds();
                if (trackIds != null) {
                    remoteMediaClient.setActiveMediaTracks(trackIds);
                }
            }

            if (this.subtitleSelectedListener != null)
                this.subtitleSelectedListener.onSubtitleTrackSelected(index, true);

            // 자막은 전환시킨 필요가 없다.
            return;
        } else {
            return;
        }

        // Reached only for a video or audio change. loadMedia clears loaded until the new load
        // completes, so further selections are ignored in the meantime.
        this.loadMedia();
    }

    /**
     * Converts a video-only index to an absolute getTrackInfo position the same way
     * selectAudioTrack does, but returns early before the load completes.
     */
    @Override
    public void selectVideoTrack(int index) {
        if (!loaded) {
            return;
        }

        ArrayList<TrackInfo> trackInfo = this.getTrackInfo();
        if (trackInfo != null) {
            int realindex = -1;
            int videoIndex = 0;
            for (TrackInfo track : trackInfo) {
                realindex++;

                if (track.getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    continue;
                }

                if (videoIndex++ == index) {
                    selectTrack(realindex);
                    break;
                }
            }
        }
    }

    @Override
    public int getCurrentVideoStreamIndex()
    {
        return 0;
    }

    @Override
    public int getCurrentAudioStreamIndex()
    {
        return 0;
    }

    /**
     * Handles the subtitle download notification. With a current session and a client the media is
     * loaded now; otherwise route selection is started and loading is left to onSessionStarted.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        String name = (String)((HashMap<String, Object>)data).get("notificationName");
        if (name.equalsIgnoreCase("onSubtitleDownloadComplete")) {
            castSession = sessionManager.getCurrentCastSession();
            if (castSession != null) {
                remoteMediaClient = castSession.getRemoteMediaClient();
            }

            if (remoteMediaClient != null) {
                loadMedia();
            } else {
                castRoute.selectRoute();
            }
        }
    }

    /**
     * Clears queued callbacks and nulls the handler under the instance lock first, so pending load
     * results and events are dropped. It then stops the HLS session, detaches both receiver
     * listeners, and forgets the client and the completion and error listeners. The receiver is
     * not sent a stop command.
     */
    @Override
    public void stop() {
        synchronized (this) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            handler = null;
        }

        if (castSession != null) {
            castSession = null;
        }

        if (hlsSession != null) {
            hlsSession.stop();
            hlsSession = null;
        }

        synchronized (this) {
            if (remoteMediaClient != null) {
                if (mediaClientListener != null) {
                    remoteMediaClient.removeListener(mediaClientListener);
                }

                if (progressListener != null) {
                    remoteMediaClient.removeProgressListener(progressListener);
                }

                mediaClientListener = null;
                progressListener = null;
                remoteMediaClient = null;
            }
        }
        completionListener = null;
        errorListener = null;
    }
}
