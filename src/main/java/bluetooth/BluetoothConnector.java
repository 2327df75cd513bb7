package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;

import connection.DuplexChannel;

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
            return new DuplexChannel(socket, Channels.newChannel(socket.getInputStream()),
                    Channels.newChannel(socket.getOutputStream()));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }
}
