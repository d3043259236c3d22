/*
 * Maps media button broadcasts to PlayerService actions and starts the service with the chosen
 * one, using startForegroundService from API 26 and startService below it. Headset hook and
 * play/pause are timed across broadcasts through two static timestamps, so on TV devices a long
 * press, a quick second click and a single click each pick a different action. Other keys act only
 * on key up, and play starts the service and returns at once.
 */
package com.peldavo.nplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.peldavo.nplayer.utils.Util;

/**
 * Turns media button broadcasts into start requests for PlayerService, each carrying one of its
 * actions.
 */
public class RemoteControlClientReceiver  extends MediaButtonReceiver {

	/**
	 * Uptime of the last non-repeated down of headset hook or play/pause. It is static so it
	 * outlasts the onReceive call that set it.
	 */
	private static long lastDownTime;
	/**
	 * Uptime of the last up that sent ACTION_PLAY_PAUSE, the start of the window in which a second
	 * click means forward.
	 */
	private static long lastClickTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event != null && intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            // Headset hook and play/pause pass on both down and up, because a press is timed from
            // its down to its up. Every other key passes only on ACTION_UP, where it acts.
            if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || event.getAction() == KeyEvent.ACTION_UP) {

                Intent intent2 = null;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The time is taken when the broadcast arrives, not from the event's own
                        // timestamps.
                        long keyDownTime = SystemClock.uptimeMillis();

                        switch (event.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                // Repeats from a held key are skipped so they do not move the down
                                // time forward and shorten the measured hold.
                                if (event.getRepeatCount() > 0) {
                                    break;
                                }
                                lastDownTime = keyDownTime;
                                break;
                            case KeyEvent.ACTION_UP:
                                // On TV devices a long press goes back and a quick second click skips forward
                                if (Util.is_gtv_device_type_tv(context) == true) {
                                    // Down at 10,000 and up at 11,200 is 1,200 ms held, so
                                    // PlayerService.ACTION_BACKWARD is sent, the same action MEDIA_PREVIOUS
                                    // sends. An up with no recorded down is measured from 0 and
                                    // also lands here.
                                    if (keyDownTime - lastDownTime >= 1000) {
                                        intent2 = new Intent(PlayerService.ACTION_BACKWARD, null, context, PlayerService.class);
                                    } else if (keyDownTime - lastClickTime <= 500) {
                                        intent2 = new Intent(PlayerService.ACTION_FORWARD, null, context, PlayerService.class);
                                    } else {
                                        intent2 = new Intent(PlayerService.ACTION_PLAY_PAUSE, null, context, PlayerService.class);
                                        lastClickTime = keyDownTime;
                                    }
                                } else {
                                    intent2 = new Intent(PlayerService.ACTION_PLAY_PAUSE, null, context, PlayerService.class);
                                    lastClickTime = keyDownTime;
                                }

                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								Intent action =
										new Intent(PlayerService.ACTION_PLAY, null, context, PlayerService.class);
								ContextCompat.startForegroundService(context, action);
                            } else {
								context.startService(new Intent(PlayerService.ACTION_PLAY, null, context, PlayerService.class));
                            }
                        }
                        // Returns at once, so this key never reaches the abort of an ordered
                        // broadcast below.
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            intent2 = new Intent(PlayerService.ACTION_PAUSE, null, context, PlayerService.class);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            intent2 = new Intent(PlayerService.ACTION_STOP, null, context, PlayerService.class);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            intent2 = new Intent(PlayerService.ACTION_FORWARD, null, context, PlayerService.class);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            intent2 = new Intent(PlayerService.ACTION_BACKWARD, null, context, PlayerService.class);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_UNKNOWN:
                    default:
                        break;
                }

                // Stops lower-priority receivers from getting the key. This runs for every event
                // that passed the filter, including a play/pause down and unhandled keys that
                // start nothing.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }

                // Null when nothing applies, for example a play/pause down or a fast forward key.
                if (intent2 != null) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						ContextCompat.startForegroundService(context, intent2);
                    } else {
                        context.startService(intent2);
                    }
                }
            }
        } else {
            // Any other broadcast, including a media button intent with no key event, is acted on
            // only when its action is PlayerService.ACTION_PLAY_PAUSE.
            if (intent.getAction().equals(PlayerService.ACTION_PLAY_PAUSE)) {
                Intent service = new Intent(context,  PlayerService.class);
                service.setAction(PlayerService.ACTION_PLAY_PAUSE);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, service);
                } else {
                    context.startService(service);
                }
            }
        }
    }
}
