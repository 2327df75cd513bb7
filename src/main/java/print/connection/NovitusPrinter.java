package print.connection;

import android.content.Context;
import android.text.format.DateUtils;

import data.DocumentItem;
import data.TransactionDocument;
import data.VatRates;

import encoding.Charsets;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Date;

import print.fiscal.FiscalSettings;

/**
 * Fiscal printer speaking the classic Novitus protocol. A command is framed as
 * ESC P parameters command texts check ESC \, check being the XOR of the framed bytes with 0xFF
 * written as two hex digits. After a command the status byte is asked for with ENQ; its CMD bit
 * tells whether the command was carried out. This protocol serves receipts, cash in and out, the
 * fiscal reports and the clock; invoices, packages and non-fiscal forms are not sent to it.
 */
final class NovitusPrinter extends Printer {

	private static final int ESC = 0x1B;
	private static final int ENQ = 0x05;

	//status byte flags
	private static final int STATUS_CMD = 4;	//last command carried out
	private static final int STATUS_PAR = 2;	//transaction open

	//cash register and cashier code
	private static final String CASHIER = "001";

	private int lineNumber;

	NovitusPrinter(Context context, FiscalSettings settings) {
		super(context, settings);
	}

	private void send(String body) throws IOException {
		final byte[] bytes = encode("%s", body);
		int check = 0xFF;
		for (byte b : bytes) {
			check ^= b;
		}
		outputStream.write(ESC);
		outputStream.write('P');
		outputStream.write(bytes);
		outputStream.write(TextFormat.format("%02X", check & 0xFF).getBytes(Charsets.ASCII));
		outputStream.write(ESC);
		outputStream.write('\\');
		outputStream.flush();
	}

	private int readStatus() throws IOException {
		outputStream.write(ENQ);
		outputStream.flush();
		return readByte();
	}

	private boolean sendCommand(String body) throws IOException {
		send(body);
		final int status = readStatus();
		return status != -1 && (status & STATUS_CMD) != 0;
	}

	/**
	 * Reads one answer frame and returns what stands between ESC P and ESC \, or null.
	 */
	private String readFrame() throws IOException {
		final StringBuilder sb = new StringBuilder(120);
		final Thread t = Thread.currentThread();
		int previous = 0;
		int read;
		while ((read = readByte()) != -1) {
			if (t.isInterrupted()) {
				throw new InterruptedIOException();
			}
			sb.append((char) read);
			if (previous == ESC && read == '\\') {
				break;
			}
			previous = read;
		}
		final int start = sb.indexOf("\u001bP");
		final int end = sb.lastIndexOf("\u001b\\");
		if (start == -1 || end <= start) {
			return null;
		}
		return sb.substring(start + 2, end);
	}

	private static String amount(double value) {
		return TextFormat.format("%.2f", value);
	}

	/**
	 * Tax rates A..G from the cash register data: 100 marks the exempt rate, 101 an unused one.
	 */
	private VatRates getVatRates() throws IOException {
		send("23#s");
		final String response = readFrame();
		if (response == null || response.indexOf("#X") == -1) {
			return null;
		}
		final String[] parts = response.substring(response.indexOf("#X") + 2).split("/", -1);
		if (parts.length < 8) {
			return null;
		}
		final double[] rates = new double[7];
		for (int i = 1; i < 8; i++) {
			double value = Double.parseDouble(parts[i].trim());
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
	public boolean printText(String text, int style) throws IOException {
		return false;
	}

	@Override
	public boolean printHeader() throws IOException {
		return false;
	}

	@Override
	public boolean feedPaper() throws IOException {
		return false;
	}

	@Override
	public boolean printDocumentHeader(DocumentItem document) throws IOException {
		return false;
	}

	/**
	 * Opens a receipt; other document types are not printed by this protocol.
	 */
	@Override
	public boolean printItem(TransactionDocument document, int itemIndex) throws IOException {
		if (document == null) {
			throw new IllegalArgumentException("Document is null");
		}
		switch (document.docType) {
			case PR:
				printerConfig = getVatRates();
				if (printerConfig == null) {
					return false;
				}
				currentDocument = document;
				lineNumber = 0;
				return sendCommand("0$h");
			default:
				return false;
		}
	}

	/**
	 * A sale line: number, name, quantity, tax rate letter, unit price and value.
	 */
	@Override
	public boolean printReceipt(DocumentItem item) throws IOException {
		final int rate = printerConfig.indexOf(item.markupRate);
		if (rate == -1) {
			return false;
		}
		final String displayName = "skrot".equalsIgnoreCase(model)
				? item.shortName
				: "nazwa".equalsIgnoreCase(model) ? item.name : item.id;
		lineNumber++;
		return sendCommand(lineNumber + "$l" + fitWidth(displayName, 40) + "\r"
				+ TextFormat.format("%.3f", item.quantity) + "\r"
				+ (char) ('A' + rate) + "/" + amount(item.grossPrice) + "/" + amount(item.grossTotal()) + "/");
	}

	/**
	 * Closes the receipt with its total.
	 */
	@Override
	public boolean newLine() throws IOException {
		if (currentDocument == null) {
			return false;
		}
		final double total = currentDocument.grossAmount;
		currentDocument = null;
		return sendCommand("1;0$e" + CASHIER + "\r" + amount(0) + "/" + amount(total) + "/");
	}

	/**
	 * Cancels an open transaction. Errors are reported to the host, not shown on the printer.
	 */
	@Override
	public boolean printFooter() throws IOException {
		currentDocument = null;
		send("1#e");
		readStatus();
		return sendCommand("0$e");
	}

	/**
	 * Cash in for a positive amount, cash out for a negative one.
	 */
	@Override
	public boolean printAmount(double amount) throws IOException {
		return sendCommand((amount > 0 ? "0#i" : "0#d") + amount(Math.abs(amount)) + "/");
	}

	@Override
	public boolean cutPaper() throws IOException {
		if (!isConnected()) {
			return false;
		}
		final int status = readStatus();
		return status != -1 && (status & STATUS_PAR) != 0;
	}

	/**
	 * A daily report for today, otherwise a periodic report between the dates.
	 */
	@Override
	public boolean printPeriod(Date from, Date to) throws IOException {
		if (from.equals(to) && DateUtils.isToday(from.getTime())) {
			return sendCommand("0#r");
		}
		return sendCommand(datePart(from) + ";" + datePart(to) + "#o");
	}

	private static String datePart(Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return TextFormat.format("%d;%d;%d", calendar.get(Calendar.YEAR) % 100,
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The answer to the clock request holds year;month;day;hour;minute;second after "#C".
	 */
	@Override
	public Date currentDate() throws IOException {
		send("0#c");
		final String response = readFrame();
		if (response == null || response.indexOf("#C") == -1) {
			return null;
		}
		final String[] parts = response.substring(response.indexOf("#C") + 2).split(";");
		if (parts.length < 5) {
			return null;
		}
		try {
			int year = Integer.parseInt(parts[0].trim());
			if (year < 100) {
				year += 2000;
			}
			final Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(year, Integer.parseInt(parts[1].trim()) - 1, Integer.parseInt(parts[2].trim()),
					Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[4].trim()));
			return calendar.getTime();
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
