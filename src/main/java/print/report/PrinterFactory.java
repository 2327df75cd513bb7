/*
 * Picks the printer subclass from the printable's runtime type, tested in the order shown. Only
 * DocumentPrinter receives the document type, and anything unmatched, null included, gets a
 * TestPagePrinter.
 */
package print.report;

import android.content.Context;

import data.ReportFilter;
import data.DocumentType;
import data.Report;
import data.TransactionDocument;

import print.Printable;
import print.accounts.PrintableAccountList;

public final class PrinterFactory {

  public static BasePrinter create(Context context, Printable printable, DocumentType type) {
    if (printable instanceof TransactionDocument) {
      return new DocumentPrinter(context, type);
    } else if (printable instanceof Report) {
      return new SalesReportPrinter(context);
    } else if (printable instanceof ReportFilter) {
      return new DetailedReportPrinter(context);
    } else if (printable instanceof PrintableAccountList) {
      return new AccountListPrinter(context);
    } else {
      return new TestPagePrinter(context);
    }
  }
}
