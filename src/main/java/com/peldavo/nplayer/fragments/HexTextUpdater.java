/*
 * Runnable posted by ColorChangedListener that writes a color into the hex box as six upper-case
 * digits without alpha, so 0xFF336699 becomes "336699".
 */
package com.peldavo.nplayer.fragments;

class HexTextUpdater implements Runnable {

    final ColorChangedListener owner;
    final int color;

    HexTextUpdater(ColorChangedListener owner, int color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public void run() {
        String stringColor = String.format("%06X", (0xFFFFFF & color));
        owner.hexEditor.setTextKeepState(stringColor);
    }
}
