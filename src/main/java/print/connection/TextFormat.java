package print.connection;

import java.util.Locale;

/**
 * Formats protocol text the same on every device locale.
 */
final class TextFormat {

	private TextFormat() {
	}

	static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
