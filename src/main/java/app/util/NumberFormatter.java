package app.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Formatter;
import java.util.Locale;

/**
 * A reusable java.util.Formatter. Without a locale it formats with Locale.US, so numbers written
 * into input fields and preference keys parse back with Double.parseDouble.
 */
public final class NumberFormatter {

    private final Locale locale;
    private final StringBuilder buffer = new StringBuilder(64);
    private final Formatter formatter;

    public NumberFormatter() {
        this(Locale.US);
    }

    public NumberFormatter(Locale locale) {
        this.locale = (locale != null) ? locale : Locale.US;
        this.formatter = new Formatter(buffer, this.locale);
    }

    /**
     * Formats with this formatter's locale.
     */
    public String format(String format, Object... args) {
        return format(locale, format, args);
    }

    public String format(Locale locale, String format, Object... args) {
        buffer.setLength(0);
        formatter.format(locale, format, args);
        return buffer.toString();
    }

    /**
     * An amount with two decimals, e.g. 12.5 gives "12.50".
     */
    public String formatAmount(Number value) {
        return format("%.2f", (value instanceof BigDecimal) ? value : Double.valueOf(value.doubleValue()));
    }

    /**
     * A number with the given count of decimals; -1 writes as many as the value needs, e.g. 2.500
     * gives "2.5" and 3.000 gives "3".
     */
    public String formatNumber(Number value, int decimals) {
        return formatNumber(locale, value, decimals);
    }

    public String formatNumber(Locale locale, Number value, int decimals) {
        BigDecimal number;
        if (value instanceof BigDecimal)
            number = (BigDecimal) value;
        else if (value instanceof BigInteger || value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte)
            number = new BigDecimal(value.toString());
        else
            number = BigDecimal.valueOf(value.doubleValue());

        number = (decimals < 0) ? number.stripTrailingZeros() : number.setScale(decimals, RoundingMode.HALF_UP);
        return format(locale, "%." + Math.max(number.scale(), 0) + "f", number);
    }
}
