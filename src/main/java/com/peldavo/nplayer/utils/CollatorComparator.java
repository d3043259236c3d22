/*
 * Splits both names into alternating runs of digits and non-digits and compares them run by run,
 * numerically when both runs are digits and with the collator otherwise. The first run that
 * differs decides the order.
 */
package com.peldavo.nplayer.utils;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders names as people read them: runs of digits compare by their number ("ep2" before "ep10"),
 * the text between them by the collator. A null name comes first.
 */
public class CollatorComparator implements Comparator<String> {
    private final Collator collator;

    public CollatorComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i1 = 0, i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            // Each string advances by its own run lengths, so "a10b" and "a9b" line up as a/a,
            // 10/9 and b/b.
            int e1 = chunkEnd(s1, i1), e2 = chunkEnd(s2, i2);
            String c1 = s1.substring(i1, e1), c2 = s2.substring(i2, e2);
            int result;
            if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0))) {
                // Leading zeros are stripped but one digit is always kept, so "007" becomes "7"
                // and "000" becomes "0".
                String n1 = c1.replaceFirst("^0+(?=.)", ""), n2 = c2.replaceFirst("^0+(?=.)", "");
                // Once zeros are gone, the longer digit string is the larger number, and equal
                // lengths compare by character. For example, "10" against "9" gives 1. Numbers of
                // any length work without parsing or overflow.
                result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
            } else {
                result = collator.compare(c1, c2);
            }
            if (result != 0) {
                return result;
            }
            i1 = e1;
            i2 = e2;
        }
        // When one name runs out, the one with text left sorts later. For example, "ep" against
        // "ep2" leaves 0 and 1 characters, giving -1.
        return (s1.length() - i1) - (s2.length() - i2);
    }

    private static int chunkEnd(String s, int start) {
        boolean digit = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
            end++;
        }
        return end;
    }
}
