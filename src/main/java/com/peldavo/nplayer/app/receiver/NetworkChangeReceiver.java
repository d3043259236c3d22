/*
 * Runs the base receiver's handling first. Then, only when the saved cellular-data setting is off,
 * it asks NetworkUtil for the current network type and branches on whether that type is mobile.
 */
package com.peldavo.nplayer.app.receiver;

import android.content.Context;
import android.content.Intent;

import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadCastReceiverEx
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        super.onReceive(context, intent);

        // The key and its false default match AppSettings.isUsingDataCellular, so both read the
        // same stored choice.
        final boolean usingDataCelluer = Util.getBoolForKey(context, "using_data_celluer", false);
        if (!usingDataCelluer) {
            if (NetworkUtil.getNetworkType(context) == NetworkUtil.TYPE_MOBILE) {
                final Intent intent2 = new Intent("mobile");
            }
            else {
                final int networkType = NetworkUtil.getNetworkType(context);
                final int wifiType = NetworkUtil.TYPE_WIFI;
            }
        }
    }
}
