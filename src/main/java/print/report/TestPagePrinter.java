/*
 * Prints a printer test page. It shows rulers for normal and condensed widths, the alphabet with
 * Polish letters and punctuation to check the code page, and samples of each text style. It then
 * either fills the page with numbered lines or feeds blank lines, depending on the page
 * preferences.
 */
package print.report;

import android.content.Context;

import com.mayer.esale3.R;

import java.io.IOException;

import print.ControlCode;
import print.LineSpacing;
import print.Printable;

final class TestPagePrinter extends BasePrinter {

	TestPagePrinter(Context context) {
		super(context);
	}

	@Override
	protected void printDocument(Printable document) throws IOException {
		writeControl(ControlCode.CTRL_INIT);

		if (preferences.lineSpacing == LineSpacing.DOUBLE) {
			if (preferences.supportsCommand(ControlCode.INTERLINE_DOUBLE)) {
				applyControl(ControlCode.INTERLINE_DOUBLE);
			} else {
				applyControl(ControlCode.INTERLINE_SINGLE);
			}
		} else {
			applyControl(ControlCode.INTERLINE_SINGLE);
		}

		// The normal ruler is 80 characters long, marked every ten. The condensed ruler is 132
		// characters, so each shows where lines wrap at those widths.
		writeLine("123456789|123456789|123456789|123456789|123456789|"
				+ "123456789|123456789|123456789|");
		writeLineAligned("123456789|123456789|123456789|123456789|123456789|123456789|"
				+ "123456789|123456789|123456789|123456789|123456789|123456789|123456789|12",
				null, ControlCode.STYLE_CONDENSED);

		writeLine("abcdefghijklmnopqrstuvwxyz \u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017c\u017a");
		writeLine("ABCDEFGHIJKLMNOPQRSTUVWXYZ \u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u017b\u0179");
		writeLine("~@#$%^&*?!+-=_|.,:;<>(){}[]/\\`'\"");

		newLine();

		writeLine(getString(R.string.print_text_normal));
		writeLineAligned(getString(R.string.print_text_bold), null, ControlCode.STYLE_BOLD);
		writeLineAligned(getString(R.string.print_text_wide), null, ControlCode.STYLE_WIDE);
		writeLineAligned(getString(R.string.print_text_condensed), null, ControlCode.STYLE_CONDENSED);

		newLine();

		if (preferences.pageHeight > 0) {
			final int margin = preferences.pageHeight;
			preferences.pageHeight = 0;
			int line = lineCount;
			while (++line < 100) {
				writeText(line + ":\r\n");
			}
			preferences.pageHeight = margin;
		} else if (preferences.pageFeed > 0) {
			// Otherwise pageFeed is used as a count of blank lines to feed.
			for (int i = 0; i < preferences.pageFeed; i++) {
				newLine();
			}
		}

		writeControl(ControlCode.CTRL_DEINIT);
	}

}
