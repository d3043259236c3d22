/*
 * Forwards each ItemTouchHelper hook. Vertical drags go through onMove to listener.onItemMove, and
 * sideways swipes go through onSwiped to listener.onItemDismiss. A TouchStateHolder hears when a
 * drag or swipe starts and when clearView ends it. onChildDraw fills the strip a swiped row has
 * left bare before the default drawing moves the row.
 */
package com.peldavo.common.widget.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.nplayer.pro.R;

/**
 * ItemTouchHelper callback for a list whose rows are reordered by dragging up and down and deleted
 * by swiping sideways. Moves and deletions go to the ItemActionListener (the adapter); a holder
 * that is a TouchStateHolder hears when its row is picked up and let go. The part a swiped row
 * uncovers is painted in the delete colour.
 */
public class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    private final ItemActionListener listener;
    private final Paint deletePaint = new Paint();

    public SwipeDeleteCallback(Context context, ItemActionListener listener) {
        this.listener = listener;
        deletePaint.setColor(context.getResources().getColor(R.color.swipe_delete_background));
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every row may be dragged up or down and swiped either way; START and END follow the
        // layout direction.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types never trade places.
        if (source.getItemViewType() != target.getItemViewType()) return false;
        // The listener's answer decides whether ItemTouchHelper treats the row as moved.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder with the idle state; instanceof is false for null,
        // and the end of a gesture is left to clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof TouchStateHolder) {
            ((TouchStateHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof TouchStateHolder) {
            ((TouchStateHolder) viewHolder).onItemClear();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View itemView = viewHolder.itemView;
            if (dX > 0) {
                c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom(), deletePaint);
            } else {
                // dX is negative here: with dX -120 the strip runs from right - 120 to right,
                // while with dX 120 above it runs from left to left + 120.
                c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), deletePaint);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
