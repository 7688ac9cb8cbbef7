/*
 * Checks TimeFormat.format's text for millisecond counts: partial seconds are dropped, and an
 * hours field appears only from one hour up.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsWithHoursOnlyFromOneHour() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }
}
