package net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * Opens a TCP connection to a printer.
 */
public final class SocketConnector {

    private SocketConnector() {
    }

    /**
     * A blocking channel with TCP_NODELAY; an interrupt while it is in use closes it.
     */
    public static ByteChannel connect(InetSocketAddress address) throws IOException {
        if (address == null || address.isUnresolved())
            throw new IOException("Unknown address: " + address);

        SocketChannel channel = SocketChannel.open();
        try {
            channel.socket().setTcpNoDelay(true);
            channel.connect(address);
            return channel;
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }
}
