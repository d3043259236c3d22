/*
 * Edit text for a URL with one right-hand icon that is either a clear button or a refresh button.
 * It registers itself as its own touch, focus and text listener and keeps the caller's touch and
 * focus listeners in fields, passing events on to them. While the field is focused, the clear icon
 * shows whenever there is text. When focus leaves, the refresh icon shows if refresh mode is on,
 * and otherwise no icon shows. A tap on the icon area either clears the text or calls the refresh
 * listener.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;

public class URLEditText extends AppCompatEditText implements TextWatcher, View.OnTouchListener,
        View.OnFocusChangeListener {
    public final String tag = ClearEditText.class.getName();

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Refresh mode, set by setUseRefreshIcon.
     */
    private boolean useRefreshIcon = false;
    private Drawable clearIcon;
    private Drawable refreshIcon;
    /**
     * The caller's listeners; the overridden setters below store them here so this view stays the
     * real listener.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusListener;
    private RefreshListener refreshListener;


    public URLEditText(Context context) {
        super(context);
        initIcons();
    }

    public URLEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initIcons();
    }

    public URLEditText(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
        initIcons();
    }

    private void initIcons() {
        clearIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.webclear_normal));
        // setTint after setTintList replaces the hint-color tint with a fixed dark gray.
        DrawableCompat.setTintList(clearIcon, getHintTextColors());
        DrawableCompat.setTint(clearIcon, Color.DKGRAY);
        // Bounds are needed because setCompoundDrawables uses them as the icon size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth() + 0, clearIcon.getIntrinsicHeight() + 0);

        refreshIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.webrefresh_normal));
        DrawableCompat.setTintList(refreshIcon, getHintTextColors());
        DrawableCompat.setTint(refreshIcon, Color.DKGRAY);
        refreshIcon.setBounds(0, 0, refreshIcon.getIntrinsicWidth() + 0, refreshIcon.getIntrinsicHeight() + 0);


        setClearIconVisible(false);
        setRefreshIconVisible(false);
        // super is called because this class overrides these setters to store the caller's
        // listeners instead.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    public void setUseRefreshIcon(boolean refreshing) {
        useRefreshIcon = refreshing;
    }

    @Override
    public void afterTextChanged(Editable arg0) {}

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Logger.logError(tag, "onFocusChange : " + hasFocus);

        if (hasFocus) {
            setRefreshIconVisible(false);
            // Gaining focus shows the clear icon only when there is text.
            setClearIconVisible(getText().length() > 0);
        } else {
            if (useRefreshIcon) {
                setRefreshIconVisible(true);
            } else {
                setClearIconVisible(false);
            }
        }
        if (focusListener != null)
            focusListener.onFocusChange(view, hasFocus);
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text set while the field is unfocused does not change the icon, so the refresh icon
        // stays while the field is not being edited.
        if (isFocused()) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int x = (int) event.getX();
        // The hit zone is an icon-wide strip at the right edge, inside the padding. Example: width
        // 500, right padding 20, icon 40 gives x above 440. Down and move events there are
        // consumed too, so only the up event acts.
        if (clearIcon.isVisible() && x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                // null resolves to the String overload below, which hides both icons after
                // clearing the text.
                setText(null);
            }
            return true;
        } else if (useRefreshIcon && refreshIcon.isVisible() && x > getWidth() - getPaddingRight() - refreshIcon.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (refreshListener != null)
                    refreshListener.onRefresh();
            }
            return true;
        }

        // Touches outside the icon go to the caller's listener; without one, the event is left to
        // the default handling.
        if (touchListener != null) {
            return touchListener.onTouch(view, event);
        }

        return false;
    }

    /**
     * Only one right-hand drawable is set, so showing one icon replaces the other, and hiding sets
     * no drawable at all.
     */
    public void setClearIconVisible(boolean visible) {
        clearIcon.setVisible(visible, false);
        setCompoundDrawables(null, null, visible ? clearIcon : null, null);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        focusListener = l;
    }

    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    public void setRefreshIconVisible(boolean visible) {
        refreshIcon.setVisible(visible, false);
        // Marking clear invisible stops onTouch from treating the icon area as a clear button.
        if (visible)
            clearIcon.setVisible(false, false);
        setCompoundDrawables(null, null, visible ? refreshIcon : null, null);
    }

    /**
     * Unlike focus changes, a non-empty value shows the refresh icon even when refresh mode is
     * off; an empty or null value hides both icons.
     */
    public void setText(String textString) {
        super.setText(textString);

        boolean visible = true;
        if (textString == null || textString.length() <= 0) {
            visible = false;
            setClearIconVisible(false);
        }

        setRefreshIconVisible(visible);
    }
}
