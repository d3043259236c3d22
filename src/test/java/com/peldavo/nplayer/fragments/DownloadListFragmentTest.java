/*
 * Checks the download tab of MainActivity: rows built from download records in the shared
 * DatabaseController, deleting one row, and a list whose view is destroyed and made again still
 * following the bound DownloadService. Each test writes its records first and then calls
 * openDownloadTab, which creates the service, registers its binder for bindService and builds the
 * activity on that tab. tearDown destroys that service and closes the database. info() is
 * package-visible, so BrowserFragmentTest reads download rows the same way.
 */
package com.peldavo.nplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.nplayer.DownloadService;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaItem;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.views.DownloadItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The download tab over a bound DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListFragmentTest {
    /**
     * Created in openDownloadTab and destroyed in tearDown.
     */
    private ServiceController<DownloadService> service;

    @After
    public void tearDown() {
        service.destroy();
        DatabaseController.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** The main screen on the Download tab, its list bound to a running download service. */
    private MainActivity openDownloadTab() {
        service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(MainActivity.TAB_DOWNLOAD);
        // Runs the tab switch and the list's posted work before the caller looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String info(RecyclerView list, int row) {
        // Reads a child of the laid-out list, so the row index counts on-screen children from the
        // top, not adapter positions.
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_download_info)).getText().toString();
    }

    @Test
    public void listShowsFailedAndFinishedDownloadsAndDeletesOne() {
        DatabaseController db = DatabaseController.getInstance(RuntimeEnvironment.getApplication());
        // The last argument, 2048, is the size shown back as "2 KB" below.
        db.insertDownload("http://h/done.mp4", "/sd/done.mp4.a.TMP", "/sd/done.mp4", 2048);
        db.insertDownload("http://h/gone.mp4", "/sd/gone.mp4.b.TMP", "/sd/gone.mp4", 0);
        // get(0) and get(1) follow the order getDownloadInfos returns, which the test takes to be
        // insertion order.
        MediaItem done = db.getDownloadInfos().get(0);
        done.setOrder(2);
        db.updateDownloadInfo(done);
        MediaItem gone = db.getDownloadInfos().get(1);
        // gone gets order 3, state 404 and tag "Not Found", which the list shows as "Download
        // failed (404 Not Found)".
        gone.setOrder(3);
        gone.setState(404);
        gone.setTag("Not Found");
        db.updateDownloadInfo(gone);

        MainActivity activity = openDownloadTab();

        RecyclerView list = activity.findViewById(R.id.download_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        // The failed download is on top even though it was inserted second.
        assertEquals("Download failed (404 Not Found)", info(list, 0));
        assertEquals("Download complete (2 KB)", info(list, 1));

        list.getChildAt(0).findViewById(R.id.btn_download_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this dialog the negative button confirms the delete: afterwards one row and one
        // record remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again so that the list applies the adapter's removal to its children.
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getChildCount());
        assertEquals(1, db.getDownloadInfos().size());
    }

    @Test
    public void aRecreatedListStillFollowsTheService() {
        DatabaseController db = DatabaseController.getInstance(RuntimeEnvironment.getApplication());
        db.insertDownload("http://h/done.mp4", "/sd/done.mp4.a.TMP", "/sd/done.mp4", 2048);
        MediaItem done = db.getDownloadInfos().get(0);
        done.setOrder(2);
        db.updateDownloadInfo(done);
        MainActivity activity = openDownloadTab();

        // the view is destroyed and made again, as when the fragment comes back from the stack
        FragmentManager manager = activity.getSupportFragmentManager();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DownloadListFragment) {
                // commitNow makes the detach and the attach happen at once, one after the other,
                // destroying the fragment's view and building a new one.
                manager.beginTransaction().detach(fragment).commitNow();
                manager.beginTransaction().attach(fragment).commitNow();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.download_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getChildCount());

        // After the service starts its downloads the rebuilt list shows no rows, so the new view
        // got the service's change.
        service.get().startDownloads();
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1000, 2000);
        assertEquals(0, list.getChildCount());
    }
}
