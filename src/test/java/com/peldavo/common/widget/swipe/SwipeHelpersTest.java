/*
 * Drives the RecyclerView swipe helpers on a five-row list, 100 px per row, shown in an 800 x 600
 * activity. The Holder and Adapter inner classes write each touch-state, move and dismiss callback
 * into the calls list. The first test calls SwipeDeleteCallback's methods directly in drag, move,
 * clear and swipe order. The second test makes SwipeButtonHelper draw a full left swipe of row 2,
 * then taps where its buttons are drawn, and checks which button's listener gets the row position.
 */
package com.peldavo.common.widget.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeHelpersTest {
    private final List<String> calls = new ArrayList<String>();

    /**
     * Records the touch-state callbacks the swipe helpers make on a selected or released row.
     */
    class Holder extends RecyclerView.ViewHolder implements TouchStateHolder {
        Holder(View v) { super(v); }
        public void onItemSelected() { calls.add("selected"); }
        public void onItemClear() { calls.add("clear"); }
    }

    class Adapter extends RecyclerView.Adapter<Holder> implements ItemActionListener {
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            TextView v = new TextView(parent.getContext());
            // A fixed height of 100 px keeps every row at a known place, so a row's middle is its
            // top plus 50.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new Holder(v);
        }
        public void onBindViewHolder(Holder holder, int position) { }
        public int getItemCount() { return 5; }
        /**
         * Records removals and moves as text, and onItemMove returns true, so a move is always
         * accepted.
         */
        public void onItemDismiss(int position) { calls.add("dismiss " + position); }
        public boolean onItemMove(int from, int to) { calls.add("move " + from + ">" + to); return true; }
    }

    private RecyclerView showList(Activity activity) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new Adapter());
        activity.setContentView(rv, new ViewGroup.LayoutParams(800, 600));
        // The list is laid out only after the main looper runs; without this,
        // findViewHolderForAdapterPosition would find no holders.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    @Test
    public void deleteCallbackReportsSwipeAndMoveAndTouchState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = showList(activity);
        SwipeDeleteCallback callback = new SwipeDeleteCallback(activity, (Adapter) rv.getAdapter());
        RecyclerView.ViewHolder second = rv.findViewHolderForAdapterPosition(1);

        callback.onSelectedChanged(second, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(rv, second, rv.findViewHolderForAdapterPosition(3));
        callback.clearView(rv, second);
        callback.onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);

        // The expected order is selected, move, clear, dismiss, matching the order the callback
        // methods were called above.
        assertEquals("[selected, move 1>3, clear, dismiss 2]", calls.toString());
    }

    @Test
    public void tappingARevealedButtonReportsItsRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = showList(activity);
        SwipeButtonHelper helper = new SwipeButtonHelper(activity, rv) {
            @Override
            public void createButtons(SwipeButtonHelper h, RecyclerView.ViewHolder vh, List<UnderlayButton> buttons) {
                // Row 0 adds no buttons, so the helper reports no swipe directions for it, as the
                // assertion below expects.
                if (vh.getAdapterPosition() == 0) return;  // this row offers nothing
                buttons.add(new UnderlayButton(activity, "Delete", 0, 0xffff0000, pos -> calls.add("delete " + pos)));
                buttons.add(new UnderlayButton(activity, "More", 0, 0xff888888, pos -> calls.add("more " + pos)));
            }
        };
        helper.attachToRecyclerView();
        assertEquals(0, helper.getSwipeDirs(rv, rv.findViewHolderForAdapterPosition(0)));

        // a full swipe of row 2 to the left, as ItemTouchHelper draws and reports it
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(2);
        assertTrue(helper.getSwipeDirs(rv, row) != 0);
        // dX of -800 is the full list width, a complete swipe to the left, drawn as
        // ItemTouchHelper's swipe phase.
        helper.onChildDraw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)), rv, row,
                -800, 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        helper.onSwiped(row, ItemTouchHelper.LEFT);

        // "Delete" is rightmost, "More" left of it
        int buttonWidth = activity.getResources().getDimensionPixelSize(com.peldavo.nplayer.pro.R.dimen.swipe_button_width);
        // With Delete in the rightmost buttonWidth and More in the slot to its left, x = 800 - 1.5
        // * buttonWidth is the middle of More; y is the middle of the 100 px row.
        tap(rv, 800 - buttonWidth * 3 / 2, row.itemView.getTop() + 50);
        assertEquals("[more 2]", calls.toString());
    }

    /**
     * Sends a down and an up 50 ms apart at the same point to the RecyclerView, so the helper's
     * touch handling sees a tap rather than a drag.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
