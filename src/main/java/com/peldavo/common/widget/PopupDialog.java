package com.peldavo.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.peldavo.nplayer.pro.R;

/**
 * Dialog-like popup: a title bar (title on the left, optional buttons on the right) over a content
 * view inflated from the layout the subclass names. The title bar shows once a title is set.
 */
public class PopupDialog extends Dialog {
    private final View anchorView;
    private final View titleBar;
    private final TextView titleText;
    private final ViewGroup rightButtonLayout;
    private final View contentView;

    /**
     * anchorView is the view the popup is opened from; the popup is no wider than its window.
     */
    public PopupDialog(Context context, View anchorView, int layoutRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.anchorView = anchorView;

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.popup_dialog, null);
        titleBar = rootView.findViewById(R.id.popup_dialog_title_bar);
        titleText = rootView.findViewById(R.id.popup_dialog_title);
        rightButtonLayout = rootView.findViewById(R.id.popup_dialog_right_buttons);
        ViewGroup contentLayout = rootView.findViewById(R.id.popup_dialog_content);
        contentView = inflater.inflate(layoutRes, contentLayout, false);
        contentLayout.addView(contentView);
        setContentView(rootView);
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
        titleBar.setVisibility(View.VISIBLE);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }

    public void setTitleBarColor(int color) {
        titleBar.setBackgroundColor(color);
    }

    /**
     * Puts a view (a button, a progress spinner) at the right end of the title bar.
     */
    public void addRightButton(View view) {
        rightButtonLayout.addView(view);
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.popup_dialog_width);
        View anchorRoot = anchorView != null ? anchorView.getRootView() : null;
        if (anchorRoot != null && anchorRoot.getWidth() > 0) {
            width = Math.min(width, anchorRoot.getWidth());
        }
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.show();
    }
}
