/*
 * Checks that DateParser turns RFC 822 and ISO 8601 strings for one instant into the same
 * milliseconds and returns null for any other text, and that TimeFormatter writes play times as
 * minutes and seconds, adding an hour field only from an hour on.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The dates podcast items carry and the play times the screens show. */
public class DateAndTimeTextTest {
    @Test
    public void readsRfc822AndIso8601DatesAndNothingElse() {
        long expected = 1583239800000L; // 2020-03-03T12:50:00Z
        assertEquals(expected, DateParser.parse("Tue, 3 Mar 2020 12:50:00 +0000").getTime());
        // The +0100 offset makes 13:50 local the same instant as 12:50 at +0000, so both must give
        // the same value.
        assertEquals(expected, DateParser.parse("Tue, 03 Mar 2020 13:50:00 +0100").getTime());
        assertEquals(expected, DateParser.parse("2020-03-03T12:50:00Z").getTime());
        assertEquals(expected, DateParser.parse("2020-03-03T14:50:00.000+02:00").getTime());
        assertNull(DateParser.parse("Spring 2020"));
        assertNull(DateParser.parse("2020-03-03 and more"));
    }

    @Test
    public void formatsPlayTimesWithHoursOnlyFromAnHourOn() {
        // formatTime takes milliseconds and drops the remainder: 999 is under a second, so 0:00,
        // and 65000 is 65 s, so 1:05; formatDuration takes seconds, and 3601 is one hour and one
        // second.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:01", TimeFormatter.formatDuration(3601));
        assertEquals(4, TimeFormatter.toProgressValue(4096));
    }
}
