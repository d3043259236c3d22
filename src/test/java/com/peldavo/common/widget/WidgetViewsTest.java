/*
 * Runs several custom widgets in a Robolectric activity and checks what each reports to its
 * listener, collecting the reports in the calls list. The NavigationLayout test pushes two pages
 * and pops twice. The DragPopupView test shows and closes a panel. The TVColorPickerView test uses
 * a non-touch activity so that focus lands on a swatch. The NTextView test checks that the touch
 * listener's answer becomes the dispatch result.
 */
package com.peldavo.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity and an
     * empty calls list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void navigationReportsTheTopPageAndKeepsTheRoot() {
        NavigationLayout nav = new NavigationLayout(activity);
        // Records each report as "position:tag", with the tag naming which page's view is on top.
        nav.setOnLayoutChangedListener((n, position, view) -> calls.add(position + ":" + view.getTag()));
        for (String name : new String[]{"main", "stereo"}) {
            NavigationLayout.Page page = nav.createPage(activity, com.peldavo.nplayer.pro.R.layout.file_dialog);
            page.getView().setTag(name);
            nav.pushPage(page);
        }
        nav.popPage();
        nav.popPage();
        // Only three reports are expected: the two pushes and the first pop. The second pop
        // reports nothing and leaves the root page in place, visible.
        assertEquals("[0:main, 1:stereo, 0:main]", calls.toString());
        assertEquals(1, nav.getChildCount());
        assertEquals(View.VISIBLE, nav.getChildAt(0).getVisibility());
    }

    @Test
    public void dragPopupClosesAndTellsItsListener() {
        DragPopupView panel = new DragPopupView(activity);
        panel.setOnDismissListener(() -> calls.add("dismissed"));
        panel.showAt(activity.getWindow().getDecorView());
        // Idling the main looper runs the queued work that attaches the panel to the window, and
        // in the close step below, detaches it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.isAttachedToWindow());

        panel.close();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel.isAttachedToWindow());
        assertEquals("[dismissed]", calls.toString());
    }

    @Test
    public void colorPickerStartsOnTheCurrentColourAndReportsThePressedOne() {
        // Outside touch mode, views can take focus without a touch, so the picker can focus its
        // current colour when it is laid out.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);  // a TV has no touch mode
        Activity tv = Robolectric.buildActivity(Activity.class).setup().get();
        TVColorPickerView picker = new TVColorPickerView(tv, Color.RED);
        tv.setContentView(picker);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        picker.setOnColorChangedListener(color -> calls.add(Integer.toHexString(color)));
        View focused = picker.findFocus();
        assertEquals(Color.RED, ((ColorDrawable) focused.getBackground()).getColor());

        focused.performClick();
        // Clicking the focused swatch reports Color.RED, whose hex form is ffff0000.
        assertEquals("[ffff0000]", calls.toString());
    }

    @Test
    public void textViewTouchesGoToTheParentWhenTheListenerDeclines() {
        NTextView text = new NTextView(activity);
        final boolean[] take = {false};
        text.setOnDispathTouchEventListener(ev -> take[0]);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The same ACTION_DOWN event is dispatched twice; the result follows whatever the listener
        // returns each time.
        assertFalse(text.dispatchTouchEvent(down));
        take[0] = true;
        assertTrue(text.dispatchTouchEvent(down));
    }
}
