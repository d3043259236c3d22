/*
 * Builds a SortPopupView for a folder whose FileConfig carries its own sort values and checks
 * which boxes start ticked. It then changes the choices and presses OK to capture what the
 * listener is given.
 */
package com.peldavo.nplayer.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sort popup starts from the folder's own sort over the global one and reports the choice. */
@RunWith(RobolectricTestRunner.class)
public class SortPopupViewTest {
    @Test
    public void folderSortOverridesTheDefaultAndOkReportsFieldDirectionAndFoldersFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The global sort is set to 0, unlike the folder's values, so the ticked boxes below can
        // only come from the folder.
        AppSettings.setSort(activity, 0);
        FileConfig folder = new FileConfig("file:///m");
        folder.setSortOption(2);
        folder.setSort(1);

        SortPopupView popup = new SortPopupView(activity, activity.getWindow().getDecorView(), folder);
        CheckBox size = popup.getContentView().findViewById(R.id.check_size);
        CheckBox asc = popup.getContentView().findViewById(R.id.check_asc);
        // With folder sort option 2 and sort 1, the size box starts ticked and the ascending box
        // clear.
        assertTrue(size.isChecked());
        assertFalse(asc.isChecked());
        assertFalse(((CheckBox) popup.getContentView().findViewById(R.id.check_name)).isChecked());

        // An array lets the anonymous listener store its results, since a captured local must be
        // effectively final.
        final int[] chosen = new int[3];
        popup.setOnSortListener(new SortPopupView.SortListener() {
            @Override
            public void onSortChanged(int sort, int sortOption, boolean keepFoldersOnTop) {
                chosen[0] = sort;
                chosen[1] = sortOption;
                chosen[2] = keepFoldersOnTop ? 1 : 0;
            }
        });
        popup.getContentView().findViewById(R.id.check_date).performClick();
        asc.setChecked(true);
        ((CheckBox) popup.getContentView().findViewById(R.id.check_keep_folders_on_top)).setChecked(false);
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        // Clicking date cleared size, so the field boxes act as one choice. OK then reports sort
        // 1, option 0 and folders-on-top as 0.
        assertFalse(size.isChecked());
        assertArrayEquals(new int[] {1, 0, 0}, chosen);
    }
}
