/*
 * Wraps a VideoView in a frame for popup playback and pairs it with a PopupMediaController. It
 * applies the app's stored subtitle settings when the view is built. Both constructors run the
 * same setup, which also registers a receiver that reapplies the subtitle typeface on each
 * font-change broadcast. release() closes the controller and video view and unregisters that
 * receiver, so it belongs at the end of the popup's life.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.Util;

public class PopupVideoView extends FrameLayout {
    private VideoView videoView;
    private PopupMediaController mediaController;
    private BroadCastReceiverEx fontReceiver;

    public PopupVideoView(Context context) {
        super(context);

        setUp();
    }

    public PopupVideoView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);

        setUp();
    }

    private void setUp() {
        videoView = new VideoView(getContext(), true);

        Typeface typeface = AppSettings2.getSubtitleTypeface(getContext());
        if(typeface != null) {
            videoView.setSubtitleTypeface(typeface, SettingManager.getSubtitleTypefaceStyle(getContext()));
        }

        // The video view is the frame's only child here and fills it.
        addView(videoView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        videoView.setScalingMode(3);
        // Subtitles start disabled even though charset, size and position are configured below.
        videoView.getSubtitleView().setEnabled(false);

        mediaController = new PopupMediaController(getContext());
        videoView.setMediaController(mediaController);

        videoView.setSubtitleCharset(AppSettings2.getTextEncoding(getContext()));
        videoView.setSubtitleFontSize(AppSettings2.getSubtitleFontSize(getContext()));
        videoView.setSubtitleFontPosition(AppSettings2.getSubtitlePosition(getContext()));

        // The controller is hidden once it is attached, so the popup opens without visible
        // controls.
        mediaController.hide();
        videoView.requestFocus();

        // Re-apply the subtitle typeface whenever the font setting changes
        fontReceiver = new BroadCastReceiverEx();
        fontReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Settings are read through the outer view's context rather than the broadcast's;
                // a null typeface leaves the current one in place.
                Typeface typeface = AppSettings2.getSubtitleTypeface(PopupVideoView.this.getContext());
                if(typeface != null) {
                    videoView.setSubtitleTypeface(typeface,
                            SettingManager.getSubtitleTypefaceStyle(PopupVideoView.this.getContext()));
                }
            }
        });
        IntentFilter filter = new IntentFilter("com.peldavo.nplayer.action.font_changed");
        // the app's own broadcast: from API 33 a receiver of it must say others may not send it
        Util.registerReceiver(getContext(), fontReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void release() {
        if(mediaController != null)
            mediaController.close();

        if(videoView != null) {
            videoView.stopPlayback();
            videoView.close();
        }

        // Pairs with the registration in setUp.
        getContext().unregisterReceiver(fontReceiver);
    }

    public VideoView getVideoView() { return videoView; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The event still reaches FrameLayout, but returning false leaves the gesture unconsumed,
        // so the parent can handle it.
        return false;
    }
}
