/*
 * Shows this view as the content of a focusable PopupWindow over the anchor's window, and lets a
 * drag move that window. showAt makes a new window each time and keeps it in popupWindow until
 * that window's dismiss callback clears it. offsetX and offsetY hold the window's current offsets,
 * and onTouchEvent adds the finger's travel to them. show and close are other names for showAt and
 * dismiss.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.peldavo.nplayer.pro.R;

/**
 * Panel shown in its own popup window over an anchor view. Dragging the panel where no child takes
 * the touch moves the window. Subclasses inflate their content into this view in init().
 */
public class DragPopupView extends FrameLayout {
    private PopupWindow popupWindow;
    private PopupWindow.OnDismissListener dismissListener;
    private int offsetX;
    private int offsetY;
    private int dragStartX;
    private int dragStartY;
    private float dragStartRawX;
    private float dragStartRawY;

    public DragPopupView(Context context) {
        super(context);
    }

    protected void init() {
        setBackgroundColor(getResources().getColor(R.color.drag_popup_background));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void showAt(View anchor) {
        showAt(anchor, -1, -1);
    }

    /**
     * x, y: the window's top-left corner in the anchor's window; -1, -1 centres it there.
     */
    public void showAt(View anchor, int x, int y) {
        // Closes any window still shown first; its dismiss callback clears popupWindow and also
        // fires dismissListener for that old window.
        dismiss();
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background lets a tap outside or Back dismiss the window
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Cleared here, not in dismiss(), so a window closed by a tap outside or by Back
                // also stops the dragging in onTouchEvent and leaves the view free to be shown
                // again.
                popupWindow = null;
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        int gravity = Gravity.CENTER;
        offsetX = 0;
        offsetY = 0;
        // Both coordinates must be non-negative to place the corner; any negative one centres the
        // window, e.g. (100, -1) is centred.
        if (x >= 0 && y >= 0) {
            gravity = Gravity.LEFT | Gravity.TOP;
            offsetX = x;
            offsetY = y;
        }
        popupWindow.showAtLocation(anchor, gravity, offsetX, offsetY);
    }

    public void show(View anchor, int x, int y) {
        showAt(anchor, x, y);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void close() {
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popupWindow == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so they don't shift as the window moves under
                // the finger.
                dragStartX = offsetX;
                dragStartY = offsetY;
                dragStartRawX = event.getRawX();
                dragStartRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: down at raw (200, 300) with offsets (50, 60), then a move to (230,
                // 280), gives offsets (80, 40); -1, -1 keeps the window's size.
                offsetX = dragStartX + (int) (event.getRawX() - dragStartRawX);
                offsetY = dragStartY + (int) (event.getRawY() - dragStartRawY);
                popupWindow.update(offsetX, offsetY, -1, -1);
                break;
        }
        // Consumes every event while shown, so a DOWN taken here brings the MOVEs that follow.
        return true;
    }
}
