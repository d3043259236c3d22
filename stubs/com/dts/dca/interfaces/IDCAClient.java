/*
 * Stand-in for the DTS Headphone:X client SDK (com.dts.dca), a device SDK with native libraries
 * that is not to be had here. Only the members the app calls; DCAClient never hands out a client.
 */
package com.dts.dca.interfaces;

import android.content.Context;

public interface IDCAClient {
    IDCAAudioDeviceInfo getCurrentRouteInfo(Context context);

    IDCAAudioProcessingController getAudioProcessingController();

    IDCAUserController getUserController();
}
