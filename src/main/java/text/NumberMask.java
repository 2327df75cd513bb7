package text;

import android.text.method.ReplacementTransformationMethod;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shows the '.' kept in a number field as the locale's decimal separator, e.g. "12.5" reads
 * "12,5" in Polish. The text itself keeps '.', so it still parses with Double.parseDouble.
 */
public class NumberMask extends ReplacementTransformationMethod {

    private final char[] original = {'.'};
    private final char[] replacement;

    public NumberMask(Locale locale) {
        replacement = new char[]{DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.getDefault()).getDecimalSeparator()};
    }

    @Override
    protected char[] getOriginal() {
        return original;
    }

    @Override
    protected char[] getReplacement() {
        return replacement;
    }
}
