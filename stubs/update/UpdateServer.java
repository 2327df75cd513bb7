/*
 * Stand-in for the app's update server (net.UpdateService, address in the "general:update-server"
 * setting of the "preferences" SharedPreferences, by default http://update.example). It listens
 * on 127.0.0.1 only and serves what it was given:
 *   GET /update/version          the version file, one version a line:
 *                                "<versionCode> <versionName> release|beta update/<versionName>.apk"
 *   GET /update/<name>.apk       the bytes added for that version (an APK placeholder)
 * Anything else answers 404.
 *
 * Tests start it with UpdateServer.start(), add versions with addVersion(...) and store
 * getAddress() in "general:update-server". Standalone:
 * java update.UpdateServer [port [versionCode versionName [beta]]].
 */
package update;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import loopback.LoopbackHttpServer;

public final class UpdateServer extends LoopbackHttpServer {

    private static final class Version {
        final int code;
        final String name;
        final boolean beta;
        final byte[] apk;

        Version(int code, String name, boolean beta, byte[] apk) {
            this.code = code;
            this.name = name;
            this.beta = beta;
            this.apk = apk;
        }
    }

    private final Map<String, Version> versions = new LinkedHashMap<>();

    private UpdateServer(int port) throws IOException {
        super(port);
        startServing();
    }

    /**
     * Starts the server on a free port of 127.0.0.1.
     */
    public static UpdateServer start() throws IOException {
        return new UpdateServer(0);
    }

    public static UpdateServer start(int port) throws IOException {
        return new UpdateServer(port);
    }

    /**
     * Lists a version in the version file and serves apk as its package.
     */
    public synchronized void addVersion(int versionCode, String versionName, boolean beta, byte[] apk) {
        versions.put(versionName, new Version(versionCode, versionName, beta, apk));
    }

    private synchronized byte[] versionFile() {
        StringBuilder text = new StringBuilder();
        for (Version version : versions.values()) {
            text.append(version.code).append(' ').append(version.name).append(' ')
                    .append(version.beta ? "beta" : "release").append(' ')
                    .append("update/").append(version.name).append(".apk\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] apk(String path) {
        for (Version version : versions.values()) {
            if (path.equals("/update/" + version.name + ".apk"))
                return version.apk;
        }
        return null;
    }

    /**
     * Each request is recorded as "METHOD path".
     */
    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        record(method + " " + path);

        byte[] body = null;
        String type = "application/octet-stream";
        if ("GET".equals(method)) {
            if (path.equals("/update/version")) {
                body = versionFile();
                type = "text/plain; charset=utf-8";
            } else {
                body = apk(path);
                type = "application/vnd.android.package-archive";
            }
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) {
            String placeholder = "APK placeholder for version " + args[2];
            server.addVersion(Integer.parseInt(args[1]), args[2], args.length > 3 && "beta".equals(args[3]),
                    placeholder.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("Update server stand-in at " + server.getAddress());
    }
}
