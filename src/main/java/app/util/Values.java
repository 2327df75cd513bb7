/*
 * Static conversion helpers. They turn hex text into byte arrays and back, and parse strings into
 * numbers or BigDecimal, falling back to a caller-supplied default on null, empty or malformed
 * input. They also render BigDecimal compactly, substitute a default date for null, and format
 * latitude and longitude as degrees, minutes and seconds. Each number parser passes its text
 * through toStringOrNull before calling the standard parse method.
 */
package app.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public final class Values
{
    public static byte[] hexToBytes(CharSequence hex)
    {
        if (hex == null)
            return null;
        
        int len = hex.length();
        CharSequence data;

        // An odd-length string gets a leading zero so digits pair up from the right: "ABC" becomes
        // "0ABC" and yields the bytes 0x0A and 0xBC.
        if (len % 2 != 0)
        {
            data = "0" + hex;
            len++;
        }
        else data = hex;

        byte[] b = new byte[len / 2];

        // Each pair makes one byte: the first digit shifted into the high four bits plus the
        // second, so "7F" gives 7 * 16 + 15 = 127.
        for (int i = 0; i < len; i += 2)
            b[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i+1), 16));

        return b;
    }
    
    public static String bytesToHex(final byte[] bytes)
    {
        if (bytes == null)
            return null;
        
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb, Locale.US);

        // Masking with 0xff turns a negative byte into its unsigned value first, so (byte) -1
        // prints as "FF" and each byte gives exactly two upper-case digits.
        for (byte b : bytes)
            formatter.format("%02X", b & 0xff);

        formatter.close();
        return sb.toString();
    }
    
    //region Operations on numbers
    
    public static int toInt(CharSequence value)
    {
        return toIntOrDefault(value, 0);
    }
    
    public static int toIntOrDefault(CharSequence value, int defaultValue)
    {
        // Empty text returns the default before parsing. Text that is not a plain integer, such as
        // "12.5" or a number beyond int range, falls back to the default through the caught
        // exception.
        if (value == null || value.length() == 0)
            return defaultValue;
        
        try {
            return Integer.parseInt(toStringOrNull(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public static long toLongOrDefault(CharSequence value, long defaultValue)
    {
        if (value == null || value.length() == 0)
            return defaultValue;
        
        try {
            return Long.parseLong(toStringOrNull(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double toDouble(CharSequence value)
    {
        return toDoubleOrDefault(value, 0);
    }

    public static double toDoubleOrDefault(CharSequence value, double defaultValue)
    {
        if (value == null || value.length() == 0)
            return defaultValue;

        try {
            return Double.parseDouble(toStringOrNull(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    //endregion
    
    //region Operations on strings
    
    public static String toStringOrNull(CharSequence value)
    {
        return value != null ? value.toString() : null;
    }
    
    //endregion

    //region Objects

    public static Integer firstNonNull(Integer a, Integer b)
    {
        return a != null ? a : b;
    }

    //endregion

    //region Big decimal

    public static BigDecimal toBigDecimal(CharSequence value)
    {
        return toBigDecimalOrDefault(value, BigDecimal.ZERO);
    }

    public static BigDecimal toBigDecimalOrDefault(CharSequence value, BigDecimal defaultValue)
    {
        if (value == null || value.length() == 0)
            return defaultValue;

        try {
            return new BigDecimal(toStringOrNull(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toPlainString2(BigDecimal value)
    {
        if (value == null)
            return null;

        if (value.compareTo(BigDecimal.ZERO) == 0)  // zero may carry a scale,
            return "0";                               // e.g. '0.00'

        // stripTrailingZeros followed by toPlainString turns 1.500 into "1.5" and 1E+3 into
        // "1000", with no exponent notation.
        return value.stripTrailingZeros().toPlainString();
    }

    //endregion

    //region Default values

    private static Boolean defaultBoolean = new Boolean(false);
    private static Byte defaultByte = new Byte((byte) 0);
    private static Character defaultChar = new Character((char) 0);
    private static String defaultString = "";
    private static Integer defaultInteger = new Integer(0);
    private static Long defaultLong = new Long(0);
    private static BigInteger defaultBigInteger = BigInteger.ZERO;
    private static Float defaultFloat = new Float(0);
    private static Double defaultDouble = new Double(0);
    private static BigDecimal defaultBigDecimal = BigDecimal.ZERO;
    /**
     * A Date built from Long.MIN_VALUE milliseconds sorts before any real date.
     */
    private static Date defaultDate = new Date(Long.MIN_VALUE);

    //endregion

    //region Time

    /**
     * Zwraca podaną datę lub, gdy jest null, najwcześniejszą możliwą datę.
     *
     * @param date Nullowalna wartość, która ma być zastąpiona
     * @return Podana data lub data domyślna
     */
    public static Date nullToDefaultDate(Date date) {
        return date != null ? date : defaultDate;
    }

    //endregion

    //region Coordinates

    public static String formatCoordinates(Locale locale, double latitude, double longitude)
    {
        // Latitude comes first, then longitude, separated by a plain space.
        return formatCoordinate(locale, latitude, true) + " " + formatCoordinate(locale, longitude, false);
    }

    public static String formatCoordinate(Locale locale, double value, boolean isLatitude)
    {
        // Degrees, minutes and seconds with the hemisphere letter
        char hemisphere;
        if (value < 0.0)
        {
            value = -value;
            hemisphere = isLatitude ? 'S' : 'W';
        }
        else hemisphere = isLatitude ? 'N' : 'E';

        // Rounding once to tenths of an arc-second (36000 per degree, 600 per minute) before
        // splitting lets a carry roll into minutes and degrees instead of printing 60.0 seconds.
        // For example, 52.2297 gives 1880269 tenths, which is 52 degrees, 13 minutes and 46.9
        // seconds.
        long tenths = Math.round(value * 36000.0);
        int degrees = (int) (tenths / 36000);
        int minutes = (int) (tenths / 600 % 60);
        double seconds = (tenths % 600) / 10.0;

        // The locale sets the decimal separator of the seconds, and a no-break space keeps the
        // hemisphere letter on the same line as the number.
        return String.format(locale, "%d\u00b0%d\u2032%.1f\u2033\u00a0%c", degrees, minutes,
                seconds, hemisphere);
    }

    //endregion
}
