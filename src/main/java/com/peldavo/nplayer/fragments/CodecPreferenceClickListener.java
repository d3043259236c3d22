/*
 * Opens the codec choice for the codec preference. When a codec path is already saved, a
 * non-cancelable dialog offers three buttons: use the default codec (DefaultCodecClickListener),
 * pick another external file (ExternalCodecPickClickListener), or cancel with no effect. When no
 * path is saved, it goes straight to a file dialog at the public Downloads folder, and the result
 * goes to CodecFileChosenListener.
 */
package com.peldavo.nplayer.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.preference.Preference;

import com.peldavo.common.widget.FileDialog;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;

class CodecPreferenceClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    CodecPreferenceClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        String default_codec_path = AppSettings2.getCodecPath(fragment.getFragmentActivity());
        // Null and empty both count as no saved codec, so an empty stored path opens the file
        // dialog directly.
        if(default_codec_path != null && default_codec_path.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getFragmentActivity());
            builder.setMessage(fragment.getString(R.string.do_you_want_to_select_an_external_codec));
            builder.setTitle(fragment.getFragmentActivity().getString(R.string.app_name));
            builder.setCancelable(false);
            builder.setNeutralButton(fragment.getString(R.string.use_default_codec), new DefaultCodecClickListener(this, preference));
            builder.setPositiveButton(fragment.getFragmentActivity().getString(R.string.ok), new ExternalCodecPickClickListener(this, preference));
            builder.setNegativeButton(fragment.getFragmentActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
        else{
            new FileDialog(fragment.getFragmentActivity(), new CodecFileChosenListener(CodecPreferenceClickListener.this, preference),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), "so;");
        }

        // Returning true marks the click as consumed.
        return true;
    }
}
