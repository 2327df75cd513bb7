package files;

import java.nio.charset.StandardCharsets;

/**
 * Turns any text (a document number, a product id) into a file name: letters, digits, space and
 * ". _ - ( )" are kept, every other character becomes %XX per UTF-8 byte, e.g. "FK/12" gives
 * "FK%2F12".
 */
public final class FileNameEncoder {

    private FileNameEncoder() {
    }

    public static String encode(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            int next = i + Character.charCount(c);
            if (Character.isLetterOrDigit(c) || " ._-()".indexOf(c) >= 0) {
                sb.appendCodePoint(c);
            } else {
                for (byte b : text.substring(i, next).getBytes(StandardCharsets.UTF_8))
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
            i = next;
        }
        return sb.toString();
    }
}
