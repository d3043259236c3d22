/*
 * Sorts a mixed list with CollatorComparator over an English collator at primary strength,
 * checking that digit runs order by value, case is ignored and a null comes first.
 */
package com.peldavo.nplayer.utils;

import static org.junit.Assert.assertEquals;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class CollatorComparatorTest {
    @Test
    public void numbersOrderByValueAndTextByTheCollator() {
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        collator.setStrength(Collator.PRIMARY);
        CollatorComparator comparator = new CollatorComparator(collator);
        List<String> names = new ArrayList<>(Arrays.asList("ep10.mkv", "Ep2.mkv", "b", "ep02a.mkv", null, "ep1.mkv", "A"));
        names.sort(comparator);
        // ep10 lands after Ep2 and ep02a, so 10 counts as ten rather than as text, and 02 sorts
        // beside 2.
        assertEquals(Arrays.asList(null, "A", "b", "ep1.mkv", "Ep2.mkv", "ep02a.mkv", "ep10.mkv"), names);
        assertEquals(0, comparator.compare("Movie", "movie"));
    }
}
