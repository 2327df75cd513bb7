/*
 * Maps one agenda plan row between a Cursor and a bound SQL statement. The cursor constructor
 * reads the columns by name and parses the date texts. columnNames, placeholders and updateColumns
 * give SQL fragments over the same seven columns that bindValues binds in the same order, so an
 * INSERT or an UPDATE built from them lines up with the bound values. A column change must be made
 * in all four places, and rowId is not among the bound columns.
 */
package data;

import android.database.Cursor;

import java.util.Date;

import app.util.DateFormats;
import sql.StatementBinder;

import static sql.CursorValues.getInt;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getString;

/**
 * An agenda entry (plan): one occurrence of a task with its reminder and realization.
 */
public final class PlanEntry {

    /**
     * Used as the first format when parsing and as the only format when writing dates.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public long rowId;
    public String taskId;
    public Date startDate;
    public Date endDate;
    public Date realizedDate;
    public Date reminderDate;
    /** -1 open, 1 realized, 2 sent. */
    public int status = -1;
    public String comment;

    /**
     * A new, open entry of the task.
     */
    public PlanEntry(Task task) {
        // Only the task id is set; rowId stays 0, the dates stay null and status keeps its -1
        // default.
        this.taskId = task.id;
    }

    /**
     * Reads a plan row (SELECT *) by column names.
     */
    public PlanEntry(Cursor c) {
        rowId = getLong(c, "_id", 0);
        taskId = getString(c, "idzadania");
        startDate = parse(getString(c, "datarozpoczecia"));
        endDate = parse(getString(c, "datazakonczenia"));
        realizedDate = parse(getString(c, "datawykonania"));
        reminderDate = parse(getString(c, "dataprzypomnienia"));
        status = getInt(c, "status", -1);
        comment = getString(c, "uwagi");
    }

    private static Date parse(String value) {
        // Passes the full date-time format together with a date-only format.
        return DateFormats.parseDateWith(value, DATE_FORMAT, "yyyy-MM-dd");
    }

    public static String columnNames() {
        return "idzadania, datarozpoczecia, datazakonczenia, datawykonania, dataprzypomnienia, status, uwagi";
    }

    public static String placeholders() {
        return "?, ?, ?, ?, ?, ?, ?";
    }

    public static String updateColumns() {
        return "idzadania = ?, datarozpoczecia = ?, datazakonczenia = ?, datawykonania = ?, dataprzypomnienia = ?, status = ?, uwagi = ?";
    }

    /**
     * Binds the values in columnNames order; dates as yyyy-MM-dd HH:mm:ss text.
     */
    public void bindValues(StatementBinder binder) {
        // clear() runs before the seven values are added in columnNames order, with each date
        // formatted as DATE_FORMAT text.
        binder.clear()
                .add(taskId)
                .add(DateFormats.formatDate(startDate, DATE_FORMAT))
                .add(DateFormats.formatDate(endDate, DATE_FORMAT))
                .add(DateFormats.formatDate(realizedDate, DATE_FORMAT))
                .add(DateFormats.formatDate(reminderDate, DATE_FORMAT))
                .add(status)
                .add(comment);
    }
}
