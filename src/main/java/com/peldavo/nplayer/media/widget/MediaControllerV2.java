/*
 * Builds the full-screen playback controls from a layout the caller supplies and keeps them in
 * step with a MediaPlayerControl. Button clicks either call the player directly or go out through
 * the menu, close, lock and UPnP listeners. The player's info events start and stop a 500 ms task
 * that copies the position to the time labels and the seek bar; dragging the bar or a running
 * preview pauses that copying. The device picker starts UPnP and Cast discovery the first time it
 * opens, and both feed one shared device list. Buttons do nothing until setMediaPlayer is called,
 * and close stops the task and discovery and detaches the view.
 */
package com.peldavo.nplayer.media.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.net.CastRoute;
import com.peldavo.nplayer.net.GoogleCastManager;
import com.peldavo.nplayer.net.NetworkDevice;
import com.peldavo.nplayer.net.UPnPDevice;
import com.peldavo.nplayer.net.UPnPScanner;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;

/**
 * The full-screen player's controls, inflated from a layout: title and menu buttons on top
 * (each goes to the menu click listener; the close button to the close listener), position bar
 * and transport buttons at the bottom, a lock button that hides everything else. The UPnP button
 * picks the device to play on: this one, or a UPnP renderer or Cast device on the network.
 */
public class MediaControllerV2 extends IMediaController {

    /**
     * Called when the user picks a different row in the play-on dialog. Picking this device calls
     * onDisconnect first and then onSelectDevice with null.
     */
    public interface OnUPnPListener {
        void onDisconnect();

        void onSelectDevice(NetworkDevice device);
    }

    /**
     * All of these views share one click handler, which passes the clicked view to the menu click
     * listener, so the listener tells them apart by view id.
     */
    private static final int[] MENU_BUTTONS = {
            R.id.btn_menu_popup_play, R.id.btn_dts_headphone_x, R.id.btn_menu_repeat,
            R.id.btn_menu_decoder_type, R.id.btn_menu_screen, R.id.btn_menu_play, R.id.btn_setting
    };

    /**
     * Null until setMediaPlayer is called and null again after close, so every button handler and
     * the progress task check it before use.
     */
    private MediaPlayerControl player;
    private ABRepeatControl abRepeatControl;
    private HardwareDecoderControl hardwareDecoderControl;
    private OnLockListener onLockListener;
    private OnCloseListener onCloseListener;
    private View.OnClickListener onMenuClickListener;
    private OnUPnPListener onUPnPListener;

    private final View topPanel;
    private final View bottomPanel;
    private final View statusBar;
    private final TextView titleView;
    private final TextView currentTimeView;
    private final TextView durationView;
    private final SeekBar seekBar;
    private final ImageButton playButton;
    private final ImageButton lockButton;
    private final View shuffleButton;
    private final View prevButton;
    private final View nextButton;
    private final View dtsLogo;
    private final View headphoneXButton;
    private final View abRepeatLayout;

    private final Handler handler = new Handler();
    private boolean locked = false;
    /**
     * True from the start to the end of a touch on the seek bar, so the periodic position update
     * does not pull the thumb away from the finger.
     */
    private boolean tracking = false;
    private boolean previewing = false;
    /**
     * The position endPreview seeks to. A value of -1 means there is none, which is why endPreview
     * only seeks for values of zero or more.
     */
    private double previewTime = -1;
    private int scalingMode = 1;

    private UPnPScanner upnpScanner;
    private GoogleCastManager castManager;
    /**
     * UPnP and Cast discovery both add to this list in the order devices are found. Index k here
     * is row k + 1 in the dialog, because row 0 is this device.
     */
    private final ArrayList<NetworkDevice> devices = new ArrayList<NetworkDevice>();
    private NetworkDevice selectedDevice;
    /**
     * Non-null only while the device dialog is open. updateDeviceList does nothing without it, so
     * discovery keeps filling devices in the background.
     */
    private ArrayAdapter<String> deviceAdapter;

    /**
     * Each discovery callback changes the list and then rebuilds the dialog rows, so an open
     * dialog shows the change.
     */
    private final UPnPScanner.ScannerListener scannerListener = new UPnPScanner.ScannerListener() {
        @Override
        public void onDeviceAdded(UPnPDevice device) {
            devices.add(device);
            updateDeviceList();
        }

        @Override
        public void onDeviceRemoved(UPnPDevice device) {
            // Removal uses the list's equals lookup and takes out only the first matching entry.
            devices.remove(device);
            updateDeviceList();
        }
    };

    private final GoogleCastManager.CastListener castListener = new GoogleCastManager.CastListener() {
        @Override
        public void onRouteAdded2(CastRoute route) {
            devices.add(route);
            updateDeviceList();
        }

        @Override
        public void onRouteRemoved2(CastRoute route) {
            // Walks backwards so that removing an entry does not shift the next one past the loop
            // index. Only CastRoute entries are checked, and they are matched by id rather than by
            // object.
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (devices.get(i) instanceof CastRoute && devices.get(i).getId().equals(route.getId()))
                    devices.remove(i);
            }
            updateDeviceList();
        }
    };

    /**
     * Reposts itself every 500 ms until removeCallbacks stops it. While the bar is being dragged
     * or a preview runs, it skips the update but keeps the schedule.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && !tracking && !previewing)
                showTime(player.getCurrentPosition());
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Inflates layoutRes into this view. The layout must contain every id looked up below, or
     * findViewById returns null and the casts or listener setup calls on it throw.
     */
    public MediaControllerV2(Activity activity, int layoutRes) {
        super(activity);
        LayoutInflater.from(activity).inflate(layoutRes, this, true);
        setFocusable(true);

        topPanel = findViewById(R.id.mc_top_panel);
        bottomPanel = findViewById(R.id.mc_bottom_panel);
        statusBar = findViewById(R.id.media_controller_v2_status_bar);
        titleView = (TextView) findViewById(R.id.text_title);
        currentTimeView = (TextView) findViewById(R.id.text_current_time);
        durationView = (TextView) findViewById(R.id.text_duration);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playButton = (ImageButton) findViewById(R.id.btn_play);
        lockButton = (ImageButton) findViewById(R.id.btn_lock);
        shuffleButton = findViewById(R.id.btn_shuffle);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        dtsLogo = findViewById(R.id.image_dts_logo);
        headphoneXButton = findViewById(R.id.btn_dts_headphone_x);
        abRepeatLayout = findViewById(R.id.ab_repeat_btn_layout);

        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMenuClickListener != null)
                    onMenuClickListener.onClick(v);
            }
        };
        for (int id : MENU_BUTTONS)
            findViewById(id).setOnClickListener(menuClick);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close listener takes precedence. Without one, the close button falls back to
                // the menu click listener and passes it this view.
                if (onCloseListener != null)
                    onCloseListener.onClose();
                else if (onMenuClickListener != null)
                    onMenuClickListener.onClick(v);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null)
                    return;
                // Toggles playback based on the player's own state, then refreshes so the icon
                // changes at once instead of waiting for an info event.
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                updateControlls();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null)
                    player.playPrevFile();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null)
                    player.playNextFile();
            }
        });
        findViewById(R.id.btn_backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null)
                    player.doBackward();
            }
        });
        findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null)
                    player.doForward();
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the play list's current shuffle flag. Does nothing when there is no player
                // or the player has no play list.
                if (player == null || player.getMediaPlayerPlayList() == null)
                    return;
                player.setShuffle(!player.getMediaPlayerPlayList().isShuffle());
            }
        });
        findViewById(R.id.btn_ab_repeat_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The A-B points are taken from the player's position at the moment of the click.
                if (player != null && abRepeatControl != null)
                    abRepeatControl.setABRepeatStartPosition(player.getCurrentPosition());
            }
        });
        findViewById(R.id.btn_ab_repeat_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && abRepeatControl != null)
                    abRepeatControl.setABRepeatEndPostion(player.getCurrentPosition());
            }
        });
        findViewById(R.id.btn_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the screen toggle to the parent view. Nothing happens when the parent does
                // not implement IVideoViewControl.
                ViewGroup parent = (ViewGroup) getParent();
                if (parent instanceof IVideoViewControl)
                    ((IVideoViewControl) parent).toggleScreen();
            }
        });
        findViewById(R.id.btn_upnp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevices();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(!locked);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user drags, only the time label follows the thumb; no seek happens
                // until the finger lifts. Progress is per mille of the duration, so progress 250
                // with duration 120 shows 30.
                if (fromUser && player != null)
                    currentTimeView.setText(Util.timeToPlayerString(progress / 1000.0 * player.getDuration()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // Seeks once, on release. The duration check means an unknown or zero duration
                // never causes a seek.
                if (player != null && player.getDuration() > 0)
                    player.seekTo(seekBar.getProgress() / 1000.0 * player.getDuration());
            }
        });
    }

    /**
     * Maps the position onto the 0 to 1000 bar scale: position 30 of duration 120 gives progress
     * 250. With no player or a zero duration, the bar shows 0.
     */
    private void showTime(double position) {
        double duration = player != null ? player.getDuration() : 0;
        currentTimeView.setText(Util.timeToPlayerString(position));
        durationView.setText(Util.timeToPlayerString(duration));
        seekBar.setProgress(duration > 0 ? (int) (position / duration * 1000) : 0);
    }

    /**
     * Both lockUI and the lock button come through here, so the button state, panel visibility and
     * lock listener always change together.
     */
    private void setLocked(boolean lock) {
        locked = lock;
        lockButton.setSelected(lock);
        topPanel.setVisibility(lock ? GONE : VISIBLE);
        bottomPanel.setVisibility(lock ? GONE : VISIBLE);
        if (onLockListener != null)
            onLockListener.onLock(lock);
    }

    public void setOnUPnPListener(OnUPnPListener listener) {
        onUPnPListener = listener;
    }

    /**
     * Lists this device first, then the devices found on the network as they come; the search
     * starts with the first showing and runs while the controller lives. Picking another device
     * tells the UPnP listener (null for this device, after onDisconnect).
     */
    private void showDevices() {
        // Discovery starts on the first opening and keeps running until close. The Cast manager
        // uses the receiver application id from the shared CastContext.
        if (upnpScanner == null) {
            upnpScanner = new UPnPScanner();
            upnpScanner.addListener(scannerListener);
            upnpScanner.start();
            castManager = new GoogleCastManager(getContext(), CastContext.getSharedInstance(getContext()).getCastOptions().getReceiverApplicationId());
            castManager.startScan(castListener);
        }
        // playback falls back to this device when a renderer fails
        if (hardwareDecoderControl != null && hardwareDecoderControl.getDecoderType() != 2 && hardwareDecoderControl.getDecoderType() != 3)
            selectedDevice = null;
        // A new adapter is made for each opening and filled straight away from the devices
        // collected so far, so earlier finds show immediately.
        deviceAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice);
        updateDeviceList();
        // The checked row is indexOf(selectedDevice) + 1. A selected renderer at list index 2 is
        // row 3, while null or a device no longer in the list gives -1 + 1 = 0, this device.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.play_on)
                .setSingleChoiceItems(deviceAdapter, devices.indexOf(selectedDevice) + 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Row 0 maps back to null. Any other row indexes devices at which - 1,
                        // which matches because updateDeviceList builds the rows in list order.
                        NetworkDevice device = which == 0 ? null : devices.get(which - 1);
                        // Choosing the current selection again only closes the dialog; no listener
                        // is called.
                        if (device == selectedDevice)
                            return;
                        // Switching back to this device calls onDisconnect before the selection is
                        // reported, so onSelectDevice(null) comes second.
                        if (device == null && onUPnPListener != null)
                            onUPnPListener.onDisconnect();
                        selectedDevice = device;
                        if (onUPnPListener != null)
                            onUPnPListener.onSelectDevice(device);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Drops the adapter so later discovery callbacks stop rebuilding rows for
                        // a dialog that is gone.
                        deviceAdapter = null;
                    }
                })
                .show();
    }

    private void updateDeviceList() {
        if (deviceAdapter == null)
            return;
        // Rebuilt from scratch each time, with row 0 always this device, so rows and list indices
        // stay exactly one apart.
        deviceAdapter.clear();
        deviceAdapter.add(getContext().getString(R.string.this_device));
        for (NetworkDevice device : devices)
            deviceAdapter.add(device.getFriendlyName());
    }

    /**
     * Ends a seek made by holding a key: the shown time follows the player again.
     */
    public void endBackward() {
        if (player != null)
            showTime(player.getCurrentPosition());
    }

    /**
     * Handled the same way as the end of a backward seek: the labels and bar are resynced from the
     * player's current position.
     */
    public void endForward() {
        endBackward();
    }

    public void showDTSLogo() {
        dtsLogo.setVisibility(VISIBLE);
    }

    public void hideDTSLogo() {
        dtsLogo.setVisibility(GONE);
    }

    public void setHeadphoneXButtonEnabled(boolean enabled) {
        // The selected state marks the effect as on. Visibility is controlled separately by
        // showHeadphoneXButton.
        headphoneXButton.setSelected(enabled);
    }

    public void showHeadphoneXButton(boolean show) {
        headphoneXButton.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        // Refreshes at once so the title and buttons match the new player.
        updateControlls();
    }

    @Override
    public void setABRepeatControl(ABRepeatControl control) {
        abRepeatControl = control;
    }

    @Override
    public void setHardwareDecoderControl(HardwareDecoderControl control) {
        hardwareDecoderControl = control;
    }

    @Override
    public void setAnchorView(View anchor) {
        // A view can have only one parent, so the controller is detached first; this lets it move
        // between anchors. The anchor must be a ViewGroup, and the controller fills it.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        ((ViewGroup) anchor).addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
        // Refreshes on every show because the title, buttons and A-B layout only change when
        // updateControlls runs; the progress task updates nothing but the time.
        updateControlls();
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void close() {
        // Clears every pending post on this handler, including the progress task.
        handler.removeCallbacksAndMessages(null);
        // showDevices creates the scanner and the Cast manager together, so a non-null scanner
        // means both must be stopped.
        if (upnpScanner != null) {
            upnpScanner.release();
            castManager.stopScan();
            upnpScanner = null;
            castManager = null;
        }
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        // With the player gone, the button handlers and updateControlls do nothing.
        player = null;
    }

    /**
     * Not while the position bar is being dragged.
     */
    @Override
    public boolean isPossibleHideUI() {
        return !tracking;
    }

    @Override
    public boolean isLockUI() {
        return locked;
    }

    @Override
    public void lockUI() {
        // This only locks; unlocking happens through the lock button.
        setLocked(true);
    }

    /**
     * Shows a position; during a seek gesture it is the position endPreview seeks to.
     */
    @Override
    public void setCurrentTime(double position) {
        // The value is kept until endPreview or the info code below clears it, so a later
        // endPreview seeks to it even if it was set outside a preview.
        previewTime = position;
        showTime(position);
    }

    @Override
    public void onInfo(MediaPlayerControl player, int what, int extra) {
        switch (what) {
            // This code drops any pending preview position and refreshes the controls.
            case 0x10000002:
                previewTime = -1;
                updateControlls();
                break;
            case 0x10000011:
                // Removing the task before posting it keeps exactly one copy scheduled, however
                // often this code arrives.
                handler.removeCallbacks(progressTask);
                handler.post(progressTask);
                updateControlls();
                break;
            case 0x10000012:
            case 0x10000013:
                // These codes stop the periodic position updates; the last shown time stays until
                // the task is posted again.
                handler.removeCallbacks(progressTask);
                updateControlls();
                break;
        }
    }

    @Override
    public void onScalingModeChanged(int scalingMode) {
        this.scalingMode = scalingMode;
    }

    /**
     * The controller's own status bar shows when the system one is gone (mode 0).
     */
    @Override
    public void setStatusBarMode(int mode) {
        statusBar.setVisibility(mode == 0 ? VISIBLE : GONE);
    }

    @Override
    public void onPause() {
        // Stops position updates while paused. onResume restarts them only if the player is
        // playing; otherwise an info event has to restart them.
        handler.removeCallbacks(progressTask);
    }

    @Override
    public void onResume() {
        if (player != null && player.isPlaying()) {
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    @Override
    public boolean isShowChildeView() {
        return false;
    }

    @Override
    public void hideChildeView() {
    }

    /**
     * Title, play/pause, the play list buttons and the A-B repeat buttons follow the player.
     */
    @Override
    public void updateControlls() {
        if (player == null)
            return;
        boolean playing = player.isPlaying();
        playButton.setImageResource(playing ? R.drawable.pause : R.drawable.play_btn);
        playButton.setContentDescription(getContext().getString(playing ? R.string.pause : R.string.play));
        MediaPlayerPlayList playList = player.getMediaPlayerPlayList();
        MediaPlayerItem item = playList != null ? playList.getCurrentItem() : null;
        titleView.setText(item != null ? item.getTitle() : "");
        // Prev and next stay enabled at the ends of the list when the list repeats. For example,
        // on the last item with repeat-all, hasNext is false but next stays enabled.
        boolean repeats = playList != null && (playList.isMediaListRepeat() || playList.getRepeatMode() == MediaPlayerPlayList.RepeatMode.REPEAT_MODE_ALL);
        prevButton.setEnabled(playList != null && (playList.hasPrevious() || repeats));
        nextButton.setEnabled(playList != null && (playList.hasNext() || repeats));
        shuffleButton.setSelected(playList != null && playList.isShuffle());
        // The A-B buttons appear only in A-B repeat mode, and stay hidden when no ABRepeatControl
        // has been set.
        abRepeatLayout.setVisibility(abRepeatControl != null && abRepeatControl.isABRepeatMode() ? VISIBLE : GONE);
        // Skipped while dragging or previewing, so the shown time is not pulled back to the
        // playing position.
        if (!tracking && !previewing)
            showTime(player.getCurrentPosition());
    }

    @Override
    public void beginPreview() {
        // Pauses the time updates so values passed to setCurrentTime stay on screen.
        previewing = true;
    }

    /**
     * Ends a seek gesture by seeking to the last position shown.
     */
    @Override
    public void endPreview() {
        previewing = false;
        if (player != null && previewTime >= 0)
            player.seekTo(previewTime);
        // Reset so that a later endPreview with no new setCurrentTime does not seek again.
        previewTime = -1;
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
