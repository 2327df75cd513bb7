package net.solsalio;

/**
 * Opens the connection to a client's exchange server.
 */
final class ConnectionFactory {

    private ConnectionFactory() {
    }

    /**
     * Never null; when the server cannot be reached the connection is not open and its last
     * reply and error tell why.
     */
    static RemoteConnection connect(ExchangeClient client) {
        return new FtpConnection(client);
    }
}
