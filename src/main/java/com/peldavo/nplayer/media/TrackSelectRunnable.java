/*
 * Sends the player's sorted active subtitle ids to the receiver; LoadSuccessRunnable posts it
 * after the opened and prepared callbacks.
 */
package com.peldavo.nplayer.media;

class TrackSelectRunnable implements Runnable {

    final LoadSuccessRunnable success;

    TrackSelectRunnable(LoadSuccessRunnable success) {
        this.success = success;
    }

    @Override
    public void run() {
        long[] trackIds = success.player.getActiveTrackIds();
        if (trackIds != null) {
            success.player.remoteMediaClient.setActiveMediaTracks(trackIds);
        }
    }
}
