/*
 * Checks DisplayFormatter's duration text and its label-title cleaning, which drops spaces and
 * some punctuation before cutting the title to 20 characters.
 */
package com.normebex.labeled.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DisplayFormatterTest {
    @Test
    public void durationsShowHoursOnlyFromAnHourOn() {
        // 562000 ms is 9 min 22 s, shown without padded minutes; 3599999 ms drops its last 999 ms
        // to 59:59 instead of rounding up to an hour.
        assertEquals("9:22", DisplayFormatter.formatDuration(562000));
        assertEquals("59:59", DisplayFormatter.formatDuration(3599999));
        // 3723 s gives 1:02:03, so from an hour on minutes and seconds take two digits.
        assertEquals("1:02:03", DisplayFormatter.formatDuration(3723000));
        assertEquals("12:34:56", DisplayFormatter.formatDuration(45296000));
    }

    @Test
    public void titlesLoseForbiddenCharactersBeforeTheyAreCut() {
        // Blank input becomes empty, inner spaces go, and commas, exclamation marks and both quote
        // kinds are removed.
        assertEquals("", DisplayFormatter.sanitizeTitle(RuntimeEnvironment.getApplication(), "   "));
        assertEquals("HipHop", DisplayFormatter.sanitizeTitle(RuntimeEnvironment.getApplication(), " Hip Hop "));
        assertEquals("RBSoul", DisplayFormatter.sanitizeTitle(RuntimeEnvironment.getApplication(), "R,B!'\"Soul"));
        // The 43-character input loses its 21 spaces first, leaving 22 letters cut to 20; cutting
        // first would have kept only ten letters.
        assertEquals("abcdefghijklmnopqrst", DisplayFormatter.sanitizeTitle(RuntimeEnvironment.getApplication(), "a b c d e f g h i j k l m n o p q r s t u v"));
    }
}
