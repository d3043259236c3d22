/*
 * Adds picture-in-picture and popup handoff to the player activity. finishPlayback runs only once
 * media is open. On Android M and later it first requires overlay permission and otherwise asks
 * for it. With permission it either enters picture-in-picture with previous, play/pause and next
 * actions, or hands playback to a popup by returning a result intent and finishing. Each media
 * info event rebuilds the picture-in-picture actions so the play/pause icon follows playback
 * state. The stopped flag, kept between onStart and onStop, lets leaving picture-in-picture while
 * stopped close the player.
 */
package com.peldavo.nplayer.activities;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.PlayerService;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.PendingIntents;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;

public class NPlayerActivity extends PlayerActivity {
    public static final String TAG = NPlayerActivity.class.getSimpleName();

    // Set while the activity is stopped
    protected boolean stopped = false;

    /**
     * Returns null below Android O or without a service; otherwise every action broadcasts a
     * "notification" intent whose "state" extra tells the receiver which control was pressed.
     */
    private ArrayList<RemoteAction> buildPipActions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(playerService == null)
                return null;

            int maxPIPActionCount = getMaxNumPictureInPictureActions();

            Logger.logError(TAG, "getMaxNumPictureInPictureActions " + maxPIPActionCount);

            // This is the PendingIntent that is called when the remote action is activated.
            Intent intentPrev = new Intent("notification");
            intentPrev.putExtra("state", 3);

            Intent intentNext = new Intent("notification");
            intentNext.putExtra("state", 2);

            Intent intentTogglePause = new Intent("notification");
            intentTogglePause.putExtra("state", 0);

            // The request code equals the state value, so the three pending intents stay distinct;
            // intents that differ only in extras would otherwise match and replace one another.
            PendingIntent pendingIntentPrev = PendingIntents.getBroadcastPendingIntent(
                    NPlayerActivity.this, 3, intentPrev);
            PendingIntent pendingIntentNext = PendingIntents.getBroadcastPendingIntent(
                    NPlayerActivity.this, 2, intentNext);
            PendingIntent pendingIntentTogglePause = PendingIntents.getBroadcastPendingIntent(
                    NPlayerActivity.this, 0, intentTogglePause);

            ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();

            // With fewer than three action slots only play/pause is offered; e.g. a limit of 2
            // yields one action, and a limit of 3 yields previous, toggle and next.
            if(maxPIPActionCount < 3) {
                // The icon shows what pressing it will do: pause while playing, play otherwise.
                if(playerService.isPlaying()) {
                    actions.add(new RemoteAction(Icon.createWithResource(NPlayerActivity.this, R.drawable.pause),
                            getString(R.string.pause),
                            getString(R.string.pause),
                            pendingIntentTogglePause));
                } else {
                    actions.add(new RemoteAction(Icon.createWithResource(NPlayerActivity.this, R.drawable.play_btn),
                            getString(R.string.play),
                            getString(R.string.play),
                            pendingIntentTogglePause));
                }
            } else {
                actions.add(new RemoteAction(Icon.createWithResource(NPlayerActivity.this, R.drawable.jump_left),
                        getString(R.string.previous_track),
                        getString(R.string.previous_track),
                        pendingIntentPrev));

                if(playerService.isPlaying()) {
                    actions.add(new RemoteAction(Icon.createWithResource(NPlayerActivity.this, R.drawable.pause),
                            getString(R.string.pause),
                            getString(R.string.pause),
                            pendingIntentTogglePause));
                } else {
                    actions.add(new RemoteAction(Icon.createWithResource(NPlayerActivity.this, R.drawable.play_btn),
                            getString(R.string.play),
                            getString(R.string.play),
                            pendingIntentTogglePause));
                }

                actions.add(new RemoteAction(Icon.createWithResource(NPlayerActivity.this, R.drawable.jump_right),
                        getString(R.string.next_track),
                        getString(R.string.next_track),
                        pendingIntentNext));
            }

            return actions;
        }

        return null;
    }

    /**
     * Only refreshes the actions while already in picture-in-picture and with a service to read
     * the play state from.
     */
    private void updatePipParams() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isInPictureInPictureMode()) {
                return;
            }

            if(playerService == null)
                return;

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setActions(buildPipActions());
            setPictureInPictureParams(builder.build());
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.logError(TAG, "pro PlayerActivity");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Passes the mode to the video view's multi-window layout; a null view is ignored in both
        // branches.
        if(isInPictureInPictureMode) {
            if(videoView == null)
                return;
            videoView.setMultiWindowMode(true);
        } else {
            if(videoView == null)
                return;
            videoView.setMultiWindowMode(false);
        }
    }

    @Override
    public void onPictureInPictureModeChanged (boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // The controller is hidden in the small window; leaving picture-in-picture while the
        // activity is stopped closes the player instead of restoring it.
        if (isInPictureInPictureMode) {
            controller.hide();
        } else {
            if(stopped) {
                closePlayer();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logError(TAG, "onStart");
        stopped = false;
    }

    @Override
    public void onStop() {
        Logger.logError(TAG, "onStop");
        // Set before super.onStop so the flag is already true for anything the superclass
        // triggers.
        stopped = true;

        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.logError(TAG, "onUserLeaveHint");
    }

    @Override
    public void onMediaInfo(MediaPlayer mp, int what, int arg2) {
        super.onMediaInfo(mp, what, arg2);
        // Runs after the superclass has handled the event, so the rebuilt actions reflect the
        // state that follows it.
        updatePipParams();
    }

    @Override
    protected void finishPlayback() {
        // Both checks must pass: a service exists and its open state equals the media-opened code.
        if(playerService == null)
            return;
        // Only continue once the media is opened
        if (playerService.getOpenState() != 268435458)
            return;


        // On Android M and later, overlay permission is needed before either route runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean wasPlaying = playerService.isPlaying();

            boolean showPopupMode = false;

            // Without permission, playback pauses only if it was playing, so Cancel can restore
            // exactly that state.
            if (Settings.canDrawOverlays(NPlayerActivity.this)) {
                showPopupMode = true;
            } else {
                if(wasPlaying == true)
                    playerService.pause();
            }

            if(showPopupMode == false) {
                // OK opens the overlay permission screen for this package; either way the method
                // returns without entering picture-in-picture or the popup.
                Util.showAlert(NPlayerActivity.this, getString(R.string.app_name),
                        getString(R.string.allow_display_over_other_apps), getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, PlayerActivity.REQ_CODE_OVERLAY_PERMISSION);
                            }
                        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(wasPlaying == true && playerService != null) {
                                    playerService.start();
                                }
                            }
                        });

                return;
            }
        }

        // Picture-in-picture is chosen when the device is not a TV, system popup play is on, the
        // media is not audio with the mini audio player enabled, and the OS is O or later;
        // otherwise the popup route below runs.
        if(Util.is_gtv_device_type_tv(NPlayerActivity.this) == false
                && AppSettings.isSystemPopupPlay(NPlayerActivity.this) && (playerService.getMediaType() != 2 || !AppSettings.isStartMiniAudioPlayer(NPlayerActivity.this))
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setActions(buildPipActions());
            enterPictureInPictureMode(builder.build());

            return;
        }
        if(playerService == null)
            return;
        if (playerService.getOpenState() != 268435458)
            return;

        // Marks that a popup handoff was requested before the activity finishes.
        popupRequested = true;

        // The popup goes on from the player's state (position, play/pause), read before the pause.
        Bundle popupBundle = AppSettings2.createPopupPlayBundle(this, videoView, videoView.getMediaPlayerPlayList(), folderPath, null);
        // The bundle is built before this pause, so it records the position and play state as they
        // were.
        videoView.pause();
        // The listener is cleared so the service stops calling back into this activity after it
        // finishes.
        playerService.setListener(null);

        // The result intent carries the task id, media type and popup bundle, plus the playlist
        // position when a playlist exists.
        Intent intent = new Intent();
        intent.putExtra("TaskId", getTaskId());
        intent.putExtra("mediaType", playerService.getMediaType());
        intent.putExtra("popupPlayInfoBundle", popupBundle);

        // Audio keeps the service started
        if(playerService.getMediaType() == 2) {
            // Starting the service keeps it running after this activity finishes.
            Intent i = new Intent(NPlayerActivity.this, PlayerService.class);
            startService(i);
        }

        MediaPlayerPlayList mediaPlayList = playerService.getMediaPlayerPlayList();

        // Without a playlist the url, index, file name and folder extras are left out of the
        // result.
        if(mediaPlayList != null) {
            intent.putExtra("url", playerService.getUrl());
            intent.putExtra("currentFileIndex", mediaPlayList.getCurrentIndex());
            intent.putExtra("currentFileName", mediaPlayList.getCurrentItem().getFileName());
            intent.putExtra("folder_path", folderPath);
        }

        // The fixed result code 8194 and these extras go back to the caller before the activity
        // finishes.
        setResult(8194, intent);

        finish();
        // Zero animations make the switch to the popup show no transition.
        overridePendingTransition(0, 0);
    }

}
