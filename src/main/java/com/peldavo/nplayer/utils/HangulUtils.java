/*
 * Classifies chars by Unicode block and maps a Hangul syllable to the compatibility jamo of its
 * initial, using the syllable block's fixed layout.
 */
package com.peldavo.nplayer.utils;

final public class HangulUtils {
    public static boolean isHangulSyllable(char ch) {
        // Hangul Syllables
        return (0xAC00 <= ch && ch < 0xD7A4);
    }

    public static boolean isCompatJamo(char ch) {
        // Compatibility Jamo
        return (0x3131 <= ch && ch <= 0x314E);
    }

    public static char toInitialJamo(char ch) {
        // Non-syllables give char 0, which no compatibility jamo equals.
        if (!isHangulSyllable(ch))
            return 0;

        int index = getInitialIndex(ch);
        return (char) initialJamo[index];
    }

    static private int getInitialIndex(char ch) {
        // Each initial spans 21 × 28 = 588 code points, so 0xAC00 gives 0 and 0xAC00 + 588 gives
        // 1. The last syllable, 0xD7A3, gives 18, which is the table's last index.
        return (ch - 0xAC00) / (21 * 28);
    }

    static private final int[] initialJamo = {
            0x3131, 0x3132,
            0x3134,
            0x3137, 0x3138,
            0x3139,
            0x3141,
            0x3142, 0x3143,
            0x3145, 0x3146,
            0x3147,
            0x3148, 0x3149,
            0x314A,
            0x314B,
            0x314C,
            0x314D,
            0x314E
    };

}
