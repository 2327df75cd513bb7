/*
 * Not a stand-in of its own: the part the HTTP stand-ins (licensing.LicenseServer,
 * update.UpdateServer, b2b.B2bServer) share. An HTTP server on 127.0.0.1 that, once started, hands
 * every request to answer and keeps the requests it was told of with record.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public abstract class LoopbackHttpServer implements Closeable {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    /**
     * Listens on the port of 127.0.0.1, a free one for 0.
     */
    protected LoopbackHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /**
     * Starts answering; the subclass calls it at the end of its constructor.
     */
    protected final void startServing() {
        server.start();
    }

    /**
     * The base address, e.g. "http://127.0.0.1:40123".
     */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The requests received so far, as record was given them.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    protected synchronized void record(String request) {
        requests.add(request);
    }

    protected abstract void answer(HttpExchange exchange) throws IOException;
}
