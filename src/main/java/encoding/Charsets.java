package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets used for assets, exchange files, logs and printer output.
 */
public final class Charsets {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset ASCII = StandardCharsets.US_ASCII;
    /** The platform charset; printers use it when no code page is set. */
    public static final Charset DEFAULT = Charset.defaultCharset();
    /** The SQL scripts in assets. */
    public static final Charset ASSET_CHARSET = UTF_8;
    /** The table files exchanged with the server. */
    public static final Charset FILE_CHARSET = UTF_8;

    private Charsets() {
    }

    /**
     * Returns the named charset, or DEFAULT when the name is null, invalid or not supported here
     * (printer code pages such as CP790 are not available on every system).
     */
    public static Charset forName(String name) {
        if (name == null) return DEFAULT;
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }
}
