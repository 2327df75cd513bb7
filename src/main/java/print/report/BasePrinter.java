/*
 * Writes fixed-width text reports, sending each piece of text both to a printer byte stream
 * through PrinterWriter and to a PdfRecorder that saves the same output as a PDF. print checks its
 * inputs, switches resources to the printer locale, opens both sinks, resets the counters and
 * calls the subclass's printDocument, closing the sinks in a finally block. Most output funnels
 * through writeText and newLine, which share usedWidth, lineCount and pageNumber with the footer
 * code. newLine emits a footer when lineCount reaches pageHeight minus 3. setPreferences must be
 * called before print.
 */
package print.report;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.util.LocaleUtils;

import content.AppPreferences;
import content.DeviceConfig;

import encoding.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import text.StringUtils;

import print.ControlCode;
import print.PrintOptions;
import print.Printable;
import print.PrinterSettings;

public abstract class BasePrinter {

	protected static enum Alignment {
		LEFT,
		CENTER,
		RIGHT
	}

	/**
	 * Width is in page columns at normal character size; dividing it by charScale gives the number
	 * of characters that fit.
	 */
	protected static final class Column {

		public int width;
		public Alignment alignment;

		public Column(int width, Alignment alignment) {
			this.width = width;
			this.alignment = alignment;
		}
	}

	protected static final class ColumnList extends ArrayList<Column> {

		public ColumnList(int capacity) {
			super(capacity);
		}

		public void add2(int width, Alignment alignment) {
			add(new Column(width, alignment));
		}

		public ColumnList centeredCopy() {
			ColumnList copy = new ColumnList(size());
			for (Column column : this) {
				copy.add2(column.width, Alignment.CENTER);
			}
			return copy;
		}

	}

	private Context context;
	private Resources resources;

	protected PrinterSettings preferences;
	protected PrintOptions options;

	private String pageHeader;
	private PrinterWriter writer;
	private PdfRecorder recorder;
	/**
	 * Width of one character for the active style: 1 normal, 0.6 after STYLE_CONDENSED, and 2
	 * after STYLE_WIDE except on PCL_BASED and PJL_BASED models. applyControl sets it and print
	 * resets it to 1.
	 */
	protected double charScale;

	protected int pageNumber;
	protected int lineCount;
	protected boolean condensed;
	/**
	 * Width already used on the current line, in characters times charScale; newLine and
	 * writeFooter reset it to 0.
	 */
	protected double usedWidth;

	BasePrinter(Context context) {
		this.context = context;
		this.resources = context.getResources();
	}

	public void setPageHeader(String header) {
		pageHeader = header;
	}

	/**
	 * Mutates the given settings: a width of 132 becomes 80 and condensed is set, so later layout
	 * code sees 80 columns. PDF options are loaded here as well.
	 */
	public void setPreferences(PrinterSettings preferences) {
		this.preferences = preferences;

		if (preferences.pageWidth == 132) {
			preferences.pageWidth = 80;
			condensed = true;
		} else {
			condensed = false;
		}

		options = new AppPreferences(context).getPdfSettings();
	}

	protected String align(String text, Alignment alignment) {
		return fitText(text, alignment, preferences.pageWidth);
	}

	/**
	 * The number of characters that fit is maxWidth / charScale, truncated, so a 13-column field
	 * holds 13 normal, 21 condensed or 6 wide characters. Longer text is cut whatever the
	 * alignment, null text becomes a blank field, and a null alignment returns the text untouched.
	 */
	protected String fitText(String text, Alignment alignment, int maxWidth) {
		if (maxWidth < 1) {
			throw new IllegalArgumentException("MaxWidth must be greater then or equal to 1");
		} else if (alignment == null) {
			return text;
		}

		int maxChars = (int) (maxWidth / charScale);
		if (text == null) {
			return StringUtils.padLeft(" ", maxChars);
		}

		int length = text.length();
		if (length > maxChars) {
			return text.substring(0, maxChars);
		}

		switch (alignment) {
			case LEFT: {
				return StringUtils.padRight(text, maxChars);
			}
			case RIGHT: {
				return StringUtils.padLeft(text, maxChars);
			}
			case CENTER: {
				// The smaller half of the slack goes on the left: maxChars 10 and a 5-character
				// text give tmp 7, so 2 spaces go before it and 3 after.
				int tmp = ((maxChars - length) / 2) + length;
				String result = StringUtils.padLeft(text, tmp);
				return StringUtils.padRight(result, maxChars);
			}
		}

		return text;
	}

	/**
	 * Text that overflows the line is split: with pageWidth 40, usedWidth 30 and 15 characters at
	 * charScale 1, 10 characters are written, newLine is called, and the other 5 reach the next
	 * line through the recursive call.
	 */
	protected void writeText(String text) throws IOException {
		if (TextUtils.isEmpty(text)) {
			return;
		}

		double minTextWidth = 0;
		double availableWidth = preferences.pageWidth - usedWidth;
		double textWidth = text.length();

		if (text.endsWith("\r\n")) {
			// Trailing CRLF is not counted in the width; it is written as a single new line
			minTextWidth = 2;
		}

		textWidth -= minTextWidth;
		textWidth *= charScale;

		// An ending CRLF goes through newLine so that lineCount advances and the footer check
		// runs; newLine also clears usedWidth.
		if (textWidth <= availableWidth) {
			if (text.endsWith("\r\n")) {
				// Remove CRLF and add newline at the end
				writer.write(text, 0, text.length() - 2);
				recorder.record(text, 0, text.length() - 2);
				newLine();
			} else {
				writer.write(text);
				recorder.record(text);
				usedWidth += textWidth;
			}
		} else {
			int fitChars = (int) (availableWidth / charScale);
			writer.write(text.substring(0, fitChars));
			recorder.record(text.substring(0, fitChars));
			newLine();
			String newText = text.substring(fitChars);
			writeText(newText);
		}
	}

	/**
	 * The control, when given, covers only this text, because its inverse is applied afterwards. A
	 * trailing CRLF is removed before alignment so the padding is computed on the visible text,
	 * then put back so that writeText ends the line.
	 */
	protected void writeAligned(String text, Alignment alignment, ControlCode command) throws IOException {
		if (command != null) {
			applyControl(command);
		}

		if ((text != null) && text.endsWith("\r\n")) {
			text = align(text.substring(0, text.length() - 2), alignment);
			text += "\r\n";
			writeText(text);
		} else {
			text = align(text, alignment);
			writeText(text);
		}

		if (command != null) {
			applyControl(command.getInverse());
		}
	}

	protected void writeRepeated(char c, int count) throws IOException {
		char arr[] = new char[count];
		for (int i = 0; i < count; ++i) {
			arr[i] = c;
		}
		String text = new String(arr);
		writeText(text);
	}

	/**
	 * Each command records a one-character marker for the PDF and sends the model's raw bytes from
	 * preferences.commands to the printer. On PCL_BASED and PJL_BASED models, wide text is
	 * recorded with the bold markers. When no bytes are stored, only the marker is recorded.
	 */
	protected void writeControl(ControlCode commandId) throws IOException {
		if (commandId == null) {
			return;
		}

		char code[] = { 0 };

		switch (commandId) {
			case CTRL_INIT:
			case CTRL_DEINIT: {
				code[0] = 1;
				break;
			}
			case INTERLINE_SINGLE: {
				code[0] = 2;
				break;
			}
			case INTERLINE_DOUBLE: {
				code[0] = 3;
				break;
			}
			case STYLE_BOLD: {
				code[0] = 4;
				break;
			}
			case STYLE_BOLD_END: {
				code[0] = 5;
				break;
			}
			case STYLE_CONDENSED: {
				code[0] = 6;
				break;
			}
			case STYLE_CONDENSED_END: {
				code[0] = 7;
				break;
			}
			case STYLE_WIDE: {
				switch (preferences.model) {
					case PCL_BASED:
					case PJL_BASED: {
						code[0] = 4;
						break;
					}
					default: {
						code[0] = 8;
						break;
					}
				}
				break;
			}
			case STYLE_WIDE_END: {
				switch (preferences.model) {
					case PCL_BASED:
					case PJL_BASED: {
						code[0] = 5;
						break;
					}
					default: {
						code[0] = 9;
						break;
					}
				}
				break;
			}
		}

		recorder.recordControl(code);

		if ((preferences != null) && (preferences.commands != null)) {
			byte[] bytes = preferences.commands.get(commandId);
			if ((bytes != null) && (bytes.length != 0)) {
				writer.writeRaw(bytes);
			}
		}
	}

	/**
	 * With a bottom margin, blank lines are written straight to the writer, bypassing newLine, so
	 * lineCount does not change and the footer fires only once, here. For example, margin 60 and
	 * lineCount 40 give 17 blank lines. Without a margin, preferences.pageFeed blank lines are fed
	 * instead.
	 */
	protected void feedLines() throws IOException {
		int bottomMargin = preferences.pageHeight;

		if (bottomMargin > 0) {
			// Skips a page after the first when nothing has been written since the last footer, so
			// that page gets no padding or footer.
			if ((usedWidth == 0) && (lineCount == 0) && (pageNumber > 0)) {
				return; // EMPTY PAGE!?
			}

			for (int i = lineCount, n = (bottomMargin - 3); i < n; ++i) {
				writer.write("\r\n");
				recorder.record("\r\n");
			}

			writeFooter(true);
		} else {
			for (int i = 0; i < preferences.pageFeed; ++i) {
				writer.write("\r\n");
				recorder.record("\r\n");
			}
		}
	}

	protected void writeFooter() throws IOException {
		writeFooter(false);
	}

	/**
	 * Does nothing when pageHeight is below 1. Otherwise it ends the page with a dash rule,
	 * pageHeader and a right-aligned page label, then CR and form feed. A finalFooter keeps the
	 * form feed out of the PDF recording only.
	 */
	protected void writeFooter(boolean finalFooter) throws IOException {
		boolean pageFix = false;

		if (preferences.pageHeight < 1) {
			return;
		}

		writer.write("\r\n");
		recorder.record("\r\n");

		if (preferences.pageWidth == 132) {
			applyControl(ControlCode.STYLE_CONDENSED_END);
			preferences.pageWidth = 80;
			pageFix = true;
		}

		for (int i = 0; i < preferences.pageWidth; ++i) {
			writer.write('-');
			recorder.record("-");
		}

		writer.write("\r\n");
		recorder.record("\r\n");

		int length = preferences.pageWidth;

		if (pageHeader != null) {
			writer.write(pageHeader);
			recorder.record(pageHeader);
			length -= pageHeader.length();
		}

		// pageNumber is zero-based. With pageWidth 80 and a 30-character header, the label is
		// padded to 50 characters so that it ends at column 80.
		writer.write(StringUtils.padLeft(getString(R.string.print_page_no, pageNumber + 1), length));
		recorder.record(StringUtils.padLeft(getString(R.string.print_page_no, pageNumber + 1), length));

		writer.write("\r\f");

		if (!finalFooter) {
			recorder.record("\f");
		}

		if (pageFix) {
			preferences.pageWidth = 132;
			applyControl(ControlCode.STYLE_CONDENSED);
			charScale = 1;
		}

		pageNumber++;
		lineCount = 0;
		usedWidth = 0;
	}

	protected void writeSeparator() throws IOException {
		writeSeparatorLine(preferences.pageWidth);
	}

	protected void writeSeparatorLine(int length) throws IOException {
		writeRepeated('-', length);
		newLine();
	}

	/**
	 * With pageHeight 66, the 63rd line triggers writeFooter, which restarts the count. With
	 * pageHeight 0 or below, no lines are counted and no footer is written.
	 */
	protected void newLine() throws IOException {
		writer.write("\r\n");
		recorder.record("\r\n");
		usedWidth = 0;

		if (preferences.pageHeight > 0) {
			lineCount++;
			if (lineCount == preferences.pageHeight - 3) {
				writeFooter();
			}
		}
	}

	protected void writeLine(String text) throws IOException {
		writeLine(text, null);
	}

	protected void writeLine(String text, Alignment alignment) throws IOException {
		writeLineAligned(text, alignment, null);
	}

	protected void writeLineAligned(String text, Alignment alignment, ControlCode code) throws IOException {
		writeAligned(text, alignment, code);
		newLine();
	}

	/**
	 * Images are recorded into the PDF only, not sent to the printer stream; newLine then counts
	 * them as one line.
	 */
	protected void writeScaledImage(Bitmap bmp) throws IOException {
		if (!options.printScaled) {
			return;
		}

		if (bmp == null) {
			return;
		}

		recorder.recordImage(bmp, options.scaledHeight);
		newLine();
	}

	protected void writeImage(Bitmap bmp) throws IOException {
		if (!options.printImages) {
			return;
		}

		if (bmp == null) {
			return;
		}

		recorder.recordImage(bmp, 10);
		newLine();
	}

	/**
	 * Commands flagged by isControlCommand are ignored here; callers send those with writeControl.
	 * After a style is sent, charScale follows the printed size. Wide text on PCL_BASED and
	 * PJL_BASED models keeps scale 1, matching the bold marker that writeControl records there.
	 */
	protected void applyControl(ControlCode command) throws IOException {
		if ((command == null) || command.isControlCommand()) {
			return;
		}

		writeControl(command);

		switch (command) {
			case STYLE_CONDENSED: {
				charScale = 0.6;
				break;
			}
			case STYLE_CONDENSED_END:
			case STYLE_WIDE_END: {
				charScale = 1f;
				break;
			}
			case STYLE_WIDE: {
				switch (preferences.model) {
					case PCL_BASED:
					case PJL_BASED: {
						charScale = 1f;
						break;
					}
					default: {
						charScale = 2f;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Writes one row and stores wrapped remainders back into values, so the caller's array changes
	 * and finished cells become null. It then recurses until all text is out. At charScale 1, a
	 * 10-column field prints "Total sales amount" as "Total", "sales" and "amount" on three rows.
	 * Missing values give blank columns, and extra values are ignored.
	 */
	protected void writeColumns(ColumnList columns, String delimiter, boolean addEmptyLineAtTheEnd, String... values) throws IOException {
		int valuesLength = (values != null) ? values.length : 0;
		int columnsLength = columns.size();
		boolean wrapLines = false;

		if (values != null) {
			for (int i = 0; i < columnsLength; ++i) {
				Column column = columns.get(i);
				String value = null;
				if (i < valuesLength) {
					value = values[i];

					if (value != null) {
						value = value.trim();
					}

					if (value != null) {
						int valueLength = value.length();
						// Taking at least one character per row keeps the wrapping moving forward
						// even in very narrow columns.
						int maxChars = Math.max(1, (int) (column.width / charScale));

						if (valueLength > maxChars) {
							// Wrap value
							int lastSpace = value.lastIndexOf(' ', maxChars);

							if (lastSpace != -1) {
								writeText(fitText(value.substring(0, lastSpace), column.alignment, column.width));
								values[i] = value.substring(lastSpace + 1);
							} else {
								writeText(value.substring(0, maxChars));
								values[i] = value.substring(maxChars);
							}

							wrapLines = true;
						} else {
							// Print out value which does not exceeds column width
							writeText(fitText(value, column.alignment, column.width));
							values[i] = null;
						}
					} else {
						// Print empty column
						writeText(fitText(value, column.alignment, column.width));
						values[i] = null;
					}
				} else {
					// Print out empty field
					writeRepeated(' ', column.width);
				}

				if (i != columnsLength - 1) {
					writeText(delimiter);
				}
			}
		} else {
			// Print out empty line
			// Print out empty field
			for (int i = 0; i < columnsLength; ++i) {
				Column column = columns.get(i);
				writeRepeated(' ', column.width);

				if (i != columnsLength - 1) {
					writeText(delimiter);
				}
			}
		}

		newLine();

		// The separator or empty line follows only the last continuation row.
		if (wrapLines) {
			// Write another line if there are some values
			// remaining that has to be printed out
			writeColumns(columns, delimiter, addEmptyLineAtTheEnd, values);
		} else if (addEmptyLineAtTheEnd && (preferences.separator != null)) {
			switch (preferences.separator) {
				case LINE: {
					writeSeparator();
					break;
				}
				case EMPTY: {
					newLine();
					break;
				}
			}
		}
	}

	protected void writeRow(ColumnList columns, boolean addEmptyLineAtTheEnd, String... values) throws IOException {
		writeColumns(columns, "|", addEmptyLineAtTheEnd, values);
	}

	protected void writeRow(ColumnList columns, String... values) throws IOException {
		writeColumns(columns, "|", false, values);
	}

	/**
	 * Each call resets the counters and charScale and creates a new writer and recorder, so one
	 * instance can print more than once.
	 */
	public final void print(Printable printable, File file, File pdf) throws IOException {
		if (pdf == null) {
			throw new IllegalArgumentException("Pdf is null");
		}
		if (file == null) {
			throw new IllegalArgumentException("File is null");
		}
		if (preferences == null) {
			throw new IllegalStateException("Preferences were not set");
		}

		Resources originalResources = resources;
		Locale baseLocale = LocaleUtils.fromResources(originalResources);
		Locale locale = resolveLocale();
		boolean sameLocale = baseLocale.equals(locale);

		try {
			// A configuration context in the target locale makes getString return the printer's
			// language; the finally block restores the original resources.
			if (!sameLocale) {
				Configuration configuration = new Configuration(resources.getConfiguration());
				DeviceConfig.setLocale(configuration, locale);
				Context context2 = context.createConfigurationContext(configuration);
				resources = context2.getResources();
			}

			String charset = preferences.charset;

			if (charset == null) {
				charset = Charsets.DEFAULT.name();
			}

			OutputStream os = new FileOutputStream(file);
			writer = new PrinterWriter(os, charset);
			recorder = new PdfRecorder();

			lineCount = 0;
			pageNumber = 0;
			charScale = 1f;
			usedWidth = 0;

			printDocument(printable);
			writer.flush();
			recorder.save(pdf);
		} finally {
			if (!sameLocale) {
				resources = originalResources;
			}
			if (writer != null) {
				writer.close();
				recorder.finish();
				writer = null;
				recorder = null;
			}
		}
	}

	/**
	 * Falls back to the device default when the setting is absent or ROOT. A locale with no
	 * country gets one from LocaleUtils.getDefaultCountry for its language.
	 */
	protected Locale resolveLocale() {
		if (preferences == null) {
			return Locale.getDefault();
		}

		Locale locale = preferences.language;

		if ((locale == null) || Locale.ROOT.equals(locale)) {
			locale = Locale.getDefault();
		}

		if ((locale.getCountry() == null) || locale.getCountry().isEmpty()) {
			// Ako zemlja nije upisana u Locale onda je pokusaj da
			// se pronadje na osnovu jezika
			locale = new Locale(locale.getLanguage(), LocaleUtils.getDefaultCountry(locale.getLanguage()));
		}

		return locale;
	}

	protected abstract void printDocument(Printable printable) throws IOException;

	protected Resources getResources2() {
		return resources;
	}

	protected String getString(int resourceId) {
		return resources.getString(resourceId);
	}

	protected String getString(int resourceId, Object... formatArgs) {
		return resources.getString(resourceId, formatArgs);
	}
}
