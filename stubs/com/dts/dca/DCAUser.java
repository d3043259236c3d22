/*
 * Stand-in for the DTS Headphone:X client SDK (com.dts.dca), a device SDK with native libraries
 * that is not to be had here. Only the members the app calls; DCAClient never hands out a client.
 */
package com.dts.dca;

import com.dts.dca.enums.DCAStereoPreferencePreset;

import java.util.List;

/** The user of a client's session; only the SDK makes one, so it stays abstract here. */
public abstract class DCAUser {
    public abstract List<DCAAudioAccessory> getDCAAudioAccessories();

    public abstract DCAAudioAccessory getSelectedDCAAudioAccessory();

    public abstract void setSelectedDCAAudioAccessory(DCAAudioAccessory accessory);

    public abstract DCAStereoPreferencePreset getStereoPreference();

    public abstract void setStereoPreference(DCAStereoPreferencePreset preset);
}
