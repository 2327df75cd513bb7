/*
 * Gives the exchange client file access over FTP through a commons-net client subclass. The
 * constructor connects at once. login() must succeed before any listing or transfer, and it also
 * switches the session to binary transfers and, if asked, passive ones. Most operations call the
 * client and then record the outcome in shared state. replied() keeps the server's reply text, and
 * failed() keeps the thrown error and its text, so after a false, null or -1 result getLastReply()
 * and getLastError() say why. quit() logs out, disconnect() drops the connection, and close() cuts
 * the socket from any thread.
 */
package net.solsalio;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CRLFLineReader;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * RemoteConnection to an FTP server (commons-net). The constructor connects; login() logs in
 * with the client's login and secret and switches to binary (and passive) transfers.
 */
final class FtpConnection implements RemoteConnection {

    /**
     * One client per connection, never replaced, so every setting made on it (encoding, passive
     * mode, file type) lasts for the whole session.
     */
    private final Client ftp = new Client();
    /**
     * Source of the server, port, login, secret and passive flag; it is read in the constructor
     * and in login().
     */
    private final ExchangeClient client;
    /**
     * Set only by login(); quit() and disconnect() clear it. isActive() needs it together with a
     * live socket.
     */
    private boolean loggedIn;
    /**
     * Shared by every operation: replied() overwrites it with the server's text and failed() with
     * the error's text, so it always describes the most recent call that recorded anything.
     */
    private String lastReply;
    /**
     * Null after any call that ends in replied(), so a stale error never pairs with a newer reply.
     */
    private Throwable lastError;

    FtpConnection(ExchangeClient client) {
        this.client = client;
        // Set before connect() so the connect attempt waits at most 30 s. The 60 s default and
        // data timeouts apply to the sockets opened afterwards.
        ftp.setConnectTimeout(30000);
        ftp.setDefaultTimeout(60000);
        ftp.setDataTimeout(60000);
        try {
            // A port of 0 or below falls back to the standard FTP port. A null server makes trim()
            // throw a NullPointerException, which the RuntimeException branch below catches.
            ftp.connect(client.server.trim(), client.port > 0 ? client.port : FTP.DEFAULT_PORT);
            // The read timeout can only be set on a connected socket, so it comes after connect().
            ftp.setSoTimeout(60000);
            // A greeting outside 200-299 means the server turned the session away. The reply is
            // kept for getLastReply() and the socket is dropped, so isOpen() then returns false.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                replied();
                ftp.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Both the I/O error and any runtime error end up as lastError. disconnect() then
            // closes the socket if connect() got that far.
            failed(e);
            disconnect();
        }
    }

    /**
     * The reply is trimmed to drop the line break at the end of the server's text. Clearing
     * lastError marks the call as answered rather than failed.
     */
    private void replied() {
        String reply = ftp.getReplyString();
        lastReply = reply != null ? reply.trim() : null;
        lastError = null;
    }

    /**
     * toString() of the error becomes the reply text, so getLastReply() has something to show even
     * when the server never answered.
     */
    private void failed(Throwable e) {
        lastError = e;
        lastReply = e.toString();
    }

    @Override
    public boolean isOpen() {
        return ftp.isConnected();
    }

    @Override
    public boolean isActive() {
        return loggedIn && ftp.isConnected();
    }

    @Override
    public boolean login() {
        try {
            // A missing login means anonymous access with an empty password. loggedIn takes the
            // server's verdict directly.
            loggedIn = ftp.login(client.login != null ? client.login : "anonymous", client.secret != null ? client.secret : "");
            replied();
            if (!loggedIn)
                return false;
            // Passive mode is only a local setting; it takes effect on the data connections opened
            // by later listings and transfers.
            if (client.passive)
                ftp.enterLocalPassiveMode();
            // Binary type makes downloads and uploads byte-for-byte. If the server refuses it,
            // login() returns false even though loggedIn is already true.
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                replied();
                return false;
            }
            return true;
        } catch (IOException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public boolean hasOption(String feature, String value) {
        try {
            // The short-circuit sends OPTS only when the server lists the feature. For example,
            // hasOption("UTF8", "ON") sends "OPTS UTF8 ON" and returns true only on a 2xx reply.
            boolean has = ftp.hasFeature(feature)
                    && FTPReply.isPositiveCompletion(ftp.sendCommand("OPTS", feature + " " + value));
            replied();
            return has;
        } catch (IOException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public void setEncoding(String encoding) {
        try {
            // Only a failure is recorded here; success leaves lastReply and lastError as they
            // were.
            ftp.switchEncoding(encoding);
        } catch (IOException e) {
            failed(e);
        }
    }

    @Override
    public boolean makeDir(String path) {
        try {
            boolean made = ftp.makeDirectory(path);
            replied();
            return made;
        } catch (IOException e) {
            failed(e);
            return false;
        }
    }

    /**
     * Returns null unless the listing got a 2xx reply. This way an empty array means an empty
     * folder and a refused listing is told apart.
     */
    private FTPFile[] list(String directory) throws IOException {
        FTPFile[] files = ftp.listFiles(directory);
        replied();
        return FTPReply.isPositiveCompletion(ftp.getReplyCode()) ? files : null;
    }

    @Override
    public ArrayList<String> listFiles(String directory) {
        try {
            FTPFile[] files = list(directory);
            if (files == null)
                return null;
            ArrayList<String> names = new ArrayList<>(files.length);
            for (FTPFile file : files) {
                // Only plain files are kept; folders, links and entries the client could not parse
                // are skipped.
                if (file != null && file.isFile())
                    names.add(file.getName());
            }
            return names;
        } catch (IOException e) {
            failed(e);
            return null;
        }
    }

    @Override
    public ArrayList<RemoteFile> listRemote(String directory, String pattern) {
        try {
            FTPFile[] files = list(directory);
            if (files == null)
                return null;
            // The case is ignored, so "*.ZLW" matches "klienci.zlw".
            Pattern matcher = Pattern.compile(toRegex(pattern), Pattern.CASE_INSENSITIVE);
            ArrayList<RemoteFile> matching = new ArrayList<>(files.length);
            for (FTPFile file : files) {
                if (file == null || !file.isFile() || !matcher.matcher(file.getName()).matches())
                    continue;
                // A listing without a time gives 0, as RemoteFile expects. The size is taken as
                // the listing reports it.
                Calendar time = file.getTimestamp();
                matching.add(new RemoteFile(directory, file.getName(), file.getSize(),
                        time != null ? time.getTimeInMillis() : 0L));
            }
            return matching;
        } catch (IOException e) {
            failed(e);
            return null;
        }
    }

    /**
     * "*.ppc.zlw" gives ".*\.ppc\.zlw": '*' any run of characters, '?' one, the rest literal.
     */
    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        // Start of the run of literal characters not yet copied into the regex.
        int start = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?') {
                if (i > start)
                    regex.append(Pattern.quote(pattern.substring(start, i)));
                regex.append(c == '*' ? ".*" : ".");
                start = i + 1;
            }
        }
        // Copies the literal tail after the last wildcard. An empty pattern yields an empty regex,
        // which matches only an empty name.
        if (start < pattern.length())
            regex.append(Pattern.quote(pattern.substring(start)));
        return regex.toString();
    }

    @Override
    public boolean exists(String path) {
        try {
            // A path counts as existing when the server answers MDTM for it with a 2xx reply.
            boolean found = FTPReply.isPositiveCompletion(ftp.mdtm(path));
            replied();
            return found;
        } catch (IOException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public long lastModified(String path) {
        try {
            // The calendar is null when the server gives no usable time, which becomes 0 here.
            Calendar time = ftp.mdtmCalendar(path);
            replied();
            return time != null ? time.getTimeInMillis() : 0L;
        } catch (IOException e) {
            failed(e);
            return 0L;
        }
    }

    @Override
    public long size(String path) {
        try {
            // SIZE answers as text. A null reply gives -1, and a reply that is not a number is
            // caught below and recorded as a failure.
            String size = ftp.getSize(path);
            replied();
            return size != null ? Long.parseLong(size.trim()) : -1L;
        } catch (IOException | NumberFormatException e) {
            failed(e);
            return -1L;
        }
    }

    @Override
    public boolean download(String remotePath, String localPath) {
        OutputStream out = null;
        try {
            // The local file is created or emptied before the transfer starts, so after a failed
            // download it holds whatever arrived.
            out = new FileOutputStream(localPath);
            boolean done = ftp.retrieveFile(remotePath, out);
            replied();
            return done;
        } catch (IOException e) {
            failed(e);
            return false;
        } finally {
            // Close errors are ignored; the transfer's own result is what the method returns.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public boolean upload(String localPath, String remotePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(localPath);
            // The stream is read to its end and sent under remotePath in the binary type set by
            // login().
            boolean done = ftp.storeFile(remotePath, in);
            replied();
            return done;
        } catch (IOException e) {
            failed(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public boolean delete(String path) {
        try {
            // DELE; false covers both a refusal from the server and a missing file.
            boolean deleted = ftp.deleteFile(path);
            replied();
            return deleted;
        } catch (IOException e) {
            failed(e);
            return false;
        }
    }

    @Override
    public String getLastReply() {
        return lastReply;
    }

    @Override
    public Throwable getLastError() {
        return lastError;
    }

    @Override
    public void quit() {
        // With no connection there is nothing to end. The socket stays open after logout, so
        // disconnect() is still needed.
        if (!ftp.isConnected())
            return;
        try {
            if (loggedIn)
                ftp.logout();
            loggedIn = false;
        } catch (IOException e) {
            failed(e);
        }
    }

    @Override
    public void disconnect() {
        // Cleared before the connection check, so isActive() is false afterwards even if the
        // socket was already gone.
        loggedIn = false;
        if (!ftp.isConnected())
            return;
        try {
            ftp.disconnect();
        } catch (IOException e) {
            failed(e);
        }
    }

    @Override
    public void close() {
        try {
            // Closes the socket without sending QUIT, so a transfer blocked on another thread
            // fails with an IOException, which that call records through failed(). Errors from
            // closing are dropped.
            ftp.closeSocket();
        } catch (IOException e) {
        }
    }

    /**
     * FTPClient that can change the control connection's charset after connecting (commons-net
     * sets it only when connecting) and close its socket from another thread.
     */
    private static final class Client extends FTPClient {

        /**
         * setControlEncoding() alone only affects the next connect(). When already connected, the
         * reply reader and command writer are rebuilt on the raw streams with the new charset.
         */
        void switchEncoding(String encoding) throws IOException {
            setControlEncoding(encoding);
            // Not connected yet: the stored charset is applied when connect() builds the streams.
            if (_input_ == null || _output_ == null)
                return;
            // Commands still buffered in the old writer are sent before it is replaced, so they go
            // out in the old charset.
            _controlOutput_.flush();
            _controlInput_ = new CRLFLineReader(new InputStreamReader(_input_, encoding));
            _controlOutput_ = new BufferedWriter(new OutputStreamWriter(_output_, encoding));
        }

        void closeSocket() throws IOException {
            // Before connect() there is no socket to close.
            if (_socket_ != null)
                _socket_.close();
        }
    }
}
