/*
 * Receives media-button broadcasts, turns each key event into a PlayerService action intent, and
 * starts that service as a foreground service on Android O and later or as a plain service before
 * that. The play/pause and headset-hook keys are timed across their down and up events through two
 * static timestamps. On devices where Util.is_gtv_device_type_tv is true, a hold of one second or
 * more becomes backward and a quick repeat release becomes forward. Other keys act only on
 * release. A broadcast whose action is PlayerService.ACTION_PLAY_PAUSE is passed on to the service
 * with the same action.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.peldavo.nplayer.PlayerService;
import androidx.media.session.MediaButtonReceiver;

import com.peldavo.nplayer.utils.Util;

/**
 * Turns media button key events into PlayerService action intents, so headset and remote
 * buttons can control playback.
 */
public class RemoteControlClientReceiver extends MediaButtonReceiver {
    /**
     * Uptime of the first, non-repeated down press of the hook or play/pause key; static, so the
     * value carries over from one broadcast to the next for the life of the process.
     */
    private static long lastKeyDownTime;
    /**
     * Uptime of the last release that produced play/pause; it is written only on that branch, so
     * releases that became backward or forward leave it unchanged.
     */
    private static long lastKeyUpTime;
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // The extra can be absent, so the null check below sends such broadcasts to the else
        // branch.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if(event != null && intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            // Hook and play/pause keys pass on every action so both their down and up can be
            // timed; every other key passes only on ACTION_UP, where it acts.
            if((event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) || event.getAction() == KeyEvent.ACTION_UP) {
                String name = null;
                Intent i;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            name = PlayerService.ACTION_STOP;
                            i = new Intent(name, null, context, PlayerService.class);
                        } else {
                            i = null;
                        }
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Uses the time the broadcast is handled, not the event's own timestamp,
                        // so delivery delays count toward the measured intervals.
                        long time = SystemClock.uptimeMillis();
                        switch (event.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                // Holding a key produces repeated downs with a repeat count above
                                // zero; only the first one stamps the time, so a hold is measured
                                // from the initial press.
                                if (event.getRepeatCount() <= 0) {
                                    // Record the last time the key was down.
                                    lastKeyDownTime = time;
                                }
                                i = null;
                                break;
                            case KeyEvent.ACTION_UP:
                                // Long press and double click are recognised only on this device
                                // type; on any other device every release toggles play/pause.
                                if(Util.is_gtv_device_type_tv(context)) {
                                    // Example: down at 10000 ms and up at 11200 ms gives 1200,
                                    // which is at least 1000, so the release becomes backward.
                                    if ((time - lastKeyDownTime) >= 1000) {
                                        // Consider this a long press.
                                        name = PlayerService.ACTION_BACKWARD;
                                        i = new Intent(name, null, context, PlayerService.class);
                                        // Leaves the inner switch before lastKeyUpTime is updated,
                                        // so a long press does not count as the first click of a
                                        // double click.
                                        break;
                                    } else if ((time - lastKeyUpTime) <= 500) {
                                        // Consider this a double click.
                                        name = PlayerService.ACTION_FORWARD;
                                        // Example: the previous play/pause release at 5000 ms and
                                        // this short press released at 5400 ms gives 400, which is
                                        // at most 500, so forward is sent; the first click of the
                                        // pair has already toggled play/pause.
                                        i = new Intent(name, null, context, PlayerService.class);
                                        break;
                                    }
                                }

                                name = PlayerService.ACTION_PLAY_PAUSE;
                                i = new Intent(name, null, context, PlayerService.class);
                                lastKeyUpTime = time;
                                break;
                            default:
                                // Unhandled key action
                                i = null;
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The play intent is started right here, and the return below
                                // skips the abort step, so an ordered broadcast carrying this key
                                // goes on to lower-priority receivers.
                                ContextCompat.startForegroundService(context, new Intent(PlayerService.ACTION_PLAY, null, context, PlayerService.class));
                            } else {
                                context.startService(new Intent(PlayerService.ACTION_PLAY, null, context, PlayerService.class));
                            }
                        }
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            name = PlayerService.ACTION_PAUSE;
                            i = new Intent(name, null, context, PlayerService.class);
                        } else {
                            i = null;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            name = PlayerService.ACTION_FORWARD;
                            i = new Intent(name, null, context, PlayerService.class);
                        } else {
                            i = null;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            name = PlayerService.ACTION_BACKWARD;
                            i = new Intent(name, null, context, PlayerService.class);
                        } else {
                            i = null;
                        }
                        break;
                    default:
                        i = null;
                        break;
                }

                // Every other key that gets this far, including ignored ones and the hook's down
                // event, ends an ordered broadcast here, so lower-priority receivers never see it.
                if (isOrderedBroadcast())
                    abortBroadcast();
                if (i != null) {
                    // From Android O, apps are limited in starting background services, so the
                    // foreground-start variant is used on those versions.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, i);
                    } else {
                        context.startService(i);
                    }
                }
            }
        } else
        if(intentAction.equals(PlayerService.ACTION_PLAY_PAUSE)) {
            Intent i = new Intent(context,  PlayerService.class);
            i.setAction(PlayerService.ACTION_PLAY_PAUSE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, i);
            } else {
                context.startService(i);
            }
        }
    }

}
