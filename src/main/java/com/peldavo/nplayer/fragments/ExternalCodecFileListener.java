/*
 * Handles the codec file picked after choosing an external codec in the codec dialog. It copies
 * the file to "libffmpeg_tmp.so" in the app's files directory and passes that copy's path to
 * Utility. It then saves the originally picked path in settings, refreshes the summary, shows the
 * restart alert, and deletes the copy.
 */
package com.peldavo.nplayer.fragments;

import androidx.preference.Preference;

import com.peldavo.common.widget.FileDialog;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.media.Utility;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.IOException;

class ExternalCodecFileListener implements FileDialog.Result {

    final ExternalCodecPickClickListener owner;

    ExternalCodecFileListener(ExternalCodecPickClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onChooseFile(String d) {
        String fullPath = d;
        String tmp_codec_file_path = String.format("%s/%s", owner.owner.fragment.getContext().getFilesDir().getPath(), "libffmpeg_tmp.so");

        // Copy the chosen codec to a temporary file in the app's files directory.
        File codecLibFile = new File(tmp_codec_file_path);
        try {
            // A failed copy is only printed; the method carries on with the same steps.
            FileUtils.copyFile(new File(fullPath), codecLibFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Utility.setCodecLibraryPath(tmp_codec_file_path);
        Utility.setCodecLibraryPath(null);

        // The saved setting is the picked path d, not the temporary copy, which is removed below.
        AppSettings2.setCodecPath(owner.owner.fragment.getFragmentActivity(), d);
        owner.owner.fragment.updatePreferenceSummary(owner.preference, owner.preference.getKey());
        Util.showAlert(owner.owner.fragment.getFragmentActivity(), owner.owner.fragment.getString(R.string.restart_to_set_the_codec),
                new ExternalCodecRestartListener(ExternalCodecFileListener.this));


        if(codecLibFile.exists()){
            codecLibFile.delete();
        }
    }
}
