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
}
