/*
 * Closes the playlist loading dialog that ShowLoadingRunnable opened, unless the activity is gone
 * or finishing; a null dialog is skipped.
 */
package com.peldavo.nplayer.fragments;

class DismissLoadingRunnable implements Runnable {
    final PlaylistBuildListener listener;

    DismissLoadingRunnable(PlaylistBuildListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null && !listener.fragment.getFragmentActivity().isFinishing()) {
            if (listener.progressDialog != null) listener.progressDialog.dismiss();
        }
    }
}
