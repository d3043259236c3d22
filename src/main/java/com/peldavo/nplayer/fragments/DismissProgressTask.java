/*
 * Runs on the fragment handler when playlist enumeration tears down, and dismisses that listener's
 * progress dialog only while the activity exists, is not finishing and a dialog was created.
 */
package com.peldavo.nplayer.fragments;

class DismissProgressTask implements Runnable {
    final PlaylistLoadListener listener;

    DismissProgressTask(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getFragmentActivity() != null
                && listener.fragment.getFragmentActivity().isFinishing() == false
                && listener.progressDialog != null)
            listener.progressDialog.dismiss();
    }
}
