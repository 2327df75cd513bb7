package app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Day arithmetic on calendars.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Sets the time of day to midnight.
     */
    public static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the time of day to the last second of the day, 23:59:59.
     */
    public static void setEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Takes the date from day and the time of day from time. A null time keeps the calendar's own
     * time of day; a null day keeps its date.
     */
    public static void setTimeFrom(Calendar cal, Date day, Date time) {
        Calendar tmp = Calendar.getInstance(cal.getTimeZone());
        if (day != null) {
            tmp.setTime(day);
            cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
        }
        if (time != null) {
            tmp.setTime(time);
            cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, tmp.get(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Whole calendar days from from to to, negative when to comes first. The time of day and
     * daylight saving changes do not count.
     */
    public static int daysBetween(Calendar to, Calendar from) {
        return (int) (dayNumber(to) - dayNumber(from));
    }

    private static long dayNumber(Calendar cal) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 86400000L;
    }
}
