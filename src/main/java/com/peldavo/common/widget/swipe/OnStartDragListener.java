package com.peldavo.common.widget.swipe;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asked to start dragging a row, for instance when its drag handle is pressed.
 */
public interface OnStartDragListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
