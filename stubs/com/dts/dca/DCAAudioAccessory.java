/*
 * Stand-in for the DTS Headphone:X client SDK (com.dts.dca), a device SDK with native libraries
 * that is not to be had here. Only the members the app calls; DCAClient never hands out a client.
 */
package com.dts.dca;

import com.dts.dca.enums.DCAAudioAccessoryCategory;
import com.dts.dca.enums.DCAAudioAccessoryFilterType;
import com.dts.dca.interfaces.IDCAAudioAccessory;
import com.dts.dca.interfaces.IDCACustomGraphicEqualizer;
import com.dts.dca.interfaces.IDCAPresetGraphicEqualizer;
import com.dts.pb.dcc.Audioroute;

import java.util.List;

/** A headphone or speaker model known to the SDK; only the SDK makes one, so it stays abstract. */
public abstract class DCAAudioAccessory implements IDCAAudioAccessory {
    public abstract String getModelName();

    public abstract String getUniqueId();

    public abstract DCAAudioAccessoryCategory getCategory();

    public abstract DCAAudioAccessoryFilterType getType();

    public abstract boolean isRouteSupported(Audioroute.AudioRoute route);

    public abstract IDCACustomGraphicEqualizer editGraphicEqualizer();

    public abstract List<IDCAPresetGraphicEqualizer> getGraphicEqualizerPresets();
}
