/*
 * Runs when the codec restart alert is confirmed. It reaches the settings fragment through the
 * two-level owner chain, calls ExitActivity.exitApplication, finishes the hosting activity, then
 * asks Util.doRestart to start it again.
 */
package com.peldavo.nplayer.fragments;

import android.content.DialogInterface;
import android.os.Build;

import com.peldavo.nplayer.activities.ExitActivity;
import com.peldavo.nplayer.utils.Util;

class CodecFileRestartListener implements DialogInterface.OnClickListener {

    final CodecFileChosenListener owner;

    CodecFileRestartListener(CodecFileChosenListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ExitActivity.exitApplication(owner.owner.fragment.getFragmentActivity());

        // finishAndRemoveTask exists only from API 21 and also drops the task from recents; older
        // versions fall back to a plain finish.
        if(Build.VERSION.SDK_INT >= 21)
            owner.owner.fragment.getFragmentActivity().finishAndRemoveTask();
        else
            owner.owner.fragment.getFragmentActivity().finish();


        Util.doRestart(owner.owner.fragment.getFragmentActivity());
    }
}
