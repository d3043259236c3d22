/*
 * Checks FuzzyMatcher.containsFuzzy. An initial-consonant query matches whole syllables, and a
 * third argument of true folds ASCII case while false keeps it. A query longer than the text never
 * matches.
 */
package com.peldavo.nplayer.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The list's search: an initial consonant matches any syllable starting with it. */
public class FuzzyMatcherTest {
    @Test
    public void initialJamoMatchesSyllablesAndCaseFoldsAscii() {
        assertTrue(FuzzyMatcher.containsFuzzy("나의 영화.mp4", "ㄴㅇ", true));
        assertFalse(FuzzyMatcher.containsFuzzy("나의 영화.mp4", "ㄷ", true));
        assertTrue(FuzzyMatcher.containsFuzzy("My Movie.MKV", "movie.mkv", true));
        assertFalse(FuzzyMatcher.containsFuzzy("My Movie.MKV", "movie", false));
        assertTrue(FuzzyMatcher.containsFuzzy("\u1100\u1161", "가", false));
        assertFalse(FuzzyMatcher.containsFuzzy("ab", "abc", true));
    }
}
