/*
 * Shows a wait dialog while the font cache updates and stores it on the shared MediaInfoListener,
 * which dismisses and clears it when the update ends.
 */
package com.peldavo.nplayer.activities;

import android.app.ProgressDialog;

import com.peldavo.nplayer.pro.R;

class FontCacheDialogTask implements Runnable {
    final MediaInfoListener mediaInfoListener;

    FontCacheDialogTask(MediaInfoListener mediaInfoListener) {
        this.mediaInfoListener = mediaInfoListener;
    }

    @Override
    public void run() {
        mediaInfoListener.progressDialog = ProgressDialog.show(mediaInfoListener.playerActivity, "",
                mediaInfoListener.playerActivity.getString(R.string.please_wait_font_cache_update));
        // The user cannot dismiss it, so it stays up until the finish event arrives.
        mediaInfoListener.progressDialog.setCancelable(false);
    }
}
