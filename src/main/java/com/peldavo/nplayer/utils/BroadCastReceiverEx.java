package com.peldavo.nplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that hands each intent to its listener. Subclasses that override onReceive
 * call super to keep the listener informed.
 */
public class BroadCastReceiverEx extends BroadcastReceiver {
    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    private ReceiverListener listener;

    public void setReceiverListener(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }
}
