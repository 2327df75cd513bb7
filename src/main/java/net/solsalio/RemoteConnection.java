package net.solsalio;

import java.util.ArrayList;

/**
 * A session with the exchange server's file store. Paths are relative to the login directory,
 * with '/' between folders. Failures return false, null or -1; getLastReply() and getLastError()
 * then tell why.
 */
public interface RemoteConnection {

    /** True while connected to the server. */
    boolean isOpen();

    /** True while connected and logged in. */
    boolean isActive();

    boolean login();

    /**
     * True when the server has the feature and takes the option value for it (e.g. "UTF8", "ON").
     */
    boolean hasOption(String feature, String value);

    /** Character set of the file names from now on. */
    void setEncoding(String encoding);

    /** False when the folder could not be made, also when it already exists. */
    boolean makeDir(String path);

    /** Names of the files in a folder; null when it cannot be listed. */
    ArrayList<String> listFiles(String directory);

    /**
     * Files of a folder whose names match a pattern with '*' and '?' (case ignored); null when it
     * cannot be listed.
     */
    ArrayList<RemoteFile> listRemote(String directory, String pattern);

    boolean exists(String path);

    /** Modification time in ms; 0 when unknown. */
    long lastModified(String path);

    /** Size in bytes; -1 when unknown. */
    long size(String path);

    boolean download(String remotePath, String localPath);

    boolean upload(String localPath, String remotePath);

    boolean delete(String path);

    /** The server's last reply, or the error text when it gave none. */
    String getLastReply();

    Throwable getLastError();

    /** Ends the session politely (logout). */
    void quit();

    /** Closes the connection. */
    void disconnect();

    /** Closes the connection at once, also from another thread, ending a transfer in progress. */
    void close();
}
