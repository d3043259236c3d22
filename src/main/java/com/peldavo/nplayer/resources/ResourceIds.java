/*
 * Five int constants, each equal to the same-named field of the generated R class, grouped into
 * nested holders so drawable and color IDs stay separate.
 */
package com.peldavo.nplayer.resources;

import com.peldavo.nplayer.pro.R;

/**
 * Resource IDs by type, taken from the generated resource table.
 */
public final class ResourceIds {
    /**
     * Each name mirrors its R.drawable field, so renaming or removing a drawable resource breaks
     * compilation here until the matching constant is updated.
     */
    public static final class DrawableIds {
        public static final int gesture_speaker = R.drawable.gesture_speaker;
        public static final int gesture_bright = R.drawable.gesture_bright;
        public static final int gesture_right = R.drawable.gesture_right;
        public static final int gesture_left = R.drawable.gesture_left;
    }

    /**
     * Only one color ID is exposed, the menu text color.
     */
    public static final class ColorIds {
        public static final int menu_text_color = R.color.menu_text_color;
    }
}
