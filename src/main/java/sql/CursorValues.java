package sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Base64;

import java.math.BigDecimal;

/**
 * Reads cursor values as plain text for the exchange files.
 */
public final class CursorValues {

    private CursorValues() {
    }

    /**
     * Integers and reals are written without exponent, so 1.0E7 gives "10000000" and 2.50 gives
     * "2.5". Tabs and line breaks in text become spaces, since they separate fields and rows. A
     * blob is Base64 on one line and NULL is an empty string.
     */
    public static String read(Cursor c, int column) {
        switch (c.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return "";
            case Cursor.FIELD_TYPE_INTEGER:
                return Long.toString(c.getLong(column));
            case Cursor.FIELD_TYPE_FLOAT:
                double d = c.getDouble(column);
                if (Double.isNaN(d) || Double.isInfinite(d))
                    return "";
                String s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
                return s;
            case Cursor.FIELD_TYPE_BLOB:
                return Base64.encodeToString(c.getBlob(column), Base64.NO_WRAP);
            default:
                String text = c.getString(column);
                if (text == null)
                    return "";
                return text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
        }
    }

    /**
     * Text of the named column; null when the value is NULL or the cursor has no such column.
     */
    public static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i == -1 || c.isNull(i) ? null : c.getString(i);
    }

    /**
     * The named column as int; def when the value is NULL or the column is missing.
     */
    public static int getInt(Cursor c, String column, int def) {
        int i = c.getColumnIndex(column);
        return i == -1 || c.isNull(i) ? def : c.getInt(i);
    }

    /**
     * The named column as Integer; null when the value is NULL or the column is missing.
     */
    public static Integer getInteger(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i == -1 || c.isNull(i) ? null : c.getInt(i);
    }

    public static long getLong(Cursor c, String column, long def) {
        int i = c.getColumnIndex(column);
        return i == -1 || c.isNull(i) ? def : c.getLong(i);
    }

    public static double getDouble(Cursor c, String column, double def) {
        int i = c.getColumnIndex(column);
        return i == -1 || c.isNull(i) ? def : c.getDouble(i);
    }

    /**
     * Any nonzero number counts as true; NULL and a missing column give def.
     */
    public static boolean getBoolean(Cursor c, String column, boolean def) {
        int i = c.getColumnIndex(column);
        return i == -1 || c.isNull(i) ? def : c.getLong(i) != 0;
    }

    /**
     * All columns of the current row by name, for lookups of any field by its column name.
     */
    public static ContentValues getRow(Cursor c) {
        ContentValues values = new ContentValues(c.getColumnCount());
        DatabaseUtils.cursorRowToContentValues(c, values);
        return values;
    }
}
