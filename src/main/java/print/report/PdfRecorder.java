/*
 * Collects printer output in memory as pages of lines, where each line is a text buffer split into
 * style runs plus at most one image. save lays these out as an A4 PDF in Courier and Courier-Bold.
 * recordControl changes the current style and spacing, which later text and line ends pick up.
 * recordImage attaches a bitmap to the line being built. save closes the pending line and page,
 * sizes the font so the widest line fits, splits each page over as many sheets as needed and
 * writes the objects, cross-reference table and trailer.
 */
package print.report;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

import encoding.Charsets;

/**
 * Records a printout (text, style markers and images) and writes it as a PDF: the text in the
 * standard Courier fonts, a new page at each form feed or when a page is full. The PDF is built in
 * plain Java, without the platform's native PDF classes.
 */
final class PdfRecorder {

	/**
	 * Bit flags combined in style, so bold condensed is 3.
	 */
	private static final int BOLD = 1;
	private static final int CONDENSED = 2;
	private static final int WIDE = 4;

	//A4 page in points
	private static final float PAGE_WIDTH = 595f;
	private static final float PAGE_HEIGHT = 842f;
	private static final float MARGIN = 36f;
	private static final float MAX_FONT_SIZE = 10f;
	private static final int MIN_COLUMNS = 40;
	/**
	 * Images larger than this on either side are scaled down to it, keeping their proportions:
	 * 1200 by 300 becomes 600 by 150.
	 */
	private static final int MAX_IMAGE_SIZE = 600;

	/**
	 * Letters outside Latin-1, encoded from code 129 on. The other codes keep the WinAnsi encoding.
	 */
	private static final String EXTRA_CHARS = "\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c"
			+ "\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b";
	/**
	 * The glyph names must stay in the same order as EXTRA_CHARS, since code 129 plus a
	 * character's index there selects its name here.
	 */
	private static final String EXTRA_GLYPHS = "/aogonek /cacute /eogonek /lslash /nacute /sacute /zacute /zdotaccent "
			+ "/Aogonek /Cacute /Eogonek /Lslash /Nacute /Sacute /Zacute /Zdotaccent";
	private static final int EXTRA_BASE = 129;

	private static final class Run {
		/**
		 * Index in the line text where this style starts. The run ends where the next run starts,
		 * or at the end of the text.
		 */
		final int start;
		final int style;

		Run(int start, int style) {
			this.start = start;
			this.style = style;
		}
	}

	private static final class Image {
		int width;
		int height;
		int lines;
		byte[] data;
	}

	private static final class Line {
		final StringBuilder text = new StringBuilder();
		final ArrayList<Run> runs = new ArrayList<>();
		/**
		 * Copied from the recorder's spacing when the line ends, so the spacing in force at the
		 * line feed applies to the whole line.
		 */
		boolean doubleSpacing;
		Image image;

		boolean isEmpty() {
			return text.length() == 0 && image == null;
		}
	}

	private ArrayList<ArrayList<Line>> pages;
	private ArrayList<Line> page;
	private Line line;
	private int style;
	private boolean doubleSpacing;

	PdfRecorder() {
		pages = new ArrayList<>();
		page = new ArrayList<>();
		line = new Line();
	}

	/**
	 * CR is ignored, LF ends the line and FF ends the page.
	 */
	public void record(String text) {
		record(text, 0, text.length());
	}

	public void record(String text, int offset, int length) {
		for (int i = offset, n = offset + length; i < n; i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\n':
					endLine();
					break;
				case '\f':
					endPage();
					break;
				default:
					// Tabs and other control characters below space are dropped.
					if (c >= ' ') {
						// A new run starts only when text is appended under a changed style, so
						// style markers with no text between them leave no empty runs.
						if (line.runs.isEmpty() || line.runs.get(line.runs.size() - 1).style != style) {
							line.runs.add(new Run(line.text.length(), style));
						}
						line.text.append(c);
					}
					break;
			}
		}
	}

	/**
	 * Markers: 1 initialization, 2 and 3 single and double spacing, 4 and 5 bold on and off, 6 and
	 * 7 condensed on and off, 8 and 9 wide on and off.
	 */
	public void recordControl(char[] code) {
		for (char c : code) {
			switch (c) {
				case 1: style = 0; break;
				case 2: doubleSpacing = false; break;
				case 3: doubleSpacing = true; break;
				case 4: style |= BOLD; break;
				case 5: style &= ~BOLD; break;
				case 6: style |= CONDENSED; break;
				case 7: style &= ~CONDENSED; break;
				case 8: style |= WIDE; break;
				case 9: style &= ~WIDE; break;
			}
		}
	}

	/**
	 * The image is placed at the start of the current line and takes the height of the given
	 * number of lines.
	 */
	public void recordImage(Bitmap bmp, int heightLines) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (width < 1 || height < 1) {
			return;
		}
		if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
			float scale = (float) MAX_IMAGE_SIZE / Math.max(width, height);
			width = Math.max(1, Math.round(width * scale));
			height = Math.max(1, Math.round(height * scale));
			bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		}

		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		Image image = new Image();
		image.width = width;
		image.height = height;
		image.lines = Math.max(1, heightLines);
		image.data = new byte[pixels.length * 3];
		for (int i = 0, j = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int alpha = pixel >>> 24;
			//transparent parts become white
			image.data[j++] = (byte) blend((pixel >> 16) & 0xFF, alpha);
			image.data[j++] = (byte) blend((pixel >> 8) & 0xFF, alpha);
			image.data[j++] = (byte) blend(pixel & 0xFF, alpha);
		}
		// A later image on the same line replaces this one.
		line.image = image;
	}

	private static int blend(int color, int alpha) {
		return (color * alpha + 255 * (255 - alpha)) / 255;
	}

	private void endLine() {
		line.doubleSpacing = doubleSpacing;
		page.add(line);
		line = new Line();
	}

	private void endPage() {
		// An empty line is not stored, but the page is added even when empty, so two form feeds in
		// a row give a blank page.
		if (!line.isEmpty()) {
			endLine();
		}
		pages.add(page);
		page = new ArrayList<>();
	}

	public void save(File pdf) throws IOException {
		if (!line.isEmpty()) {
			endLine();
		}
		// Guarantees at least one page, so a recorder with nothing recorded still yields a
		// one-sheet PDF.
		if (!page.isEmpty() || pages.isEmpty()) {
			pages.add(page);
			page = new ArrayList<>();
		}

		//the widest line sets the font size
		double columns = MIN_COLUMNS;
		for (ArrayList<Line> lines : pages) {
			for (Line l : lines) {
				columns = Math.max(columns, lineWidth(l));
			}
		}
		// Courier glyphs are 0.6 of the font size wide. Example: a widest line of 100 cells gives
		// 523 / 60 ≈ 8.72 points, while 80 cells would give about 10.9, capped at 10.
		float fontSize = (float) Math.min(MAX_FONT_SIZE, (PAGE_WIDTH - 2 * MARGIN) / (columns * 0.6));
		float leading = fontSize * 1.2f;

		ArrayList<byte[]> objects = new ArrayList<>();
		// Objects are numbered by list position plus one: catalog 1, page tree 2, fonts 3 and 4,
		// encoding 5. The first two are filled in last, once the page objects are known.
		objects.add(null); //catalog
		objects.add(null); //page tree
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding 5 0 R >>"));
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Courier-Bold /Encoding 5 0 R >>"));
		objects.add(ascii("<< /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" + EXTRA_BASE + " " + EXTRA_GLYPHS + "] >>"));

		StringBuilder kids = new StringBuilder();
		int pageCount = 0;
		for (ArrayList<Line> lines : pages) {
			int index = 0;
			// A do-while loop, so an empty page still yields one sheet.
			do {
				//lay out as many lines as fit on one sheet
				StringBuilder content = new StringBuilder();
				StringBuilder images = new StringBuilder();
				float top = PAGE_HEIGHT - MARGIN;
				float y = top;
				while (index < lines.size()) {
					Line l = lines.get(index);
					float height = leading * (l.doubleSpacing ? 2 : 1);
					if (l.image != null) {
						height = Math.max(height, leading * l.image.lines);
					}
					// A line that does not fit moves to the next sheet unless it is the first on
					// its sheet. In that case it is placed anyway, so the loop always advances.
					if (y - height < MARGIN && y < top) {
						break;
					}
					if (l.image != null) {
						float imageHeight = leading * l.image.lines;
						float imageWidth = imageHeight * l.image.width / l.image.height;
						if (imageWidth > PAGE_WIDTH - 2 * MARGIN) {
							imageWidth = PAGE_WIDTH - 2 * MARGIN;
							imageHeight = imageWidth * l.image.height / l.image.width;
						}
						// The image takes the next object number, e.g. 6 for the first image, and
						// is named /Im6 in the page resources.
						int imageObject = objects.size() + 1;
						objects.add(imageObject(l.image));
						images.append(" /Im").append(imageObject).append(' ').append(imageObject).append(" 0 R");
						content.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n",
								imageWidth, imageHeight, MARGIN, y - imageHeight, imageObject));
					}
					if (l.text.length() != 0) {
						content.append(String.format(Locale.US, "BT %.2f %.2f Td\n", MARGIN, y - fontSize));
						for (int r = 0; r < l.runs.size(); r++) {
							Run run = l.runs.get(r);
							int end = (r + 1 < l.runs.size()) ? l.runs.get(r + 1).start : l.text.length();
							// Tz sets horizontal scaling: condensed 60, wide 200, both 120. Each
							// Tj run continues from where the previous one ended.
							content.append(String.format(Locale.US, "/F%d %.2f Tf %d Tz ",
									(run.style & BOLD) != 0 ? 2 : 1, fontSize, Math.round(scale(run.style) * 100)));
							appendString(content, l.text, run.start, end);
							content.append(" Tj\n");
						}
						content.append("ET\n");
					}
					y -= height;
					index++;
				}

				byte[] stream = ascii(content.toString());
				// The content stream object precedes its page object, whose number is then added
				// to the page tree's kids.
				int contentObject = objects.size() + 1;
				objects.add(concat(ascii("<< /Length " + stream.length + " >>\nstream\n"), stream, ascii("\nendstream")));
				int pageObject = objects.size() + 1;
				objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >>"
						+ (images.length() != 0 ? " /XObject <<" + images + " >>" : "") + " >> /Contents " + contentObject + " 0 R >>"));
				kids.append(pageObject).append(" 0 R ");
				pageCount++;
			} while (index < lines.size());
		}
		objects.set(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
		objects.set(1, ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageCount + " >>"));

		OutputStream out = new FileOutputStream(pdf);
		try {
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			// The second comment line holds bytes above 127, the usual marker that the file
			// contains binary data.
			file.write(ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
			long[] offsets = new long[objects.size()];
			for (int i = 0; i < objects.size(); i++) {
				offsets[i] = file.size();
				file.write(ascii((i + 1) + " 0 obj\n"));
				file.write(objects.get(i));
				file.write(ascii("\nendobj\n"));
			}
			int xref = file.size();
			StringBuilder table = new StringBuilder();
			// Entry 0 is the required free entry, so the table and Size count one more than the
			// objects. Each entry is 20 bytes long.
			table.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
			for (long offset : offsets) {
				table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
			}
			table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
					.append(xref).append("\n%%EOF\n");
			file.write(ascii(table.toString()));
			file.writeTo(out);
		} finally {
			out.close();
		}
	}

	public void finish() {
		pages = null;
		page = null;
		line = null;
	}

	private static double scale(int style) {
		double scale = 1;
		if ((style & CONDENSED) != 0) {
			scale *= 0.6;
		}
		if ((style & WIDE) != 0) {
			scale *= 2;
		}
		return scale;
	}

	/**
	 * Width in normal character cells.
	 */
	private static double lineWidth(Line l) {
		double width = 0;
		for (int r = 0; r < l.runs.size(); r++) {
			Run run = l.runs.get(r);
			int end = (r + 1 < l.runs.size()) ? l.runs.get(r + 1).start : l.text.length();
			// Example: 10 plain characters and 10 wide ones make 30 cells.
			width += (end - run.start) * scale(run.style);
		}
		return width;
	}

	/**
	 * A PDF literal string; characters the font encoding lacks become '?'.
	 */
	private static void appendString(StringBuilder out, CharSequence text, int start, int end) {
		out.append('(');
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			int code;
			int extra = EXTRA_CHARS.indexOf(c);
			if (extra != -1) {
				code = EXTRA_BASE + extra;
			} else if (c == '\u20ac') {
				code = 128;
			} else if ((c >= ' ' && c < 127) || (c >= 160 && c < 256)) {
				code = c;
			} else {
				code = '?';
			}
			if (code == '(' || code == ')' || code == '\\') {
				out.append('\\').append((char) code);
			} else if (code < 127) {
				out.append((char) code);
			} else {
				// Codes from 127 up are written as octal escapes: ł has index 3 in EXTRA_CHARS, so
				// its code is 132, written \204.
				out.append('\\').append(Integer.toOctalString(code));
			}
		}
		out.append(')');
	}

	private static byte[] imageObject(Image image) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(data);
		// Raw RGB, three bytes per pixel row by row, compressed with Deflate to match
		// /FlateDecode.
		deflater.write(image.data);
		deflater.close();
		byte[] stream = data.toByteArray();
		return concat(ascii("<< /Type /XObject /Subtype /Image /Width " + image.width + " /Height " + image.height
				+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + stream.length + " >>\nstream\n"),
				stream, ascii("\nendstream"));
	}

	private static byte[] ascii(String s) {
		return s.getBytes(Charsets.forName("ISO-8859-1"));
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
