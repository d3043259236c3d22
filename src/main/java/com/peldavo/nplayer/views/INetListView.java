/*
 * A reusable list panel that inflates a layout holding a swipe-to-refresh wrapper, a RecyclerView
 * with a vertical LinearLayoutManager, an empty-folder image and a progress bar. Callers supply
 * content through setAdapter, and a pull gesture is forwarded to the registered RefreshListener.
 * Loading state is driven by showLoading or startLoading, then ended by finishRefresh or
 * stopLoading. While loading, the panel and the swipe gesture are disabled and an item-touch
 * interceptor swallows every touch on the list. Scroll position can be saved with
 * getFirstVisiblePosition and getFirstItemOffsetTop, then restored with setSelectionFromTop.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.peldavo.nplayer.pro.R;

public abstract class INetListView extends LinearLayout {
    public final String tag = "NetListView";
    private static int sInstanceCount = 0;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;
    protected ScrollChangeListener scrollChangeListener;
    protected ImageView emptyImage;
    protected int sort;

    /**
     * Non-null only while a loading state is active, so repeated startLoading calls attach the
     * interceptor just once.
     */
    private RecyclerViewDisabler touchDisabler;
    private RefreshListener refreshListener;
    /**
     * Asks the RecyclerView to report itself to its parents as a candidate for focus.
     */
    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            recyclerView.focusableViewAvailable(recyclerView);
        }
    };

    /**
     * Remembered so stopLoading knows whether to re-enable the swipe gesture, because startLoading
     * always disables it.
     */
    private boolean pullToRefreshEnabled = true;

    public INetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public INetListView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Runs from both constructors, so every field below is set before any public method can be
     * called.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_view, this);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_icon_color);

        // Set up the recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recyler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Handle empty folder image
        emptyImage = (ImageView)findViewById(R.id.image_folder_empty);
        emptyImage.setVisibility(View.GONE);

        // Set progressbar
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Setup the refresh listener
        setupRefreshListener();
    }

    private void setupRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull made before a listener is registered is ignored, and the swipe spinner
                // stays visible until finishRefresh clears it.
                if (refreshListener != null) {
                    refreshListener.onRefresh(swipeRefreshLayout);
                }
            }
        });
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }
    public interface RefreshListener {
        public void onRefresh(View view);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    public interface ScrollChangeListener {
    }

    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        // Intentionally does nothing
    }

    /**
     * Applies at once and is applied again by every later stopLoading.
     */
    public void setPullToRefreshEnabled(boolean enabled) {
        this.pullToRefreshEnabled = enabled;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    public void showLoading()
    {
        // We want to start the progressbar
        // This should not be done if the user is doing a pull to refresh operation
        if (swipeRefreshLayout.isRefreshing() == false) {
            startLoading();
        }

        // The empty image is hidden in both cases, whether or not the progress bar was started.
        emptyImage.setVisibility(View.GONE);
    }

    /**
     * Clears both indicators, the swipe spinner here and the progress bar through stopLoading, so
     * it ends either a pull or a showLoading call.
     */
    public void finishRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        recyclerView.setEnabled(true);
        recyclerView.setClickable(true);

        stopLoading();
    }

    public void startLoading() {
        // Disable all touch interaction
        setEnabled(false);
        swipeRefreshLayout.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);

        recyclerView.setEnabled(false);

        // Intercept all touch events on the recyclerView while loading
        if (null == touchDisabler) {
            touchDisabler = new RecyclerViewDisabler();
            recyclerView.addOnItemTouchListener(touchDisabler);
        }
    }

    /**
     * Without a prior startLoading this only re-enables the views, since there is no interceptor
     * for the null check to remove.
     */
    public void stopLoading() {
        // enable touch interaction again
        setEnabled(true);

        recyclerView.setEnabled(true);

        progressBar.setVisibility(View.GONE);

        if (pullToRefreshEnabled) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        // enable interaction again
        if (null != touchDisabler) {
            recyclerView.removeOnItemTouchListener(touchDisabler);
            touchDisabler = null;
        }
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.Adapter getRecyclerAdapter() {
        return adapter;
    }

    public int getSort() {
        return sort;
    }

    public int getFirstVisiblePosition() {
        // The cast holds because initViews installs a LinearLayoutManager and nothing here
        // replaces it.
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Gives the pixel top of the first visible child, which is negative when that child is partly
     * scrolled off. It returns 0 for an empty list or an unlaid child. Example: item 5 scrolled 30
     * px above the top gives pos 5 and offset -30, and setSelectionFromTop(5, -30) puts it back in
     * that place.
     */
    public int getFirstItemOffsetTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return 0;
        }
        View view = layoutManager.findViewByPosition(pos);
        int offset = view != null ? view.getTop() : 0;
        return offset;
    }
    public void setSelectionFromTop(int position, int offset) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, offset);

        Log.i(tag, "setSelectionFromTop : " + position + " " + offset);
    }

    /**
     * onInterceptTouchEvent returns true for every event, so RecyclerView sends each one to
     * onTouchEvent here, which ignores it. Items and scrolling get no input while this is
     * attached.
     */
    public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener {

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
        {
            Log.i(tag, "RecyclerViewDisabler onRequestDisallowInterceptTouchEvent : " + disallowIntercept);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView paramRecyclerView, MotionEvent paramMotionEvent)
        {
            Log.i(tag, "RecyclerViewDisabler onInterceptTouchEvent");
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView paramRecyclerView, MotionEvent paramMotionEvent)
        {
            Log.i(tag, "RecyclerViewDisabler onTouchEvent");
        }
    }
}
