package text;

import java.util.ArrayList;

/**
 * String helpers for printouts and labels. Null input counts as empty text.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns text repeated count times; a count of 0 or less gives "".
     */
    public static String repeat(String text, int count) {
        if (text == null || count <= 0) return "";
        StringBuilder sb = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) sb.append(text);
        return sb.toString();
    }

    /**
     * Cuts text into pieces of size characters; the last one may be shorter. Null or empty text
     * gives no pieces.
     */
    public static String[] chunk(String text, int size) {
        if (text == null || text.isEmpty()) return new String[0];
        if (size <= 0) return new String[]{text};
        String[] result = new String[(text.length() + size - 1) / size];
        for (int i = 0; i < result.length; i++)
            result[i] = text.substring(i * size, Math.min(text.length(), (i + 1) * size));
        return result;
    }

    /**
     * Joins the parts in order, skipping nulls.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null)
            for (String part : parts)
                if (part != null) sb.append(part);
        return sb.toString();
    }

    /**
     * Joins the parts with separator between them; null parts count as empty.
     */
    public static String join(String[] parts, String separator) {
        if (parts == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0 && separator != null) sb.append(separator);
            if (parts[i] != null) sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Breaks text into lines of at most width characters, at spaces where possible and inside
     * words longer than a line. Line breaks already in the text are kept.
     */
    public static String[] wrap(String text, int width) {
        ArrayList<String> lines = new ArrayList<>();
        if (text == null) return new String[0];
        for (String paragraph : text.split("\r?\n", -1)) {
            String rest = paragraph.trim();
            if (width <= 0 || rest.length() <= width) {
                lines.add(rest);
                continue;
            }
            while (rest.length() > width) {
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) cut = width;
                lines.add(rest.substring(0, cut).trim());
                rest = rest.substring(cut).trim();
            }
            if (!rest.isEmpty()) lines.add(rest);
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Upper-cases the first character and leaves the rest as it is.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Pads text with spaces on the left up to width characters; longer text is returned whole.
     */
    public static String padLeft(String text, int width) {
        if (text == null) text = "";
        return text.length() >= width ? text : repeat(" ", width - text.length()) + text;
    }

    /**
     * Pads text with spaces on the right up to width characters; longer text is returned whole.
     */
    public static String padRight(String text, int width) {
        if (text == null) text = "";
        return text.length() >= width ? text : text + repeat(" ", width - text.length());
    }

    /**
     * Returns text exactly width characters long: padded with spaces on the right or cut.
     */
    public static String padToWidth(String text, int width) {
        String padded = padRight(text, width);
        return padded.length() > width ? padded.substring(0, Math.max(width, 0)) : padded;
    }

    /**
     * Removes every occurrence of c.
     */
    public static String stripChar(String text, char c) {
        if (text == null) return null;
        return text.replace(String.valueOf(c), "");
    }

    /**
     * Removes c from the end of text as many times as it occurs there.
     */
    public static String trimTrailing(String text, char c) {
        if (text == null) return null;
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) end--;
        return text.substring(0, end);
    }
}
