/*
 * Reports the wrapped load's status code to the player's error listener; LoadSuccessRunnable posts
 * it when the HLS session has no video tracks.
 */
package com.peldavo.nplayer.media;

class ErrorRunnable implements Runnable {

    final LoadSuccessRunnable success;

    ErrorRunnable(LoadSuccessRunnable success) {
        this.success = success;
    }

    @Override
    public void run() {
        if (success.player.errorListener != null) {
            success.player.errorListener.onError(success.player, success.status.getStatusCode(), 0);
        }
    }
}
