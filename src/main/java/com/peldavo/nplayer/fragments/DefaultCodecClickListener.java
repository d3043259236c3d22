/*
 * Neutral button of the codec dialog. It clears the saved codec path by storing null, refreshes
 * the preference summary, and shows an alert whose button restarts the app through
 * DefaultCodecRestartListener.
 */
package com.peldavo.nplayer.fragments;

import android.content.DialogInterface;

import androidx.preference.Preference;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

class DefaultCodecClickListener implements DialogInterface.OnClickListener {

    final CodecPreferenceClickListener owner;
    final Preference preference;

    DefaultCodecClickListener(CodecPreferenceClickListener owner, Preference preference) {
        this.owner = owner;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // After this, CodecPreferenceClickListener sees no saved path and opens the file dialog
        // directly on the next click.
        AppSettings2.setCodecPath(owner.fragment.getFragmentActivity(), null);
        owner.fragment.updatePreferenceSummary(preference, preference.getKey());
        Util.showAlert(owner.fragment.getFragmentActivity(), owner.fragment.getString(R.string.restart_to_set_the_codec),
                new DefaultCodecRestartListener(DefaultCodecClickListener.this));
    }
}
