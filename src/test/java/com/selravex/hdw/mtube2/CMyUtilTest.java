/*
 * Checks that ISO 8601 durations become milliseconds and that milliseconds become mm:ss or
 * hh:mm:ss text.
 */
package com.selravex.hdw.mtube2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CMyUtilTest {

    @Test
    public void isoDurationsBecomeMillisecondsAndTimeText() {
        // PT1H2M3S is 3600 + 120 + 3 = 3723 seconds, and its text gains an hour field, while
        // 253000 stays as 04:13.
        assertEquals(3723000, CMyUtil.parsePTDurationToMillis("PT1H2M3S".toCharArray()));
        assertEquals(253000, CMyUtil.parsePTDurationToMillis("PT4M13S".toCharArray()));
        assertEquals(7000, CMyUtil.parsePTDurationToMillis("PT7S".toCharArray()));
        assertEquals("01:02:03", CMyUtil.ConvertToTimeText(3723000));
        assertEquals("04:13", CMyUtil.ConvertToTimeText(253000));
        assertEquals("00:07", CMyUtil.ConvertToTimeText(7000));
    }
}
