/*
 * Parses date strings against a list of patterns, formats dates with a pattern and locale, and
 * looks up localized day and month names from resources. All parsing runs through
 * parseDateWithFormats and all formatting through formatDateIn. The convert methods chain the two,
 * so input that no pattern matches yields null rather than an exception. Overloads without a
 * locale parameter use Locale.US.
 */
package app.util;

import android.content.res.Resources;

import com.mayer.esale3.R;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormats
{
    public static String convertDate(String date, String newFormat, String... formats)
    {
        return convertDateIn(Locale.US, date, newFormat, formats);
    }

    public static String convertDateIn(Locale locale, String date, String newFormat, String... formats)
    {
        // A null date from the parse step comes back from formatDateIn as null, so unparsable
        // input gives a null result.
        return formatDateIn(locale, parseDateWithFormats(locale, date, formats), newFormat);
    }

    public static String formatDate(Date date, String format)
    {
        return formatDateIn(Locale.US, date, format);
    }

    public static String formatDateIn(Locale locale, Date date, String format)
    {
        // The format is checked before the date, so a null pattern throws even when the date is
        // null.
        if (format == null) throw new IllegalArgumentException("Format is null");
        if (date == null) return null;
        
        if (locale == null) locale = Locale.getDefault();

        return new SimpleDateFormat(format, locale).format(date);
    }

    public static String getDatePattern(Locale locale, int dateStyle)
    {
        // The cast expects the platform to return a SimpleDateFormat for the style. toPattern then
        // gives a localized pattern string that formatDateIn can use.
        return ((SimpleDateFormat) DateFormat.getDateInstance(dateStyle, locale)).toPattern();
    }

    public static String getDateTimePattern(Locale locale, int dateStyle, int timeStyle)
    {
        return ((SimpleDateFormat) DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)).toPattern();
    }

    public static String getDayName(Resources resources, int dayOfWeek)
    {
        switch (dayOfWeek)
        {
        case Calendar.SUNDAY: return resources.getString(R.string.day_sunday);
        case Calendar.MONDAY: return resources.getString(R.string.day_monday);
        case Calendar.TUESDAY: return resources.getString(R.string.day_tuesday);
        case Calendar.WEDNESDAY: return resources.getString(R.string.day_wednesday);
        case Calendar.THURSDAY: return resources.getString(R.string.day_thursday);
        case Calendar.FRIDAY: return resources.getString(R.string.day_friday);
        case Calendar.SATURDAY: return resources.getString(R.string.day_saturday);
        }

        throw new IllegalArgumentException("Unknown day of week: " + dayOfWeek);
    }

    public static String getMonthName(Resources resources, int month)
    {
        // Month is a number 0-11 where 0 is January, 1 February, ... 11 December
        switch (month)
        {
        case Calendar.JANUARY:     return resources.getString(R.string.month_january);
        case Calendar.FEBRUARY:    return resources.getString(R.string.month_february);
        case Calendar.MARCH:       return resources.getString(R.string.month_march);
        case Calendar.APRIL:       return resources.getString(R.string.month_april);
        case Calendar.MAY:         return resources.getString(R.string.month_may);
        case Calendar.JUNE:        return resources.getString(R.string.month_june);
        case Calendar.JULY:        return resources.getString(R.string.month_july);
        case Calendar.AUGUST:      return resources.getString(R.string.month_august);
        case Calendar.SEPTEMBER:   return resources.getString(R.string.month_september);
        case Calendar.OCTOBER:     return resources.getString(R.string.month_october);
        case Calendar.NOVEMBER:    return resources.getString(R.string.month_november);
        case Calendar.DECEMBER:    return resources.getString(R.string.month_december);
        }

        throw new IllegalArgumentException("Unknown month number: " + month);
    }

    public static Date parseDate(String date)
    {
        return parseSqlDate(Locale.US, date);
    }

    public static Date parseDateWith(String date, String... formats)
    {
        return parseDateWithFormats(Locale.US, date, formats);
    }

    public static Date parseSqlDate(Locale locale, String date)
    {
        // Parses with the common date formats and returns a java.sql.Date
        Date output = parseDateWithFormats(locale, date, "yyyy.MM.dd", "dd.MM.yyyy",
                "yyyy-MM-dd", "dd-MM-yyyy", "yyyyy/MM/dd", "dd/MM/yyyy");
        // The result is rewrapped as a java.sql.Date with the same millisecond value, and null
        // passes through when no pattern matches.
        return output != null ? new java.sql.Date(output.getTime()) : output;
    }

    public static Date parseDateWithFormats(Locale locale, String date, String... inputFormats)
    {
        // Strict parsing: the formats are tried in the given order, null formats are skipped

        if (inputFormats == null)
            throw new IllegalArgumentException("Formats is null");

        if (date == null)
            return null;

        if (locale == null)
            locale = Locale.getDefault();

        Date parsedDate;
        ParsePosition pos = new ParsePosition(0);
        // One formatter is reused for every pattern, and applyPattern replaces its pattern each
        // round. Non-lenient mode rejects out-of-range fields such as 31.02.2021 instead of
        // rolling them into March.
        SimpleDateFormat fmt = new SimpleDateFormat("", locale);

        fmt.setLenient(false);

        for (String df : inputFormats)
        {
            if (df == null)
                continue;

            fmt.applyPattern(df);
            // This overload signals failure by returning null and leaving the index at 0 instead
            // of throwing. It only has to match from the start of the string, so characters after
            // a full match are not checked.
            parsedDate = fmt.parse(date, pos);

            // The first format that parses wins
            if (parsedDate != null && pos.getIndex() > 0)
                return parsedDate;

            // The shared position must return to 0 before the next pattern, otherwise that attempt
            // would start partway into the string.
            pos.setIndex(0);
        }

        return null;
    }
}
