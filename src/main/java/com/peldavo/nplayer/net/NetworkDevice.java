package com.peldavo.nplayer.net;

/**
 * A device on the network the player can send media to: a UPnP renderer or a Cast route (device
 * type 2).
 */
public interface NetworkDevice {
    int getDeviceType();

    String getFriendlyName();

    String getId();
}
