package com.peldavo.common.widget.swipe;

/**
 * Adapter side of SwipeDeleteCallback: a row swiped away, or a row dragged over another.
 */
public interface ItemActionListener {
    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
