/*
 * Builds a text printout of one client's receivables from the default database. It resolves the
 * client from the printable's row id and frames the output with printer initialization and
 * deinitialization. It then sets line spacing and writes the company block, title, client block,
 * column headers and rows. Column layouts are chosen from the page width and shared by the header
 * and row writers through two fields, so setupColumns must run before either. All output goes
 * through the inherited write helpers.
 */
package print.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import data.AppDatabase;
import data.Client;
import data.CompanyInfo;
import data.Document;

import java.io.IOException;
import java.util.Date;

import print.ControlCode;
import print.LineSpacing;
import print.Printable;
import print.accounts.PrintableAccountList;

/**
 * Prints the receivables of one client: company block, title with the current date, the client,
 * one row per receivable and the total still to pay.
 */
final class AccountListPrinter extends BasePrinter {

	private AppDatabase database;
	private NumberFormatter formatter;
	private ColumnList firstColumns;
	/**
	 * Null when one row per receivable fits. Otherwise it holds the second row's date and amount
	 * columns, and the writers test it to pick the layout.
	 */
	private ColumnList secondColumns;

	/**
	 * Opens the default database at construction, before any printing.
	 */
	AccountListPrinter(Context context) {
		super(context);
		// Opened once per printer instance, before printDocument queries the client, company info
		// and receivables.
		database = AppDatabase.getInstance();
		database.openDefault(context);

		formatter = new NumberFormatter();
	}

	/**
	 * From 64 characters up a receivable takes one row: number, document, issue date, due date and
	 * amount. Narrower lines put the dates and the amount on a second row. The document column
	 * takes what the others leave, with one character per delimiter.
	 */
	private void setupColumns() {
		// Worked widths: at 80 the columns are 4, 40, 10, 10 and 12, which with four delimiters
		// fill 80. At 48 the first row is 4 and 43 and the second is 10, 10 and 26, each filling
		// 48 with its delimiters.
		int width = preferences.pageWidth;
		if (width >= 64) {
			firstColumns = new ColumnList(5);
			firstColumns.add2(4, Alignment.LEFT);
			firstColumns.add2(width - 40, Alignment.LEFT);
			firstColumns.add2(10, Alignment.LEFT);
			firstColumns.add2(10, Alignment.LEFT);
			firstColumns.add2(12, Alignment.RIGHT);
			secondColumns = null;
		} else {
			firstColumns = new ColumnList(2);
			firstColumns.add2(4, Alignment.LEFT);
			firstColumns.add2(width - 5, Alignment.LEFT);

			secondColumns = new ColumnList(3);
			secondColumns.add2(10, Alignment.LEFT);
			secondColumns.add2(10, Alignment.LEFT);
			secondColumns.add2(width - 22, Alignment.RIGHT);
		}
	}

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
	}

	private void printClient(Client client) throws IOException {
		if (client == null) {
			return;
		}

		writeAligned(getString(R.string.entity_buyer), null, ControlCode.STYLE_BOLD);
		writeLine("  " + client.shortName);

		if (!TextUtils.isEmpty(client.name1)) {
			writeLine(client.name1);
		}
		if (!TextUtils.isEmpty(client.name2)) {
			writeLine(client.name2);
		}
		if (client.address != null) {
			for (String line : client.address.getLines()) {
				writeLine(line);
			}
		}
		if (!TextUtils.isEmpty(client.taxNumber)) {
			// The label and the tax number share one line.
			writeText(getString(R.string.print_tax_number) + " ");
			writeLine(client.taxNumber);
		}

		newLine();
	}

	private void printTitle() throws IOException {
		writeLineAligned(getString(R.string.print_account_list_title), Alignment.CENTER, ControlCode.STYLE_WIDE);
		// The date is the moment of printing, not a date taken from the receivables.
		writeLine(DateFormats.formatDate(new Date(), "dd.MM.yyyy"), Alignment.CENTER);
		newLine();
	}

	private void printColumnHeaders() throws IOException {
		writeSeparator();
		if (secondColumns == null) {
			// Headers use centered copies of the same column lists, so they line up with the rows
			// below.
			writeRow(firstColumns.centeredCopy(),
					getString(R.string.print_column_no),
					getString(R.string.print_column_doc_id),
					getString(R.string.print_column_from_day),
					getString(R.string.print_payment_date),
					getString(R.string.print_column_sum));
		} else {
			writeRow(firstColumns.centeredCopy(),
					getString(R.string.print_column_no),
					getString(R.string.print_column_doc_id));
			writeRow(secondColumns.centeredCopy(),
					getString(R.string.print_column_from_day),
					getString(R.string.print_payment_date),
					getString(R.string.print_column_sum));
		}
		writeSeparator();
	}

	/**
	 * Receivables are listed by due date. The total is the sum of the amounts still to pay.
	 */
	private void printItems(Client client) throws IOException {
		double total = 0;
		Cursor cursor = null;
		try {
			// A missing client queries with an empty id, which lists no rows but still prints a
			// zero total. Rows come ordered by due date, then by issue date.
			cursor = database.query("SELECT rowid, " + Document.columnNames() + " FROM rozrachunki WHERE idklienta = ? ORDER BY dataplat, datawyst",
					client != null ? client.id : "");
			while (cursor.moveToNext()) {
				Document receivable = new Document(cursor);
				// Row numbers count from 1 by cursor position.
				String number = Integer.toString(cursor.getPosition() + 1);
				String issueDate = DateFormats.formatDate(receivable.issueDate, "dd.MM.yyyy");
				String paymentDate = DateFormats.formatDate(receivable.paymentDate, "dd.MM.yyyy");
				String amount = formatter.formatAmount(receivable.amountDue);
				if (secondColumns == null) {
					// The boolean passed is true for every row except the last.
					writeRow(firstColumns, !cursor.isLast(), number, receivable.documentId, issueDate, paymentDate, amount);
				} else {
					writeRow(firstColumns, number, receivable.documentId);
					writeRow(secondColumns, !cursor.isLast(), issueDate, paymentDate, amount);
				}
				// The total adds the same unformatted amounts that the rows print.
				total += receivable.amountDue;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		writeSeparator();
		writeAligned(getString(R.string.print_column_total) + " ", null, ControlCode.STYLE_BOLD);
		writeLine(formatter.formatAmount(total));
		writeSeparator();
	}

	@Override
	protected void printDocument(Printable printable) throws IOException {
		// Expects a PrintableAccountList; any other Printable fails this cast.
		PrintableAccountList list = (PrintableAccountList) printable;
		Client client = database.getClientByRowId(list.clientRowId);

		// Initialization comes first and deinitialization last, so every spacing and style command
		// falls inside that frame.
		writeControl(ControlCode.CTRL_INIT);

		// Double spacing falls back to single when the printer lacks the double interline command.
		if (preferences.lineSpacing == LineSpacing.DOUBLE) {
			if (preferences.supportsCommand(ControlCode.INTERLINE_DOUBLE)) {
				applyControl(ControlCode.INTERLINE_DOUBLE);
			} else {
				applyControl(ControlCode.INTERLINE_SINGLE);
			}
		} else {
			applyControl(ControlCode.INTERLINE_SINGLE);
		}

		// Without a valid license, a centered demo marker heads the printout.
		if (!LicenseManager.getInstance().validateLicense()) {
			writeLine("***** DEMO *****", Alignment.CENTER);
			newLine();
		}

		setupColumns();
		printCompanyInfo(database.getCompanyInfo());
		printTitle();
		printClient(client);
		printColumnHeaders();
		printItems(client);

		feedLines();
		writeControl(ControlCode.CTRL_DEINIT);
	}
}
