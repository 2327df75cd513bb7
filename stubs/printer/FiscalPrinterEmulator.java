/*
 * Stand-in for the fiscal printer on the network interface: a small emulator on 127.0.0.1 of the
 * two protocols the app speaks.
 *
 * POSNET / POSNET_ONLINE: a request is STX, "command TAB field TAB ...", "#", four hex digits of
 * the CRC-16/XMODEM of the part before "#", ETX. Each field starts with its two-letter name. The
 * answer is STX "command TAB" [fields] "#" CRC ETX; an error adds "?code TAB". It answers rtcget
 * with the clock ("da" yyyy-MM-dd;HH:mm), vatget with the seven tax rates ("va"), sprn with
 * printer number 0, strns with whether a transaction is open ("ts" 0/1); trinit, trfvinit and
 * trpackinit open a transaction, trend and trcancel close it; every other command is
 * acknowledged. A request with a wrong CRC is answered with error 1.
 *
 * NOVITUS (classic protocol): a request is ESC P, parameters, a two-character command, texts,
 * two hex digits of the XOR of those bytes with 0xFF, ESC \. ENQ is answered with the status
 * byte (0x60, +8 fiscal, +4 last command carried out, +2 transaction open), DLE with 0x74
 * (on-line). "#c" is answered with ESC P 1#C yy;mm;dd;hh;mm;ss ESC \, "#s" with the cash register
 * data holding the tax rates; "$h" opens a transaction, "$e" closes it; the other commands are
 * carried out.
 *
 * Every request is kept in a journal. The app reaches it with these entries in the "preferences"
 * SharedPreferences: fiscal:interface = "NETWORK", fiscal:network-address = getHost() (String),
 * fiscal:port = getPort() (int), fiscal:protocol = "POSNET", "POSNET_ONLINE" or "NOVITUS"
 * (String); fiscal:charset (String) if the emulator's charset is set to another than UTF-8.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import loopback.LoopbackServer;

public final class FiscalPrinterEmulator extends LoopbackServer {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int ENQ = 0x05;
	private static final int DLE = 0x10;
	private static final int ESC = 0x1B;

	/**
	 * One request as the emulator received it.
	 */
	public static final class Command {
		public final String protocol;
		/** "trline", or for NOVITUS the two command characters, e.g. "$l". */
		public final String name;
		/** POSNET fields by their two-letter names, in the order sent. */
		public final Map<String, String> fields;
		/** NOVITUS: the parameters before the command; POSNET: empty. */
		public final String parameters;
		/** NOVITUS: the texts after the command (without the check digits); POSNET: empty. */
		public final String text;
		/** The framed bytes without the frame marks and check digits. */
		public final byte[] raw;

		Command(String protocol, String name, Map<String, String> fields, String parameters, String text, byte[] raw) {
			this.protocol = protocol;
			this.name = name;
			this.fields = fields;
			this.parameters = parameters;
			this.text = text;
			this.raw = raw;
		}

		@Override
		public String toString() {
			return protocol.equals("POSNET") ? name + " " + fields : parameters + name + text;
		}
	}

	private final List<Command> journal = new ArrayList<>();
	private final Map<String, Integer> failures = new HashMap<>();
	private volatile Charset charset = StandardCharsets.UTF_8;
	private volatile Date clock;
	private volatile String[] vatRates = { "23,00", "8,00", "5,00", "0,00", "100,00", "101,00", "101,00" };
	private volatile boolean transactionOpen;
	private volatile boolean lastCommandDone = true;

	/**
	 * Listens on a free port of 127.0.0.1 at once.
	 */
	public FiscalPrinterEmulator() throws IOException {
		startServing();
	}

	/**
	 * The charset of the texts (the app's fiscal:charset); UTF-8 by default.
	 */
	public FiscalPrinterEmulator setCharset(Charset charset) {
		this.charset = charset;
		return this;
	}

	/**
	 * The printer's clock; null (the default) follows the machine's clock.
	 */
	public FiscalPrinterEmulator setClock(Date clock) {
		this.clock = clock;
		return this;
	}

	/**
	 * The seven tax rates A..G as the printer writes them ("23,00"; "100,00" exempt, "101,00"
	 * unused).
	 */
	public FiscalPrinterEmulator setVatRates(String... rates) {
		if (rates.length != 7) {
			throw new IllegalArgumentException("Seven rates expected");
		}
		this.vatRates = rates.clone();
		return this;
	}

	/**
	 * The command (e.g. "trline" or "$l") is answered with the error code from now on.
	 */
	public FiscalPrinterEmulator failOn(String command, int errorCode) {
		synchronized (failures) {
			failures.put(command, errorCode);
		}
		return this;
	}

	public List<Command> getJournal() {
		synchronized (journal) {
			return new ArrayList<>(journal);
		}
	}

	public List<String> getCommandNames() {
		List<String> names = new ArrayList<>();
		for (Command command : getJournal()) {
			names.add(command.name);
		}
		return names;
	}

	public boolean isTransactionOpen() {
		return transactionOpen;
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			switch (b) {
				case STX:
					posnet(readUntil(in, ETX), out);
					break;
				case ESC:
					if (in.read() == 'P') {
						novitus(readUntilEscBackslash(in), out);
					}
					break;
				case ENQ:
					out.write(0x60 | 8 | (lastCommandDone ? 4 : 0) | (transactionOpen ? 2 : 0));
					out.flush();
					break;
				case DLE:
					out.write(0x70 | 4);
					out.flush();
					break;
				default:
					break;
			}
		}
	}

	private static byte[] readUntil(InputStream in, int end) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != end) {
			frame.write(b);
		}
		return frame.toByteArray();
	}

	private static byte[] readUntilEscBackslash(InputStream in) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int previous = -1;
		int b;
		while ((b = in.read()) != -1) {
			if (previous == ESC && b == '\\') {
				byte[] bytes = frame.toByteArray();
				return Arrays.copyOf(bytes, bytes.length - 1);
			}
			frame.write(b);
			previous = b;
		}
		return frame.toByteArray();
	}

	private Integer failure(String name) {
		synchronized (failures) {
			return failures.get(name);
		}
	}

	private void record(Command command) {
		synchronized (journal) {
			journal.add(command);
		}
	}

	private Date now() {
		return clock != null ? clock : new Date();
	}

	// ---------------------------------------------------------------- POSNET

	/**
	 * CRC-16/XMODEM: polynomial 0x1021, initial value 0.
	 */
	public static int crc16(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private void posnet(byte[] frame, OutputStream out) throws IOException {
		int hash = -1;
		for (int i = frame.length - 1; i >= 0; i--) {
			if (frame[i] == '#') {
				hash = i;
				break;
			}
		}
		byte[] payload = hash == -1 ? frame : Arrays.copyOf(frame, hash);
		String text = new String(payload, charset);
		String[] parts = text.split("\t", -1);
		String name = parts[0];

		Map<String, String> fields = new LinkedHashMap<>();
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			// the app may pad a request with zero bytes
			while (part.endsWith("\u0000")) {
				part = part.substring(0, part.length() - 1);
			}
			if (part.length() >= 2) {
				fields.put(part.substring(0, 2), part.substring(2));
			}
		}
		record(new Command("POSNET", name, fields, "", "", payload));

		boolean crcValid = hash != -1 && frame.length - hash - 1 == 4
				&& String.format("%04X", crc16(payload, payload.length)).equalsIgnoreCase(new String(frame, hash + 1, 4, StandardCharsets.US_ASCII));
		Integer error = crcValid ? failure(name) : Integer.valueOf(1);
		StringBuilder answer = new StringBuilder(name).append('\t');
		if (error != null) {
			answer.append('?').append(error).append('\t');
		} else {
			switch (name) {
				case "rtcget":
					answer.append("da").append(new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.US).format(now())).append('\t');
					break;
				case "vatget":
					for (String rate : vatRates) {
						answer.append("va").append(rate).append('\t');
					}
					break;
				case "sprn":
					answer.append("np0\t");
					break;
				case "strns":
					answer.append("ts").append(transactionOpen ? 1 : 0).append('\t');
					break;
				case "trinit":
				case "trfvinit":
				case "trpackinit":
					transactionOpen = true;
					break;
				case "trend":
				case "trcancel":
					transactionOpen = false;
					break;
				default:
					break;
			}
		}

		byte[] body = answer.toString().getBytes(charset);
		out.write(STX);
		out.write(body);
		out.write(String.format("#%04X", crc16(body, body.length)).getBytes(StandardCharsets.US_ASCII));
		out.write(ETX);
		out.flush();
	}

	// ---------------------------------------------------------------- NOVITUS

	private void novitus(byte[] frame, OutputStream out) throws IOException {
		if (frame.length < 2) {
			lastCommandDone = false;
			return;
		}
		byte[] body = Arrays.copyOf(frame, frame.length - 2);
		int check = 0xFF;
		for (byte b : body) {
			check ^= b & 0xFF;
		}
		boolean checkValid = String.format("%02X", check).equalsIgnoreCase(new String(frame, frame.length - 2, 2, StandardCharsets.US_ASCII));

		String text = new String(body, charset);
		int start = 0;
		while (start < text.length() && (Character.isDigit(text.charAt(start)) || text.charAt(start) == ';')) {
			start++;
		}
		String parameters = text.substring(0, start);
		String name = text.substring(start, Math.min(start + 2, text.length()));
		String rest = text.substring(Math.min(start + 2, text.length()));
		record(new Command("NOVITUS", name, new LinkedHashMap<String, String>(), parameters, rest, body));

		if (!checkValid || failure(name) != null) {
			lastCommandDone = false;
			return;
		}
		lastCommandDone = true;
		switch (name) {
			case "$h":
				transactionOpen = true;
				break;
			case "$e":
				transactionOpen = false;
				break;
			case "#c":
				answerNovitus(out, "1#C" + new SimpleDateFormat("yy;M;d;H;m;s", Locale.US).format(now()));
				break;
			case "#s": {
				StringBuilder data = new StringBuilder("1#X0;1;").append(transactionOpen ? 1 : 0).append(";0;1;0;")
						.append(new SimpleDateFormat("yy;M;d", Locale.US).format(now()));
				for (String rate : vatRates) {
					data.append('/').append(rate.replace(',', '.'));
				}
				data.append("/0/0.00/0.00/0.00/0.00/0.00/0.00/0.00/0.00/EMU00000001");
				answerNovitus(out, data.toString());
				break;
			}
			default:
				break;
		}
	}

	private void answerNovitus(OutputStream out, String body) throws IOException {
		out.write(ESC);
		out.write('P');
		out.write(body.getBytes(charset));
		out.write(ESC);
		out.write('\\');
		out.flush();
	}
}
