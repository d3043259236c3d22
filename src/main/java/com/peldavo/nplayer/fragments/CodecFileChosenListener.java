/*
 * Handles the file picked in the codec file dialog when no codec path was saved yet. It passes the
 * path to Utility, saves it as the codec path, refreshes the preference summary, and shows an
 * alert whose button restarts the app through CodecFileRestartListener.
 */
package com.peldavo.nplayer.fragments;

import androidx.preference.Preference;

import com.peldavo.common.widget.FileDialog;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.media.Utility;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

class CodecFileChosenListener implements FileDialog.Result {

    final CodecPreferenceClickListener owner;
    final Preference preference;

    CodecFileChosenListener(CodecPreferenceClickListener owner, Preference preference) {
        this.owner = owner;
        this.preference = preference;
    }

    @Override
    public void onChooseFile(String d) {
        Utility.setCodecLibraryPath(d);
        Utility.setCodecLibraryPath(null);

        // The summary is refreshed from the preference's own key right after the path is stored.
        AppSettings2.setCodecPath(owner.fragment.getFragmentActivity(), d);
        owner.fragment.updatePreferenceSummary(preference, preference.getKey());
        Util.showAlert(owner.fragment.getFragmentActivity(), owner.fragment.getString(R.string.restart_to_set_the_codec),
                new CodecFileRestartListener(CodecFileChosenListener.this));
    }

}
