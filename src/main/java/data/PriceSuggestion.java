package data;

import android.database.Cursor;

import static sql.CursorValues.getBoolean;
import static sql.CursorValues.getDouble;
import static sql.CursorValues.getInt;

/**
 * A price proposed for a product: a discount row of one of the discount tables, or the result of
 * the discount search. Unset values are NaN; a level outside -5 to 9 leaves the price level as it
 * is.
 */
public final class PriceSuggestion implements Comparable<PriceSuggestion> {

    /** No price level given. */
    private static final int NO_LEVEL = Integer.MIN_VALUE;

    public double price = Double.NaN;
    public double percent = Double.NaN;
    public double reduction = Double.NaN;
    /** Price level the values refer to; -1 the base price. */
    public int level = NO_LEVEL;
    /** How a percent combines with earlier ones: 0 add, 1 compound, 2 replace. */
    public int mode;
    /** Ends the cumulative search after this row. */
    public boolean stop;
    /** Higher priorities come first in a sorted search. */
    public int priority;
    public DiscountType.PriceModeOption baseType;
    public DiscountType.SubType subType;

    public PriceSuggestion(DiscountType type) {
        this.baseType = type.getBaseType();
        this.subType = type.getSubType();
    }

    /**
     * Reads a discount row by column names (cena, rabat, upust, numerceny, tryb, stop,
     * priorytet); baseType names the table it comes from.
     */
    public PriceSuggestion(Cursor c, DiscountType.PriceModeOption baseType) {
        this.baseType = baseType;
        price = getDouble(c, "cena", Double.NaN);
        percent = getDouble(c, "rabat", Double.NaN);
        reduction = getDouble(c, "upust", Double.NaN);
        level = getInt(c, "numerceny", NO_LEVEL);
        mode = getInt(c, "tryb", 0);
        stop = getBoolean(c, "stop", false);
        priority = getInt(c, "priorytet", 0);
    }

    private static int rank(DiscountType.PriceModeOption type) {
        if (type == null) return -1;
        switch (type) {
            case KT: return 3;
            case KGT: return 2;
            case GKT: return 1;
            default: return 0;
        }
    }

    /**
     * Orders by priority, then by how specific the source table is (group-group lowest,
     * client-product highest).
     */
    @Override
    public int compareTo(PriceSuggestion other) {
        if (priority != other.priority)
            return priority < other.priority ? -1 : 1;
        int a = rank(baseType), b = rank(other.baseType);
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
