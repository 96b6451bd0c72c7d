/*
 * Checks the Utils date helpers. parseDate reads dash or slash dates, with or without leading
 * zeros, as local midnight, and falls back to about now for bad input. addDays crosses month and
 * year ends. formatDate has a default pattern, takes an explicit one, and gives null for null.
 */
package com.dravavex.android.ZxswElf;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilsTest {
    @Test
    public void parseDateTakesDashOrSlashAndGivesNowForBadInput() {
        // GregorianCalendar works in the default time zone, so this is local midnight.
        Date midnight = new GregorianCalendar(2024, Calendar.JANUARY, 5).getTime();
        assertEquals(midnight, Utils.parseDate("2024-01-05"));
        assertEquals(midnight, Utils.parseDate("2024/1/5"));
        long now = System.currentTimeMillis();
        for (String bad : new String[]{"2024-01", "abc", "2024-xx-05"})
            assertTrue(bad, Math.abs(Utils.parseDate(bad).getTime() - now) < 5000);
    }

    @Test
    public void addDaysAndFormatDate() {
        // 2024 is a leap year: Feb 27 plus 3 days is Feb 28, Feb 29, then Mar 1.
        Date d = Utils.addDays(Utils.parseDate("2024-02-27"), 3);
        assertEquals("2024-03-01 00:00:00", Utils.formatDate(d));
        // Mar 1 minus 61 days: 1 day back is Feb 29, 29 more reach Jan 31, and 31 more reach Dec
        // 31.
        assertEquals("2023-12-31", Utils.formatDate(Utils.addDays(d, -61), "yyyy-MM-dd"));
        assertNull(Utils.formatDate(null));
    }
}
