/*
 * Stand-in for the licence server (LicenseManager's "general:license-server", by default
 * http://licensing.example). It listens on 127.0.0.1 only and always refuses: it answers that it
 * is up (HEAD/GET .../_license/_std/.ping gives 200) and that it knows no licence (every
 * .ser lookup, check or refresh, gives 404), and it turns down registrations (POST gives 403).
 * To LicenseManager this reads as a key that is not licensed: checkOnline() and
 * refreshDefault() return false.
 *
 * Tests start it with LicenseServer.start() and point the app at getAddress() through the
 * "general:license-server" string in the "preferences" SharedPreferences. Standalone:
 * java licensing.LicenseServer [port].
 */
package licensing;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

import loopback.LoopbackHttpServer;

public final class LicenseServer extends LoopbackHttpServer {

    private LicenseServer(int port) throws IOException {
        super(port);
        startServing();
    }

    /**
     * Starts the server on a free port of 127.0.0.1.
     */
    public static LicenseServer start() throws IOException {
        return new LicenseServer(0);
    }

    public static LicenseServer start(int port) throws IOException {
        return new LicenseServer(port);
    }

    /**
     * Each request is recorded as "METHOD path?query".
     */
    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        record(method + " " + path + (query != null ? "?" + query : ""));
        InputStream body = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        while (body.read(buffer) != -1) {
            // The request body (a registration) is read and dropped.
        }

        int status;
        if ("POST".equals(method))
            status = 403;
        else if (path.equals("/_license/_std/.ping"))
            status = 200;
        else
            status = 404;
        // No body: a HEAD answer must have none, and the refusals carry no licence.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in (always refuses) at " + server.getAddress());
    }
}
