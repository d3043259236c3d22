package com.peldavo.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A stack of pages: only the top page is shown. Every push and pop reports the new top page and its
 * position (0 for the root page) to the listener, so a title bar can show or hide its back button.
 */
public class NavigationLayout extends FrameLayout {
    public interface OnLayoutChangedListener {
        void onLayoutChanged(NavigationLayout navigationLayout, int position, View view);
    }

    public static class Page {
        private final View view;

        Page(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    private final ArrayList<Page> pages = new ArrayList<Page>();
    private OnLayoutChangedListener layoutChangedListener;

    public NavigationLayout(Context context) {
        super(context);
    }

    public NavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        layoutChangedListener = listener;
    }

    public Page createPage(Context context, int layoutRes) {
        return new Page(LayoutInflater.from(context).inflate(layoutRes, this, false));
    }

    public void pushPage(Page page) {
        if (!pages.isEmpty()) {
            pages.get(pages.size() - 1).getView().setVisibility(View.GONE);
        }
        pages.add(page);
        addView(page.getView());
        notifyLayoutChanged();
    }

    /**
     * Removes the top page and shows the one below. The root page stays.
     */
    public void popPage() {
        if (pages.size() <= 1) return;
        Page page = pages.remove(pages.size() - 1);
        removeView(page.getView());
        pages.get(pages.size() - 1).getView().setVisibility(View.VISIBLE);
        notifyLayoutChanged();
    }

    private void notifyLayoutChanged() {
        if (layoutChangedListener != null) {
            layoutChangedListener.onLayoutChanged(this, pages.size() - 1, pages.get(pages.size() - 1).getView());
        }
    }
}
