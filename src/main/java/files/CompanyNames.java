package files;

/**
 * Names derived from a company's database file name (e.g. "firma.dat"): the folder and file names
 * that hold the company's photos, profiles, recovery and exchange data.
 */
public final class CompanyNames {

    private CompanyNames() {
    }

    /**
     * The database name without folders and extension, e.g. "/data/firma.dat" gives "firma";
     * null gives "".
     */
    public static String safeName(String database) {
        if (database == null) return "";
        String name = fileName(database);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * safeName with another extension, e.g. ("firma.dat", ".xml") gives "firma.xml"; a null
     * database gives the extension alone.
     */
    public static String withExtension(String database, String extension) {
        return safeName(database) + (extension != null ? extension : "");
    }

    /**
     * The last element of a path, e.g. "a/b/c.zlw" gives "c.zlw".
     */
    public static String fileName(String path) {
        if (path == null) return null;
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    /**
     * The identifier the company goes by on the server.
     */
    public static String companyId(String database) {
        return safeName(database);
    }

    /**
     * The company's display name, or defaultName when no database is given.
     */
    public static String getName(String database, String defaultName) {
        String name = safeName(database);
        return name.isEmpty() ? defaultName : name;
    }
}
