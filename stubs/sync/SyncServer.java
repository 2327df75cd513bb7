/*
 * Stand-in for the company's exchange server: the FTP server the data exchange
 * (net.solsalio.ExchangeSession over net.solsalio.FtpConnection) logs in to, and the program on
 * the server's side that answers the app's requests. It runs Apache FtpServer on 127.0.0.1 over
 * a folder of this machine, and a responder inside it:
 * - when the app stores a request R/toppc.<device><suffix>.cmd (R = <path>/esale<user>), the
 *   responder drops the files prepared for that device folder into R/<device><suffix>/toppc/ as
 *   <name>.zlw (zlib, the app's l.ZlwCodec format) and writes the "ok" marker last. "#inc#"
 *   requests get only stany.ppc; "#pic#" requests (device "pic") get the prepared photos,
 *   uncompressed, in R/pic/ with "ok".
 * - what the app sends stays where it put it: packages under R/<device><suffix>/fromppc/<time>/
 *   (complete once "ok" is there), backups, settings.
 *
 * Tests: SyncServer server = SyncServer.start(folder); server.prepare("dev1", "klienci.ppc", tsv);
 * store in the app's SharedPreferences "server_<company>" (company = database name without
 * extension): server = getHost(), port = getPort(), login = getLogin(), secret = getSecret(),
 * path = "srv", user = "3" (any: the folder is then srv/esale3/), password = "" (folder suffix);
 * preferences "general:device" = "dev1". After the exchange: getRequests(), getPackages("dev1"),
 * readPackageFile(package, "naglowki.ppc"). Standalone: java sync.SyncServer <folder> [port].
 */
package sync;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class SyncServer implements Closeable {

    private static final String LOGIN = "exchange";
    private static final String SECRET = "exchange-secret";

    private final File root;
    private final FtpServer server;
    private final int port;
    /** device folder (lowercase) -> file name -> content */
    private final Map<String, Map<String, byte[]>> prepared = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean answering = true;

    private SyncServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        if (!this.root.isDirectory() && !this.root.mkdirs())
            throw new IOException("Cannot create " + root);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());

        BaseUser user = new BaseUser();
        user.setName(LOGIN);
        user.setPassword(SECRET);
        user.setHomeDirectory(this.root.getPath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        try {
            factory.setUserManager(users.createUserManager());
            factory.getUserManager().save(user);
        } catch (FtpException e) {
            throw new IOException(e);
        }

        Map<String, Ftplet> ftplets = new LinkedHashMap<>();
        ftplets.put("responder", new Responder());
        factory.setFtplets(ftplets);

        server = factory.createServer();
        try {
            server.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        this.port = factory.getListener("default").getPort();
    }

    /**
     * Starts the server on a free port of 127.0.0.1, serving the folder root.
     */
    public static SyncServer start(File root) throws IOException {
        return new SyncServer(root, 0);
    }

    public static SyncServer start(File root, int port) throws IOException {
        return new SyncServer(root, port);
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return port;
    }

    public String getLogin() {
        return LOGIN;
    }

    public String getSecret() {
        return SECRET;
    }

    /** The folder the server serves (its "/"). */
    public File getRoot() {
        return root;
    }

    /**
     * Prepares a data file (e.g. "klienci.ppc": the rows of klienci_ext, tab-separated, CRLF
     * between rows) for a device folder (device id plus suffix, as the app names it). It is
     * dropped, compressed, on every request of that device.
     */
    public void prepare(String device, String fileName, String content) {
        prepare(device, fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prepares a file as it is; device "pic" holds the photos the "#pic#" requests get.
     */
    public synchronized void prepare(String device, String fileName, byte[] content) {
        String key = device.toLowerCase(Locale.ROOT);
        Map<String, byte[]> files = prepared.get(key);
        if (files == null) {
            files = new LinkedHashMap<>();
            prepared.put(key, files);
        }
        files.put(fileName, content);
    }

    /**
     * false: the server's side is not running, as when its program is stopped; requests the app
     * stores stay there unanswered (no files, no "ok") until true again and the next request.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * The requests answered so far, each "<request path>\n<content>".
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * The complete packages ("ok" present) a device folder sent, oldest first; searched in every
     * R folder of the server.
     */
    public List<File> getPackages(String device) {
        List<File> packages = new ArrayList<>();
        collectPackages(root, device.toLowerCase(Locale.ROOT), packages);
        Collections.sort(packages, (a, b) -> a.getName().compareTo(b.getName()));
        return packages;
    }

    private static void collectPackages(File dir, String device, List<File> packages) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (!child.isDirectory())
                continue;
            File fromppc = new File(new File(child, device), "fromppc");
            if (child.getName().startsWith("esale") && fromppc.isDirectory()) {
                File[] sent = fromppc.listFiles();
                if (sent != null)
                    for (File pkg : sent)
                        if (new File(pkg, "ok").isFile())
                            packages.add(pkg);
            } else {
                collectPackages(child, device, packages);
            }
        }
    }

    /**
     * A file of a package as text: "<name>.zlw" decompressed, else "<name>" as it is; null when
     * the package lacks it.
     */
    public static String readPackageFile(File pkg, String name) throws IOException {
        File compressed = new File(pkg, name + ".zlw");
        if (compressed.isFile())
            return new String(decompress(readAll(compressed)), StandardCharsets.UTF_8);
        File plain = new File(pkg, name);
        return plain.isFile() ? new String(readAll(plain), StandardCharsets.UTF_8) : null;
    }

    @Override
    public void close() {
        server.stop();
    }

    /**
     * Answers a request file R/toppc.<device><suffix>.cmd.
     */
    private void answer(File request) throws IOException {
        String name = request.getName();
        String device = name.substring("toppc.".length(), name.length() - ".cmd".length()).toLowerCase(Locale.ROOT);
        String content = new String(readAll(request), StandardCharsets.UTF_8);
        requests.add(request.getPath().substring(root.getPath().length()) + "\n" + content);

        Map<String, byte[]> files;
        synchronized (this) {
            Map<String, byte[]> all = prepared.get(device);
            files = all != null ? new LinkedHashMap<>(all) : new LinkedHashMap<String, byte[]>();
        }
        boolean photos = content.startsWith("#pic#");
        if (content.startsWith("#inc#"))
            files.keySet().retainAll(Collections.singleton("stany.ppc"));

        File target = photos ? new File(request.getParentFile(), "pic")
                : new File(new File(request.getParentFile(), device), "toppc");
        if (!target.isDirectory() && !target.mkdirs())
            throw new IOException("Cannot create " + target);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (photos)
                write(new File(target, file.getKey()), file.getValue());
            else
                write(new File(target, file.getKey() + ".zlw"), compress(file.getValue()));
        }
        write(new File(target, "ok"), "ok\r\n".getBytes(StandardCharsets.US_ASCII));
        request.delete();
    }

    private final class Responder extends DefaultFtplet {
        @Override
        public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply)
                throws FtpException, IOException {
            if ("STOR".equalsIgnoreCase(request.getCommand()) && reply.getCode() == 226) {
                FtpFile stored = session.getFileSystemView().getFile(request.getArgument());
                File file = (File) stored.getPhysicalFile();
                String name = file.getName();
                if (answering && name.startsWith("toppc.") && name.endsWith(".cmd")
                        && file.getParentFile().getName().startsWith("esale"))
                    answer(file);
            }
            return super.afterCommand(session, request, reply);
        }
    }

    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] decompress(byte[] data) throws IOException {
        InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data));
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        SyncServer server = start(new File(args.length > 0 ? args[0] : "sync-root"),
                args.length > 1 ? Integer.parseInt(args[1]) : 2121);
        System.out.println("Serving " + server.getRoot() + " on " + server.getHost() + ":" + server.getPort()
                + " (login " + server.getLogin() + ", password " + server.getSecret() + ")");
    }
}
