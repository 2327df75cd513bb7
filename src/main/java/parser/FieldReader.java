package parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits tab separated text into fields. next returns '\t' for every field read, with its text in
 * value, then '\n' at the end of each line, and -1 at the end of the input. A line may end in LF,
 * CR or CRLF; empty lines are skipped. A last line without a line break still gives its fields and
 * '\n'.
 */
public final class FieldReader {

    /**
     * Text of the field last returned by next; never null after a field.
     */
    public String value;

    private final Reader reader;
    private final StringBuilder sb = new StringBuilder(64);

    private int pushback = -2;
    private boolean lineEnd;
    private boolean lineStart = true;
    private boolean eof;

    public FieldReader(Reader reader) {
        if (reader == null)
            throw new IllegalArgumentException("Reader is null");
        this.reader = reader;
    }

    private int read() throws IOException {
        if (pushback != -2) {
            int ch = pushback;
            pushback = -2;
            return ch;
        }
        return reader.read();
    }

    public int next() throws IOException {
        if (lineEnd) {
            lineEnd = false;
            lineStart = true;
            return '\n';
        }
        if (eof) return -1;

        sb.setLength(0);
        for (; ; ) {
            int ch = read();
            switch (ch) {
                case -1:
                    eof = true;
                    // Nothing after the last line break: no more fields.
                    if (lineStart && sb.length() == 0) return -1;
                    value = sb.toString();
                    lineEnd = true;
                    return '\t';
                case '\t':
                    value = sb.toString();
                    lineStart = false;
                    return '\t';
                case '\r':
                case '\n':
                    // An empty line gives no field and no line end.
                    if (lineStart && sb.length() == 0) continue;
                    if (ch == '\n') {
                        value = sb.toString();
                        lineEnd = true;
                        return '\t';
                    }
                    int nx = read();
                    if (nx != '\n') pushback = nx;
                    value = sb.toString();
                    lineEnd = true;
                    return '\t';
                default:
                    sb.append((char) ch);
            }
        }
    }
}
