/*
 * Positive button of the codec dialog. It opens a file dialog at the public Downloads folder with
 * the filter argument "so;", and the chosen file goes to ExternalCodecFileListener.
 */
package com.peldavo.nplayer.fragments;

import android.content.DialogInterface;
import android.os.Environment;

import androidx.preference.Preference;

import com.peldavo.common.widget.FileDialog;

class ExternalCodecPickClickListener implements DialogInterface.OnClickListener {

    final CodecPreferenceClickListener owner;
    final Preference preference;

    ExternalCodecPickClickListener(CodecPreferenceClickListener owner, Preference preference) {
        this.owner = owner;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Creating the FileDialog is the whole action; the instance is not kept here.
        new FileDialog(owner.fragment.getFragmentActivity(), new ExternalCodecFileListener(ExternalCodecPickClickListener.this),
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), "so;");

    }
}
