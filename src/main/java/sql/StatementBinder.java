package sql;

import android.database.sqlite.SQLiteStatement;

/**
 * Binds values to a compiled statement one after another, starting at index 1. The same binder
 * can be moved to another statement with setStatement; clear starts again at index 1.
 */
public final class StatementBinder {

    private SQLiteStatement statement;
    private int index;

    public StatementBinder() {
    }

    public StatementBinder(SQLiteStatement statement) {
        this.statement = statement;
    }

    public SQLiteStatement getStatement() {
        return statement;
    }

    public StatementBinder setStatement(SQLiteStatement statement) {
        this.statement = statement;
        this.index = 0;
        return this;
    }

    /**
     * Clears the statement's bindings and starts again at index 1.
     */
    public StatementBinder clear() {
        if (statement == null)
            throw new IllegalStateException("No statement");

        statement.clearBindings();
        index = 0;
        return this;
    }

    /**
     * Binds the value at the next index. Integers and booleans (1/0) bind as INTEGER, floating
     * point numbers as REAL, byte arrays as BLOB, null as NULL and anything else, enums included,
     * as its text.
     */
    public StatementBinder add(Object value) {
        if (statement == null)
            throw new IllegalStateException("No statement");

        int i = ++index;
        if (value == null)
            statement.bindNull(i);
        else if (value instanceof Double || value instanceof Float)
            statement.bindDouble(i, ((Number) value).doubleValue());
        else if (value instanceof Number)
            statement.bindLong(i, ((Number) value).longValue());
        else if (value instanceof Boolean)
            statement.bindLong(i, ((Boolean) value) ? 1 : 0);
        else if (value instanceof byte[])
            statement.bindBlob(i, (byte[]) value);
        else
            statement.bindString(i, value.toString());
        return this;
    }

    /**
     * Number of values bound since the last clear.
     */
    public int size() {
        return index;
    }

    /**
     * "id, skrot, ..." for the column list of an INSERT.
     */
    public static String columnNames(String[] columns) {
        return join(columns, true, "");
    }

    /**
     * "?, ?, ...", one placeholder for each column.
     */
    public static String placeholders(String[] columns) {
        return join(columns, false, "?");
    }

    /**
     * "id = ?, skrot = ?, ..." for an UPDATE.
     */
    public static String updateColumns(String[] columns) {
        return join(columns, true, " = ?");
    }

    private static String join(String[] columns, boolean names, String suffix) {
        StringBuilder sb = new StringBuilder(columns.length * 12);
        for (int i = 0; i < columns.length; i++) {
            if (i != 0) sb.append(", ");
            if (names) sb.append(columns[i]);
            sb.append(suffix);
        }
        return sb.toString();
    }
}
