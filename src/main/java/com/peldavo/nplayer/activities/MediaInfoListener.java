/*
 * Reacts to player info events for the player activity. It first forwards each event to the bound
 * service, then switches on the event code to manage the screen-on flag, wake and wifi locks,
 * audio focus and the progress timer. It also saves changed rate, audio delay, boost and subtitle
 * delay into the current playback record, and updates HDMI passthrough settings. For network media
 * on cellular it can pause playback and ask for consent; ContinuePlayListener resumes it. The font
 * cache dialog is shared with FontCacheDialogTask through progressDialog, and onInfo returns false
 * for every event.
 */
package com.peldavo.nplayer.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;

class MediaInfoListener implements MediaPlayer.OnInfoListener {
    final PlayerActivity playerActivity;
    /**
     * Written by FontCacheDialogTask when its delayed run fires; null whenever no font cache
     * dialog is showing.
     */
    ProgressDialog progressDialog;
    /**
     * One instance is kept so that removeCallbacks can cancel exactly the runnable that was
     * posted.
     */
    private Runnable fontCacheDialogTask;

    MediaInfoListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;

        fontCacheDialogTask = new FontCacheDialogTask(this);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Forwarding happens before the switch, so the service sees every event, including one
        // that returns early from the cellular check.
        if (playerActivity.playerService != null && playerActivity.serviceBound) {
            playerActivity.playerService.handlePlayerEvent(mp, what, extra);
        }

        PlaybackConfig playbackConfig;

        switch (what) {
            // media opened
            case 268435458: {
                playerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // For audio (type 2) with screen auto-lock enabled, the flag that was just added
                // is cleared again, so the screen may turn off.
                if (mp.getMediaType() == 2 && AppSettings.isAudioScreenAutoLock(playerActivity)) {
                    playerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                break;
            }

            // playback started
            case 268435473: {
                if (playerActivity.cpuWakeLock != null) {
                    playerActivity.cpuWakeLock.acquire();
                }

                if(playerActivity.url.startsWith("file://") == false) {
                    if (playerActivity.wifiLock != null) {
                        playerActivity.wifiLock.acquire();
                    }

                    // All four must hold: on cellular, not yet confirmed, cellular data use turned
                    // off in settings, and the video actually playing.
                    if (Util.isCellular(playerActivity) &&
                        playerActivity.cellularConfirmed == false &&
                            com.peldavo.nplayer.data.AppSettings
                            .getInstance(playerActivity).isUsingDataCellular() == false &&
                        playerActivity.videoView.isPlaying() == true) {
                        playerActivity.videoView.pause();
                        Util.showAlert(playerActivity, playerActivity.getString(R.string.app_name),
                            playerActivity.getString(R.string.the_cellular_data_charged_may_apply_continue_playing),
                                playerActivity.getString(R.string.ok), new ContinuePlayListener(this),
                                playerActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        // Returns before audio focus, the progress timer and the screen-on flag
                        // are set up; pressing Cancel leaves the video paused.
                        return false;
                    }
                }
                playerActivity.requestAudioFocus(playerActivity);

                playerActivity.startProgressTimer();

                playerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (mp.getMediaType() == 2 && AppSettings.isAudioScreenAutoLock(playerActivity)) {
                    playerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            }

            // playback paused
            case 268435474: {
                // isHeld is checked so release is only called on a lock that was acquired earlier.
                if (playerActivity.wifiLock != null && playerActivity.wifiLock.isHeld()) {
                    playerActivity.wifiLock.release();
                }

                if (playerActivity.cpuWakeLock != null && playerActivity.cpuWakeLock.isHeld()) {
                    playerActivity.cpuWakeLock.release();
                }

                playerActivity.releaseAudioFocus(playerActivity);
                playerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }

            // playback stopped
            case 268435475: {
                playerActivity.stopProgressTimer();

                playerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playerActivity.setHeadphoneXEnabled(false);

                if (playerActivity.videoView != null) {
                    playerActivity.videoView.releaseSettingViews();
                }
                break;
            }

            // playback rate changed
            case 268435488: {
                // The rate text shows only on a real change, e.g. cached 1.0 and event 1.5 shows
                // it and caches 1.5, and a repeated 1.5 event shows nothing.
                if (playerActivity.playbackRate != mp.getPlaybackRate()) {
                    playerActivity.videoView.showPlaybackRateText(mp.getPlaybackRate());
                }

                playerActivity.playbackRate = mp.getPlaybackRate();

                // currentRecord may return null, in which case nothing is saved to a record.
                playbackConfig = playerActivity.currentRecord();

                if (playbackConfig != null) {
                    playbackConfig.setPlaybackRate(mp.getPlaybackRate());
                    playerActivity.saveRecord(playbackConfig);
                }

                // Type 1 writes the video rate setting and type 2 the audio one, each only when
                // its save option is on.
                if(mp.getMediaType() == 1) {
                    if (SettingManager.getSaveVideoPlaybackRate(playerActivity)) {
                        SettingManager.setSaveVideoPlaybackRateValue(playerActivity, playerActivity.playbackRate);
                    }
                }
                else if(mp.getMediaType() == 2) {
                    if (SettingManager.getSaveAudioPlaybackRate(playerActivity)) {
                        SettingManager.setSaveAudioPlaybackRateValue(playerActivity, playerActivity.playbackRate);
                    }
                }

                break;
            }

            // audio delay changed
            case 268435489: {
                playbackConfig = playerActivity.currentRecord();

                if (playbackConfig != null) {
                    // Saved when the record already has the key or the value differs from the app
                    // default, e.g. with default 0, a delay of 0 on a record without the key is
                    // not stored, 200 is stored, and a later 0 is stored because the key now
                    // exists.
                    if (playbackConfig.hasKey("audioDelayTime") || AppSettings.getAudioDelayTime(playerActivity) != mp.getAudioDelayTime()) {
                        playbackConfig.setAudioDelayTime(mp.getAudioDelayTime());
                        playerActivity.saveRecord(playbackConfig);
                    }
                }

                break;
            }

            // audio boost changed
            case 268435490: {
                playbackConfig = playerActivity.currentRecord();

                if (playbackConfig != null) {
                    // The comparison is against the activity's audioBoost field, not against the
                    // value already in the record.
                    if (playerActivity.audioBoost != mp.getAudioBoost()) {
                        playbackConfig.setAudioBoost(mp.getAudioBoost());
                        playerActivity.saveRecord(playbackConfig);
                    }
                }

                break;
            }

            // subtitle delay changed
            case 536870913: {
                playbackConfig = playerActivity.currentRecord();

                if (playbackConfig != null) {
                    // Subtitle delay is saved on every event whenever a record exists, with no
                    // change check.
                    playbackConfig.setSubtitleDelayTime(mp.getSubtitleDelay());
                    playerActivity.saveRecord(playbackConfig);
                }

                break;
            }

            // HDMI audio passthrough state; extra == 1 means enabled
            case 536870928: {
                // Passthrough settings are only touched when the HDMI switch is set or the device
                // is a TV.
                if (Util.isHdmiSwitchSet() == false && Util.is_gtv_device_type_tv(playerActivity) == false) {
                    break;
                }

                ArrayList<TrackInfo> trackInfoArrayList = mp.getTrackInfo();
                if (trackInfoArrayList != null) {
                    Iterator<TrackInfo> iterator = trackInfoArrayList.iterator();

                    while (iterator.hasNext()) {
                        TrackInfo trackInfo = iterator.next();
                        String codecName = trackInfo.getName();

                        // Tracks with no name or that are disabled are skipped.
                        if (codecName == null || !trackInfo.isEnabled()) {
                            continue;
                        }

                        // Each enabled matching track writes the same value, extra == 1, so AC3
                        // and EAC3 tracks share the Dolby setting.
                        if (codecName.equalsIgnoreCase("AC3") || codecName.equalsIgnoreCase("EAC3")) {
                            SettingManager.setDolbyPassthroughHDMIEnable(playerActivity, extra == 1);
                        }
                        else if(codecName.equalsIgnoreCase("DTS")) {
                            SettingManager.setDTSPassthroughHDMIEnable(playerActivity, extra == 1);
                        }
                    }
                }

                break;
            }

            // font cache update; extra == 1 means started, otherwise finished
            case 536870944: {
                if (extra == 1) {
                    // The 500 ms delay means the dialog appears only if the update lasts longer;
                    // an update that finishes sooner is cancelled by removeCallbacks below.
                    playerActivity.handler.postDelayed(fontCacheDialogTask, 500);
                } else {
                    playerActivity.handler.removeCallbacks(fontCacheDialogTask);

                    // A dialog exists only if the posted task already ran, so the null check
                    // covers updates that ended within the delay.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                break;
            }
        }
        // Every event, including codes not handled above, returns false.
        return false;
    }
}
