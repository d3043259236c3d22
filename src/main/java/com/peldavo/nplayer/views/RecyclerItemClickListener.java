/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. The constructor builds
 * a GestureDetector whose single-tap-up returns true and whose long press looks up the row itself.
 * onInterceptTouchEvent feeds each event that lands on a row to that detector; when the detector
 * reports a tap, it resolves the adapter position and calls onItemClick. Both paths skip the
 * callback when the row has no adapter position.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    /**
     * Callbacks receive the row view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private ItemClickListener itemListener;
    GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        itemListener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // Returning true makes the detector's onTouchEvent report true for the up event of
                // a tap, which is what onInterceptTouchEvent treats as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // The row is looked up again at the press point. As on the click path, its
                // position is checked against NO_POSITION here.
                View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (child != null && itemListener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        itemListener.onItemLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // The detector only sees events that land on a row while a listener is set, because the &&
        // short-circuits before onTouchEvent; events over empty space never reach it.
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (child != null && itemListener != null && gestureDetector.onTouchEvent(event)) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                itemListener.onItemClick(child, position);
            }
            // The event is consumed even when the position is NO_POSITION, so the RecyclerView
            // does not handle that tap further.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
