/*
 * Reads go straight to the input channel and writes to the output channel with no buffering, so
 * their byte counts and exceptions are those of the wrapped channels.
 */
package connection;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * The input and the output of one connection as one channel. Closing it closes both, then the
 * connection.
 */
public final class DuplexChannel implements ByteChannel {

    private final Closeable connection;
    private final ReadableByteChannel input;
    private final WritableByteChannel output;

    public DuplexChannel(Closeable connection, ReadableByteChannel input, WritableByteChannel output) {
        this.connection = connection;
        this.input = input;
        this.output = output;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return input.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return output.write(src);
    }

    @Override
    public boolean isOpen() {
        // Only the output is checked, so a channel whose input is closed but output open still
        // reports open.
        return output.isOpen();
    }

    @Override
    public void close() throws IOException {
        try {
            output.close();
            input.close();
        } finally {
            connection.close();
        }
    }
}
