/*
 * Handles the OK button of the cellular-data warning by recording the user's consent on the player
 * activity and resuming the paused video view.
 */
package com.peldavo.nplayer.activities;

import android.content.DialogInterface;

class ContinuePlayListener implements DialogInterface.OnClickListener {
    final MediaInfoListener mediaInfoListener;

    ContinuePlayListener(MediaInfoListener mediaInfoListener) {
        this.mediaInfoListener = mediaInfoListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before start() so that a later playback-started event does not raise the warning
        // again.
        mediaInfoListener.playerActivity.cellularConfirmed = true;

        mediaInfoListener.playerActivity.videoView.start();
    }
}
