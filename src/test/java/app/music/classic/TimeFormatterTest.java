/*
 * Checks that TimeFormatter renders milliseconds as m:ss below an hour, so 3599999 is still 59:59,
 * and as h:mm:ss from one hour up.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsUnderAndOverAnHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
