/*
 * Tests whether a pattern occurs in a text. A Hangul compatibility jamo in the pattern matches any
 * syllable with that initial, and ASCII case can optionally be folded. After NFC normalization,
 * each start offset is tried char by char.
 */
package com.peldavo.nplayer.utils;

import java.text.Normalizer;

public class FuzzyMatcher {
    public static boolean containsFuzzy(String text, String that, boolean ignoreCase) {
        int textLen;
        int thatLen;

        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        that = Normalizer.normalize(that, Normalizer.Form.NFC);

        textLen = text.length();
        thatLen = that.length();
        int len_diff = textLen - thatLen;

        // An empty pattern gets past here and matches at offset 0.
        if (len_diff < 0)
            return false;

        for (int start = 0; start <= len_diff; ++start) {
            int j;
            for (j = 0; j < thatLen; ++j) {
                int ch1 = that.charAt(j);
                int ch2 = text.charAt(start + j);

                // Example: pattern char 0x3131 matches text char 0xAC00, because toInitialJamo
                // maps that syllable to 0x3131; every other pair of chars must be equal.
                if (HangulUtils.isCompatJamo((char) ch1) && HangulUtils.isHangulSyllable((char) ch2)) {
                    if (HangulUtils.toInitialJamo((char) ch2) != ch1)
                        break;
                } else {
                    // Only A to Z are folded; other letters stay case-sensitive.
                    if (ignoreCase) {
                        if ('A' <= ch2 && ch2 <= 'Z')
                            ch2 = 'a' + (ch2 - 'A');
                        if ('A' <= ch1 && ch1 <= 'Z')
                            ch1 = 'a' + (ch1 - 'A');
                    }

                    if (ch1 != ch2)
                        break;
                }
            }

            if (j == thatLen)
                return true;
        }

        return false;
    }
}
