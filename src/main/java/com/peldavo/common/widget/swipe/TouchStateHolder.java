package com.peldavo.common.widget.swipe;

/**
 * A view holder told by SwipeDeleteCallback when its row is picked up and when it is let go.
 */
public interface TouchStateHolder {
    void onItemSelected();

    void onItemClear();
}
