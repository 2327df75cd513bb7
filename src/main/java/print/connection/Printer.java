package print.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.Resources;

import bluetooth.BluetoothDeviceUtils;
import bluetooth.BluetoothStateReceiver;

import content.ProfileConfig;

import data.TransactionDocument;
import data.DocumentItem;
import data.VatRates;

import device.InterfaceType;

import encoding.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import print.PrinterSettings;
import print.fiscal.FiscalSettings;

import text.StringUtils;

import app.util.NumberFormatter;

/**
 * Base class for printers connected over Bluetooth or network.
 */
public abstract class Printer {

	/**
	 * Single-byte read run on the executor, so readByte can stop waiting after a timeout.
	 */
	private static final class ReadTask implements Callable<Integer> {

		private InputStream stream;
		private byte[] buffer;
		private int offset;
		private int length;
		private Thread readerThread;

		public ReadTask(InputStream stream) {
			if (stream == null) {
				throw new IllegalArgumentException("Input is null");
			}
			this.stream = stream;
			// The constructing thread is recorded, so interrupting the caller of readByte also
			// ends the wait.
			this.readerThread = Thread.currentThread();
		}

		@Override
		public Integer call() throws IOException {
			final Thread t = Thread.currentThread();
			// Polls available() rather than blocking in read(), so interrupts are checked between
			// polls. The loop spins until data arrives.
			while (stream.available() == 0) {
				if (t.isInterrupted() || readerThread.isInterrupted()) {
					throw new InterruptedIOException();
				}
			}
			if (buffer != null) {
				return stream.read(buffer, offset, length);
			}
			return stream.read();
		}

	}

	/**
	 * Socket used for network connection.
	 */
	private Socket socket;
	/**
	 * Socket used for Bluetooth connection.
	 */
	private BluetoothSocket bluetoothSocket;

	/**
	 * Input stream for reading data received from printer.
	 */
	protected InputStream inputStream;

	/**
	 * Output stream for sending data to printer.
	 */
	protected OutputStream outputStream;

	protected Resources resources;

	protected NumberFormatter formatter;

	protected String model;

	/**
	 * Connection settings of the printer.
	 */
	protected FiscalSettings settings;

	protected PrinterSettings printerState;

	protected VatRates printerConfig;

	protected TransactionDocument currentDocument;

	private ExecutorService executor;

	private Matcher controlCharMatcher;

	private CharsetEncoder encoder;

	/**
	 * Bluetooth adapter instance used in the device.
	 */
	private BluetoothAdapter bluetoothAdapter;

	private BluetoothStateReceiver bluetoothHelper;

	protected Printer(Context context, FiscalSettings settings) {
		this.settings = settings;
		resources = context.getResources();

		formatter = new NumberFormatter();

		final ProfileConfig helper = new ProfileConfig(context);
		model = helper.getFiscalField();

		// With one thread, read tasks run strictly one after another.
		executor = Executors.newSingleThreadExecutor();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothHelper = new BluetoothStateReceiver(context, bluetoothAdapter);

		// One matcher is reused by every sanitize call, so those calls must not run concurrently.
		controlCharMatcher = Pattern.compile("\\p{Cntrl}").matcher("");

		// A null code page falls back to the default charset.
		String codePageName = settings.charset;
		if (codePageName == null) {
			codePageName = Charsets.DEFAULT.name();
		}

		encoder = Charsets.forName(codePageName).newEncoder();
		// Malformed or unmappable characters are dropped instead of raising
		// CharacterCodingException. Text the code page cannot hold prints with those characters
		// missing.
		encoder.onMalformedInput(CodingErrorAction.IGNORE);
		encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

		printerState = new PrinterSettings();
	}

	/**
	 * Prints text with default style.
	 *
	 * @param text
	 *            text to be printed
	 * @return {@code true} if operation succeeds
	 * @throws IOException
	 *             if printing failure occurs
	 */
	public boolean printLine(String text) throws IOException {
		return printText(text, 0);
	}

	/**
	 * Closes any previous connection, then connects and opens communication
	 * channels with printer over Bluetooth or network.
	 *
	 * @return {@code true} if connection succeeded
	 * @throws IOException if problem with connections occurs
	 * @throws InterruptedException if thread is interrupted
	 */
	public final boolean connect() throws IOException, InterruptedException {
		// Closing first means no stale streams remain if this attempt fails.
		disconnect();

		InterfaceType interfaceType = settings.interfaceType;
		// A null interface type, or any type other than Bluetooth or network, yields false.
		if (interfaceType == null) {
			return false;
		}

		switch (interfaceType) {
			case BLUETOOTH: {
				// Returns false when Bluetooth cannot be switched on.
				if (!bluetoothHelper.setBluetoothEnabled(true)) {
					return false;
				}

				// Discovery is cancelled first because an ongoing scan slows down connecting.
				bluetoothAdapter.cancelDiscovery();
				final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(settings.address);

				bluetoothSocket = BluetoothDeviceUtils.createSocket(device,
						settings.secure, settings.channel, BluetoothDeviceUtils.SPP_UUID);
				bluetoothSocket.connect();

				inputStream = bluetoothSocket.getInputStream();
				outputStream = bluetoothSocket.getOutputStream();
				return true;
			}
			case NETWORK: {
				final InetSocketAddress address = new InetSocketAddress(settings.networkAddress, settings.port);
				socket = new Socket();
				// Disables Nagle's algorithm, so short command packets are sent at once.
				socket.setTcpNoDelay(true);
				// Gives up with an IOException after 60 seconds.
				socket.connect(address, 60000);

				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				return socket.isConnected();
			}
		}

		return false;
	}

	/**
	 * Disconnects and closes communication channels with printer. If channel
	 * is already closed method will do nothing.
	 */
	public final void disconnect() {
		// Each close has its own try, so one failure does not leave the others open. Fields are
		// nulled in finally, so isConnected returns false afterwards.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioe) {
				// Silently ignore
			} finally {
				inputStream = null;
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ioe) {
				// Silently ignore
			} finally {
				outputStream = null;
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				// Silently ignore
			} finally {
				socket = null;
			}
		}

		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
			} catch (IOException ioe) {
				// Silently ignore
			} finally {
				bluetoothSocket = null;
			}
		}
	}

	/**
	 * Formats the string and then encodes it using the printer's code page.
	 *
	 * @param format text to format
	 * @param args formatting parameters
	 * @return formatted and encoded string
	 * @throws CharacterCodingException if problem during encoding occurs
	 */
	protected final byte[] encode(String format, Object... args) throws CharacterCodingException {
		final String formatted = formatter.format(format, args);

		final CharBuffer buffer = CharBuffer.wrap(formatted);
		final ByteBuffer encoded = encoder.encode(buffer);
		final byte[] bytes = new byte[encoded.remaining()];
		encoded.get(bytes);
		return bytes;
	}

	/**
	 * Returns whether or not this printer is connected.
	 *
	 * @return {@code true} if printer is connected
	 */
	public final boolean isConnected() {
		// Both streams must be set; the sockets themselves are not checked.
		return (outputStream != null && inputStream != null);
	}

	/**
	 * Formats the specified string. Any control characters found in
	 * the string are replaced by empty string. It is safe to pass
	 * a null string, empty string is always returned in that case.
	 *
	 * @param s string to sanitize
	 * @return sanitized string
	 */
	protected final String sanitize(CharSequence s) {
		return fitWidth(s, -1);
	}

	/**
	 * Formats the specified string for maximum width.
	 * Any control characters found in the string are replaced by
	 * empty string. It is safe to pass a null string, empty string
	 * is always returned in that case.
	 *
	 * @param s string to sanitize
	 * @param maxWidth maximum width of string or -1 for no limit
	 * @return sanitized string
	 * @see #fitWidthPadded(CharSequence, int, int, String)
	 */
	protected final String fitWidth(CharSequence s, int maxWidth) {
		return fitWidthPadded(s, maxWidth, -1, "");
	}

	/**
	 * Formats the specified string for minimum and maximum widths.
	 * Any control characters found in the string are replaced by
	 * empty string. It is safe to pass a null string; padding of
	 * minimum width is returned in that case if both widths are
	 * positive, empty string otherwise.
	 *
	 * @param s string to sanitize
	 * @param maxWidth maximum width of string or -1 for no limit
	 * @param minWidth minimum width of string or -1 for no limit
	 * @param padChar padding string
	 * @return sanitized string
	 */
	protected final String fitWidthPadded(CharSequence s, int maxWidth, int minWidth, String padChar) {
		// A null string or maxWidth 0 yields padding of minWidth only when both widths are
		// positive. With maxWidth 0 the result is always empty.
		if (s == null || maxWidth == 0) {
			if (minWidth > 0 && maxWidth > 0) {
				padChar = (padChar == null) ? "" : padChar;
				final String pad = StringUtils.repeat(padChar, minWidth);
				return pad.substring(0, Math.min(pad.length(), minWidth)); // Make sure that bounds are respected
			} else {
				return "";
			}
		}

		// Control characters are stripped before truncating, so they do not count toward the
		// width: "ABC\tDEFGHIJ" with maxWidth 8 gives "ABCDEFGH".
		controlCharMatcher.reset(s);
		String str = controlCharMatcher.replaceAll("");

		if (maxWidth > -1 && str.length() > maxWidth) {
			str = str.substring(0, maxWidth);
		}
		// Padding comes after truncation and is cut to exactly the missing length, so a pad string
		// longer than one character cannot overshoot.
		if (minWidth > -1 && str.length() < minWidth) {
			padChar = (padChar == null) ? "" : padChar;

			final String result = StringUtils.repeat(padChar, minWidth - str.length());
			str += result.substring(0, Math.min(result.length(), minWidth - str.length())); // Make sure that bounds are respected
		}

		return str;
	}

	/**
	 * Reads single byte from input stream and returns it when available.
	 *
	 * @return read byte or -1 if byte could not be read in time or reading failed
	 * @throws IOException if there is i/o error
	 */
	@SneakyThrows
	protected final int readByte() {
		// @SneakyThrows lets the checked IOException leave without a throws clause.
		if (!isConnected()) {
			throw new IOException("Not connected");
		}

		// Shortest possible way
		if (inputStream.available() > 0) {
			return inputStream.read();
		}

		// Otherwise waits on the executor for at most 30 seconds.
		final ReadTask task = new ReadTask(inputStream);
		Future<Integer> future = null;
		int value = -1;

		try {
			future = executor.submit(task);
			value = future.get(30000, TimeUnit.MILLISECONDS);
		} catch (TimeoutException te) {
			// Cancelling with interrupt makes the polling loop throw, which frees the single
			// executor thread for the next read.
			future.cancel(true);
		} catch (ExecutionException ee) {
			final Throwable cause = ee.getCause();
			// IOExceptions from the task are rethrown unwrapped. Any other failure, timeout
			// included, returns -1.
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else {
				cause.printStackTrace();
			}
		} catch (InterruptedException ie) {
			future.cancel(true);
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 also results when the stream itself reports end of data.
		return value;
	}

	/**
	 * Prints text with specified style.
	 *
	 * @param text text to print
	 * @param style style to apply
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printText(String text, int style) throws IOException;

	/**
	 * Prints header.
	 *
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printHeader() throws IOException;

	/**
	 * Prints document item.
	 *
	 * @param document document to print
	 * @param itemIndex index of item to print
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printItem(TransactionDocument document, int itemIndex)
			throws IOException;

	/**
	 * Prints an amount.
	 *
	 * @param amount amount to print
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printAmount(double amount) throws IOException;

	/**
	 * Prints footer.
	 *
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printFooter() throws IOException;

	/**
	 * Prints document header.
	 *
	 * @param document document to print
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printDocumentHeader(DocumentItem document) throws IOException;

	/**
	 * Prints a document item.
	 *
	 * @param document item to print
	 * @return {@code true} if print operation succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean printReceipt(DocumentItem document) throws IOException;

	/**
	 * Feeds paper.
	 *
	 * @return {@code true} if feeding paper succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean feedPaper() throws IOException;

	/**
	 * Prints empty line.
	 *
	 * @return {@code true} if printing new line succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean newLine() throws IOException;

	/**
	 * Cuts paper.
	 *
	 * @return {@code true} if cutting paper succeeded
	 * @throws IOException if communication error occurs
	 */
	public abstract boolean cutPaper() throws IOException;

	/**
	 * Prints data for the specified period.
	 *
	 * @param from starting date of period to print
	 * @param to date of period end
	 * @return {@code true} if operation succeeded
	 * @throws IOException
	 *             if communication error occurs
	 */
	public abstract boolean printPeriod(java.util.Date from, java.util.Date to) throws IOException;

	/**
	 * Returns current date.
	 *
	 * @return current date
	 * @throws IOException
	 *             if communication error occurs
	 */
	public abstract Date currentDate() throws IOException;

}
