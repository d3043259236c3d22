/*
 * Runs FileDialog under Robolectric against a temporary folder and reads the list entries straight
 * from the adapter. The test checks that the list starts with "..", then shows folders with a
 * trailing slash, then files matching the "so;" filter. It then clicks into a folder and picks a
 * file. The chosen absolute path must reach the callback and the dialog must close.
 */
package com.peldavo.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.peldavo.nplayer.pro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFoldersThenMatchingFilesAndReturnsTheChosenPath() throws Exception {
        File root = tmp.newFolder("codecs");
        // The upper-case "b.SO" is expected in the list while "a.txt" is not, so the suffix filter
        // is checked against letter case.
        new File(root, "b.SO").createNewFile();
        new File(root, "a.txt").createNewFile();
        new File(root, "lib").mkdir();
        File chosen = new File(root, "lib/libffmpeg.so");
        chosen.createNewFile();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<String>();

        new FileDialog(activity, results::add, root.getPath(), "so;");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.file_dialog_list);
        // Position 0 is "..", position 1 the lib/ folder and position 2 the matching file, which
        // is why the next click uses index 1.
        assertEquals("[.., lib/, b.SO]", texts(list));

        list.performItemClick(null, 1, 1);  // into lib/
        assertEquals("[.., libffmpeg.so]", texts(list));
        list.performItemClick(null, 1, 1);
        // Only one result arrives: the file's absolute path, not the name shown in the list.
        assertEquals("[" + chosen.getAbsolutePath() + "]", results.toString());
        assertFalse(dialog.isShowing());
    }

    /**
     * Joins every adapter item with List.toString, so the entries compare as one bracketed string.
     */
    private static String texts(ListView list) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items.toString();
    }
}
