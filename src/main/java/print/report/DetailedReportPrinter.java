/*
 * Prints a detailed report of documents for a ReportFilter: company details, a centred title with
 * the date range, column headers, one row or row pair per queried record, and the filter's totals.
 * The column lists are chosen once from the page width. The header, item and total steps then
 * switch on that same width, so every step of one printout uses one layout. Widths 80 and 132 fit
 * each record in one seven-column row. Other widths split it into a three-column row and a
 * four-column amounts row.
 */
package print.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale3.R;

import data.AppDatabase;
import data.CompanyInfo;
import data.ReportFilter;

import java.io.IOException;

import print.ControlCode;
import print.LineSpacing;
import print.Printable;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;

final class DetailedReportPrinter extends BasePrinter {

	private AppDatabase database;
	private NumberFormatter formatter;
	private ColumnList firstColumns;
	private ColumnList secondColumns;
	private ColumnList totalColumns;

	/**
	 * Opens the default database up front, so printDocument can query items and company info
	 * without further setup.
	 */
	DetailedReportPrinter(Context context) {
		super(context);
		database = AppDatabase.getInstance();
		database.openDefault(context);

		formatter = new NumberFormatter();
	}

	/**
	 * In each layout, the first arguments add up to just under the page width. For width 40
	 * (default): 3+25+10 = 38 and 9+9+9+10 = 37. For 48: 46 and 45. For 50: 48 and 47. For 64: 62
	 * and 61. For 80 and 132, the single row sums to 3+25+10+9·4 = 74, and the total row sums to
	 * 40+9·4 = 76. Widths 80 and 132 never assign secondColumns.
	 */
	private void setupColumns(ReportFilter filter) {
		// Column layout depends on the printer line width
		switch (preferences.pageWidth) {
			default: {
				firstColumns = new ColumnList(3);
				firstColumns.add2(3, Alignment.LEFT);
				firstColumns.add2(25, Alignment.LEFT);
				firstColumns.add2(10, Alignment.LEFT);

				secondColumns = new ColumnList(4);
				secondColumns.add2(9, Alignment.RIGHT);
				secondColumns.add2(9, Alignment.RIGHT);
				secondColumns.add2(9, Alignment.RIGHT);
				secondColumns.add2(10, Alignment.RIGHT);

				totalColumns = new ColumnList(4);
				totalColumns.add2(9, Alignment.RIGHT);
				totalColumns.add2(9, Alignment.RIGHT);
				totalColumns.add2(9, Alignment.RIGHT);
				totalColumns.add2(10, Alignment.RIGHT);
				break;
			}
			case 80:
			case 132: {
				firstColumns = new ColumnList(7);
				firstColumns.add2(3, Alignment.LEFT);
				firstColumns.add2(25, Alignment.LEFT);
				firstColumns.add2(10, Alignment.LEFT);
				firstColumns.add2(9, Alignment.RIGHT);
				firstColumns.add2(9, Alignment.RIGHT);
				firstColumns.add2(9, Alignment.RIGHT);
				firstColumns.add2(9, Alignment.RIGHT);

				totalColumns = new ColumnList(5);
				totalColumns.add2(40, Alignment.RIGHT);
				totalColumns.add2(9, Alignment.RIGHT);
				totalColumns.add2(9, Alignment.RIGHT);
				totalColumns.add2(9, Alignment.RIGHT);
				totalColumns.add2(9, Alignment.RIGHT);
				break;
			}
			case 48: {
				firstColumns = new ColumnList(3);
				firstColumns.add2(3, Alignment.LEFT);
				firstColumns.add2(31, Alignment.LEFT);
				firstColumns.add2(12, Alignment.LEFT);

				secondColumns = new ColumnList(4);
				secondColumns.add2(11, Alignment.RIGHT);
				secondColumns.add2(11, Alignment.RIGHT);
				secondColumns.add2(11, Alignment.RIGHT);
				secondColumns.add2(12, Alignment.RIGHT);

				totalColumns = new ColumnList(4);
				totalColumns.add2(11, Alignment.RIGHT);
				totalColumns.add2(11, Alignment.RIGHT);
				totalColumns.add2(11, Alignment.RIGHT);
				totalColumns.add2(12, Alignment.RIGHT);
				break;
			}
			case 50: {
				firstColumns = new ColumnList(3);
				firstColumns.add2(3, Alignment.LEFT);
				firstColumns.add2(33, Alignment.LEFT);
				firstColumns.add2(12, Alignment.LEFT);

				secondColumns = new ColumnList(4);
				secondColumns.add2(11, Alignment.RIGHT);
				secondColumns.add2(12, Alignment.RIGHT);
				secondColumns.add2(12, Alignment.RIGHT);
				secondColumns.add2(12, Alignment.RIGHT);

				totalColumns = new ColumnList(4);
				totalColumns.add2(11, Alignment.RIGHT);
				totalColumns.add2(12, Alignment.RIGHT);
				totalColumns.add2(12, Alignment.RIGHT);
				totalColumns.add2(12, Alignment.RIGHT);
				break;
			}
			case 64: {
				firstColumns = new ColumnList(3);
				firstColumns.add2(3, Alignment.LEFT);
				firstColumns.add2(43, Alignment.LEFT);
				firstColumns.add2(16, Alignment.LEFT);

				secondColumns = new ColumnList(4);
				secondColumns.add2(15, Alignment.RIGHT);
				secondColumns.add2(15, Alignment.RIGHT);
				secondColumns.add2(15, Alignment.RIGHT);
				secondColumns.add2(16, Alignment.RIGHT);

				totalColumns = new ColumnList(4);
				totalColumns.add2(15, Alignment.RIGHT);
				totalColumns.add2(15, Alignment.RIGHT);
				totalColumns.add2(15, Alignment.RIGHT);
				totalColumns.add2(16, Alignment.RIGHT);
				break;
			}
		}
	}

	/**
	 * A null company info prints nothing. Each address line and contact field is printed only when
	 * non-empty, so blank fields leave no blank lines.
	 */
	private void printCompanyInfo(CompanyInfo companyInfo) throws IOException {
		if (companyInfo == null) {
			return;
		}

		writeAligned(getString(R.string.entity_company), null, ControlCode.STYLE_BOLD);
		newLine();

		if (!TextUtils.isEmpty(companyInfo.line1)) {
			writeLine(companyInfo.line1);
		}

		if (!TextUtils.isEmpty(companyInfo.line2)) {
			writeLine(companyInfo.line2);
		}

		if (!TextUtils.isEmpty(companyInfo.line3)) {
			writeLine(companyInfo.line3);
		}

		if (!TextUtils.isEmpty(companyInfo.line4)) {
			writeLine(companyInfo.line4);
		}

		newLine();

		writeAligned(getString(R.string.entity_representative), null, ControlCode.STYLE_BOLD);

		// The representative name follows the bold heading on the same line after two spaces. When
		// there is no name, newLine ends the heading line instead.
		if (!TextUtils.isEmpty(companyInfo.representative)) {
			writeLine("  " + companyInfo.representative);
		} else {
			newLine();
		}

		if (!TextUtils.isEmpty(companyInfo.phone)) {
			writeLine(companyInfo.phone);
		}
		if (!TextUtils.isEmpty(companyInfo.email)) {
			writeLine(companyInfo.email);
		}

		newLine();
		newLine();
	}

	/**
	 * The header labels follow the order of the data cells in printItems: number, document id,
	 * creation date, then net, gross, cash and card. Changing one order without the other
	 * misaligns the columns. The centred copies align header text without changing the column
	 * lists that printItems uses.
	 */
	private void printColumnHeaders(ReportFilter filter) throws IOException {
		writeSeparatorLine(preferences.pageWidth);

		switch (preferences.pageWidth) {
			case 40: {
				writeRow(firstColumns.centeredCopy(),
						getString(R.string.print_column_no),
						getString(R.string.print_column_doc_id),
						getString(R.string.print_column_created));
				writeRow(secondColumns.centeredCopy(),
						getString(R.string.print_column_net),
						getString(R.string.print_column_gross),
						getString(R.string.print_column_cash),
						getString(R.string.print_column_card));
				break;
			}
			case 80:
			case 132: {
				writeRow(firstColumns.centeredCopy(),
						getString(R.string.print_column_no),
						getString(R.string.print_column_doc_id),
						getString(R.string.print_column_created),
						getString(R.string.print_column_net),
						getString(R.string.print_column_gross),
						getString(R.string.print_column_cash),
						getString(R.string.print_column_card));
				break;
			}
			case 48:
			case 50:
			case 64: {
				writeRow(firstColumns.centeredCopy(),
						getString(R.string.print_column_no),
						getString(R.string.print_column_doc_id),
						getString(R.string.print_column_created));
				writeRow(secondColumns.centeredCopy(),
						getString(R.string.print_column_net),
						getString(R.string.print_column_gross),
						getString(R.string.print_column_cash),
						getString(R.string.print_column_card));
				break;
			}
		}

		writeSeparatorLine(preferences.pageWidth);
	}

	/**
	 * The title embeds the filter's label. The period line formats the filter's start and end
	 * dates as dd.MM.yyyy joined by " - ".
	 */
	private void printTitle(ReportFilter filter) throws IOException {
		final String title = getString(R.string.print_detailed_report_title,
				filter.getLabel(getResources2()));
		final String period = DateFormats.formatDate(filter.startDate, "dd.MM.yyyy") + " - "
				+ DateFormats.formatDate(filter.endDate, "dd.MM.yyyy");

		writeLineAligned(title, Alignment.CENTER, ControlCode.STYLE_WIDE);
		writeLine(period, Alignment.CENTER);

		newLine();
		newLine();
	}

	/**
	 * The cursor is always closed in the finally block, even if a write throws, before the
	 * separator and totals are printed.
	 */
	private void printItems(ReportFilter filter) throws IOException {
		Cursor cursor = null;
		try {
			cursor = database.query(filter.getQuery());
			switch (preferences.pageWidth) {
				case 40: {
					// The row number is 1-based: cursor position 0 prints "1". Cursor column 4
					// holds the document id, and column 5 is reformatted between the two date
					// patterns. Columns 6 to 9 feed net, gross, cash and card.
					while (cursor.moveToNext()) {
						writeRow(firstColumns,
								Integer.toString(cursor.getPosition() + 1),
								cursor.getString(4),
								DateFormats.convertDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"));
						// Amounts the filter hides are passed as null, not as a formatted zero.
						// The extra boolean is true for every record except the last.
						writeRow(secondColumns,
								!cursor.isLast(),
								filter.showNet() ? formatter.formatAmount(cursor.getDouble(6)) : null,
								filter.showGross() ? formatter.formatAmount(cursor.getDouble(7)) : null,
								filter.showCash() ? formatter.formatAmount(cursor.getDouble(8)) : null,
								filter.showCard() ? formatter.formatAmount(cursor.getDouble(9)) : null);
					}
					break;
				}
				case 80:
				case 132: {
					while (cursor.moveToNext()) {
						// For wide pages, all seven cells go in one row. Cursor column 1 is then
						// written on its own line under the row.
						writeRow(firstColumns,
								!cursor.isLast(),
								Integer.toString(cursor.getPosition() + 1),
								cursor.getString(4),
								DateFormats.convertDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
								filter.showNet() ? formatter.formatAmount(cursor.getDouble(6)) : null,
								filter.showGross() ? formatter.formatAmount(cursor.getDouble(7)) : null,
								filter.showCash() ? formatter.formatAmount(cursor.getDouble(8)) : null,
								filter.showCard() ? formatter.formatAmount(cursor.getDouble(9)) : null);
						writeLine(cursor.getString(1));
					}
					break;
				}
				case 48:
				case 50:
				case 64: {
					while (cursor.moveToNext()) {
						writeRow(firstColumns,
								Integer.toString(cursor.getPosition() + 1),
								cursor.getString(4),
								DateFormats.convertDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"));
						writeRow(secondColumns,
								!cursor.isLast(),
								filter.showNet() ? formatter.formatAmount(cursor.getDouble(6)) : null,
								filter.showGross() ? formatter.formatAmount(cursor.getDouble(7)) : null,
								filter.showCash() ? formatter.formatAmount(cursor.getDouble(8)) : null,
								filter.showCard() ? formatter.formatAmount(cursor.getDouble(9)) : null);
					}
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		writeSeparatorLine(preferences.pageWidth);

		// Totals come from the filter's running fields, not from the cursor. They follow the same
		// show flags as the item rows.
		switch (preferences.pageWidth) {
			case 40: {
				writeRow(totalColumns,
						filter.showNet() ? formatter.formatAmount(filter.totalNet) : null,
						filter.showGross() ? formatter.formatAmount(filter.totalGross) : null,
						filter.showCash() ? formatter.formatAmount(filter.totalCash) : null,
						filter.showCard() ? formatter.formatAmount(filter.totalCard) : null);
				break;
			}
			case 80:
			case 132: {
				// The leading null fills the wide first total column that sits under the number,
				// id and date columns. This lines the four sums up under the amount columns.
				writeRow(totalColumns,
						null,
						filter.showNet() ? formatter.formatAmount(filter.totalNet) : null,
						filter.showGross() ? formatter.formatAmount(filter.totalGross) : null,
						filter.showCash() ? formatter.formatAmount(filter.totalCash) : null,
						filter.showCard() ? formatter.formatAmount(filter.totalCard) : null);
				break;
			}
			case 48:
			case 50:
			case 64: {
				writeRow(totalColumns,
						filter.showNet() ? formatter.formatAmount(filter.totalNet) : null,
						filter.showGross() ? formatter.formatAmount(filter.totalGross) : null,
						filter.showCash() ? formatter.formatAmount(filter.totalCash) : null,
						filter.showCard() ? formatter.formatAmount(filter.totalCard) : null);
				break;
			}
		}

		writeSeparatorLine(preferences.pageWidth);
	}

	@Override
	protected void printDocument(Printable document) throws IOException {
		// The cast fails with ClassCastException if any Printable other than a ReportFilter is
		// passed.
		final ReportFilter filter = (ReportFilter) document;

		writeControl(ControlCode.CTRL_INIT);

		// Double spacing is applied only when the printer supports that command. Otherwise single
		// spacing is sent, so spacing is always set explicitly after init.
		if (preferences.lineSpacing == LineSpacing.DOUBLE) {
			if (preferences.supportsCommand(ControlCode.INTERLINE_DOUBLE)) {
				applyControl(ControlCode.INTERLINE_DOUBLE);
			} else {
				applyControl(ControlCode.INTERLINE_SINGLE);
			}
		} else {
			applyControl(ControlCode.INTERLINE_SINGLE);
		}

		// Without a valid license, a centred DEMO banner precedes the report.
		if (!LicenseManager.getInstance().validateLicense()) {
			writeLine("***** DEMO *****", Alignment.CENTER);
			newLine();
		}

		// setupColumns must run before the header and item steps, because they read the column
		// lists it assigns.
		setupColumns(filter);
		printCompanyInfo(database.getCompanyInfo());

		printTitle(filter);
		printColumnHeaders(filter);
		printItems(filter);

		feedLines();
		writeControl(ControlCode.CTRL_DEINIT);
	}

}
