package data;

import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;

import app.util.CalendarUtils;
import app.util.DateFormats;
import sql.StatementBinder;

import static sql.CursorValues.getBoolean;
import static sql.CursorValues.getInt;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getString;

/**
 * A task (zadania) from which agenda entries are made. A task with cycle 0 happens once; 1
 * repeats every frequency days, 2 every frequency weeks on the weekDays, 3 every frequency months
 * and 4 every frequency years. Monthly and yearly tasks fall on dayNumber of the month (of
 * monthNumber for yearly ones), or with weekdayFrequency set on its n-th (-1 last) weekday of
 * weekDays. weekDays holds bit 1 for Monday up to bit 64 for Sunday.
 */
public final class Task {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";

    private static final String[] COLUMNS = {"id", "idklienta", "nazwa", "opis", "kategoria", "lokalizacja",
            "datarozpoczecia", "godzinarozpoczecia", "datazakonczenia", "godzinazakonczenia", "czynnosc",
            "parametry", "priorytet", "cykl", "czestotliwosc", "numermiesiaca", "numerdnia",
            "czestotliwoscdniatygodnia", "dnitygodnia", "przypomienie", "nowe"};

    public long rowId;
    public String id;
    public String clientId;
    public String name;
    public String description;
    public String category;
    public String location;
    public Date startDate;
    /** Time of day only; null for a task without a start time. */
    public Date startTime;
    public Date endDate;
    public Date endTime;
    /** 1 document, 2 client editor, 3 photo, 4 contact. */
    public int action;
    public String parameters;
    public int priority;
    public int cycle;
    public int frequency;
    public int monthNumber;
    public int dayNumber;
    public int weekdayFrequency;
    public int weekDays;
    /** Minutes before the start to remind; below 0 no reminder. */
    public int reminderMinutes = -1;
    public boolean isNew;

    /**
     * Reads a zadania row (SELECT *) by column names.
     */
    public Task(Cursor c) {
        rowId = getLong(c, "_id", 0);
        id = getString(c, "id");
        clientId = getString(c, "idklienta");
        name = getString(c, "nazwa");
        description = getString(c, "opis");
        category = getString(c, "kategoria");
        location = getString(c, "lokalizacja");
        startDate = DateFormats.parseDateWith(getString(c, "datarozpoczecia"), DATE_FORMAT + " HH:mm:ss", DATE_FORMAT);
        startTime = DateFormats.parseDateWith(getString(c, "godzinarozpoczecia"), "HH:mm:ss", TIME_FORMAT);
        endDate = DateFormats.parseDateWith(getString(c, "datazakonczenia"), DATE_FORMAT + " HH:mm:ss", DATE_FORMAT);
        endTime = DateFormats.parseDateWith(getString(c, "godzinazakonczenia"), "HH:mm:ss", TIME_FORMAT);
        action = getInt(c, "czynnosc", 0);
        parameters = getString(c, "parametry");
        priority = getInt(c, "priorytet", 0);
        cycle = getInt(c, "cykl", 0);
        frequency = getInt(c, "czestotliwosc", 1);
        monthNumber = getInt(c, "numermiesiaca", 0);
        dayNumber = getInt(c, "numerdnia", 0);
        weekdayFrequency = getInt(c, "czestotliwoscdniatygodnia", 0);
        weekDays = getInt(c, "dnitygodnia", 0);
        reminderMinutes = getInt(c, "przypomienie", -1);
        isNew = getBoolean(c, "nowe", false);
    }

    public static String columnNames() {
        return StatementBinder.columnNames(COLUMNS);
    }

    public static String placeholders() {
        return StatementBinder.placeholders(COLUMNS);
    }

    public static String updateColumns() {
        return StatementBinder.updateColumns(COLUMNS);
    }

    /**
     * Binds the values in columnNames order; dates as yyyy-MM-dd and times as HH:mm.
     */
    public void bindValues(StatementBinder binder) {
        binder.clear()
                .add(id)
                .add(clientId)
                .add(name)
                .add(description)
                .add(category)
                .add(location)
                .add(DateFormats.formatDate(startDate, DATE_FORMAT))
                .add(DateFormats.formatDate(startTime, TIME_FORMAT))
                .add(DateFormats.formatDate(endDate, DATE_FORMAT))
                .add(DateFormats.formatDate(endTime, TIME_FORMAT))
                .add(action)
                .add(parameters)
                .add(priority)
                .add(cycle)
                .add(frequency)
                .add(monthNumber)
                .add(dayNumber)
                .add(weekdayFrequency)
                .add(weekDays)
                .add(reminderMinutes >= 0 ? reminderMinutes : null)
                .add(isNew);
    }

    private static int weekdayBit(Calendar cal) {
        return 1 << ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    private static Calendar mondayOf(Calendar cal) {
        Calendar monday = (Calendar) cal.clone();
        monday.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return monday;
    }

    /**
     * The day of the given month the task falls on, or null when the month has none.
     */
    private Calendar dayInMonth(Calendar month, Calendar anchor) {
        Calendar day = (Calendar) month.clone();
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (weekdayFrequency != 0 && weekDays != 0) {
            int ordinal = 0;
            Calendar found = null;
            for (int d = 1; d <= last; d++) {
                day.set(Calendar.DAY_OF_MONTH, d);
                if ((weekDays & weekdayBit(day)) == 0) continue;
                found = (Calendar) day.clone();
                if (++ordinal == weekdayFrequency) return found;
            }
            // -1 (or an ordinal past the month's count) means the last such weekday.
            return weekdayFrequency < 0 || weekdayFrequency > 4 ? found : null;
        }
        int d = dayNumber > 0 ? dayNumber : anchor.get(Calendar.DAY_OF_MONTH);
        day.set(Calendar.DAY_OF_MONTH, Math.min(d, last));
        return day;
    }

    /**
     * The day (at midnight) of the first occurrence after prev, or with prev null the first on or
     * after the day of from; never before the task's start date. Null for a task that does not
     * repeat or once the occurrences pass the task's end date.
     */
    public Date nextOccurrence(Date prev, Date from) {
        if (cycle <= 0) return null;

        Calendar target = Calendar.getInstance();
        target.setTime(prev != null ? prev : (from != null ? from : new Date()));
        CalendarUtils.clearTime(target);
        if (prev != null) target.add(Calendar.DATE, 1);

        Calendar anchor = Calendar.getInstance();
        anchor.setTime(startDate != null ? startDate : target.getTime());
        CalendarUtils.clearTime(anchor);
        if (target.before(anchor)) target = (Calendar) anchor.clone();

        int interval = Math.max(1, frequency);
        Calendar day = null;

        switch (cycle) {
            case 1: {
                int k = (CalendarUtils.daysBetween(target, anchor) + interval - 1) / interval;
                day = (Calendar) anchor.clone();
                day.add(Calendar.DATE, k * interval);
                break;
            }
            case 2: {
                int mask = weekDays != 0 ? weekDays : weekdayBit(anchor);
                Calendar firstWeek = mondayOf(anchor);
                Calendar d = (Calendar) target.clone();
                for (int i = 0; i < 7 * interval + 7; i++, d.add(Calendar.DATE, 1)) {
                    int weeks = CalendarUtils.daysBetween(mondayOf(d), firstWeek) / 7;
                    if (weeks % interval == 0 && (mask & weekdayBit(d)) != 0) {
                        day = d;
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4: {
                Calendar month = (Calendar) anchor.clone();
                month.set(Calendar.DAY_OF_MONTH, 1);
                if (cycle == 4 && monthNumber >= 1 && monthNumber <= 12)
                    month.set(Calendar.MONTH, monthNumber - 1);
                int step = cycle == 3 ? interval : 12 * interval;
                // A month without a matching day is skipped; 100 years at the most.
                for (int i = 0; i < 1200 && day == null; i += step) {
                    Calendar candidate = dayInMonth(month, anchor);
                    if (candidate != null && !candidate.before(target)) day = candidate;
                    month.add(Calendar.MONTH, step);
                }
                break;
            }
        }

        if (day == null) return null;

        if (endDate != null) {
            Calendar limit = Calendar.getInstance();
            limit.setTime(endDate);
            CalendarUtils.setEndOfDay(limit);
            if (day.after(limit)) return null;
        }
        return day.getTime();
    }
}
