package text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only a number with at most the given count of decimals ('.' as separator; a typed
 * ',' becomes '.'). Input that would break the number is refused.
 */
public class DigitsFilter implements InputFilter {

    /** Quantities: up to three decimals. */
    public static final DigitsFilter DECIMAL = new DigitsFilter(3);
    /** Amounts and percentages: up to two decimals. */
    public static final DigitsFilter DEFAULT = new DigitsFilter(2);
    /** Amounts and percentages that may be negative: up to two decimals. */
    public static final DigitsFilter SIGNED_DECIMAL = new DigitsFilter(2, true);

    private final int digits;
    private final boolean signed;

    /**
     * @param digits the count of decimals allowed; 0 allows whole numbers only
     */
    public DigitsFilter(int digits) {
        this(digits, false);
    }

    public DigitsFilter(int digits, boolean signed) {
        this.digits = digits;
        this.signed = signed;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder replacement = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            replacement.append(c == ',' ? '.' : c);
        }

        StringBuilder result = new StringBuilder(dest.length() + replacement.length());
        result.append(dest, 0, dstart).append(replacement).append(dest, dend, dest.length());
        if (!isValid(result)) {
            // Refused: the replaced part of dest stays as it was.
            return dest.subSequence(dstart, dend);
        }
        return replacement.toString().contentEquals(source.subSequence(start, end)) ? null : replacement.toString();
    }

    private boolean isValid(CharSequence text) {
        int i = 0, length = text.length();
        if (signed && i < length && text.charAt(i) == '-') i++;
        while (i < length && isDigit(text.charAt(i))) i++;
        if (i == length) return true;
        if (text.charAt(i) != '.' || digits <= 0) return false;
        int decimals = 0;
        for (i++; i < length; i++, decimals++)
            if (!isDigit(text.charAt(i))) return false;
        return decimals <= digits;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
