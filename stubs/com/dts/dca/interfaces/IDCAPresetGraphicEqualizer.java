/*
 * Stand-in for the DTS Headphone:X client SDK (com.dts.dca), a device SDK with native libraries
 * that is not to be had here. Only the members the app calls; DCAClient never hands out a client.
 */
package com.dts.dca.interfaces;

/** Ten band gains in dB, 31 Hz to 16 kHz. */
public interface IDCAPresetGraphicEqualizer {
    String getName();

    float get0Band31Hz();

    float get1Band62Hz();

    float get2Band125Hz();

    float get3Band250Hz();

    float get4Band500Hz();

    float get5Band1KHz();

    float get6Band2KHz();

    float get7Band4KHz();

    float get8Band8KHz();

    float get9Band16KHz();
}
