/*
 * Small controller for the popup player: a play/pause button that toggles the player, and close
 * and full-size buttons that report to the menu click listener. Calls for features this controller
 * lacks, such as the time display, seeking, locking and A-B repeat, are accepted and ignored. The
 * only state kept is the player, the listeners and the play button.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.peldavo.nplayer.pro.R;

/**
 * The popup player's controls: play/pause in the middle, and the full-size and close buttons,
 * which go to the menu click listener.
 */
public class PopupMediaController extends IMediaController {
    private MediaPlayerControl player;
    private View.OnClickListener onMenuClickListener;
    private OnCloseListener onCloseListener;
    private OnLockListener onLockListener;
    private final ImageButton playButton;

    public PopupMediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.popup_media_controller, this, true);
        // Both buttons report to the menu listener first. The close button then also fires the
        // close listener, so a caller with both listeners set gets two callbacks for one close.
        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMenuClickListener != null)
                    onMenuClickListener.onClick(v);
                if (v.getId() == R.id.btn_close && onCloseListener != null)
                    onCloseListener.onClose();
            }
        };
        findViewById(R.id.btn_close).setOnClickListener(menuClick);
        findViewById(R.id.btn_fullsize).setOnClickListener(menuClick);
        playButton = (ImageButton) findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null)
                    return;
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                updateControlls();
            }
        });
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        // Does not refresh the icon; it catches up on the next show, info event or click.
        this.player = player;
    }

    @Override
    public void setABRepeatControl(ABRepeatControl control) {
    }

    @Override
    public void setHardwareDecoderControl(HardwareDecoderControl control) {
    }

    @Override
    public void setAnchorView(View anchor) {
        // Detached from any current parent first, since addView throws for a view that already has
        // one. The anchor must be a ViewGroup.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        ((ViewGroup) anchor).addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
        updateControlls();
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void close() {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        // After this, the play button does nothing until a new player is set.
        player = null;
    }

    @Override
    public boolean isPossibleHideUI() {
        // No gesture in this controller needs the controls kept on screen, so hiding is always
        // allowed.
        return true;
    }

    @Override
    public boolean isLockUI() {
        return false;
    }

    @Override
    public void lockUI() {
    }

    @Override
    public void setCurrentTime(double position) {
    }

    @Override
    public void onInfo(MediaPlayerControl player, int what, int extra) {
        // Every info code, whatever its value, refreshes the play icon.
        updateControlls();
    }

    @Override
    public void onScalingModeChanged(int scalingMode) {
    }

    @Override
    public void setStatusBarMode(int mode) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean isShowChildeView() {
        return false;
    }

    @Override
    public void hideChildeView() {
    }

    @Override
    public void updateControlls() {
        // Only the play icon depends on the player. With no player, the icon keeps its last image.
        if (player != null)
            playButton.setImageResource(player.isPlaying() ? R.drawable.pause : R.drawable.play_btn);
    }

    @Override
    public void beginPreview() {
    }

    @Override
    public void endPreview() {
    }

    @Override
    public void setOnLockListener(OnLockListener listener) {
        onLockListener = listener;
    }

    @Override
    public void setOnMenuClickListener(View.OnClickListener listener) {
        onMenuClickListener = listener;
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }
}
