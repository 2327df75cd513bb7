package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Connects a Bluetooth socket and gives its streams as one channel.
 */
public final class BluetoothConnector {

    private BluetoothConnector() {
    }

    /**
     * The socket is closed when the connection fails, and when the channel is closed.
     */
    public static ByteChannel connect(BluetoothSocket socket) throws IOException {
        if (socket == null)
            throw new IOException("No socket");

        try {
            socket.connect();
            return new SocketChannel(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private static final class SocketChannel implements ByteChannel {

        private final BluetoothSocket socket;
        private final ReadableByteChannel input;
        private final WritableByteChannel output;

        SocketChannel(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            this.input = Channels.newChannel(socket.getInputStream());
            this.output = Channels.newChannel(socket.getOutputStream());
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
            return output.isOpen();
        }

        @Override
        public void close() throws IOException {
            try {
                output.close();
                input.close();
            } finally {
                socket.close();
            }
        }
    }
}
