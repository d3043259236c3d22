/*
 * Stand-in for the DTS Headphone:X client SDK (com.dts.dca), a device SDK with native libraries
 * that is not to be had here. Only the members the app calls; DCAClient never hands out a client.
 */
package com.dts.dca.interfaces;

/** The editable curve of an accessory; save stores the gains set. */
public interface IDCACustomGraphicEqualizer extends IDCAPresetGraphicEqualizer {
    void set0Band31Hz(float gainDb);

    void set1Band62Hz(float gainDb);

    void set2Band125Hz(float gainDb);

    void set3Band250Hz(float gainDb);

    void set4Band500Hz(float gainDb);

    void set5Band1KHz(float gainDb);

    void set6Band2KHz(float gainDb);

    void set7Band4KHz(float gainDb);

    void set8Band8KHz(float gainDb);

    void set9Band16KHz(float gainDb);

    void save(IDCAAudioAccessory.IDCAAudioAccessoryModifiedCallback callback);
}
