/*
 * Checks that DateFormats turns Calendar day and month constants into names taken from the
 * application's resources, expecting Monday for MONDAY and December for DECEMBER.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateFormatsTest {

    @Test
    public void dayAndMonthNamesComeFromTheAppResources() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Monday", DateFormats.getDayName(resources, Calendar.MONDAY));
        assertEquals("December", DateFormats.getMonthName(resources, Calendar.DECEMBER));
    }
}
