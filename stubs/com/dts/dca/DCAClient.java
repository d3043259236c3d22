/*
 * Stand-in for the DTS Headphone:X client SDK (com.dts.dca), a device SDK with native libraries
 * that is not to be had here. Only the members the app calls; DCAClient never hands out a client.
 */
package com.dts.dca;

import android.content.Context;

import com.dts.dca.enums.DCAResult;
import com.dts.dca.interfaces.IDCAClientInitializer;

public final class DCAClient {
    private DCAClient() {
    }

    /**
     * The device SDK is not present, so no client can be made: the initializer always hears
     * DCA_ERR with a null client.
     */
    public static void initializeClient(String apiKey, byte[] licenseFile, Context context,
                                        IDCAClientInitializer initializer) {
        if (initializer != null) {
            initializer.onResult(null, DCAResult.DCA_ERR);
        }
    }
}
