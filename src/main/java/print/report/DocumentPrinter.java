/*
 * Turns one TransactionDocument into printer text and control codes laid out for the configured
 * page width. The overriding printDocument(Printable) hands transaction documents to the private
 * printDocument, which may first switch the document's type before printing it. It then writes,
 * between CTRL_INIT and CTRL_DEINIT, the header blocks (company, title, parties, dates), a column
 * header and item table chosen by document category, totals, tax summary, amount in words, linked
 * ids, signatures and footer. configureColumns fills primaryTable and secondaryTable, and the
 * header and item printers then fill those tables with values in column order. In condensed mode
 * printColumnHeaders widens preferences.pageWidth to 132 and printItemsSection sets it to 80, so
 * the sections in between see 132 and the later ones see 80.
 */
package print.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale3.R;

import content.ProfileConfig;

import data.Address2;
import data.AppDatabase;
import data.Client;
import data.ColumnLookup;
import data.CompanyInfo;
import data.Document;
import data.DocumentItem;
import data.DocumentType;
import data.Merchandise;
import data.BaseParcelable;
import data.PaymentType;
import data.Settlement;
import data.TaxGroups;
import data.TransactionDocument;
import data.WarehouseParty;

import dialogs.SignatureDialog;

import text.AmountInWords;
import text.StringUtils;

import print.ControlCode;
import print.LineSpacing;
import print.Printable;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PhotoCapture;
import app.util.PriceMath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * preferences, condensed, charScale and usedWidth are not declared here and are inherited. A
 * condensed print changes preferences.pageWidth and charScale on those inherited values, and
 * printDocument may clear filterType, so after a print these can differ from what they were before
 * it.
 */
final class DocumentPrinter extends BasePrinter {

    /**
     * Shared database handle; the constructor calls openDefault on it before any section queries
     * products, clients, addresses, warehouses or linked documents.
     */
    private AppDatabase dataStore = AppDatabase.getInstance();
    /**
     * Type the document arrived with, recorded at the start of printDocument before
     * document.docType may be overwritten by the type switch.
     */
    private DocumentType previousType;
    /**
     * Type the caller asked to print as. printDocument keeps it only when it is DD or KP and
     * differs from the document's own type; otherwise it sets it to null. printTitle reads it
     * afterwards: non-null there means the document is being printed as another type.
     */
    protected DocumentType filterType;

    /**
     * Source of the print settings; titles, naming styles, the client field and the split payment
     * threshold are read from it at print time, the other values once in the constructor.
     */
    private ProfileConfig appSettings;
    private NumberFormatter formatter;

    /**
     * When true, the discount column shows PriceMath.percentDifference(unitPrice, listPrice),
     * computed from the two prices; when false it shows the row's stored discount value.
     */
    private boolean netPrices;
    /**
     * Picks the decimals for quantities: 0 when true, 3 otherwise. The item printers and the
     * quantity totals line both follow it.
     */
    private boolean compactDecimals;
    /**
     * Name of an extra item field shown in brackets beside each item name and in the name column
     * header. Its value is read from the document item first and from the merchandise second; null
     * or empty turns the feature off.
     */
    private String extraColumnName;
    /**
     * True when the configured name ended in '+'. The bracketed value then goes before the name
     * ("[v] name") instead of after it ("name [v]").
     */
    private boolean extraColumnPrefixed;

    /**
     * Column layout built by configureColumns for the current document and width. Narrow layouts
     * split one item over a primaryTable row and a secondaryTable row, while most 64 and 80
     * layouts put the whole item in primaryTable alone.
     */
    private ColumnList primaryTable;
    private ColumnList secondaryTable;

    /**
     * Checked together with the OF type in printItemTable; when set, a photo bitmap is printed
     * with each offer item.
     */
    private boolean extendedFlag;
    /**
     * Holds the getMerchPhotoField setting: the merchandise field whose value, through toString,
     * names the photo PhotoCapture loads for an offer item.
     */
    private String printerModel;
    /**
     * Context kept for SignatureDialog and PhotoCapture, which are used while printing rather than
     * at construction.
     */
    private Context context2;

    /**
     * Copies the settings that stay fixed for this printer into fields, so later changes to them
     * in ProfileConfig do not reach an existing instance; settings read through appSettings during
     * printing do follow such changes. docType is the type to print the document as and may be
     * null.
     */
    DocumentPrinter(Context context, DocumentType docType) {
        super(context);
        dataStore.openDefault(context);
        // app settings
        appSettings = new ProfileConfig(context);
        // number formatter
        formatter = new NumberFormatter();
        // input settings
        netPrices = appSettings.isRealDiscounts();
        compactDecimals = appSettings.isIntegerAmounts();
        // Whole-number quantities need both switches: isIntegerAmounts true and
        // isNotIntegerAmountsUnit false. For example, true and true give false here, so quantities
        // print with 3 decimals.
        compactDecimals = compactDecimals && !appSettings.isNotIntegerAmountsUnit();
        // extra column
        extraColumnName = appSettings.getMerchIdField();
        // A trailing '+' on the field name marks placement and is not part of the name. It sets
        // extraColumnPrefixed and is passed to stripChar, so lookups use the bare name.
        if (extraColumnName != null) {
            extraColumnPrefixed = extraColumnName.endsWith("+");
            extraColumnName = StringUtils.stripChar(extraColumnName, '+');
        }
        // Stored as given; printDocument later decides whether it applies to the document being
        // printed.
        filterType = docType;
        context2 = context;
        printerModel = appSettings.getMerchPhotoField();
        // license feature enabling product photos on offers
        extendedFlag = LicenseManager.getInstance().hasFeature(262144);
    }

    /**
     * Prints one document from top to bottom. The section calls below depend on their order,
     * because printColumnHeaders and printItemsSection change the page width and condensed style
     * that later sections see. The type switch at the top changes document.docType in place, so
     * the caller's object keeps the new type after the call.
     */
    private void printDocument(TransactionDocument document) throws IOException {
        previousType = document.docType;
        // Asking for the document's own type means no switch: filterType becomes null and the code
        // falls into the final else.
        if (filterType == previousType) {
            filterType = null;
        }
        // Only DD and KP are honoured as target types. Example: an FK document with filterType DD
        // is printed entirely as DD, and printTitle, which still sees filterType set, shows the DD
        // title without its number label above the invoice 'more' title.
        if (filterType == DocumentType.DD) {
            document.docType = filterType;
        } else if (filterType == DocumentType.KP) {
            // Printing as KP needs a cash entry. A Document built from this document and a
            // Settlement built from both are added to the cash payments list, which printCashItems
            // reads later.
            Document client = new Document(document);
            Settlement payment = new Settlement(document, client);
            document.docType = filterType;
            document.getCashPayments().add(payment);
        } else {
            filterType = null;
        }
        // header
        writeControl(ControlCode.CTRL_INIT);
        // Double line spacing is applied only when the printer reports support for
        // INTERLINE_DOUBLE. Both other branches set single spacing explicitly, so the spacing
        // never depends on the printer's previous state.
        if (preferences.lineSpacing == LineSpacing.DOUBLE) {
            if (preferences.supportsCommand(ControlCode.INTERLINE_DOUBLE)) {
                applyControl(ControlCode.INTERLINE_DOUBLE);
            } else {
                applyControl(ControlCode.INTERLINE_SINGLE);
            }
        } else {
            applyControl(ControlCode.INTERLINE_SINGLE);
        }
        // header watermark
        if (!LicenseManager.getInstance().validateLicense()) {
            writeLine("***** DEMO *****", Alignment.CENTER);
            newLine();
        }
        // company info
        CompanyInfo company = dataStore.getCompanyInfo();
        printCompanyBlock(document, company);
        printTitle(document);
        printParties(document);
        printDates(document);
        // free form receipt print comments
        if (document.docType == DocumentType.KPS || document.docType == DocumentType.KWS) {
            ArrayList<Settlement> payments = document.getCashPayments();
            // The null and empty checks guard the get(0) that follows.
            if (payments != null && !payments.isEmpty()) {
                writeAligned(getString(R.string.print_payment_title) + " ", null, ControlCode.STYLE_BOLD);
                writeLine(payments.get(0).label);
                newLine();
            }
        }
        // print document comments
        if (preferences.comments && !TextUtils.isEmpty(document.comment)) {
            writeAligned(getString(R.string.print_comments) + " ", null, ControlCode.STYLE_BOLD);
            writeLine(document.comment);
            newLine();
        }
        // print columns and items
        if (document.docType != DocumentType.KPS && document.docType != DocumentType.KWS) {
            // configureColumns must run before printColumnHeaders. In condensed mode the header
            // step switches pageWidth from 80 to 132, and the layouts here are chosen under the
            // 80 case, whose condensed branches are already sized for 132 characters. If the order
            // were reversed, the lookup would see 132, which has no case here, so every document
            // kind would fall into its default layout.
            configureColumns(document);
            printColumnHeaders(document);
            // Besides the rows, printItemsSection closes the table with a separator and, in
            // condensed mode, ends condensed style and sets pageWidth to 80 for everything below.
            printItemsSection(document);
        }
        // print totals
        if (!document.docType.isCashType() && !document.docType.isType(DocumentType.OF)) {
            // Gas conversion replaces the quantity totals: when it is enabled, the totalizers line
            // is not printed. Only indexes 1 and 2 of the query result are shown, both with 3
            // decimals.
            if (appSettings.isPrintGasConversion()) {
                double[] gasInfo = queryGasTotals(document);
                writeText(getString(R.string.print_gas_conversion_1, formatter.formatNumber(gasInfo[1], 3)));
                newLine();
                writeText(getString(R.string.print_gas_conversion_2, formatter.formatNumber(gasInfo[2], 3)));
                newLine();
            } else if (preferences.totalizers) {
                double[] payments = queryPaymentTotals(document);
                writeText(getString(R.string.print_total_amount,
                        formatter.formatNumber(payments[0], compactDecimals ? 0 : 3), // total quantity
                        formatter.formatNumber(payments[1], 0), // full packages
                        formatter.formatNumber(payments[2], compactDecimals ? 0 : 3))); // remaining units
                newLine();
            }
            // Quantity-based types print no calculation-basis line. A withoutVat document is
            // labelled as a gross calculation and any other as net, the same flag that picks gross
            // or net columns in the item tables.
            if (!document.docType.isQuantityBased()) {
                if (document.withoutVat) {
                    writeLine(getString(R.string.print_gross_calculation));
                } else {
                    writeLine(getString(R.string.print_net_calculation));
                }
            }
            newLine();
        }
        // print document tax summary
        printTaxSummary(document);
        // print amount in words
        printAmountInWords(document);
        // print linked document ids
        printLinkedDocuments(document);
        // sign area
        printSignatures(document, company);
        // split payment info
        if (document.docType == DocumentType.FK) {
            // The split payment notice is printed, bold and centered, for FK only, when the gross
            // amount is strictly above the configured threshold or the payment type is S. A gross
            // amount exactly equal to the threshold does not trigger it on its own.
            if (document.grossAmount > appSettings.getPrintSplitPaymentThreshold() || document.paymentType == PaymentType.S) {
                applyControl(ControlCode.STYLE_BOLD);
                newLine();
                writeLine(getString(R.string.print_split_payment_info), Alignment.CENTER);
                applyControl(ControlCode.STYLE_BOLD_END);
            }
        }
        // print timestamp
        newLine();
        // Stamps the moment of printing from new Date(), not any of the document's own dates,
        // centered on its own line.
        writeLine(DateFormats.formatDate(new Date(), "#yyMMddHHmmss#"), Alignment.CENTER);
        // print client debt
        if (document.docType.isSellingType() && preferences.payments && document.payerId != null) {
            newLine();
            writeSeparatorLine(preferences.pageWidth);
            String amount = formatter.formatAmount(dataStore.getClientById(document.payerId).debt);
            writeText(getString(R.string.print_payments) + " " + amount);
        }
        // print application colophon
        if (document.docType.isSellingType() && !TextUtils.isEmpty(preferences.footer)) {
            newLine();
            writeSeparatorLine(preferences.pageWidth);
            String[] receiptHost = preferences.footer.split("\n");
            for (int i = 0; i < receiptHost.length; i++) {
                if (i != 0) {
                    newLine();
                }
                writeText(receiptHost[i]);
            }
        }
        writeSeparator();
        // printer reset
        writeControl(ControlCode.CTRL_DEINIT);
    }

    /**
     * Sums this document's item quantities in one SQL row: total units, whole packages and
     * leftover units. The package size comes from towary.opak: a positive value is used as it is,
     * a negative one as 1/|opak| (opak -4 gives 0.25, so 25 units count as 100 packages), and zero
     * as 1, so the division never uses zero. total() yields 0.0 rather than NULL when the document
     * has no items.
     */
    private double[] queryPaymentTotals(TransactionDocument document) {
        String sql =
                "SELECT " +
                "total(pozycje.ilosc), " +
                "total(cast(pozycje.ilosc / (CASE WHEN towary.opak > 0.0 THEN towary.opak WHEN towary.opak < 0.0 THEN 1.0 / abs(towary.opak) ELSE 1.0 END) as int)), " +
                "total(pozycje.ilosc % (CASE WHEN towary.opak > 0.0 THEN towary.opak WHEN towary.opak < 0.0 THEN 1.0 / abs(towary.opak) ELSE 1.0 END)) " +
                "FROM pozycje " +
                "INNER JOIN towary ON pozycje.uidtowaru = towary._id " +
                "WHERE pozycje.uiddokumentu = " + document.rowId;
        Cursor cur = null;
        try {
            cur = dataStore.query(sql);
            double[] result = new double[3];
            // An aggregate query returns one row; if the cursor is empty anyway, the array keeps
            // its zero defaults.
            if (cur.moveToNext()) {
                result[0] = cur.getDouble(0);
                result[1] = cur.getDouble(1);
                result[2] = cur.getDouble(2);
            }
            return result;
        } finally {
            // The cursor is closed on every exit path, including when the query succeeds but
            // reading a column throws.
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Turns the extra field name into the label shown in a column header. ColumnLookup is asked
     * for the pozycje column first and towary second, the same order the item printers use to read
     * the value (item, then merchandise). When neither lookup knows the name, the raw field name
     * itself becomes the label.
     */
    private String resolveColumnName(String fieldName) {
        ColumnLookup importer = new ColumnLookup(getResources2(), "com.mayer.esale3");
        // columns
        String columnName = importer.find("pozycje", fieldName);
        // fallback
        if (columnName == null) {
            columnName = importer.find("towary", fieldName);
        }
        if (columnName != null) {
            fieldName = columnName;
        }
        return fieldName;
    }

    /**
     * Limited to items whose towary.opak is positive, so the per-item division ilosc/opak never
     * divides by zero or by a negative size. It returns the total of ilosc, a towary.opak value
     * selected without aggregation, and the sum of the per-item ilosc/opak. Example: items of 10
     * and 20 units with opak 5 give 30 in the first slot and 2 + 4 = 6 in the third.
     */
    private double[] queryGasTotals(TransactionDocument document) {
        String sql =
                "SELECT total(pozycje.ilosc), towary.opak,total(pozycje.ilosc/towary.opak) " +
                "FROM pozycje " +
                "INNER JOIN towary ON pozycje.uidtowaru = towary._id " +
                "WHERE (pozycje.uiddokumentu = " + document.rowId + ") AND (towary.opak > 0.0)";
        Cursor cur = null;
        try {
            cur = dataStore.query(sql);
            double[] result = new double[3];
            if (cur.moveToNext()) {
                result[0] = cur.getDouble(0);
                result[1] = cur.getDouble(1);
                result[2] = cur.getDouble(2);
            }
            return result;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Picks the printed item name by the naming style setting. Style 0 joins name and shortName
     * with a space when both exist ("Milk" and "1L" give "Milk 1L"), uses name alone when only it
     * exists, and otherwise falls through to shortName. Style 2 uses shortName only. Any other
     * style uses name only and never falls back to shortName. Missing pieces and a null
     * merchandise give "".
     */
    private String buildItemName(Merchandise merchandise, int namingStyle) {
        if (merchandise == null) {
            return "";
        }
        switch (namingStyle) {
            case 0:
                if (merchandise.name != null && merchandise.shortName != null) {
                    return merchandise.name + " " + merchandise.shortName;
                } else if (merchandise.name != null) {
                    return merchandise.name;
                }
                break;
            case 2:
                break;
            default:
                if (merchandise.name != null) {
                    return merchandise.name;
                }
                return "";
        }
        // Reached from style 0 when name is null and from style 2.
        if (merchandise.shortName != null) {
            return merchandise.shortName;
        }
        return "";
    }

    /**
     * Builds the table layouts for four document categories, tested in the same order as
     * printItemsSection and printColumnHeaders: cash, quantity-based, tax-bearing (neither deposit
     * nor OF), then deposit and OF. Within each category, pageWidth picks the case; 40 and any
     * unlisted width go to default. In every layout the widths add up to the page width minus one
     * per column boundary, e.g. cash at 64: 4+22+4+7+12+10 = 59, plus 5 boundaries = 64; condensed
     * layouts add up to 132.
     */
    private void configureColumns(TransactionDocument document) {
        // Cash layouts: at 48, 50 and default a one-column row holds the document id above a
        // five-column row (number, type, number, date, sum). At 64 and 80 all six fields share one
        // row, so secondaryTable is not rebuilt there.
        if (document.docType.isCashType()) {
            switch (preferences.pageWidth) {
                case 48:
                    primaryTable = new ColumnList(1);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(48, Alignment.LEFT);
                    secondaryTable.add2(6, Alignment.LEFT);
                    secondaryTable.add2(6, Alignment.RIGHT);
                    secondaryTable.add2(10, Alignment.RIGHT);
                    secondaryTable.add2(11, Alignment.RIGHT);
                    secondaryTable.add2(11, Alignment.RIGHT);
                    break;
                case 50:
                    primaryTable = new ColumnList(1);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(50, Alignment.LEFT);
                    secondaryTable.add2(6, Alignment.LEFT);
                    secondaryTable.add2(6, Alignment.RIGHT);
                    secondaryTable.add2(10, Alignment.RIGHT);
                    secondaryTable.add2(12, Alignment.RIGHT);
                    secondaryTable.add2(12, Alignment.RIGHT);
                    break;
                case 64:
                    primaryTable = new ColumnList(6);
                    primaryTable.add2(4, Alignment.LEFT);
                    primaryTable.add2(22, Alignment.LEFT);
                    primaryTable.add2(4, Alignment.RIGHT);
                    primaryTable.add2(7, Alignment.RIGHT);
                    primaryTable.add2(12, Alignment.RIGHT);
                    primaryTable.add2(10, Alignment.RIGHT);
                    break;
                case 80:
                    primaryTable = new ColumnList(6);
                    primaryTable.add2(4, Alignment.LEFT);
                    primaryTable.add2(38, Alignment.LEFT);
                    primaryTable.add2(4, Alignment.RIGHT);
                    primaryTable.add2(7, Alignment.RIGHT);
                    primaryTable.add2(12, Alignment.RIGHT);
                    primaryTable.add2(10, Alignment.RIGHT);
                    break;
                default:
                    primaryTable = new ColumnList(1);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(40, Alignment.LEFT);
                    secondaryTable.add2(4, Alignment.LEFT);
                    secondaryTable.add2(4, Alignment.RIGHT);
                    secondaryTable.add2(8, Alignment.RIGHT);
                    secondaryTable.add2(10, Alignment.RIGHT);
                    secondaryTable.add2(10, Alignment.RIGHT);
                    break;
            }
        } else if (document.docType.isQuantityBased()) {
            switch (preferences.pageWidth) {
                case 64:
                    primaryTable = new ColumnList(4);
                    primaryTable.add2(5, Alignment.LEFT);
                    primaryTable.add2(39, Alignment.LEFT);
                    primaryTable.add2(12, Alignment.RIGHT);
                    primaryTable.add2(5, Alignment.RIGHT);
                    break;
                case 80:
                    primaryTable = new ColumnList(4);
                    primaryTable.add2(5, Alignment.LEFT);
                    primaryTable.add2(condensed ? 107 : 55, Alignment.LEFT);
                    primaryTable.add2(12, Alignment.RIGHT);
                    primaryTable.add2(5, Alignment.RIGHT);
                    break;
                default:
                    primaryTable = new ColumnList(2);
                    secondaryTable = new ColumnList(2);
                    primaryTable.add2(5, Alignment.LEFT);
                    primaryTable.add2(preferences.pageWidth - 6, Alignment.LEFT);
                    secondaryTable.add2(preferences.pageWidth - 6, Alignment.RIGHT);
                    secondaryTable.add2(5, Alignment.RIGHT);
                    break;
            }
        } else if (!document.docType.isDepositType() && !document.docType.isType(DocumentType.OF)) {
            switch (preferences.pageWidth) {
                case 48:
                    primaryTable = new ColumnList(4);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(10, Alignment.RIGHT);
                    primaryTable.add2(7, Alignment.RIGHT);
                    primaryTable.add2(14, Alignment.RIGHT);
                    primaryTable.add2(14, Alignment.RIGHT);
                    // preferences.discounts adds two extra price columns to each row. The layouts
                    // for enabled and not enabled differ in column count, and the item and header
                    // printers pass a matching number of values.
                    if (preferences.discounts) {
                        secondaryTable.add2(8, Alignment.RIGHT);
                        secondaryTable.add2(9, Alignment.RIGHT);
                        secondaryTable.add2(14, Alignment.RIGHT);
                        secondaryTable.add2(5, Alignment.RIGHT);
                        secondaryTable.add2(8, Alignment.RIGHT);
                    } else {
                        secondaryTable.add2(26, Alignment.RIGHT);
                        secondaryTable.add2(6, Alignment.RIGHT);
                        secondaryTable.add2(14, Alignment.RIGHT);
                    }
                    break;
                case 50:
                    primaryTable = new ColumnList(4);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(11, Alignment.RIGHT);
                    primaryTable.add2(7, Alignment.RIGHT);
                    primaryTable.add2(15, Alignment.RIGHT);
                    primaryTable.add2(14, Alignment.RIGHT);
                    if (preferences.discounts) {
                        secondaryTable.add2(8, Alignment.RIGHT);
                        secondaryTable.add2(10, Alignment.RIGHT);
                        secondaryTable.add2(15, Alignment.RIGHT);
                        secondaryTable.add2(5, Alignment.RIGHT);
                        secondaryTable.add2(8, Alignment.RIGHT);
                    } else {
                        secondaryTable.add2(28, Alignment.RIGHT);
                        secondaryTable.add2(6, Alignment.RIGHT);
                        secondaryTable.add2(14, Alignment.RIGHT);
                    }
                    break;
                case 64:
                    primaryTable = new ColumnList(4);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(12, Alignment.RIGHT);
                    primaryTable.add2(8, Alignment.RIGHT);
                    primaryTable.add2(20, Alignment.RIGHT);
                    primaryTable.add2(21, Alignment.RIGHT);
                    if (preferences.discounts) {
                        secondaryTable.add2(10, Alignment.RIGHT);
                        secondaryTable.add2(10, Alignment.RIGHT);
                        secondaryTable.add2(20, Alignment.RIGHT);
                        secondaryTable.add2(8, Alignment.RIGHT);
                        secondaryTable.add2(12, Alignment.RIGHT);
                    } else {
                        secondaryTable.add2(42, Alignment.RIGHT);
                        secondaryTable.add2(6, Alignment.RIGHT);
                        secondaryTable.add2(14, Alignment.RIGHT);
                    }
                    break;
                case 80:
                    // At 80, the condensed layouts are sized for the 132-character page that
                    // printColumnHeaders switches to, and they start with number and name columns,
                    // e.g. 3+49+8+4+8+8+8+8+14+4+8 = 122 plus 10 boundaries = 132. The plain 80
                    // layouts leave those two columns out because printTaxItems prints number and
                    // name on a line of their own first.
                    if (condensed) {
                        if (preferences.discounts) {
                            primaryTable = new ColumnList(11);
                            primaryTable.add2(3, Alignment.LEFT);
                            primaryTable.add2(49, Alignment.LEFT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(14, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                        } else {
                            primaryTable = new ColumnList(9);
                            primaryTable.add2(3, Alignment.LEFT);
                            primaryTable.add2(67, Alignment.LEFT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(14, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                        }
                    } else {
                        if (preferences.discounts) {
                            primaryTable = new ColumnList(9);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(14, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                        } else {
                            primaryTable = new ColumnList(7);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(5, Alignment.RIGHT);
                            primaryTable.add2(11, Alignment.RIGHT);
                            primaryTable.add2(11, Alignment.RIGHT);
                            primaryTable.add2(21, Alignment.RIGHT);
                            primaryTable.add2(5, Alignment.RIGHT);
                            primaryTable.add2(11, Alignment.RIGHT);
                        }
                    }
                    break;
                default:
                    primaryTable = new ColumnList(4);
                    secondaryTable = new ColumnList(5);
                    primaryTable.add2(9, Alignment.RIGHT);
                    primaryTable.add2(5, Alignment.RIGHT);
                    primaryTable.add2(10, Alignment.RIGHT);
                    primaryTable.add2(13, Alignment.RIGHT);
                    if (preferences.discounts) {
                        secondaryTable.add2(7, Alignment.RIGHT);
                        secondaryTable.add2(7, Alignment.RIGHT);
                        secondaryTable.add2(10, Alignment.RIGHT);
                        secondaryTable.add2(5, Alignment.RIGHT);
                        secondaryTable.add2(7, Alignment.RIGHT);
                    } else {
                        secondaryTable.add2(19, Alignment.RIGHT);
                        secondaryTable.add2(6, Alignment.RIGHT);
                        secondaryTable.add2(13, Alignment.RIGHT);
                    }
                    break;
            }
        } else {
            switch (preferences.pageWidth) {
                case 48:
                    primaryTable = new ColumnList(6);
                    if (preferences.discounts) {
                        primaryTable.add2(9, Alignment.RIGHT);
                        primaryTable.add2(4, Alignment.RIGHT);
                        primaryTable.add2(7, Alignment.RIGHT);
                        primaryTable.add2(7, Alignment.RIGHT);
                        primaryTable.add2(8, Alignment.RIGHT);
                        primaryTable.add2(8, Alignment.RIGHT);
                    } else {
                        primaryTable.add2(10, Alignment.RIGHT);
                        primaryTable.add2(5, Alignment.RIGHT);
                        primaryTable.add2(15, Alignment.RIGHT);
                        primaryTable.add2(15, Alignment.RIGHT);
                    }
                    break;
                case 50:
                    primaryTable = new ColumnList(6);
                    if (preferences.discounts) {
                        primaryTable.add2(9, Alignment.RIGHT);
                        primaryTable.add2(4, Alignment.RIGHT);
                        primaryTable.add2(8, Alignment.RIGHT);
                        primaryTable.add2(8, Alignment.RIGHT);
                        primaryTable.add2(8, Alignment.RIGHT);
                        primaryTable.add2(8, Alignment.RIGHT);
                    } else {
                        primaryTable.add2(10, Alignment.RIGHT);
                        primaryTable.add2(5, Alignment.RIGHT);
                        primaryTable.add2(16, Alignment.RIGHT);
                        primaryTable.add2(16, Alignment.RIGHT);
                    }
                    break;
                case 64:
                    if (preferences.discounts) {
                        primaryTable = new ColumnList(6);
                        primaryTable.add2(10, Alignment.RIGHT);
                        primaryTable.add2(4, Alignment.RIGHT);
                        primaryTable.add2(11, Alignment.RIGHT);
                        primaryTable.add2(11, Alignment.RIGHT);
                        primaryTable.add2(11, Alignment.RIGHT);
                        primaryTable.add2(12, Alignment.RIGHT);
                    } else {
                        primaryTable = new ColumnList(4);
                        primaryTable.add2(10, Alignment.RIGHT);
                        primaryTable.add2(5, Alignment.RIGHT);
                        primaryTable.add2(23, Alignment.RIGHT);
                        primaryTable.add2(23, Alignment.RIGHT);
                    }
                    break;
                case 80:
                    if (condensed) {
                        if (preferences.discounts) {
                            primaryTable = new ColumnList(8);
                            primaryTable.add2(3, Alignment.LEFT);
                            primaryTable.add2(71, Alignment.LEFT);
                            primaryTable.add2(9, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(8, Alignment.RIGHT);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(10, Alignment.RIGHT);
                        } else {
                            primaryTable = new ColumnList(6);
                            primaryTable.add2(3, Alignment.LEFT);
                            primaryTable.add2(91, Alignment.LEFT);
                            primaryTable.add2(9, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(10, Alignment.RIGHT);
                        }
                    } else {
                        if (preferences.discounts) {
                            primaryTable = new ColumnList(6);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(4, Alignment.RIGHT);
                            primaryTable.add2(15, Alignment.RIGHT);
                            primaryTable.add2(15, Alignment.RIGHT);
                            primaryTable.add2(15, Alignment.RIGHT);
                            primaryTable.add2(16, Alignment.RIGHT);
                        } else {
                            primaryTable = new ColumnList(4);
                            primaryTable.add2(10, Alignment.RIGHT);
                            primaryTable.add2(5, Alignment.RIGHT);
                            primaryTable.add2(30, Alignment.RIGHT);
                            primaryTable.add2(32, Alignment.RIGHT);
                        }
                    }
                    break;
                // At 40 columns secondaryTable is only created when preferences.discounts is set.
                // printItemTable writes to it only in that case.
                default:
                    primaryTable = new ColumnList(4);
                    primaryTable.add2(9, Alignment.RIGHT);
                    primaryTable.add2(5, Alignment.RIGHT);
                    primaryTable.add2(10, Alignment.RIGHT);
                    primaryTable.add2(13, Alignment.RIGHT);
                    if (preferences.discounts) {
                        secondaryTable = new ColumnList(2);
                        secondaryTable.add2(15, Alignment.RIGHT);
                        secondaryTable.add2(24, Alignment.RIGHT);
                    }
                    break;
            }
        }
    }

    /**
     * Prints the company heading and details. The heading is seller for ZA, FK, PR, DD, DZ, OF and
     * RE, recipient for KP and KPS, payer for KW and KWS, and a generic company label for other
     * types or a null document. Each of company.line1 to line4 is skipped when empty, so gaps in
     * the data leave no blank lines.
     */
    private void printCompanyBlock(TransactionDocument document, CompanyInfo company) throws IOException {
        // nothing to print without company data
        if (company == null) {
            return;
        }
        // print document type before identification
        if (document != null) {
            switch (document.docType) {
                case ZA:
                case FK:
                case PR:
                case DD:
                case DZ:
                case OF:
                case RE:
                    writeAligned(getString(R.string.entity_seller), null, ControlCode.STYLE_BOLD);
                    break;
                case KP:
                case KPS:
                    writeAligned(getString(R.string.entity_recipient), null, ControlCode.STYLE_BOLD);
                    break;
                case KW:
                case KWS:
                    writeAligned(getString(R.string.entity_payer), null, ControlCode.STYLE_BOLD);
                    break;
                default:
                    writeAligned(getString(R.string.entity_company), null, ControlCode.STYLE_BOLD);
                    break;
            }
        } else {
            writeAligned(getString(R.string.entity_company), null, ControlCode.STYLE_BOLD);
        }
        newLine();
        // print company info
        if (!TextUtils.isEmpty(company.line1)) {
            writeLine(company.line1);
        }
        if (!TextUtils.isEmpty(company.line2)) {
            writeLine(company.line2);
        }
        if (!TextUtils.isEmpty(company.line3)) {
            writeLine(company.line3);
        }
        if (!TextUtils.isEmpty(company.line4)) {
            writeLine(company.line4);
        }
        // print bank and registration data
        if (document != null) {
            // Bank, registration and tax number lines need a document and are each skipped when
            // empty.
            if (!TextUtils.isEmpty(company.bank)) {
                writeLine(getString(R.string.print_bank, company.bank));
            }
            if (!TextUtils.isEmpty(company.cro)) {
                writeLine(getString(R.string.print_cro, company.cro));
            }
            if (!TextUtils.isEmpty(company.taxNumber)) {
                writeText(getString(R.string.print_tax_number) + " ");
                writeLine(company.taxNumber);
            }
        }
        // print representative
        if (document == null || document.docType.isWarehouseType()) {
            newLine();
            writeAligned(getString(R.string.entity_representative), null, ControlCode.STYLE_BOLD);
            if (!TextUtils.isEmpty(company.representative)) {
                writeLine("  " + company.representative);
            } else {
                newLine();
            }
            if (!TextUtils.isEmpty(company.firstName)) {
                writeLine(company.firstName);
            }
            if (!TextUtils.isEmpty(company.lastName)) {
                writeLine(company.lastName);
            }
        }
        // Two blank lines separate the company block from the title.
        newLine();
        newLine();
    }

    /**
     * Item rows for deposit types and offers. For each item, widths 48 to 80 and any unlisted
     * width print a "number|name" line followed by the numeric row or rows; at 132, the width
     * condensed mode uses, number and name are table columns instead. For offers the last value is
     * a price rather than a line total: unitPrice for a withoutVat offer and grossPrice otherwise.
     */
    private void printItemTable(TransactionDocument document) throws IOException {
        ArrayList<DocumentItem> documentLines = document.getLines();
        if (documentLines == null || documentLines.isEmpty()) {
            return;
        }
        // rowCount lets the loops tell the last row apart through rowNo != rowCount, which is
        // false only for the final item.
        int rowCount = documentLines.size();
        int amountFrac = compactDecimals ? 0 : 3;
        int nameStyle = appSettings.getMerchandisePrintedNames();
        boolean withoutVat = document.withoutVat;
        Merchandise merchandise;
        String lineFormat;
        // rowNo counts from 1 and is printed as the item number.
        int rowNo = 1;
        switch (preferences.pageWidth) {
            case 48:
            case 50:
            case 64:
            case 80:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    // product photo on offers
                    if (document.docType.isType(DocumentType.OF) && extendedFlag) {
                        PhotoCapture capture = new PhotoCapture(context2, null, "merchandise", merchandise.getField(printerModel).toString());
                        writeScaledImage(capture.getBitmap());
                    }
                    if (TextUtils.isEmpty(extraColumnName)) {
                        // Name line: the running number left-aligned in a 4-character field, a '|'
                        // and the name, e.g. "7   |Milk" for row 7.
                        lineFormat = formatter.format("%-4d|%s\r\n", rowNo, merchandiseName);
                        writeText(lineFormat);
                    } else {
                        // The extra value comes from the document item first and from its
                        // merchandise when the item has none; if both are null, the plain name
                        // line is printed.
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                lineFormat = formatter.format("%-4d|[%s] %s\r\n", rowNo, fieldName, merchandiseName);
                            } else {
                                lineFormat = formatter.format("%-4d|%s [%s]\r\n", rowNo, merchandiseName, fieldName);
                            }
                        } else {
                            lineFormat = formatter.format("%-4d|%s\r\n", rowNo, merchandiseName);
                        }
                        writeText(lineFormat);
                    }
                    // Non-offer rows take the line total: grossTotal for a withoutVat document and
                    // netTotal otherwise, the same flag that switches the column headers to gross.
                    double total;
                    if (document.docType.isType(DocumentType.OF)) {
                        if (document.withoutVat) {
                            total = row.unitPrice;
                        } else {
                            total = row.grossPrice;
                        }
                    } else {
                        if (withoutVat) {
                            total = row.grossTotal();
                        } else {
                            total = row.netTotal();
                        }
                    }
                    // Offers print only the name line per item unless preferences.prices is
                    // set. This matches printColumnHeaders, which then prints no column row
                    // either.
                    if (!document.docType.isType(DocumentType.OF) || preferences.prices) {
                        if (preferences.discounts) {
                            writeRow(primaryTable,
                                    formatter.formatNumber(row.quantity, amountFrac),
                                    merchandise.unit,
                                    formatter.formatAmount(withoutVat ? PriceMath.applyMarkup(row.listPrice, row.markupRate) : row.listPrice),
                                    formatter.formatAmount(netPrices ? PriceMath.percentDifference(row.unitPrice, row.listPrice) : row.discount),
                                    formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                    formatter.formatAmount(total));
                        } else {
                            writeRow(primaryTable,
                                    formatter.formatNumber(row.quantity, amountFrac),
                                    merchandise.unit,
                                    formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                    formatter.formatAmount(total));
                        }
                    }
                    rowNo++;
                }
                break;
            // Condensed 132 layout: the extra value is folded into the name itself, as "[v] name"
            // or "name [v]", because the name is a table column here. The separate name line is
            // printed only for offers without prices, which get no table row.
            case 132:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (!TextUtils.isEmpty(extraColumnName)) {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                merchandiseName = formatter.format("[%s] %s", fieldName, merchandiseName);
                            } else {
                                merchandiseName = formatter.format("%s [%s]", merchandiseName, fieldName);
                            }
                        }
                    }
                    if (document.docType.isType(DocumentType.OF) && !preferences.prices) {
                        writeText(formatter.format("%-4d|%s\r\n", rowNo, merchandiseName));
                    }
                    double total;
                    if (document.docType.isType(DocumentType.OF)) {
                        if (document.withoutVat) {
                            total = row.unitPrice;
                        } else {
                            total = row.grossPrice;
                        }
                        // product photo on offers
                        if (document.docType.isType(DocumentType.OF) && extendedFlag) {
                            PhotoCapture capture = new PhotoCapture(context2, null, "merchandise", merchandise.getField(printerModel).toString());
                            writeScaledImage(capture.getBitmap());
                        }
                    } else {
                        if (withoutVat) {
                            total = row.grossTotal();
                        } else {
                            total = row.netTotal();
                        }
                    }
                    if (!document.docType.isType(DocumentType.OF) || preferences.prices) {
                        if (preferences.discounts) {
                            writeRow(primaryTable,
                                    rowNo != rowCount,
                                    Integer.toString(rowNo),
                                    merchandiseName,
                                    formatter.formatNumber(row.quantity, amountFrac),
                                    merchandise.unit,
                                    formatter.formatAmount(withoutVat ? PriceMath.applyMarkup(row.listPrice, row.markupRate) : row.listPrice),
                                    formatter.formatAmount(netPrices ? PriceMath.percentDifference(row.unitPrice, row.listPrice) : row.discount),
                                    formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                    formatter.formatAmount(total));
                        } else {
                            writeRow(primaryTable,
                                    rowNo != rowCount,
                                    Integer.toString(rowNo),
                                    merchandiseName,
                                    formatter.formatNumber(row.quantity, amountFrac),
                                    merchandise.unit,
                                    formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                    formatter.formatAmount(total));
                        }
                    }
                    rowNo++;
                }
                break;
            // 40 columns and any unlisted width: with discounts the six values are split into a
            // four-value primary row and a two-value secondary row, matching the two columns
            // secondaryTable has here. Without discounts a single four-value row holds them.
            default:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (TextUtils.isEmpty(extraColumnName)) {
                        lineFormat = formatter.format("%-4d|%s\r\n", rowNo, merchandiseName);
                        writeText(lineFormat);
                    } else {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                lineFormat = formatter.format("%-4d|[%s] %s\r\n", rowNo, fieldName, merchandiseName);
                            } else {
                                lineFormat = formatter.format("%-4d|%s [%s]\r\n", rowNo, merchandiseName, fieldName);
                            }
                        } else {
                            lineFormat = formatter.format("%-4d|%s\r\n", rowNo, merchandiseName);
                        }
                        writeText(lineFormat);
                    }
                    double total;
                    if (document.docType.isType(DocumentType.OF)) {
                        if (document.withoutVat) {
                            total = row.unitPrice;
                        } else {
                            total = row.grossPrice;
                        }
                    } else {
                        if (withoutVat) {
                            total = row.grossTotal();
                        } else {
                            total = row.netTotal();
                        }
                    }
                    if (!document.docType.isType(DocumentType.OF) || preferences.prices) {
                        if (preferences.discounts) {
                            writeRow(primaryTable,
                                    formatter.formatNumber(row.quantity, amountFrac),
                                    merchandise.unit,
                                    formatter.formatAmount(withoutVat ? PriceMath.applyMarkup(row.listPrice, row.markupRate) : row.listPrice),
                                    formatter.formatAmount(netPrices ? PriceMath.percentDifference(row.unitPrice, row.listPrice) : row.discount));
                            writeRow(secondaryTable,
                                    formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                    formatter.formatAmount(total));
                        } else {
                            writeRow(primaryTable,
                                    formatter.formatNumber(row.quantity, amountFrac),
                                    merchandise.unit,
                                    formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                    formatter.formatAmount(total));
                        }
                    }
                    rowNo++;
                }
                break;
        }
    }

    /**
     * Date block. Types that are neither selling types nor WO print only the issue date. The
     * others get a label column as wide as the longest label in use plus one, so the values line
     * up: labels of 11, 13 and 12 characters give padding 13 and labelWidth 14.
     */
    private void printDates(TransactionDocument document) throws IOException {
        String issueDate = getString(R.string.print_issue_date);
        if (!document.docType.isSellingType() && document.docType != DocumentType.WO) {
            writeAligned(issueDate, null, ControlCode.STYLE_BOLD);
            writeLine(" " + DateFormats.formatDate(document.createdDate, "dd.MM.yyyy"));
        } else {
            String dueType = getString(R.string.print_payment_type);
            String dueLabel = getString(R.string.print_payment_date);
            int padding = issueDate.length();
            String sellType;
            String sellDate;
            String realizationDate;
            // Each type adds its own labels to the width calculation: ZA adds realization type and
            // date, FK and PR a delivery date, WO a return date. Labels a type does not use are
            // set to null and are only printed under the matching type checks below.
            switch (document.docType) {
                case ZA:
                    sellType = getString(R.string.print_realization_type);
                    realizationDate = getString(R.string.print_realization_date);
                    padding = Math.max(Math.max(padding, sellType.length()), realizationDate.length());
                    sellDate = null;
                    break;
                case FK:
                case PR:
                    sellDate = getString(R.string.print_delivery_date);
                    padding = Math.max(padding, sellDate.length());
                    realizationDate = null;
                    sellType = null;
                    break;
                case WO:
                    sellDate = getString(R.string.print_return_date);
                    padding = Math.max(padding, sellDate.length());
                    realizationDate = null;
                    sellType = null;
                    break;
                default:
                    sellType = null;
                    sellDate = null;
                    realizationDate = null;
                    break;
            }
            // The payment type and due date labels are printed for every type in this branch, so
            // they always join the width calculation.
            padding = Math.max(Math.max(padding, dueType.length()), dueLabel.length());
            int labelWidth = padding + 1;
            // print header date information
            writeAligned(StringUtils.padToWidth(issueDate, labelWidth), null, ControlCode.STYLE_BOLD);
            writeText(DateFormats.formatDate(document.createdDate, "dd.MM.yyyy"));
            // Up to 64 columns, each label and value pair takes a line of its own. The issue date
            // was written without a line break, so this branch ends that line first.
            switch (preferences.pageWidth) {
                case 40:
                case 48:
                case 50:
                case 64:
                    newLine();
                    if (document.docType == DocumentType.FK || document.docType == DocumentType.PR || document.docType == DocumentType.WO) {
                        writeAligned(StringUtils.padToWidth(sellDate, labelWidth), null, ControlCode.STYLE_BOLD);
                        writeLine(DateFormats.formatDate(document.getRealDate(), "dd.MM.yyyy"));
                    }
                    writeAligned(StringUtils.padToWidth(dueType, labelWidth), null, ControlCode.STYLE_BOLD);
                    writeLine(document.paymentType.getName(getResources2()));
                    writeAligned(StringUtils.padToWidth(dueLabel, labelWidth), null, ControlCode.STYLE_BOLD);
                    writeLine(DateFormats.formatDate(document.getDueDate(), "dd.MM.yyyy"));
                    if (document.docType == DocumentType.ZA) {
                        writeAligned(StringUtils.padToWidth(sellType, labelWidth), null, ControlCode.STYLE_BOLD);
                        writeLine(document.realType != null ? document.realType.getPrefix(getResources2()) : "");
                        writeAligned(StringUtils.padToWidth(realizationDate, labelWidth), null, ControlCode.STYLE_BOLD);
                        writeLine(DateFormats.formatDate(document.getRealDate(), "dd.MM.yyyy"));
                    }
                    break;
                case 80:
                    // At 80 columns two label/value pairs share a line. Each pair takes labelWidth
                    // + 10 characters (dates are 10 characters and the payment type is padded to
                    // 10), so the gap is 80 - 2 * (padding + 1) - 20 = 80 - (2 * padding + 22).
                    // Example: padding 14 gives a 30-space gap and a line of exactly 80.
                    int balancePadding = preferences.pageWidth - (padding * 2 + 22);
                    if (document.docType == DocumentType.FK || document.docType == DocumentType.PR || document.docType == DocumentType.WO) {
                        writeRepeated(' ', balancePadding);
                        writeAligned(StringUtils.padToWidth(sellDate, labelWidth), null, ControlCode.STYLE_BOLD);
                        writeLine(DateFormats.formatDate(document.getRealDate(), "dd.MM.yyyy"));
                    } else {
                        newLine();
                    }
                    writeAligned(StringUtils.padToWidth(dueType, labelWidth), null, ControlCode.STYLE_BOLD);
                    writeText(StringUtils.padToWidth(document.paymentType.getName(getResources2()), 10));
                    writeRepeated(' ', balancePadding);
                    writeAligned(StringUtils.padToWidth(dueLabel, labelWidth), null, ControlCode.STYLE_BOLD);
                    writeLine(DateFormats.formatDate(document.getDueDate(), "dd.MM.yyyy"));
                    if (document.docType == DocumentType.ZA) {
                        writeAligned(StringUtils.padToWidth(sellType, labelWidth), null, ControlCode.STYLE_BOLD);
                        writeText(StringUtils.padToWidth(document.realType != null ? document.realType.getPrefix(getResources2()) : "", 10));
                        writeRepeated(' ', balancePadding);
                        writeAligned(StringUtils.padToWidth(realizationDate, labelWidth), null, ControlCode.STYLE_BOLD);
                        writeLine(DateFormats.formatDate(document.getRealDate(), "dd.MM.yyyy"));
                    }
                    break;
                // Other widths end the issue date line and print no payment lines.
                default:
                    newLine();
                    break;
            }
            // A valid delivery address on a selling document is printed under its own heading,
            // limited to the first two lines that getLines returns; an empty list prints only the
            // heading.
            if (document.docType.isSellingType() && document.addressId != null) {
                Address2 address = dataStore.getAddressById(document.addressId);
                if (address != null && address.isValid()) {
                    // print delivery address
                    newLine();
                    writeLineAligned(getString(R.string.print_delivery_address), null, ControlCode.STYLE_BOLD);
                    ArrayList<String> addressLines = address.getLines();
                    if (addressLines.size() > 0) {
                        writeLine(addressLines.get(0));
                    }
                    if (addressLines.size() > 1) {
                        writeLine(addressLines.get(1));
                    }
                }
            }
        }
        newLine();
    }

    /**
     * Prints the counterparties for the document type. For ZA, FK, PR, DD, OF and RE up to three
     * clients are resolved from clientId, recipientId and payerId. DZ and PO, the KP group and the
     * KW group each show one client under a fixed heading, while MP, MW, ZP and LI, IN, PW, RW
     * show a warehouse. Unlisted types print only the trailing line break.
     */
    private void printParties(TransactionDocument document) throws IOException {
        Client recipient = null;
        Client higher = null;
        Client payer = null;
        WarehouseParty warehouse = null;
        String clientField = appSettings.getClientIdField();
        String printString;
        switch (document.docType) {
            case ZA:
            case FK:
            case PR:
            case DD:
            case OF:
            case RE:
                higher = dataStore.getClientById(document.clientId);
                // print recipient and client
                if (document.recipientId != null) {
                    if (!document.recipientId.equals(document.clientId)) {
                        recipient = dataStore.getClientById(document.recipientId);
                    }
                    if (document.payerId != null) {
                        if (!document.payerId.equals(document.recipientId)) {
                            // A payer equal to the client is still printed when a separate
                            // recipient is shown: client A, recipient B, payer A prints A again as
                            // payer.
                            if (recipient != null || !document.payerId.equals(document.clientId)) {
                                payer = dataStore.getClientById(document.payerId);
                            }
                        }
                    }
                } else if (document.payerId != null) {
                    if (!document.payerId.equals(document.clientId)) {
                        recipient = dataStore.getClientById(document.payerId);
                    }
                }
                // The buyer heading is followed by the first resolved party. When a separate party
                // exists it comes first, and the clientId party then goes under the recipient
                // heading; otherwise the clientId party follows the buyer heading directly.
                writeAligned(getString(R.string.entity_buyer), null, ControlCode.STYLE_BOLD);
                if (recipient != null) {
                    printPartyDetails(recipient, clientField);
                    newLine();
                    writeAligned(getString(R.string.entity_recipient), null, ControlCode.STYLE_BOLD);
                }
                printPartyDetails(higher, clientField);
                if (payer != null) {
                    newLine();
                    writeAligned(getString(R.string.entity_payer), null, ControlCode.STYLE_BOLD);
                    printPartyDetails(payer, clientField);
                }
                break;
            case DZ:
            case PO:
                writeAligned(getString(R.string.entity_returner), null, ControlCode.STYLE_BOLD);
                printPartyDetails(dataStore.getClientById(document.clientId), clientField);
                break;
            case KP:
            case KPS:
                writeAligned(getString(R.string.entity_payer), null, ControlCode.STYLE_BOLD);
                // A marked client id is printed as it is, not looked up. Its first and last
                // characters are dropped, so a 6-character id prints its 4 middle characters;
                // substring needs the id to have at least 2 characters.
                if (document.hasMarkedClientId()) {
                    newLine();
                    printString = document.clientId;
                    writeLine(printString.substring(1, printString.length() - 1));
                } else {
                    printPartyDetails(dataStore.getClientById(document.clientId), clientField);
                }
                break;
            case KW:
            case KWS:
            case WO:
            case WG:
                writeAligned(getString(R.string.entity_recipient), null, ControlCode.STYLE_BOLD);
                if (document.hasMarkedClientId()) {
                    newLine();
                    printString = document.clientId;
                    writeLine(printString.substring(1, printString.length() - 1));
                } else {
                    printPartyDetails(dataStore.getClientById(document.clientId), clientField);
                }
                break;
            case MP:
            case MW:
            case ZP:
                writeAligned(getString(R.string.entity_warehouse), null, ControlCode.STYLE_BOLD);
                warehouse = dataStore.getWarehouseById(document.clientId);
                printPartyDetails(warehouse, null);
                break;
            case LI:
            case IN:
            case PW:
            case RW:
                // The warehouse comes from the magazyny row whose skrot matches konfig.magid. When
                // the query yields null, nothing about a warehouse is printed, the heading
                // included.
                printString = dataStore.queryString("SELECT magazyny.id FROM magazyny INNER JOIN konfig ON magazyny.skrot = konfig.magid");
                if (printString != null) {
                    warehouse = dataStore.getWarehouseById(printString);
                } else {
                    warehouse = null;
                }

                // warehouse
                if (warehouse != null) {
                    writeAligned(getString(R.string.entity_warehouse), null, ControlCode.STYLE_BOLD);
                    printPartyDetails(warehouse, null);
                }
                break;
            default:
                break;
        }
        // One blank line after the parties, also for types that printed nothing.
        newLine();
    }

    /**
     * Prints one party after a heading the caller has already written on the current line. A
     * Client finishes that line with its configured field value as "  [v]", or with a bare line
     * break when no field is configured; any other party finishes it with its indented shortName.
     * The address and tax number lines are printed for clients only.
     */
    private void printPartyDetails(BaseParcelable party, String clientField) throws IOException {
        if (party == null) {
            return;
        }
        if (party instanceof Client) {
            if (!TextUtils.isEmpty(clientField)) {
                String group = formatter.format("  [%s]\r\n", ((Client) party).getField(clientField));
                writeText(group);
            } else {
                newLine();
            }
        } else {
            writeLine("  " + party.shortName);
        }
        // Unknown settings fall through to case 0, which prints both address lines. name2
        // is skipped when empty, except under setting 2, where it is written as is.
        switch (appSettings.getClientPrintedNames()) {
            default:
            case 0:
                writeLine(party.name1);
                if (!TextUtils.isEmpty(party.name2)) {
                    writeLine(party.name2);
                }
                break;
            case 1:
                writeLine(party.name1);
                break;
            case 2:
                writeLine(party.name2);
                break;
        }
        if (party instanceof Client) {
            Client partyClient = (Client)party;
            // Address line: "postalCode city", trimmed, is added only when the city is not empty,
            // so a missing postal code leaves just the city. A non-empty province appends
            // toDisplayString() after a space, and nothing is printed when both pieces are empty.
            if (partyClient.address != null) {
                String addressFragment = "";
                if (!TextUtils.isEmpty(partyClient.address.city)) {
                    addressFragment += formatter.format("%s %s", partyClient.address.postalCode != null ? partyClient.address.postalCode : "",
                            partyClient.address.city != null ? partyClient.address.city : "").trim();
                }
                if (!TextUtils.isEmpty(partyClient.address.province)) {
                    addressFragment = addressFragment + " " + partyClient.address.toDisplayString();
                }
                if (!TextUtils.isEmpty(addressFragment)) {
                    writeLine(addressFragment);
                }
            }
            if (!TextUtils.isEmpty(partyClient.taxNumber)) {
                writeText(getString(R.string.print_tax_number) + " ");
                writeLine(partyClient.taxNumber);
            }
        }
    }

    /**
     * Item rows for tax-bearing types. Each row extends printItemTable's columns with the tax
     * class, the rate and the price on the other basis (unitPrice for withoutVat, grossPrice
     * otherwise). Widths 40 to 64 print a number|name line and two rows, 80 prints a number|name
     * line and one row, and 132 prints one row with number and name as columns; any other width
     * prints no items.
     */
    private void printTaxItems(TransactionDocument document) throws IOException {
        ArrayList<DocumentItem> documentLines = document.getLines();
        if (documentLines == null || documentLines.isEmpty()) {
            return;
        }
        int rowCount = documentLines.size();
        int amountFrac = compactDecimals ? 0 : 3;
        int nameStyle = appSettings.getMerchandisePrintedNames();
        boolean withoutVat = document.withoutVat;
        Merchandise merchandise;
        int rowNo = 1;
        switch (preferences.pageWidth) {
            case 40:
            case 48:
            case 50:
            case 64:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (TextUtils.isEmpty(extraColumnName)) {
                        writeText(formatter.format("%-4d|%s\r\n", rowNo, merchandiseName));
                    } else {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                writeText(formatter.format("%-4d|[%s] %s\r\n", rowNo, fieldName, merchandiseName));
                            } else {
                                writeText(formatter.format("%-4d|%s [%s]\r\n", rowNo, merchandiseName, fieldName));
                            }
                        } else {
                            writeText(formatter.format("%-4d|%s\r\n", rowNo, merchandiseName));
                        }
                    }
                    // With discounts, the first row holds quantity, unit, list price and discount,
                    // and the second holds unit price, line total, tax class, rate and the
                    // other-basis price. Without discounts the split is four values and three.
                    if (preferences.discounts) {
                        writeRow(primaryTable,
                                formatter.formatNumber(row.quantity, amountFrac),
                                merchandise.unit,
                                formatter.formatAmount(withoutVat ? PriceMath.applyMarkup(row.listPrice, row.markupRate) : row.listPrice),
                                formatter.formatAmount(netPrices ? PriceMath.percentDifference(row.unitPrice, row.listPrice) : row.discount));
                        // The rate column shows the number when markupRate is zero or more. A
                        // negative value picks a short label: -1.0 the exempt one, any other
                        // negative (e.g. -2.0) the not-taxable one.
                        writeRow(secondaryTable,
                                rowNo != rowCount,
                                formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                formatter.formatAmount(withoutVat ? row.grossTotal() : row.netTotal()),
                                merchandise.taxClass,
                                row.markupRate >= 0.0 ? formatter.formatNumber(row.markupRate, -1)
                                        : getString(row.markupRate == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                                formatter.formatAmount(withoutVat ? row.unitPrice : row.grossPrice));
                    } else {
                        writeRow(primaryTable,
                                formatter.formatNumber(row.quantity, amountFrac),
                                merchandise.unit,
                                formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                formatter.formatAmount(withoutVat ? row.grossTotal() : row.netTotal()));
                        writeRow(secondaryTable,
                                rowNo != rowCount,
                                merchandise.taxClass,
                                row.markupRate >= 0.0 ? formatter.formatNumber(row.markupRate, -1)
                                        : getString(row.markupRate == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                                formatter.formatAmount(withoutVat ? row.unitPrice : row.grossPrice));
                    }
                    rowNo++;
                }
                break;
            case 80:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (TextUtils.isEmpty(extraColumnName)) {
                        writeText(formatter.format("%-4d|%s\r\n", rowNo, merchandiseName));
                    } else {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                writeText(formatter.format("%-4d|[%s] %s\r\n", rowNo, fieldName, merchandiseName));
                            } else {
                                writeText(formatter.format("%-4d|%s [%s]\r\n", rowNo, merchandiseName, fieldName));
                            }
                        } else {
                            writeText(formatter.format("%-4d|%s\r\n", rowNo, merchandiseName));
                        }
                    }
                    // At 80, all nine values (seven without discounts) go into one row, while the
                    // name stays on the line above.
                    if (preferences.discounts) {
                        writeRow(primaryTable,
                                rowNo != rowCount,
                                formatter.formatNumber(row.quantity, amountFrac),
                                merchandise.unit,
                                formatter.formatAmount(withoutVat ? PriceMath.applyMarkup(row.listPrice, row.markupRate) : row.listPrice),
                                formatter.formatAmount(netPrices ? PriceMath.percentDifference(row.unitPrice, row.listPrice) : row.discount),
                                formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                formatter.formatAmount(withoutVat ? row.grossTotal() : row.netTotal()),
                                merchandise.taxClass,
                                row.markupRate >= 0.0 ? formatter.formatNumber(row.markupRate, -1)
                                        : getString(row.markupRate == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                                formatter.formatAmount(withoutVat ? row.unitPrice : row.grossPrice));
                    } else {
                        writeRow(primaryTable,
                                rowNo != rowCount,
                                formatter.formatNumber(row.quantity, amountFrac),
                                merchandise.unit,
                                formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                formatter.formatAmount(withoutVat ? row.grossTotal() : row.netTotal()),
                                merchandise.taxClass,
                                row.markupRate >= 0.0 ? formatter.formatNumber(row.markupRate, -1)
                                        : getString(row.markupRate == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                                formatter.formatAmount(withoutVat ? row.unitPrice : row.grossPrice));
                    }
                    rowNo++;
                }
                break;
            // At 132 the extra value is folded into the name, which becomes the second column
            // after the row number.
            case 132:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (!TextUtils.isEmpty(extraColumnName)) {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                merchandiseName = formatter.format("[%s] %s", fieldName, merchandiseName);
                            } else {
                                merchandiseName = formatter.format("%s [%s]", merchandiseName, fieldName);
                            }
                        }
                    }
                    if (preferences.discounts) {
                        writeRow(primaryTable,
                                rowNo != rowCount,
                                Integer.toString(rowNo),
                                merchandiseName,
                                formatter.formatNumber(row.quantity, amountFrac),
                                merchandise.unit,
                                formatter.formatAmount(withoutVat ? PriceMath.applyMarkup(row.listPrice, row.markupRate) : row.listPrice),
                                formatter.formatAmount(netPrices ? PriceMath.percentDifference(row.unitPrice, row.listPrice) : row.discount),
                                formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                formatter.formatAmount(withoutVat ? row.grossTotal() : row.netTotal()),
                                merchandise.taxClass,
                                row.markupRate >= 0.0 ? formatter.formatNumber(row.markupRate, -1)
                                        : getString(row.markupRate == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                                formatter.formatAmount(withoutVat ? row.unitPrice : row.grossPrice));
                    } else {
                        writeRow(primaryTable,
                                rowNo != rowCount,
                                Integer.toString(rowNo),
                                merchandiseName,
                                formatter.formatNumber(row.quantity, amountFrac),
                                merchandise.unit,
                                formatter.formatAmount(withoutVat ? row.grossPrice : row.unitPrice),
                                formatter.formatAmount(withoutVat ? row.grossTotal() : row.netTotal()),
                                merchandise.taxClass,
                                row.markupRate >= 0.0 ? formatter.formatNumber(row.markupRate, -1)
                                        : getString(row.markupRate == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                                formatter.formatAmount(withoutVat ? row.unitPrice : row.grossPrice));
                    }
                    rowNo++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the preference is on and the document has links, lists the id of each linked document,
     * one per line under a heading. Each row id is passed as a bound argument, so the query text
     * stays fixed.
     */
    private void printLinkedDocuments(TransactionDocument document) throws IOException {
        if (preferences.linkedDocuments && document.hasLinkedIds()) {
            newLine();
            writeLineAligned(getString(R.string.print_linked_documents), null, ControlCode.STYLE_BOLD);
            newLine();
            for (long linkedId : document.linkedIds) {
                writeLine(dataStore.queryString("SELECT id FROM dokumenty WHERE rowid = ?", linkedId));
            }
        }
    }

    /**
     * Prints the amount, its spelling in words and payment lines for the types that have them;
     * other types print nothing here. The words use the currency of resolveLocale().
     */
    private void printAmountInWords(TransactionDocument document) throws IOException {
        // Currency.getInstance(Locale) throws IllegalArgumentException for a locale without a
        // country, so resolveLocale() must return one with a country set.
        Currency currency = Currency.getInstance(resolveLocale());
        AmountInWords words = new AmountInWords(getResources2(), currency);
        // FK, PR, DD and WO print grossAmount with its sign. When the document is paid on the
        // spot, one more line repeats the amount under a cash label for payment type G and a card
        // label for any other type.
        switch (document.docType) {
            case FK:
            case PR:
            case DD:
            case WO:
                writeAligned(getString(R.string.print_payment) + " ", null, ControlCode.STYLE_BOLD);
                writeLineAligned(formatter.formatAmount(document.grossAmount), null, ControlCode.STYLE_WIDE);
                writeAligned(getString(R.string.print_in_words) + " ", null, ControlCode.STYLE_BOLD);
                writeLine(words.toWords(document.grossAmount));
                if (document.isPaidOnSpot()) {
                    if (document.paymentType == PaymentType.G) {
                        writeAligned(getString(R.string.print_cash_payment) + " ", null, ControlCode.STYLE_BOLD);
                    } else {
                        writeAligned(getString(R.string.print_card_payment) + " ", null, ControlCode.STYLE_BOLD);
                    }
                    writeLine(formatter.formatAmount(document.grossAmount));
                }
                break;
            // DZ, PO and the cash types print Math.abs(grossAmount), so a stored -45.50 appears as
            // 45.50 both in figures and in words.
            case DZ:
            case PO:
                writeAligned(getString(R.string.print_return) + " ", null, ControlCode.STYLE_BOLD);
                writeLineAligned(formatter.formatAmount(Math.abs(document.grossAmount)), null, ControlCode.STYLE_WIDE);
                writeAligned(getString(R.string.print_in_words) + " ", null, ControlCode.STYLE_BOLD);
                writeLine(words.toWords(Math.abs(document.grossAmount)));
                break;
            case KP:
            case KPS:
            case KW:
            case KWS:
                // The cash types begin with the payment type name before the amount.
                writeAligned(getString(R.string.print_payment_type) + " ", null, ControlCode.STYLE_BOLD);
                writeLine(document.paymentType.getName(getResources2()));
                writeAligned(getString(R.string.print_in_cash) + " ", null, ControlCode.STYLE_BOLD);
                writeLineAligned(formatter.formatAmount(Math.abs(document.grossAmount)), null, ControlCode.STYLE_WIDE);
                writeAligned(getString(R.string.print_in_words) + " ", null, ControlCode.STYLE_BOLD);
                writeLine(words.toWords(Math.abs(document.grossAmount)));
                break;
            default:
                break;
        }
    }

    /**
     * Item rows for quantity-based types: number, name with any extra value folded in, quantity
     * and unit. At 64, 80 and 132 they share one row. At other widths number and name form one row
     * and quantity and unit a second, and only that second row gets the last-row flag.
     */
    private void printQuantityItems(TransactionDocument document) throws IOException {
        ArrayList<DocumentItem> documentLines = document.getLines();
        if (documentLines == null || documentLines.isEmpty()) {
            return;
        }
        int rowCount = documentLines.size();
        int amountFrac = compactDecimals ? 0 : 3;
        int nameStyle = appSettings.getMerchandisePrintedNames();
        Merchandise merchandise;
        int rowNo = 1;
        switch (preferences.pageWidth) {
            case 64:
            case 80:
            case 132:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (!TextUtils.isEmpty(extraColumnName)) {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                merchandiseName = formatter.format("[%s] %s", fieldName, merchandiseName);
                            } else {
                                merchandiseName = formatter.format("%s [%s]", merchandiseName, fieldName);
                            }
                        }
                    }
                    writeRow(primaryTable, rowNo != rowCount, Integer.toString(rowNo), merchandiseName,
                            formatter.formatNumber(row.quantity, amountFrac), merchandise.unit);
                    rowNo++;
                }
                break;
            default:
                for (DocumentItem row : documentLines) {
                    merchandise = dataStore.getProductByRowId(row.merchandiseId);
                    String merchandiseName = buildItemName(merchandise, nameStyle);
                    if (!TextUtils.isEmpty(extraColumnName)) {
                        Object fieldName = row.getField(extraColumnName);
                        if (fieldName == null) {
                            fieldName = merchandise.getField(extraColumnName);
                        }
                        if (fieldName != null) {
                            if (extraColumnPrefixed) {
                                merchandiseName = formatter.format("[%s] %s", fieldName, merchandiseName);
                            } else {
                                merchandiseName = formatter.format("%s [%s]", merchandiseName, fieldName);
                            }
                        }
                    }
                    writeRow(primaryTable, Integer.toString(rowNo), merchandiseName);
                    writeRow(secondaryTable, rowNo != rowCount, formatter.formatNumber(row.quantity, amountFrac), merchandise.unit);
                    rowNo++;
                }
                break;
        }
    }

    /**
     * Rows for cash types, one per Settlement. At 40, 48 and 50 the document id gets its own line
     * above a five-value row; at 64 and 80 it is the second of six values in one row. Other widths
     * print nothing, and printColumnHeaders does not switch cash types to 132.
     */
    private void printCashItems(TransactionDocument document) throws IOException {
        ArrayList<Settlement> payments = document.getCashPayments();
        if (payments == null || payments.isEmpty()) {
            return;
        }
        int rowCount = payments.size();
        int rowNo = 1;
        switch (preferences.pageWidth) {
            case 40:
            case 48:
            case 50:
                for (Settlement payment : payments) {
                    writeLine(payment.documentId);
                    writeRow(secondaryTable, rowNo != rowCount, Integer.toString(rowNo), payment.typeName,
                            Integer.toString(payment.number), DateFormats.formatDate(payment.date, "dd.MM.yyyy"),
                            formatter.formatAmount(payment.amount));
                    rowNo++;
                }
                break;
            case 64:
            case 80:
                for (Settlement payment : payments) {
                    writeRow(primaryTable, rowNo != rowCount, Integer.toString(rowNo), payment.documentId, payment.typeName,
                            Integer.toString(payment.number), DateFormats.formatDate(payment.date, "dd.MM.yyyy"),
                            formatter.formatAmount(payment.amount));
                    rowNo++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Signature area, skipped for offers. A signature stored under "<type>.<number>" is printed as
     * an image; otherwise four blank lines leave room to sign by hand. Below it the width is cut
     * into eighths with integer division: column = pageWidth / 8, so 48 gives 6 and 50 also gives
     * 6 with two characters left over.
     */
    private void printSignatures(TransactionDocument document, CompanyInfo company) throws IOException {
        if (document.docType.isType(DocumentType.OF)) {
            return;
        }
        // stored signature image or blank space for a handwritten one
        if (SignatureDialog.hasSignature(context2, "document", document.docType + "." + document.number)) {
            writeImage(new PhotoCapture(context2, null, "document", document.docType + "." + document.number + ".sgn").getBitmap());
        } else {
            for (int i = 0; i < 4; i++) {
                newLine();
            }
        }
        int column = preferences.pageWidth / 8;
        // Dotted lines: after a one-column indent, the issuer's line spans two columns, then come
        // two columns of space and a receiver line of two more. At 80, column is 10, the issuer
        // dots fill positions 10-29 and the receiver dots 50-69. KW and KWS replace the issuer
        // part with spaces, and KP, KPS and warehouse types leave out the receiver line.
        writeRepeated(' ', column);
        if (document.docType != DocumentType.KW && document.docType != DocumentType.KWS) {
            writeRepeated('.', column * 2);
            writeRepeated(' ', column * 2);
        } else {
            writeRepeated(' ', column * 4);
        }
        if (document.docType != DocumentType.KP && document.docType != DocumentType.KPS && !document.docType.isWarehouseType()) {
            writeRepeated('.', column * 2);
        }
        newLine();
        if (document.docType != DocumentType.KW && document.docType != DocumentType.KWS) {
            // Each caption is centered in a four-column half, 40 characters at width 80, which
            // puts it under the dotted line of that half. RE uses a different receiver caption.
            writeText(fitText(getString(R.string.print_issuer_signature), Alignment.CENTER, column * 4));
        } else {
            writeRepeated(' ', column * 4);
        }
        if (document.docType != DocumentType.KP && document.docType != DocumentType.KPS && !document.docType.isWarehouseType()) {
            writeText(fitText(getString(document.docType.isType(DocumentType.RE) ? R.string.print_reclamer_signature : R.string.print_receiver_signature),
                    Alignment.CENTER, column * 4));
        }
        // The company's first and last names, uppercased with the default locale, go under the
        // issuer caption for every type except KW and KWS. At 80 columns they share one line; at
        // other widths each takes its own.
        if (document.docType != DocumentType.KW && document.docType != DocumentType.KWS) {
            newLine();
            String firstName = company.firstName != null ? company.firstName.toUpperCase(Locale.getDefault()) : "";
            String lastName = company.lastName != null ? company.lastName.toUpperCase(Locale.getDefault()) : "";
            if (preferences.pageWidth != 80) {
                writeLine(fitText(firstName, Alignment.CENTER, column * 4));
                writeLine(fitText(lastName, Alignment.CENTER, column * 4));
            } else {
                writeLine(fitText(firstName + " " + lastName, Alignment.CENTER, column * 4));
            }
        }
    }

    /**
     * Sends the rows to the printer for the document's category, checked in the same order as
     * configureColumns and printColumnHeaders, so each printer finds the tables built for it. The
     * closing separator uses the width still in effect, which is 132 in condensed mode.
     */
    private void printItemsSection(TransactionDocument document) throws IOException {
        if (document.docType.isCashType()) {
            printCashItems(document);
        } else if (document.docType.isQuantityBased()) {
            printQuantityItems(document);
        } else if (document.docType.isDepositType() || document.docType.isType(DocumentType.OF)) {
            printItemTable(document);
        } else {
            printTaxItems(document);
        }
        writeSeparatorLine(preferences.pageWidth);
        // Setting pageWidth to 80 matters because configureColumns picks condensed layouts from
        // the 80 case, and later sections such as printSignatures size themselves from pageWidth
        // (column = 80 / 8 = 10).
        if (!document.docType.isCashType() && condensed) {
            applyControl(ControlCode.STYLE_CONDENSED_END);
            preferences.pageWidth = 80;
        }
        newLine();
    }

    /**
     * Writes the header rows between two separators, one header row for each table row the item
     * printers write. In condensed mode, non-cash documents first switch to a 132-character page
     * with condensed style and charScale 1.0, so the separator above already spans 132.
     */
    private void printColumnHeaders(TransactionDocument document) throws IOException {
        if (!document.docType.isCashType() && condensed) {
            preferences.pageWidth = 132;
            applyControl(ControlCode.STYLE_CONDENSED);
            charScale = 1.0;
        }
        writeSeparatorLine(preferences.pageWidth);
        if (document.docType.isCashType()) {
            // Cash headers follow printCashItems: at 40, 48 and 50 the document id is a row of its
            // own, and at 64 and 80 it is the second of six column titles. Other widths print only
            // the separators.
            switch (preferences.pageWidth) {
                case 40:
                case 48:
                case 50:
                    writeRow(primaryTable.centeredCopy(), getString(R.string.print_column_doc_id));
                    writeRow(secondaryTable.centeredCopy(),
                            getString(R.string.print_column_no),
                            getString(R.string.print_column_type),
                            getString(R.string.print_column_number),
                            getString(R.string.print_column_from_day),
                            getString(R.string.print_column_sum));
                    break;
                case 64:
                case 80:
                    writeRow(primaryTable.centeredCopy(),
                            getString(R.string.print_column_no),
                            getString(R.string.print_column_doc_id),
                            getString(R.string.print_column_type),
                            getString(R.string.print_column_number),
                            getString(R.string.print_column_from_day),
                            getString(R.string.print_column_sum));
                    break;
            }
        } else if (document.docType.isQuantityBased()) {
            // The name column title carries the extra field label in brackets on the same side as
            // the item values, so "[label]" comes before the name title when extraColumnPrefixed
            // is set.
            String columnHeader;
            if (!TextUtils.isEmpty(extraColumnName)) {
                String fieldName = resolveColumnName(extraColumnName);
                if (extraColumnPrefixed) {
                    columnHeader = formatter.format("[%s] %s", fieldName, getString(R.string.print_column_name));
                } else {
                    columnHeader = formatter.format("%s [%s]", getString(R.string.print_column_name), fieldName);
                }
            } else {
                columnHeader = getString(R.string.print_column_name);
            }
            switch (preferences.pageWidth) {
                case 64:
                case 80:
                case 132:
                    writeRow(primaryTable.centeredCopy(),
                            getString(R.string.print_column_no),
                            columnHeader,
                            getString(R.string.print_column_amount),
                            getString(R.string.print_column_unit));
                    break;
                default:
                    writeRow(primaryTable.centeredCopy(),
                            getString(R.string.print_column_no),
                            columnHeader);
                    writeRow(secondaryTable.centeredCopy(),
                            getString(R.string.print_column_amount),
                            getString(R.string.print_column_unit),
                            null);
                    break;
            }
        } else if (!document.docType.isDepositType() && !document.docType.isType(DocumentType.OF)) {
            String columnHeader;
            if (!TextUtils.isEmpty(extraColumnName)) {
                String fieldName = resolveColumnName(extraColumnName);
                if (extraColumnPrefixed) {
                    columnHeader = formatter.format("[%s] %s", fieldName, getString(R.string.print_column_name));
                } else {
                    columnHeader = formatter.format("%s [%s]", getString(R.string.print_column_name), fieldName);
                }
            } else {
                columnHeader = getString(R.string.print_column_name);
            }
            // Outside condensed mode, number and name titles get their own line, in the same place
            // as the number|name line each item gets: a 4-character centered number title, a '|'
            // and the name title centered over the rest of the width (pageWidth minus usedWidth).
            if (!condensed) {
                writeText(fitText(getString(R.string.print_column_no), Alignment.CENTER, 4));
                writeText("|");
                writeLine(fitText(columnHeader, Alignment.CENTER, (int) (preferences.pageWidth - usedWidth)));
            }
            // Tax headers follow the printTaxItems layouts. The price, value and other-price
            // titles swap with document.withoutVat: withoutVat shows gross price and value with a
            // net other-price, and the reverse otherwise.
            switch (preferences.pageWidth) {
                case 40:
                case 48:
                case 50:
                case 64:
                    if (preferences.discounts) {
                        writeRow(primaryTable.centeredCopy(),
                                getString(R.string.print_column_amount),
                                getString(R.string.print_column_unit),
                                getString(R.string.print_column_price),
                                getString(R.string.print_column_discount));
                        writeRow(secondaryTable.centeredCopy(),
                                getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                getString(R.string.print_column_tax_class),
                                getString(R.string.print_column_tax_rate),
                                getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross));
                    } else {
                        writeRow(primaryTable.centeredCopy(),
                                getString(R.string.print_column_amount),
                                getString(R.string.print_column_unit),
                                getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        writeRow(secondaryTable.centeredCopy(),
                                getString(R.string.print_column_tax_class),
                                getString(R.string.print_column_tax_rate),
                                getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross));
                    }
                    break;
                case 80:
                    if (preferences.discounts) {
                        writeRow(primaryTable.centeredCopy(),
                                getString(R.string.print_column_amount),
                                getString(R.string.print_column_unit),
                                getString(R.string.print_column_price),
                                getString(R.string.print_column_discount),
                                getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                getString(R.string.print_column_tax_class),
                                getString(R.string.print_column_tax_rate),
                                getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross));
                    } else {
                        writeRow(primaryTable.centeredCopy(),
                                getString(R.string.print_column_amount),
                                getString(R.string.print_column_unit),
                                getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                getString(R.string.print_column_tax_class),
                                getString(R.string.print_column_tax_rate),
                                getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross));
                    }
                    break;
                // At 132 the number and name titles are the first two columns, as in the condensed
                // item rows.
                case 132:
                    if (preferences.discounts) {
                        writeRow(primaryTable.centeredCopy(),
                                getString(R.string.print_column_no),
                                columnHeader,
                                getString(R.string.print_column_amount),
                                getString(R.string.print_column_unit),
                                getString(R.string.print_column_price),
                                getString(R.string.print_column_discount),
                                getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                getString(R.string.print_column_tax_class),
                                getString(R.string.print_column_tax_rate),
                                getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross));
                    } else {
                        writeRow(primaryTable.centeredCopy(),
                                getString(R.string.print_column_no),
                                columnHeader,
                                getString(R.string.print_column_amount),
                                getString(R.string.print_column_unit),
                                getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                getString(R.string.print_column_tax_class),
                                getString(R.string.print_column_tax_rate),
                                getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross));
                    }
                    break;
            }
        } else {
            String columnHeader;
            if (!TextUtils.isEmpty(extraColumnName)) {
                String fieldName = resolveColumnName(extraColumnName);
                if (extraColumnPrefixed) {
                    columnHeader = formatter.format("[%s] %s", fieldName, getString(R.string.print_column_name));
                } else {
                    columnHeader = formatter.format("%s [%s]", getString(R.string.print_column_name), fieldName);
                }
            } else {
                columnHeader = getString(R.string.print_column_name);
            }
            // For deposits and offers, the separate number|name title line is also printed in
            // condensed mode for offers without prices, because at 132 those items print only a
            // number|name line.
            if (!condensed || document.docType.isType(DocumentType.OF) && !preferences.prices) {
                writeText(fitText(getString(R.string.print_column_no), Alignment.CENTER, 4));
                writeText("|");
                writeLine(fitText(columnHeader, Alignment.CENTER, (int) (preferences.pageWidth - usedWidth)));
            }

            // Offers show a price in the last column instead of a line value, so their title is a
            // price title: net for withoutVat, gross otherwise.
            String valueHeader;
            if (document.docType.isType(DocumentType.OF)) {
                valueHeader = getString(document.withoutVat ? R.string.print_column_price_net : R.string.print_column_price_gross);
            } else {
                valueHeader = getString(document.withoutVat ? R.string.print_column_value_gross : R.string.print_column_value_net);
            }
            // Offers without preferences.prices get no numeric column header, matching their
            // items, which print no numeric rows.
            if (!document.docType.isType(DocumentType.OF) || preferences.prices) {
                switch (preferences.pageWidth) {
                    case 48:
                    case 50:
                    case 64:
                    case 80:
                        if (preferences.discounts) {
                            writeRow(primaryTable.centeredCopy(),
                                    getString(R.string.print_column_amount),
                                    getString(R.string.print_column_unit),
                                    getString(R.string.print_column_price),
                                    getString(R.string.print_column_discount),
                                    getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                    valueHeader);
                        } else {
                            writeRow(primaryTable.centeredCopy(),
                                    getString(R.string.print_column_amount),
                                    getString(R.string.print_column_unit),
                                    getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                    valueHeader);
                        }
                        break;
                    case 132:
                        if (preferences.discounts) {
                            writeRow(primaryTable.centeredCopy(),
                                    getString(R.string.print_column_no),
                                    columnHeader,
                                    getString(R.string.print_column_amount),
                                    getString(R.string.print_column_unit),
                                    getString(R.string.print_column_price),
                                    getString(R.string.print_column_discount),
                                    getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                    valueHeader);
                        } else {
                            writeRow(primaryTable.centeredCopy(),
                                    getString(R.string.print_column_no),
                                    columnHeader,
                                    getString(R.string.print_column_amount),
                                    getString(R.string.print_column_unit),
                                    getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                    valueHeader);
                        }
                        break;
                    // Default widths split the discount headers across both tables; without
                    // discounts a single four-title row matches the single item row.
                    default:
                        if (preferences.discounts) {
                            writeRow(primaryTable.centeredCopy(),
                                    getString(R.string.print_column_amount),
                                    getString(R.string.print_column_unit),
                                    getString(R.string.print_column_price),
                                    getString(R.string.print_column_discount));
                            writeRow(secondaryTable.centeredCopy(),
                                    getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                    valueHeader);
                        } else {
                            writeRow(primaryTable.centeredCopy(),
                                    getString(R.string.print_column_amount),
                                    getString(R.string.print_column_unit),
                                    getString(document.withoutVat ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                    valueHeader);
                        }
                        break;
                }
            }
        }
        writeSeparatorLine(preferences.pageWidth);
    }

    /**
     * Prints the title and document id centered in wide style, followed by two blank lines. Each
     * type's title text comes from its own setting. Unlisted types return before printing
     * anything, the blank lines included.
     */
    private void printTitle(TransactionDocument document) throws IOException {
        String docTitle;
        switch (document.docType) {
            case ZA: {
                docTitle = appSettings.getPrintTitleOrder();
                break;
            }
            case FK: {
                docTitle = appSettings.getPrintTitleInvoice();
                break;
            }
            case PR: {
                // A closed PR prints an extra fiscal title line first and then uses the fiscal
                // 'more' title as the line with the number.
                if (document.isClosed()) {
                    writeLineAligned(appSettings.getPrintTitleReceiptFiscal(), Alignment.CENTER, ControlCode.STYLE_WIDE);
                    docTitle = appSettings.getPrintTitleReceiptFiscalMore();
                    break;
                }
                docTitle = appSettings.getPrintTitleReceipt();
                break;
            }
            case DD: {
                docTitle = appSettings.getPrintTitleDeliveryNote();
                // printed for another document type: title without the number label
                if (filterType != null) {
                    docTitle = docTitle.replace(" No", "").replace(" Nr", "");
                    writeLineAligned(docTitle, Alignment.CENTER, ControlCode.STYLE_WIDE);
                    docTitle = appSettings.getPrintTitleInvoiceMore();
                }
                break;
            }
            case DZ: {
                docTitle = appSettings.getPrintTitleReturnNote();
                break;
            }
            case OF: {
                docTitle = appSettings.getPrintTitleOffer();
                break;
            }
            case RE: {
                docTitle = appSettings.getPrintTitleReclamation();
                break;
            }
            case KP:
            case KPS: {
                docTitle = appSettings.getPrintTitleCashReceipt();
                // printed for another document type: title without the number label
                if (filterType != null) {
                    docTitle = docTitle.replace(" No", "").replace(" Nr", "");
                    writeLineAligned(docTitle, Alignment.CENTER, ControlCode.STYLE_WIDE);
                    docTitle = appSettings.getPrintTitleInvoiceMore();
                }
                break;
            }
            case KW:
            case KWS: {
                docTitle = appSettings.getPrintTitleCashPayment();
                break;
            }
            case PO: {
                docTitle = appSettings.getPrintTitlePackageReceipt();
                break;
            }
            case WO: {
                docTitle = appSettings.getPrintTitlePackageDelivery();
                break;
            }
            case MP: {
                docTitle = appSettings.getPrintTitleInventoryReceipt();
                break;
            }
            case MW: {
                docTitle = appSettings.getPrintTitleInventoryTransfer();
                break;
            }
            case ZP: {
                docTitle = appSettings.getPrintTitleStockRequisition();
                break;
            }
            case LI: {
                docTitle = appSettings.getPrintTitleScrapReport();
                break;
            }
            case IN: {
                docTitle = appSettings.getPrintTitlePhysicalInventory();
                break;
            }
            case WG: {
                docTitle = appSettings.getPrintTitleFreebieDeliveryNote();
                break;
            }
            case ZD: {
                docTitle = appSettings.getPrintTitleSupplierOrder();
                break;
            }
            case PW: {
                docTitle = appSettings.getPrintTitleInternalRevenue();
                break;
            }
            case RW: {
                docTitle = appSettings.getPrintTitleInternalExpenditure();
                break;
            }
            default:
                return;
        }
        // At 80 columns the title and id share one line; at other widths the id gets a second wide
        // line. The width here is the configured one, since condensed mode starts only with the
        // column headers.
        if (preferences.pageWidth != 80) {
            writeLineAligned(docTitle, Alignment.CENTER, ControlCode.STYLE_WIDE);
            writeLineAligned(document.id, Alignment.CENTER, ControlCode.STYLE_WIDE);
        } else {
            docTitle = docTitle + " " + document.id;
            writeLineAligned(docTitle, Alignment.CENTER, ControlCode.STYLE_WIDE);
        }
        newLine();
        newLine();
    }

    /**
     * Tax summary table for tax-bearing types only; cash, quantity-based, deposit and offer
     * documents return at once. Rows come from getPayableSet, one for each tax rate, and a totals
     * row follows them.
     */
    private void printTaxSummary(TransactionDocument document) throws IOException {
        if (document.docType.isCashType()  || document.docType.isQuantityBased() || document.docType.isDepositType() || document.docType.isType(DocumentType.OF)) {
            return;
        }
        // The tax summary is always 40 characters wide, whatever pageWidth is: 10 + 9 + 9 + 9 =
        // 37 plus 3 gaps = 40.
        writeSeparatorLine(40);
        ColumnList table;
        table = new ColumnList(4);
        table.add2(10, Alignment.LEFT);
        table.add2(9, Alignment.RIGHT);
        table.add2(9, Alignment.RIGHT);
        table.add2(9, Alignment.RIGHT);

        // print header
        Map<Double, TaxGroups.TaxGroupTotals> entries = document.getPayableSet(appSettings);
        // With no tax groups the rate title is left blank and only the totals row follows.
        writeRow(table.centeredCopy(),
                entries != null ? getString(R.string.print_column_rate) : "",
                getString(R.string.print_column_net),
                getString(R.string.print_column_tax),
                getString(R.string.print_column_gross));
        writeSeparatorLine(40);

        // print body
        if (entries != null) {
            Iterator<Map.Entry<Double, TaxGroups.TaxGroupTotals>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Double, TaxGroups.TaxGroupTotals> entry = it.next();
                Double taxRate = entry.getKey();
                TaxGroups.TaxGroupTotals tax = entry.getValue();
                // Rates print like the item rate column: a number when zero or more, the exempt
                // label for -1.0 and the not-taxable label for other negatives. A separator goes
                // between groups but not after the last one; the separator below closes the body.
                writeRow(table,
                        (taxRate >= 0d) ? formatter.formatNumber(taxRate, -1) : getString(taxRate.doubleValue() == -1.0 ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short),
                        formatter.formatAmount(tax.netSum),
                        formatter.formatAmount(tax.taxSum),
                        formatter.formatAmount(tax.grossSum));
                if (it.hasNext()) {
                    writeSeparatorLine(40);
                }
            }
        }
        // The totals row that follows uses the absolute values of netAmount, vat and grossAmount,
        // so a document with negative sums prints -120.00 as 120.00, while the group rows above
        // keep their signs.
        if (entries != null) {
            writeSeparatorLine(40);
        }

        // print footer
        writeRow(table,
                getString(R.string.print_column_total),
                formatter.formatAmount(Math.abs(document.netAmount)),
                formatter.formatAmount(Math.abs(document.vat)),
                formatter.formatAmount(Math.abs(document.grossAmount)));
        writeSeparatorLine(40);
        newLine();
    }

    /**
     * Entry point from BasePrinter: only TransactionDocument instances are printed, and anything
     * else produces no output.
     */
    @Override
    protected void printDocument(Printable printable) throws IOException {
        if (printable instanceof TransactionDocument) {
            printDocument((TransactionDocument) printable);
        }
    }
}
