package com.peldavo.nplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.common.widget.swipe.OnStartDragListener;
import com.peldavo.common.widget.swipe.SwipeButtonHelper;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.browse.FileItem;

import java.util.List;

/**
 * The file list: rows (view type 0) or a grid of icons (view type 1) of NetListItemViews, with
 * swipe buttons per row, an edit mode in which rows may be dragged to reorder, and the loading
 * and progress indicators of INetListView.
 */
public class NetListView extends INetListView implements OnStartDragListener {
    public interface ItemClickListener {
        boolean onItemClick(View view, int position, long id);
    }

    /** Fills buttons with the swipe buttons of the row of viewHolder. */
    public interface UnderlayButtonListener {
        void onInstantiate(SwipeButtonHelper helper, RecyclerView.ViewHolder viewHolder, List<SwipeButtonHelper.UnderlayButton> buttons);
    }

    /** What an adapter does when its rows are dragged in edit mode. */
    public interface ItemMoveListener {
        void onDismiss2(int position);
        boolean onMove(int fromPosition, int toPosition);
        void onMoveEnded();
    }

    /** A row: a click on it reaches the list's ItemClickListener with its position. */
    public static class NetItemHolder extends RecyclerView.ViewHolder {
        private final NetListView listView;

        public NetItemHolder(NetListView listView, NetListItemView itemView) {
            super(itemView);
            this.listView = listView;
        }

        public void bind(FileItem item, final int position) {
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    listView.performItemClick(view, pos == RecyclerView.NO_POSITION ? position : pos);
                }
            });
        }
    }

    private ItemClickListener itemClickListener;
    private UnderlayButtonListener underlayButtonListener;
    private SwipeButtonHelper swipeHelper;
    private ItemTouchHelper reorderHelper;
    private int viewType = 0;
    private View contextMenuTarget;

    public NetListView(Context context) {
        super(context);
    }

    public NetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void performItemClick(View view, int position) {
        if (itemClickListener != null && isEnabled() && position != RecyclerView.NO_POSITION) {
            itemClickListener.onItemClick(view, position, position);
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnInstantiateUnderlayButtonListener(UnderlayButtonListener listener) {
        underlayButtonListener = listener;
        if (swipeHelper == null) {
            swipeHelper = new SwipeButtonHelper(getContext(), recyclerView) {
                @Override
                public void createButtons(SwipeButtonHelper helper, RecyclerView.ViewHolder viewHolder, List<UnderlayButton> buttons) {
                    if (underlayButtonListener != null) {
                        underlayButtonListener.onInstantiate(helper, viewHolder, buttons);
                    }
                }
            };
            swipeHelper.attachToRecyclerView();
        }
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * 0 shows rows, 1 a grid whose column count follows the grid icon size. The adapter is set
     * again so that every item view is made anew for the new type.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        int first = getFirstVisiblePosition();
        if (viewType == 1) {
            layoutManager = new GridLayoutManager(getContext(), getGridSpanCount());
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        if (first != RecyclerView.NO_POSITION) {
            layoutManager.scrollToPosition(first);
        }
    }

    /** Recounts the grid columns after the icon size or style changed. */
    public void refreshIconLayout() {
        if (viewType == 1 && layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getGridSpanCount());
        }
    }

    private int getGridSpanCount() {
        float density = getResources().getDisplayMetrics().density;
        int iconWidth = (int) (AppSettings.getGridIconSize(getContext()) / 100f * 170 * density);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, width / Math.max(1, iconWidth));
    }

    public RecyclerView.ViewHolder getViewHolder(int position) {
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    public void hideLoading() {
        finishRefresh();
        updateEmptyImage();
    }

    public void loadComplete() {
        hideLoading();
    }

    private void updateEmptyImage() {
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        emptyImage.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** The progress bar alone, for work that leaves the list usable (removal, download). */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /** In edit mode rows do not swipe and the list does not pull to refresh. */
    public void enterEditMode() {
        if (swipeHelper != null) {
            swipeHelper.detachFromRecyclerView();
        }
        swipeRefreshLayout.setEnabled(false);
    }

    public void disableEditMode() {
        if (reorderHelper != null) {
            reorderHelper.attachToRecyclerView(null);
            reorderHelper = null;
        }
        if (swipeHelper != null) {
            swipeHelper.attachToRecyclerView();
        }
        setPullToRefreshEnabled(true);
    }

    /** Closes a row whose swipe buttons are open. */
    public void clearSwipeState() {
        if (swipeHelper != null) {
            swipeHelper.detachFromRecyclerView();
            swipeHelper.attachToRecyclerView();
        }
    }

    /** Lets rows be dragged; the adapter, an ItemMoveListener, hears the moves. */
    public void enableReorder(final RecyclerView.Adapter adapter) {
        if (reorderHelper != null) {
            reorderHelper.attachToRecyclerView(null);
        }
        reorderHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                if (adapter instanceof ItemMoveListener) {
                    return ((ItemMoveListener) adapter).onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (adapter instanceof ItemMoveListener) {
                    ((ItemMoveListener) adapter).onDismiss2(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (adapter instanceof ItemMoveListener) {
                    ((ItemMoveListener) adapter).onMoveEnded();
                }
            }
        });
        reorderHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (reorderHelper != null) {
            reorderHelper.startDrag(viewHolder);
        }
    }

    /** The row whose context menu is shown stays marked (activated) until the menu closes. */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        clearContextMenuTarget();
        contextMenuTarget = originalView;
        contextMenuTarget.setActivated(true);
        return super.showContextMenuForChild(originalView);
    }

    public void clearContextMenuTarget() {
        if (contextMenuTarget != null) {
            contextMenuTarget.setActivated(false);
            contextMenuTarget = null;
        }
    }
}
