package net.solsalio;

/**
 * One file of a server listing.
 */
public final class RemoteFile {

    private final String name;
    private final String path;
    private final long length;
    private final long lastModified;

    /**
     * @param length       size in bytes, -1 when the listing gives none
     * @param lastModified time in ms, 0 when the listing gives none
     */
    public RemoteFile(String directory, String name, long length, long lastModified) {
        this.name = name;
        this.path = directory.endsWith("/") ? directory + name : directory + "/" + name;
        this.length = length;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    /**
     * The directory and the name, e.g. "srv/esale3/dev1/toppc/klienci.ppc.zlw".
     */
    public String getPath() {
        return path;
    }

    public long length() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }
}
