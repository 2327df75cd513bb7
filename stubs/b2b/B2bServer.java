/*
 * Stand-in for the b2b server (net.HttpClient, address in the "general:b2b-server" setting of the
 * "preferences" SharedPreferences, by default http://b2b.example), which the data exchange asks in
 * b2b mode (licence type 66). It listens on 127.0.0.1 only and answers what HttpClient asks:
 *   GET  /_b2b/<company>/status  "ACTIVE" for a company set active, else "INACTIVE"
 *   GET  /_b2b/<name>            the file <name> of the folder it serves: the company's server
 *                                settings (named by the company id), "preferences", "profile"
 *   POST /_b2b/<company>/stats   the statistics of a send, kept as "<company>\t<body>"
 * Anything else, and a file the folder lacks, answers 404.
 *
 * Tests start it with B2bServer.start(folder), setActive(company, true), put the files in the
 * folder and store getAddress() in "general:b2b-server"; after the exchange: getStats().
 * Standalone: java b2b.B2bServer <folder> [port [company...]] (the companies given are active).
 */
package b2b;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import loopback.LoopbackHttpServer;

public final class B2bServer extends LoopbackHttpServer {

    private final File folder;
    private final Set<String> active = new HashSet<>();
    private final List<String> stats = new ArrayList<>();

    private B2bServer(File folder, int port) throws IOException {
        super(port);
        this.folder = folder;
        startServing();
    }

    /**
     * Starts the server on a free port of 127.0.0.1, serving the files of folder.
     */
    public static B2bServer start(File folder) throws IOException {
        return new B2bServer(folder, 0);
    }

    public static B2bServer start(File folder, int port) throws IOException {
        return new B2bServer(folder, port);
    }

    public synchronized void setActive(String company, boolean isActive) {
        if (isActive)
            active.add(company);
        else
            active.remove(company);
    }

    /**
     * The statistics posted so far, each "<company>\t<licence>\t<device>\t<documents>\t<value>".
     */
    public synchronized List<String> getStats() {
        return new ArrayList<>(stats);
    }

    /**
     * Each request is recorded as "METHOD path".
     */
    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        record(method + " " + path);
        byte[] request = readAll(exchange.getRequestBody());

        byte[] body = null;
        if (path.startsWith("/_b2b/")) {
            String name = path.substring("/_b2b/".length());
            int slash = name.indexOf('/');
            String company = slash < 0 ? name : name.substring(0, slash);
            String call = slash < 0 ? "" : name.substring(slash);
            if ("GET".equals(method) && call.equals("/status")) {
                synchronized (this) {
                    body = (active.contains(company) ? "ACTIVE" : "INACTIVE").getBytes(StandardCharsets.UTF_8);
                }
            } else if ("POST".equals(method) && call.equals("/stats")) {
                synchronized (this) {
                    stats.add(company + "\t" + new String(request, StandardCharsets.UTF_8));
                }
                body = new byte[0];
            } else if ("GET".equals(method) && call.isEmpty()) {
                File file = new File(folder, name);
                if (file.isFile())
                    body = Files.readAllBytes(file.toPath());
            }
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        B2bServer server = start(new File(args.length > 0 ? args[0] : "b2b-root"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        for (int i = 2; i < args.length; i++)
            server.setActive(args[i], true);
        System.out.println("B2b server stand-in serving " + server.folder + " at " + server.getAddress());
    }
}
