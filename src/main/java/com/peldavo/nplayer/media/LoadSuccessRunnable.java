/*
 * Runs on the player's handler after a successful receiver load. An HLS session without video
 * tracks is turned into an error through ErrorRunnable. Otherwise the opened and prepared
 * callbacks fire and TrackSelectRunnable is posted.
 */
package com.peldavo.nplayer.media;

import com.google.android.gms.common.api.Status;

class LoadSuccessRunnable implements Runnable {

    final CastMediaPlayer player;
    final Status status;

    LoadSuccessRunnable(CastMediaPlayer player, Status status) {
        this.player = player;
        this.status = status;
    }

    @Override
    public void run() {
        // When hlsSession is null this check is skipped, so plain proxied playback always proceeds
        // to the opened event.
        if (player.hlsSession != null &&
                (player.hlsSession.getVideoTracks() == null ||
                player.hlsSession.getVideoTracks().size() == 0)) {

            synchronized (player) {
                if (player.handler != null) {
                    player.handler.post(new ErrorRunnable(this));
                }
            }

            return;
        }

        if (player.infoListener != null)
            player.infoListener.onInfo(player, MediaPlayer.INFO_OPENED, 0);

        int state = player.remoteMediaClient.getPlayerState();

        if (player.preparedListener != null)
            player.preparedListener.onPrepared(player);

        // Posted under the player lock, so nothing is queued once stop has cleared the handler.
        synchronized (player) {
            if (player.handler != null) {
                player.handler.post(new TrackSelectRunnable(this));
            }
        }
    }
}
