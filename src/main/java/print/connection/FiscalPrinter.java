package print.connection;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mayer.esale3.R;

import content.ProfileConfig;

import data.AppDatabase;
import data.Address2;
import data.Client;
import data.TransactionDocument;
import data.DocumentItem;
import data.DocumentType;
import data.PaymentType;
import data.VatRates;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Checksum;

import encoding.Charsets;

import text.StringUtils;

import app.util.DateFormats;
import app.util.Values;

import print.fiscal.FiscalProtocol;
import print.fiscal.FiscalSettings;

final class FiscalPrinter extends Printer {
    private Crc16 crc16;
    private final ProfileConfig settings2;
    private final Resources resources2;

    protected FiscalPrinter(final Context context, final FiscalSettings printerSettings) {
        super(context, printerSettings);
        crc16 = new Crc16();
        settings2 = new ProfileConfig(context);
        resources2 = context.getResources();
    }

    /**
     * Reads bytes up to ETX (0x03) and returns the frame that answers the given command, or null.
     */
    private String readResponse(final String commandName) throws IOException {
        final StringBuilder sb = new StringBuilder(120);
        int read;
        final Thread t = Thread.currentThread();
        do {
            read = readByte();
            if (read == -1) {
                break;
            }
            if (t.isInterrupted()) {
                final InterruptedIOException ie = new InterruptedIOException();
                ie.bytesTransferred = sb.length() + 1;
                throw ie;
            }
            sb.append((char) read);

        } while (read != 0x3);

        final int start = sb.indexOf("\u0002" + commandName + "\t", 0);
        final int end = sb.indexOf("\u0003", start);
        if (start == -1 || end == -1)
            return null;
        return sb.substring(start, end + 1);
    }

    private int readStatus(final String commandName) throws IOException {
        final String line = readResponse(commandName);
        if (line == null) {
            return -1;
        }
        final int statusIndex = line.indexOf('?');
        final int sectionSeparatorIndex = line.indexOf('\t', statusIndex);
        if (statusIndex != -1 && sectionSeparatorIndex != -1) {
            return Values.toIntOrDefault(line.substring(statusIndex + 1, sectionSeparatorIndex), -1);
        }
        return 0;
    }

    private boolean freeData() throws IOException {
        return freeData(0);
    }

    /**
     * Sends an empty free-text line; the option is clamped to 0..2.
     */
    private boolean freeData(final int option) throws IOException {
        return sendCommand("trfvfreedata", encode("trfvfreedata\ttx%s\tsc%d\t", "", Math.max(Math.min(option, 2), 0)));
    }

    private String sendAndRead(final String commandName, final byte[] commandAndParams) throws IOException {
        outputStream.write(2);
        outputStream.write(commandAndParams);
        outputStream.write(checksum(commandAndParams));
        outputStream.write(3);
        outputStream.flush();
        return readResponse(commandName);
    }

    private boolean sendCommand(String commandName, final byte[] commandAndParams) throws IOException {
        outputStream.write(2);
        outputStream.write(commandAndParams);
        outputStream.write(checksum(commandAndParams));
        outputStream.write(3);
        outputStream.flush();
        int status = readStatus(commandName);
        return status == 0;
    }

    private boolean printLine2(String s) throws IOException {
        return printLine(s, 0);
    }

    /**
     * Sends a free-text line; the option is clamped to 0..2.
     */
    private boolean printLine(String s, final int option) throws IOException {
        return sendCommand("trfvfreedata", encode("trfvfreedata\ttx%s\tsc%d\t", s, Math.max(Math.min(option, 2), 0)));
    }

    private byte[] checksum(final byte[] buffer) {
        crc16.reset();
        crc16.update(buffer, 0, buffer.length);
        return TextFormat.format("#%04X", crc16.getValue()).getBytes(Charsets.ASCII);
    }

    private int getPrinterNumber() throws IOException {
        final String ans = sendAndRead("sprn", encode("sprn\t"));
        if (ans == null) {
            return -1;
        }
        return Integer.parseInt(ans.split("\t", -1)[1].substring(2));
    }

    private String applyFlags(String line, final int options) {
        if (options == 0) {
            return line;
        }
        final StringBuilder sb = new StringBuilder(line.length() + 20);
        if ((options & 1) == 1) {
            sb.append("&s");
        }
        if ((options & 2) == 2) {
            sb.append("&i");
        }
        if ((options & 4) == 4) {
            sb.append("&u");
        }
        if ((options & 8) == 8) {
            sb.append("&w");
        }
        if ((options & 0x10) == 16) {
            sb.append("&h");
        }
        if ((options & 0x20) == 32) {
            sb.append("&c");
        }
        sb.append(line);
        return sb.toString();
    }

    private int toScaledInt(double amount) {
        return toScaledInt(amount, 2);
    }

    private int toScaledInt(double amount, int requiredPrecision) {
        if (requiredPrecision < 0)
            throw new IllegalArgumentException("RequiredPrecision should be greater then or equal to zero");

        // Exactly requiredPrecision decimals, so dropping the dot scales the amount.
        String number = new BigDecimal(Double.toString(amount)).setScale(requiredPrecision, RoundingMode.HALF_UP).toPlainString();

        return Integer.parseInt(number.replace(".", ""));
    }

    protected VatRates getVatRates() throws IOException {
        final String response = sendAndRead("vatget", encode("vatget\t"));
        if (response == null) {
            return null;
        }
        final String[] parts = response.replace(',', '.').split("\t", -1);

        final double[] rates = new double[7];

        for (int i = 1; i < 8; i++) {
            double value = Double.parseDouble(parts[i].substring(2));
            if (value == 101) {
                value = Double.NEGATIVE_INFINITY;
            } else if (value == 100) {
                value = -1;
            }
            rates[i - 1] = value;
        }
        return new VatRates(rates);
    }

    @Override
    public boolean printAmount(double amount) throws IOException {
        return sendCommand("cash", encode("cash\tkw%d\twp%d\t"
                , toScaledInt(Math.abs(amount))
                , amount > 0 ? 1 : 0));
    }

    @Override
    public boolean printDocumentHeader(final DocumentItem item) throws IOException {
        final String displayName = "skrot".equalsIgnoreCase(model)
                ? item.shortName
                : "nazwa".equalsIgnoreCase(model) ? item.name : item.id;
        return sendCommand("trpack"
                , encode("trpack\tna%s\tne%d\tpr%d\til%.3f\twa%d\tde%s\t"
                , fitWidth(item.id, 11)
                , currentDocument.docType != DocumentType.WO ? 1 : 0
                , toScaledInt(item.grossPrice)
                , item.quantity
                , toScaledInt(item.grossTotal())
                , fitWidth(displayName, 34))
        );
    }


    @Override
    public boolean printText(final String line, final int options) throws IOException {
        byte[] command;
        String commandName;

        if (line != null && line.length() > 0) {
            command = encode("formformattedline\ts1%s\tfn%d\t"
                    , applyFlags(fitWidth(line, 40).replace("&s", "~s").replace("&w", "~w").replace("&", "&&").replace("~s", "&s").replace("~w", "&w"), options)
                    , 200
            );
            commandName = "formformattedline";
        } else {
            command = encode("formcmd\tfn%d\tcm%d\t"
                    , 200
                    , 0);
            commandName = "formcmd";
        }
        return sendCommand(commandName, command);
    }

    @Override
    public boolean printReceipt(DocumentItem item) throws IOException {
        final String displayName = "skrot".equalsIgnoreCase(model)
                ? item.shortName
                : "nazwa".equalsIgnoreCase(model) ? item.name : item.id;
        return sendCommand("trline", encode("trline\tna%s\tvt%d\tpr%d\twa%d\til%.3f\top%s\t"
                        , fitWidth(displayName, 40)
                        , printerConfig.indexOf(item.markupRate)
                        , toScaledInt(item.grossPrice)
                        , toScaledInt(item.grossTotal())
                        , item.quantity
                        , fitWidth(item.comments, 34))
        );
    }

    @Override
    public boolean printHeader() throws IOException {
        return sendCommand("formstart", encode("formstart\tfn%d\tfh%d\tal%s\t"
                , 200
                , 84
                , ""));
    }

    @Override
    public boolean printItem(final TransactionDocument document, final int line) throws IOException {
        if (document == null) {
            throw new IllegalArgumentException("Document is null");
        }
        VatRates vatRates;
        byte[] command;
        String commandName;
        switch (document.docType) {
            case FK:
            case PR:
            case WO:
            case PO:
                vatRates = this.printerConfig = getVatRates();
                if (vatRates == null)
                    return false;
                this.currentDocument = document;
                break;
            default:
                throw new IllegalArgumentException("Transaction not supported for document type: " + document.docType);
        }
        switch (currentDocument.docType) {
            case FK:
                commandName = "trfvinit";

                switch (settings.protocol) {
                    case POSNET:
                        final Client client = AppDatabase.getInstance().getClientById(document.clientId);
                        final List<String> sanitizedLines = new ArrayList<>();
                        sanitizedLines.addAll(Arrays.asList(StringUtils.chunk(sanitize(StringUtils.concat(client.name1, " ", client.name2)), 40)));
                        final Address2 addr = client.address;
                        sanitizedLines.addAll(Arrays.asList(StringUtils.chunk(sanitize(StringUtils.concat(addr.address, " ", addr.houseNumber, " ", addr.getCityLine())), 40)));
                        final String address = StringUtils.join(sanitizedLines.toArray(new String[0]), "\n");

                        command = encode("trfvinit\tnb%s\tni%s\tna%s\tpd%s\tpt%s\tsc%s\tss%s\tcc%d\tps%d\t"
                                , fitWidth(currentDocument.id.trim(), 40)
                                , fitWidth(StringUtils.concat("NIP: ", client.taxNumber), 20)
                                , address
                                , DateFormats.formatDate(currentDocument.getDueDate(), "yyyy-MM-dd")
                                , currentDocument.paymentType.getName(resources2)
                                , ""
                                , ""
                                , Math.max(Math.min(line - 1, 9), 0)
                                , 1);
                        break;
                    case POSNET_ONLINE:
                        AppDatabase.getInstance();
                        command = encode("trfvinit\tcc%d\t"
                                , Math.max(Math.min(line - 1, 9), 0));
                        break;
                    default:
                        return false;
                }
                break;
            case WO:
            case PO:
            case WPO:
                commandName = "trpackinit";
                command = encode("trpackinit\t");
                break;
            case PR:
                commandName = "trinit";
                command = encode("trinit\tbm%d\t"
                        , 0);
                break;
            default:
                return false;
        }
        boolean status = sendCommand(commandName, command);
        if (status && currentDocument.docType == DocumentType.FK) {
            switch (settings.protocol) {
                case POSNET: {
                    final String comment = fitWidth(currentDocument.comment, 240);
                    if (PrintOptions.printComment && !TextUtils.isEmpty(comment))
                        status = sendCommand("trfvcomment", encode("trfvcomment\tnc%s\t"
                                , StringUtils.join(StringUtils.chunk(comment, 40), "\n")));
                    break;
                }
                case POSNET_ONLINE: {
                    final AppDatabase db = AppDatabase.getInstance();

                    final Client client = db.getClientById(document.clientId);

                    Client payer = null;
                    Client payee = null;

                    if (document.payerId != null) {
                        if (!document.payerId.equals(document.clientId)) {
                            payer = db.getClientById(document.payerId);
                        }
                        if (document.recipientId != null && !document.recipientId.equals(document.payerId)
                                && (payer != null || !document.recipientId.equals(document.clientId)))
                            payee = db.getClientById(document.recipientId);
                    } else if (document.recipientId != null && !document.recipientId.equals(document.clientId)) {
                        payer = db.getClientById(document.recipientId);
                    }
                    Client buyer = client;
                    if (payer != null)
                        buyer = payer;

                    if (!sendCommand("trfvnumber", encode("trfvnumber\tnb%s\tsc%d\tat%d\t"
                            , fitWidth(document.id.trim(), 40)
                            , 0
                            , 64))) {
                        return false;
                    }
                    if (!freeData()) return false;
                    if (!printLine2("Data sprzedaży:               " + DateFormats.formatDate(document.createdDate, "yyyy-MM-dd")))
                        return false;
                    if (!printLine2("Data wystawienia:             " + DateFormats.formatDate(document.createdDate, "yyyy-MM-dd")))
                        return false;
                    if (document.cashAmount > 0) {
                        if (!printLine2("Zapłacono gotówką dnia:       " + DateFormats.formatDate(document.getDueDate(), "yyyy-MM-dd")))
                            return false;
                    } else {
                        if (!printLine2("Termin płatności:             " + DateFormats.formatDate(document.getDueDate(), "yyyy-MM-dd")))
                            return false;
                        if (!printLine2("Forma płatności:                        "
                                .substring(0, 40 - document.paymentType.getName(resources2).length()) + document.paymentType.getName(resources2)))
                            return false;
                    }
                    if (!freeData())
                        return false;
                    if (!freeData(1))
                        return false;
                    status = sendCommand("trfvbuyer", encode("trfvbuyer\tna%s\tni%s\tad%s\tsc%d\tat%d\t"
                            , fitWidth(StringUtils.concat(buyer.name1, " ", buyer.name2), 255)
                            , fitWidthPadded(buyer.taxNumber, 20, 4, "BRAK")
                            , fitWidth(StringUtils.concat(buyer.address.address, " ", buyer.address.houseNumber, " ", buyer.address.getCityLine()), 255)
                            , 1
                            , 64));
                    if (!status)
                        break;
                    if (payer != null) {
                        String[] lines = StringUtils.wrap(fitWidth(StringUtils.concat(payer.name1, " ", payer.name2), 255), 40);
                        if (!(freeData(1) && printLine("Płatnik:", 1)))
                            return false;
                        for (String s : lines) {
                            if (!printLine(applyFlags(s, 32)
                                    , 1)) break;
                        }
                        Address2 addr = payer.address;
                        lines = StringUtils.wrap(fitWidth(StringUtils.concat(addr.address, " ", addr.houseNumber, " ", addr.getCityLine()), 255), 40);
                        for (String s : lines) {
                            if (!printLine(applyFlags(s, 32)
                                    , 1)) break;
                        }
                        if (!printLine(applyFlags("NIP: " + fitWidthPadded(payer.taxNumber, 20, 4, "BRAK")
                                , 33), 1))
                            return false;
                    }
                    if (payee != null) {
                        String[] lines = StringUtils.wrap(fitWidth(StringUtils.concat(client.name1, " ", client.name2), 255), 40);
                        if (!(freeData(1) && printLine("Odbiorca:", 1)))
                            return false;
                        for (String s : lines) {
                            if (!printLine(applyFlags(s, 32)
                                    , 1)) break;
                        }
                        Address2 addr = client.address;
                        lines = StringUtils.wrap(fitWidth(StringUtils.concat(addr.address, " ", addr.houseNumber, " ", addr.getCityLine()), 255), 40);
                        for (String s : lines) {
                            if (!printLine(applyFlags(s, 32)
                                    , 1)) break;
                        }
                        if (!printLine(applyFlags("NIP: " + fitWidthPadded(client.taxNumber, 20, 4, "BRAK")
                                , 33), 1))
                            return false;
                    }
                    freeData(1);
                    break;
                }
                default:
                    return false;
            }
        }
        return status;
    }

    @Override
    public boolean printFooter() throws IOException {
        byte[] command = encode("trcancel\t");
        String commandName = "trcancel";
        currentDocument = null;
        return sendCommand(commandName, command);
    }

    @Override
    public boolean feedPaper() throws IOException {
        return sendCommand("formend", encode("formend\tfn%d\t", 200));
    }

    @Override
    public boolean newLine() throws IOException {
        if (currentDocument == null) {
            return false;
        }
        final byte[] command;
        final String commandName;
        int printerNumber = getPrinterNumber();
        if (printerNumber != 0) return false;
        switch (currentDocument.docType) {
            case FK:
                switch (settings.protocol) {
                    case POSNET:
                        command = encode("trend\tto%d\t"
                                , toScaledInt(currentDocument.grossAmount));
                        break;
                    case POSNET_ONLINE: {
                        command = encode("trend\tto%d\t"
                                , toScaledInt(currentDocument.grossAmount));
                        String comment = fitWidth(currentDocument.comment, 400);

                        if (PrintOptions.printComment && !TextUtils.isEmpty(comment)) {
                            final String[] lines = StringUtils.wrap(comment, 40);
                            if (!freeData(2)) break;
                            for (final String s : lines) {
                                if (!printLine(s, 2))
                                    break;
                            }
                            if (!freeData(2)) break;
                        }
                        if (currentDocument.docType == DocumentType.FK
                                && (currentDocument.grossAmount > settings2.getPrintSplitPaymentThreshold()
                                || currentDocument.paymentType == PaymentType.S)) {
                            if (!(freeData(2)
                                    && printLine(resources2.getString(R.string.print_split_payment_info), 2)))
                                break;
                            if (!freeData(2)) break;
                        }
                        if (!((freeData(2)
                                && freeData(2)
                                && freeData(2)
                                && freeData(2))
                                && (printLine("........................................", 2))
                                && (printLine("Imię, nazwisko, podpis osoby uprawnionej", 2))
                                && (printLine("         do odbioru faktury VAT", 2))
                                && (freeData(2)
                                && freeData(2)
                                && freeData(2)
                                && freeData(2))
                                && (printLine("........................................", 2))
                                && (printLine("Imię, nazwisko, podpis osoby uprawnionej", 2))
                                && (printLine("       do wystawienia faktury VAT", 2))))
                            break;

                        freeData(2);
                        break;
                    }
                    default:
                        return false;
                }
                break;
            case PR: {
                if (settings.protocol == FiscalProtocol.POSNET) {
                    command = encode("trend\tto%d\t"
                            , toScaledInt(currentDocument.grossAmount));
                } else if (settings.protocol == FiscalProtocol.POSNET_ONLINE) {
                    int type = 5;
                    switch (currentDocument.paymentType) {
                        case G:
                            type = 0;
                            break;
                        case K:
                            type = 5;
                            break;
                        case P:
                            type = 8;
                            break;
                        case B:
                            type = 4;
                            break;
                        case C:
                            type = 2;
                            break;
                        default:
                            type = 6;
                            break;
                    }
                    boolean payment = sendCommand("trpayment", encode("trpayment\tty%d\twa%d\tre%d\t"
                            , type
                            , toScaledInt(currentDocument.grossAmount)
                            , 0));
                    if (!payment) {
                        if (type == 2) {
                            sendCommand("trpaymentdelete", encode("trpaymentdelete\tty%d\twa%d\tre%d\t"
                                    , type
                                    , toScaledInt(currentDocument.grossAmount)
                                    , 0));
                            sendCommand("trpayment", encode("trpayment\tty%d\twa%d\tre%d\tna%s\t"
                                    , 6
                                    , toScaledInt(currentDocument.grossAmount)
                                    , 0
                                    , ": KARTA PŁATNICZA"));
                        }
                    }

                    sendCommand("ftrcfg", encode("ftrcfg\tsn%s\t"
                            , StringUtils.join(StringUtils.chunk(currentDocument.id, 30), "\n")));

                    command = encode("trend\tto%d\tfp%d\t"
                            , toScaledInt(currentDocument.grossAmount)
                            , toScaledInt(currentDocument.grossAmount));
                } else {
                    command = encode("trend\tto%d\t"
                            , toScaledInt(currentDocument.grossAmount));
                }
                break;
            }
            case WO:
                command = encode("trend\top%d\t"
                        , toScaledInt(currentDocument.grossAmount));
                break;
            case PO:
                command = encode("trend\tom%d\t"
                        , toScaledInt(currentDocument.grossAmount));
                break;
            default:
                return false;
        }
        commandName = "trend";

        currentDocument = null;
        return sendCommand(commandName, command);
    }

    @Override
    public Date currentDate() throws IOException {
        final String response = sendAndRead("rtcget", encode("rtcget\t"));
        if (response == null)
            return null;
        final String[] parts = response.split("\t", -1);
        if (parts.length < 3) {
            return null;
        }
        final String dateString = parts[1].substring(2);
        ParsePosition pp = new ParsePosition(0);
        final SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.US);
        dateParser.setLenient(false);
        Date res = dateParser.parse(dateString, pp);
        return pp.getIndex() > 0 ? res : null;

    }

    @Override
    public boolean cutPaper() throws IOException {
        if (!isConnected())
            return false;
        final String ans = sendAndRead("strns", encode("strns\t"));
        if (ans == null) {
            return false;
        }
        return Integer.parseInt(ans.split("\t", -1)[1].substring(2)) == 1;
    }

    @Override
    public boolean printPeriod(Date start, Date end) throws IOException {
        byte[] command;
        String commandName;
        if (start.equals(end) && DateUtils.isToday(start.getTime())) {
            command = encode("dailyrep\tda%s\t"
                    , DateFormats.formatDate(start, "yyyy-MM-dd"));
            commandName = "dailyrep";
        } else {
            command = encode("periodicrepbydates\tfd%s\ttd%s\tsu%d\t"
                    , DateFormats.formatDate(start, "yyyy-MM-dd")
                    , DateFormats.formatDate(end, "yyyy-MM-dd")
                    , 0);
            commandName = "periodicrepbydates";
        }
        return sendCommand(commandName, command);
    }


    private static final class Crc16 implements Checksum {

        private int value;
        private int value2;
        private int lastIndex;

        private short[] TABLE1 = {
                0, 16, 32, 48, 64, 80, 96, 112, 129, 145, 161, 177, 193, 209, 225, 241, 18, 2, 50, 34, 82, 66, 114, 98,
                147, 131, 179, 163, 211, 195, 243, 227, 36, 52, 4, 20, 100, 116, 68, 84, 165, 181, 133, 149, 229, 245,
                197, 213, 54, 38, 22, 6, 118, 102, 86, 70, 183, 167, 151, 135, 247, 231, 215, 199, 72, 88, 104, 120, 8,
                24, 40, 56, 201, 217, 233, 249, 137, 153, 169, 185, 90, 74, 122, 106, 26, 10, 58, 42, 219, 203, 251,
                235, 155, 139, 187, 171, 108, 124, 76, 92, 44, 60, 12, 28, 237, 253, 205, 221, 173, 189, 141, 157, 126,
                110, 94, 78, 62, 46, 30, 14, 255, 239, 223, 207, 191, 175, 159, 143, 145, 129, 177, 161, 209, 193, 241,
                225, 16, 0, 48, 32, 80, 64, 112, 96, 131, 147, 163, 179, 195, 211, 227, 243, 2, 18, 34, 50, 66, 82, 98,
                114, 181, 165, 149, 133, 245, 229, 213, 197, 52, 36, 20, 4, 116, 100, 84, 68, 167, 183, 135, 151, 231,
                247, 199, 215, 38, 54, 6, 22, 102, 118, 70, 86, 217, 201, 249, 233, 153, 137, 185, 169, 88, 72, 120,
                104, 24, 8, 56, 40, 203, 219, 235, 251, 139, 155, 171, 187, 74, 90, 106, 122, 10, 26, 42, 58, 253, 237,
                221, 205, 189, 173, 157, 141, 124, 108, 92, 76, 60, 44, 28, 12, 239, 255, 207, 223, 175, 191, 143, 159,
                110, 126, 78, 94, 46, 62, 14, 30
        };

        private short[] TABLE2 = {
                0, 33, 66, 99, 132, 165, 198, 231, 8, 41, 74, 107, 140, 173, 206, 239, 49, 16, 115, 82, 181, 148, 247,
                214, 57, 24, 123, 90, 189, 156, 255, 222, 98, 67, 32, 1, 230, 199, 164, 133, 106, 75, 40, 9, 238, 207,
                172, 141, 83, 114, 17, 48, 215, 246, 149, 180, 91, 122, 25, 56, 223, 254, 157, 188, 196, 229, 134, 167,
                64, 97, 2, 35, 204, 237, 142, 175, 72, 105, 10, 43, 245, 212, 183, 150, 113, 80, 51, 18, 253, 220, 191,
                158, 121, 88, 59, 26, 166, 135, 228, 197, 34, 3, 96, 65, 174, 143, 236, 205, 42, 11, 104, 73, 151, 182,
                213, 244, 19, 50, 81, 112, 159, 190, 221, 252, 27, 58, 89, 120, 136, 169, 202, 235, 12, 45, 78, 111,
                128, 161, 194, 227, 4, 37, 70, 103, 185, 152, 251, 218, 61, 28, 127, 94, 177, 144, 243, 210, 53, 20,
                119, 86, 234, 203, 168, 137, 110, 79, 44, 13, 226, 195, 160, 129, 102, 71, 36, 5, 219, 250, 153, 184,
                95, 126, 29, 60, 211, 242, 145, 176, 87, 118, 21, 52, 76, 109, 14, 47, 200, 233, 138, 171, 68, 101, 6,
                39, 192, 225, 130, 163, 125, 92, 63, 30, 249, 216, 187, 154, 117, 84, 55, 22, 241, 208, 179, 146, 46,
                15, 108, 77, 170, 139, 232, 201, 38, 7, 100, 69, 162, 131, 224, 193, 31, 62, 93, 124, 155, 186, 217,
                248, 23, 54, 85, 116, 147, 178, 209, 240
        };

        public Crc16() {
        }

        @Override
        public long getValue() {
            return (long) (((this.value << 8) | this.value2) & 0xffff);
        }

        @Override
        public void reset() {
            this.lastIndex = 0;
            this.value = 0;
            this.value2 = 0;
        }

        @Override
        public void update(byte[] b, int off, int len) {
            int length = len + off;
            while (off < length) {
                this.lastIndex = b[off] ^ this.value;
                lastIndex &= 0xFF;
                this.value = (this.value2 ^ this.TABLE1[this.lastIndex]) & 0xFF;
                this.value2 = this.TABLE2[this.lastIndex];
                off++;
            }
        }

        @Override
        public void update(int b) {
            this.lastIndex = (b & 0xFF ^ this.value) & 0xFF;
            this.value = (this.value2 ^ this.TABLE1[this.lastIndex]) & 0xFF;
            this.value2 = this.TABLE2[this.lastIndex];
        }
    }
}
