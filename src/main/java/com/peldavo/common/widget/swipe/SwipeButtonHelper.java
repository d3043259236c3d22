/*
 * A swipe-only ItemTouchHelper callback that keeps a swiped row resting open. getSwipeDirs asks
 * the subclass for a row's buttons and caches them by adapter position. onSwiped records the open
 * row in swipedPos. onChildDraw scales the row's travel down to the buttons' width, paints the
 * buttons and stores each one's hit rectangle, and the touch listener takes the next press while a
 * row is open. Nothing runs until attachToRecyclerView; detachFromRecyclerView closes the open row
 * before unhooking.
 */
package com.peldavo.common.widget.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row to the left uncovers the buttons createButtons gives for it (a row with none does
 * not swipe). The row stays open; while it is, a touch either presses one of its buttons, which
 * closes the row and reports the row's position to the button, or just closes the row.
 */
public abstract class SwipeButtonHelper extends ItemTouchHelper.SimpleCallback {
    public interface UnderlayClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private final Context context;
        private final String text;
        private final int imageResId;
        private final int color;
        private final UnderlayClickListener clickListener;
        private RectF clickRegion;

        public UnderlayButton(Context context, String text, int imageResId, int color, UnderlayClickListener clickListener) {
            this.context = context;
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
        }

        private void draw(Canvas c, RectF rect) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            c.drawRect(rect, paint);
            paint.setColor(context.getResources().getColor(R.color.swipe_button_text));
            paint.setTextSize(context.getResources().getDimension(R.dimen.swipe_button_text_size));
            paint.setTextAlign(Paint.Align.CENTER);
            Drawable icon = imageResId != 0 ? ContextCompat.getDrawable(context, imageResId) : null;
            // A negative intrinsic size, from a drawable that has none, counts as 0.
            int iconWidth = icon != null ? Math.max(icon.getIntrinsicWidth(), 0) : 0;
            int iconHeight = icon != null ? Math.max(icon.getIntrinsicHeight(), 0) : 0;
            float textHeight = text != null ? paint.descent() - paint.ascent() : 0;
            // Icon and text form one block centred vertically. With centre 100, icon 48 and text
            // height 30, the block starts at 61, the icon fills 61 to 109, and the text's top sits
            // at 109.
            float top = rect.centerY() - (iconHeight + textHeight) / 2;
            if (icon != null) {
                int left = (int) (rect.centerX() - iconWidth / 2f);
                icon.setBounds(left, (int) top, left + iconWidth, (int) top + iconHeight);
                icon.draw(c);
            }
            if (text != null) {
                c.drawText(text, rect.centerX(), top + iconHeight - paint.ascent(), paint);
            }
            // The last drawn rectangle is the hit area, in the RecyclerView's coordinates like the
            // touch events' x and y.
            clickRegion = rect;
        }

        private boolean contains(float x, float y) {
            return clickRegion != null && clickRegion.contains(x, y);
        }
    }

    private final RecyclerView recyclerView;
    private final ItemTouchHelper itemTouchHelper;
    private final int buttonWidth;
    /** buttons made for the rows swiped in the current gesture or shown open, by position */
    private final SparseArray<List<UnderlayButton>> buttonsByPosition = new SparseArray<List<UnderlayButton>>();
    private int swipedPos = -1;
    private UnderlayButton pressedButton;
    private boolean attached;

    public SwipeButtonHelper(Context context, RecyclerView recyclerView) {
        // No drag directions; swipe only to the left.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        itemTouchHelper = new ItemTouchHelper(this);
        buttonWidth = context.getResources().getDimensionPixelSize(R.dimen.swipe_button_width);
    }

    /**
     * Adds to buttons the buttons of the row of viewHolder; the first one is put rightmost.
     */
    public abstract void createButtons(SwipeButtonHelper helper, RecyclerView.ViewHolder viewHolder, List<UnderlayButton> buttons);

    public void attachToRecyclerView() {
        if (attached) return;
        attached = true;
        // added before the ItemTouchHelper's own listener, so an open row's touches come here first
        recyclerView.addOnItemTouchListener(touchListener);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void detachFromRecyclerView() {
        // Closes an open row before unhooking, so that row is rebound into place.
        closeSwipedItem();
        attached = false;
        itemTouchHelper.attachToRecyclerView(null);
        recyclerView.removeOnItemTouchListener(touchListener);
    }

    private List<UnderlayButton> getButtons(RecyclerView.ViewHolder viewHolder) {
        // Buttons are made once per position and reused until the cache is cleared; a holder
        // without an adapter position gets null, which is never cached.
        int pos = viewHolder.getAdapterPosition();
        List<UnderlayButton> buttons = buttonsByPosition.get(pos);
        if (buttons == null && pos != RecyclerView.NO_POSITION) {
            buttons = new ArrayList<UnderlayButton>();
            createButtons(this, viewHolder, buttons);
            buttonsByPosition.put(pos, buttons);
        }
        return buttons;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        List<UnderlayButton> buttons = getButtons(viewHolder);
        // Returning 0 keeps ItemTouchHelper from starting a swipe on a row without buttons.
        return buttons == null || buttons.isEmpty() ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The row is kept open rather than removed: only its position is recorded, and the adapter
        // is not told.
        swipedPos = viewHolder.getAdapterPosition();
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // While a row is open, its buttons must stay cached for findButton; otherwise they are
        // dropped so the next gesture builds them anew.
        if (swipedPos == -1) {
            buttonsByPosition.clear();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        List<UnderlayButton> buttons = buttonsByPosition.get(viewHolder.getAdapterPosition());
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0 && buttons != null && !buttons.isEmpty()) {
            View itemView = viewHolder.itemView;
            // a full swipe opens the row just as wide as its buttons
            dX = dX * buttons.size() * buttonWidth / itemView.getWidth();
            float width = -dX / buttons.size();
            float right = itemView.getRight();
            for (UnderlayButton button : buttons) {
                button.draw(c, new RectF(right - width, itemView.getTop(), right, itemView.getBottom()));
                right -= width;
            }
        }
        // The scaled dX goes on to the default drawing, so the row itself moves only as far as its
        // buttons reach.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private UnderlayButton findButton(float x, float y) {
        List<UnderlayButton> buttons = buttonsByPosition.get(swipedPos);
        if (buttons != null) {
            for (UnderlayButton button : buttons) {
                if (button.contains(x, y)) return button;
            }
        }
        return null;
    }

    /** Rebinding the open row puts it back in place. */
    private void closeSwipedItem() {
        if (swipedPos == -1) return;
        // swipedPos is cleared before notifying, so the row counts as closed even when its
        // position is past the adapter's end and nothing is rebound.
        int pos = swipedPos;
        swipedPos = -1;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && pos < adapter.getItemCount()) {
            adapter.notifyItemChanged(pos);
        }
    }

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (swipedPos == -1 && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // a new gesture makes the buttons of the rows it swipes afresh
                buttonsByPosition.clear();
            }
            // With a row open, every DOWN is taken here, so neither ItemTouchHelper nor the rows
            // see that gesture; its later events come to onTouchEvent.
            if (swipedPos == -1 || e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            pressedButton = findButton(e.getX(), e.getY());
            // A press outside the buttons only closes the row; the gesture is still consumed.
            if (pressedButton == null) {
                closeSwipedItem();
            }
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            int action = e.getActionMasked();
            // The press counts as a click only if it lifts inside the same button it went down on.
            if (action == MotionEvent.ACTION_UP && pressedButton != null && pressedButton.contains(e.getX(), e.getY())) {
                UnderlayButton button = pressedButton;
                // The position is saved first because closeSwipedItem resets swipedPos to -1.
                int pos = swipedPos;
                closeSwipedItem();
                button.clickListener.onClick(pos);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pressedButton = null;
            }
        }
    };
}
