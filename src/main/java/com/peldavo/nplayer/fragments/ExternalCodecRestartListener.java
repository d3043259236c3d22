/*
 * Confirms the restart after an external codec file is picked. The fragment is three owners up
 * (file listener, pick listener, preference listener); the app is exited through ExitActivity, the
 * activity finished, and Util.doRestart called.
 */
package com.peldavo.nplayer.fragments;

import android.content.DialogInterface;
import android.os.Build;

import com.peldavo.nplayer.activities.ExitActivity;
import com.peldavo.nplayer.utils.Util;

class ExternalCodecRestartListener implements DialogInterface.OnClickListener {

    final ExternalCodecFileListener owner;

    ExternalCodecRestartListener(ExternalCodecFileListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ExitActivity.exitApplication(owner.owner.owner.fragment.getFragmentActivity());

        // Only API 21 and later have finishAndRemoveTask.
        if(Build.VERSION.SDK_INT >= 21)
            owner.owner.owner.fragment.getFragmentActivity().finishAndRemoveTask();
        else
            owner.owner.owner.fragment.getFragmentActivity().finish();


        Util.doRestart(owner.owner.owner.fragment.getFragmentActivity());
    }
}
