/*
 * Prints a sales report between CTRL_INIT and CTRL_DEINIT: an optional demo banner, the company
 * block, a title with the date range, a table of the report's lines, and a final feed with footer.
 * setupColumns chooses the column layouts from pageWidth and must run after preferences are set
 * and before printItems. At 50 columns or fewer, each table row is printed as two physical rows:
 * net and cash on the first, gross and card on the second.
 */
package print.report;

import android.content.Context;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import data.AppDatabase;
import data.CompanyInfo;
import data.Report;
import data.ReportLine;

import java.io.IOException;

import print.ControlCode;
import print.LineSpacing;
import print.Printable;

final class SalesReportPrinter extends BasePrinter {

  /**
   * Opened in the constructor, so creating this printer opens the default database; here it
   * supplies the company info.
   */
  private AppDatabase database;
  private NumberFormatter numberFormat;
  private ColumnList headerColumns;
  private ColumnList itemColumns;

  SalesReportPrinter(Context context) {
    super(context);

    database = AppDatabase.getInstance();
    database.openDefault(context);

    numberFormat = new NumberFormatter();
  }

  /**
   * Widths plus one delimiter per gap add up to the page width. At 80, the headings give 24 + 4 ×
   * 13 + 4 = 80 and the items give 19 + 4 + 4 × 13 + 5 = 80. The first heading column equals the
   * item name and count columns plus their delimiter (19 + 1 + 4 = 24), so summary names span
   * both. Unlisted widths get a 40-column layout, and 132 shares the 80 layout.
   */
  private void setupColumns() {
    switch (preferences.pageWidth) {
      case 132:
      case 80: {
        headerColumns = new ColumnList(5);
        headerColumns.add2(24, Alignment.LEFT);
        headerColumns.add2(13, Alignment.RIGHT);
        headerColumns.add2(13, Alignment.RIGHT);
        headerColumns.add2(13, Alignment.RIGHT);
        headerColumns.add2(13, Alignment.RIGHT);

        itemColumns = new ColumnList(6);
        itemColumns.add2(19, Alignment.LEFT);
        itemColumns.add2(4, Alignment.RIGHT);
        itemColumns.add2(13, Alignment.RIGHT);
        itemColumns.add2(13, Alignment.RIGHT);
        itemColumns.add2(13, Alignment.RIGHT);
        itemColumns.add2(13, Alignment.RIGHT);

        break;
      }
      case 64: {
        headerColumns = new ColumnList(5);
        headerColumns.add2(24, Alignment.LEFT);
        headerColumns.add2(9, Alignment.RIGHT);
        headerColumns.add2(9, Alignment.RIGHT);
        headerColumns.add2(9, Alignment.RIGHT);
        headerColumns.add2(9, Alignment.RIGHT);

        itemColumns = new ColumnList(6);
        itemColumns.add2(19, Alignment.LEFT);
        itemColumns.add2(4, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);

        break;
      }
      case 50: {
        headerColumns = new ColumnList(3);
        headerColumns.add2(30, Alignment.LEFT);
        headerColumns.add2(9, Alignment.RIGHT);
        headerColumns.add2(9, Alignment.RIGHT);

        itemColumns = new ColumnList(4);
        itemColumns.add2(25, Alignment.LEFT);
        itemColumns.add2(4, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);

        break;
      }
      case 48: {
        headerColumns = new ColumnList(3);
        headerColumns.add2(28, Alignment.LEFT);
        headerColumns.add2(9, Alignment.RIGHT);
        headerColumns.add2(9, Alignment.RIGHT);

        itemColumns = new ColumnList(4);
        itemColumns.add2(23, Alignment.LEFT);
        itemColumns.add2(4, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);

        break;
      }
      default: {
        headerColumns = new ColumnList(3);
        headerColumns.add2(20, Alignment.LEFT);
        headerColumns.add2(9, Alignment.RIGHT);
        headerColumns.add2(9, Alignment.RIGHT);

        itemColumns = new ColumnList(4);
        itemColumns.add2(15, Alignment.LEFT);
        itemColumns.add2(4, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);
        itemColumns.add2(9, Alignment.RIGHT);

        break;
      }
    }
  }

  /**
   * Empty lines are skipped, and nothing is written for null info. The representative name follows
   * its bold label on the same line; without a name, newLine just ends the label line.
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
   * Lines with a count use itemColumns, with the count in its own column. Other lines are summary
   * rows in headerColumns, whose first column spans name and count. These are framed by
   * separators, except above type 10 and below type 14. Missing amounts are passed as null and
   * print as blank cells.
   */
  private void printItems(Report report) throws IOException {
    writeSeparator();

    if (preferences.pageWidth > 50) {
      // Headings use a centered copy, so titles sit mid-column without changing headerColumns.
      writeRow(headerColumns.centeredCopy(), getString(R.string.print_column_name) + " / " + getString(R.string.print_column_count),
          getString(R.string.print_column_net), getString(R.string.print_column_gross), getString(R.string.print_column_cash),
          getString(R.string.print_column_card));
    } else {
      writeRow(headerColumns.centeredCopy(), getString(R.string.print_column_name) + " / " + getString(R.string.print_column_count),
          getString(R.string.print_column_net), getString(R.string.print_column_cash));
      // A null first value leaves the name column blank in the second heading row.
      writeRow(headerColumns.centeredCopy(), null,
          getString(R.string.print_column_gross), getString(R.string.print_column_card));
    }

    writeSeparator();

    for (ReportLine line : report.getLines()) {
      if (line.hasCount()) {
        if (preferences.pageWidth > 50) {
          writeRow(itemColumns, line.getName(getResources2()), Integer.toString(line.count),
              line.hasNet() ? numberFormat.formatAmount(line.net) : null,
              line.hasGross() ? numberFormat.formatAmount(line.gross) : null,
              line.hasCash() ? numberFormat.formatAmount(line.cash) : null,
              line.hasCard() ? numberFormat.formatAmount(line.card) : null);
        } else {
          writeRow(itemColumns, line.getName(getResources2()), Integer.toString(line.count),
              line.hasNet() ? numberFormat.formatAmount(line.net) : null,
              line.hasCash() ? numberFormat.formatAmount(line.cash) : null);
          writeRow(itemColumns, null, null,
              line.hasGross() ? numberFormat.formatAmount(line.gross) : null,
              line.hasCard() ? numberFormat.formatAmount(line.card) : null);
        }
      } else {
        if (line.type != 10) {
          writeSeparator();
        }

        if (preferences.pageWidth > 50) {
          writeRow(headerColumns, line.getName(getResources2()),
              line.hasNet() ? numberFormat.formatAmount(line.net) : null,
              line.hasGross() ? numberFormat.formatAmount(line.gross) : null,
              line.hasCash() ? numberFormat.formatAmount(line.cash) : null,
              line.hasCard() ? numberFormat.formatAmount(line.card) : null);
        } else {
          writeRow(headerColumns, line.getName(getResources2()),
              line.hasNet() ? numberFormat.formatAmount(line.net) : null,
              line.hasCash() ? numberFormat.formatAmount(line.cash) : null);
          writeRow(headerColumns, null,
              line.hasGross() ? numberFormat.formatAmount(line.gross) : null,
              line.hasCard() ? numberFormat.formatAmount(line.card) : null);
        }

        if (line.type != 14) {
          writeSeparator();
        }
      }
    }

    writeSeparator();
  }

  /**
   * The title is wide and centered. Because applyControl sets charScale before alignment, it is
   * centered within pageWidth / charScale characters, which is 40 on an 80-column page when the
   * wide scale is 2.
   */
  private void printTitle(Report report) throws IOException {
    writeLineAligned(getString(R.string.print_report_title), Alignment.CENTER, ControlCode.STYLE_WIDE);

    String startDate = DateFormats.formatDate(report.getStartDate(), "dd.MM.yyyy");
    String endDate = DateFormats.formatDate(report.getEndDate(), "dd.MM.yyyy");

    writeLine(startDate + " - " + endDate, Alignment.CENTER);
    newLine();
    newLine();
  }

  /**
   * Order matters. The init code comes first, and double spacing is used only when requested and
   * supported, otherwise single. setupColumns precedes printItems, and feedLines pads the last
   * page and writes its footer before deinit.
   */
  @Override
  protected void printDocument(Printable printable) throws IOException {
    Report report = (Report) printable;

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

    // Without a valid license, a centered demo banner opens the report.
    if (!LicenseManager.getInstance().validateLicense()) {
      writeLine("***** DEMO *****", Alignment.CENTER);
      newLine();
    }

    setupColumns();
    printCompanyInfo(database.getCompanyInfo());
    printTitle(report);
    printItems(report);
    feedLines();

    writeControl(ControlCode.CTRL_DEINIT);
  }
}
