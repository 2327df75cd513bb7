package print.report;

import encoding.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes the text of a printout to the printer stream in the printer's charset. Raw command bytes
 * go between the text in the order they are written.
 */
final class PrinterWriter extends OutputStreamWriter {

	private final OutputStream stream;

	PrinterWriter(OutputStream stream, String charset) {
		super(stream, Charsets.forName(charset));
		this.stream = stream;
	}

	/**
	 * The text written so far is encoded first, so the bytes follow it.
	 */
	public void writeRaw(byte[] bytes) throws IOException {
		flush();
		stream.write(bytes);
	}
}
