/*
 * Keeps one process-wide SQLiteDatabase behind a lazily created singleton. openDatabase opens or
 * creates a file, or an in-memory database, and brings its schema to version 22 from asset scripts
 * and stepwise ALTERs. It then resets several columns, swaps the new connection in and tells
 * listeners. Most reads and writes go through the helpers execute, query, queryLong, queryString
 * and compileStatement, which all throw while nothing is open. saveDocument and deleteDocument
 * apply and undo matching stock, debt, settlement, deposit, history and repository changes inside
 * one transaction, and listener callbacks always run on the main looper.
 */
package data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.AppApplication;

import com.mayer.esale3.R;

import encoding.Charsets;

import content.AppPreferences;
import content.ProfileConfig;

import parser.FieldReader;

import sql.CursorValues;
import sql.StatementBinder;

import app.util.CalendarUtils;
import app.util.DateFormats;
import app.util.DialogHelper;
import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.Values;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Implements DatabaseErrorHandler so that openDatabase can hand this object to
 * SQLiteDatabase.openDatabase; a corruption is written to the work log before the platform default
 * handling runs. The constructor is private, so getInstance is the only way to obtain the object.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class AppDatabase implements DatabaseErrorHandler {

    private static final String TAG = AppDatabase.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process; closing the
     * database does not clear it.
     */
    private static AppDatabase instance;

    /**
     * File name only, without its directory, taken from the File when a path was opened; it stays
     * null for an in-memory database. getDatabaseName hides it whenever database is null.
     */
    private String databaseName;
    /**
     * The single connection that most helpers use; null before the first successful open and after
     * closeDatabase(false). openDatabase replaces it only after the new file is fully opened and
     * migrated.
     */
    private SQLiteDatabase database;

    /**
     * Row count of the last exportTable call. It is set before any file is written, so it is also
     * set when the export later fails or has zero rows.
     */
    private int exportedRows = 0;
    private double total = 0;

    /**
     * Bound to the main looper; notifyListenersOf compares this handler's looper with the caller's
     * to choose between calling listeners at once and posting to the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The platform's default handler, which onCorruption calls after logging.
     */
    private DatabaseErrorHandler errorHandler = new DefaultDatabaseErrorHandler();
    /**
     * Registered listeners in registration order, which is also the order of notification.
     * addListener keeps out null and entries already present by equals; the capacity of 6 is only
     * a size hint.
     */
    private ArrayList<ChangeListener> listeners = new ArrayList<>(6);

    private AppDatabase() {
    }

    /**
     * Opens its own throwaway in-memory database, so it works whether or not the singleton has a
     * database open, and closes both the cursor and that database in finally. Returns the text of
     * the first row, or null if the query yields no row.
     */
    public static String getSqliteVersion() {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.create(null);
            c = db.rawQuery("SELECT sqlite_version()", null);
            // The body returns on the first row, so this loop acts as an if.
            while (c.moveToNext())
                return c.getString(0);
            return null;
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    /**
     * Creates the one instance on the first call; every later call returns the same object.
     */
    public static AppDatabase getInstance() {
        if (instance == null) {
            instance = new AppDatabase();
        }
        return instance;
    }

    /**
     * Returns null whenever no connection is assigned, even if databaseName still holds a value.
     */
    public String getDatabaseName() {
        return database != null ? databaseName : null;
    }

    /**
     * Full path as reported by SQLite, which for an in-memory database is the text :memory:, the
     * same value openDatabase compares against.
     */
    public String getPath2() {
        return database != null ? database.getPath() : null;
    }

    public int getExportedRows() {
        return exportedRows;
    }

    /**
     * Ignores null and any listener already registered, compared with equals, so one listener gets
     * at most one call per notification.
     */
    public void addListener(ChangeListener listener) {
        if (listener == null) return;
        ArrayList<ChangeListener> listeners = this.listeners;
        if (listeners.contains(listener)) return;

        listeners.add(listener);
    }

    /**
     * Removes the first entry equal to the listener; null is ignored.
     */
    public void removeListener(ChangeListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }

    /**
     * Sets every non-null status in rozrachunki back to null. The WHERE clause limits the write to
     * rows that actually change. Like the other reset methods below, this goes through execute and
     * throws IllegalStateException when no database is open.
     */
    public void clearReceivableStatus() {
        execute("UPDATE rozrachunki SET status = null WHERE status Is Not Null");
    }

    /**
     * Same as clearReceivableStatus, for the status column of towary.
     */
    public void clearProductStatus() {
        execute("UPDATE towary SET status = null WHERE status Is Not Null");
    }

    /**
     * Zeroes dyspozycja in rozrachunki and touches only rows not already at 0.0; setReservation
     * writes the same column one row at a time.
     */
    public void resetReceivableReservations() {
        execute("UPDATE rozrachunki SET dyspozycja = 0.0 WHERE dyspozycja != 0.0");
    }

    /**
     * Zeroes dyspozycja in towary, the column that updateStock adds to.
     */
    public void resetStockReservations() {
        execute("UPDATE towary SET dyspozycja = 0.0 WHERE dyspozycja != 0.0");
    }

    /**
     * The JULIANDAY difference is a count of days with a fraction, so a row created 400.5 days ago
     * is removed and one created 399.9 days ago stays. A row whose utworzony is NULL gives a NULL
     * difference and is never removed.
     */
    public void purgeOldRepository() {
        execute("DELETE from repozytorium WHERE (JULIANDAY('now')-JULIANDAY(utworzony))>400");
    }

    /**
     * Rebuilds the database file to give back the space of deleted rows. It must not run inside a
     * transaction.
     */
    public void vacuum() {
        execute("VACUUM");
    }

    /**
     * Clears the nowy flag on every product that has it; isNewProduct reads the same column.
     */
    public void clearNewFlags() {
        execute("UPDATE towary SET nowy = 0 WHERE nowy != 0");
    }

    /**
     * Tells listeners that the given table changed, without row ids.
     */
    public void notifyTable(String table) {
        notifyListenersOf(table, null, null);
    }

    /**
     * Tells listeners that the listed rows of a table changed.
     */
    public void notifyRows(String table, long[] rows) {
        notifyListenersOf(table, rows, null);
    }

    /**
     * Sends null for both table and rows, the same call openDatabase and closeDatabase make after
     * switching connections.
     */
    public void notifyListeners() {
        notifyListenersOf(null, null, null);
    }

    /**
     * The listener argument marks the listener that caused the change. That listener is skipped
     * when its isActive returns false, and otherwise gets local = true. Every other registered
     * listener is called with local = false, whatever its isActive says. With a null argument no
     * entry equals it, so all listeners run with local = false.
     */
    public void notifyListenersOf(String table, long[] rows, ChangeListener listener) {
        Looper looper = mainHandler.getLooper();
        // On the main thread the listeners run synchronously, before this method returns.
        if (looper == Looper.myLooper()) {
            for (ChangeListener l : listeners)
                if (l.equals(listener) && !l.isActive())
                    continue;
                else
                    l.onChanged(table, rows, l.equals(listener));
        } else {
            // From any other thread the call is queued on the main looper, so listeners run later
            // and this method returns at once. The rows array is stored as passed, not copied, so
            // the caller should not change it afterwards.
            mainHandler.post(new NotifyRunnable(table, rows, listener));
        }
    }

    /**
     * Guard used by the SQL helpers; throws IllegalStateException at once instead of letting a
     * null connection fail later.
     */
    private void ensureOpen() {
        if (!isOpen()) throw new IllegalStateException("Database is closed");
    }

    /**
     * True when uzytkownicy holds at least one row; login uses it to decide whether to prompt at
     * all.
     */
    private boolean hasUsers() {
        return queryBoolean("SELECT count(*) > 0 FROM uzytkownicy");
    }

    /**
     * Looks up the first account whose id equals name ignoring case: the argument is lowercased
     * with the default locale and compared with Lower(id). Returns null when no row matches, and
     * the cursor is always closed.
     */
    private UserAccount findUser(String name) {
        Cursor c = null;
        try {
            c = query(String.format("SELECT %s FROM uzytkownicy WHERE Lower(id) = ?", UserAccount.getColumnList()), name.toLowerCase(Locale.getDefault()));
            while (c.moveToNext())
                return new UserAccount(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns one of three results. It gives TRUE without prompting when uzytkownicy is empty, and
     * stores the empty string as the user. It gives null when either prompt returns null.
     * Otherwise it gives whether the account exists and accepts the password. On success the
     * account's userId is stored in preferences; on failure a message is shown and the stored user
     * is left unchanged.
     */
    public Boolean login(Context context) {
        if (!hasUsers()) {
            new AppPreferences(context).setUser("");
            return Boolean.TRUE;
        }

        // Both prompts run before the lookup, so cancelling the password prompt returns null even
        // for an unknown user name.
        String user = DialogHelper.promptText(context, context.getResources().getString(R.string.login_title),
                context.getResources().getString(R.string.login_user), "");
        if (user == null) return null;

        String password = DialogHelper.promptText(context, context.getResources().getString(R.string.login_title),
                context.getResources().getString(R.string.login_password), "");
        if (password == null) return null;

        UserAccount account = findUser(user);
        // findUser matched the name ignoring case, while matchesCredentials gets the name exactly
        // as typed together with the password.
        boolean valid = account != null && account.matchesCredentials(user, password);

        if (valid)
            new AppPreferences(context).setUser(account.userId);
        else
            DialogHelper.showMessage(context, context.getResources().getString(R.string.login_title),
                    context.getResources().getString(R.string.login_invalid_user_or_password));

        return valid;
    }

    /**
     * For each non-empty needle in data, counts how many non-overlapping times it occurs in str,
     * and returns the sum; null or empty needles add nothing. For example, BEGIN CASE x END END
     * gives 2 for the needles BEGIN and CASE, and also 2 for END and COMMIT. Matches are plain
     * substrings, not whole words.
     */
    private static int countOccurrences(CharSequence str, CharSequence... data) {
        if (data == null || data.length == 0) return 0;

        int count = 0;

        for (CharSequence s : data) {
            if (s != null && s.length() != 0) {
                // Starting at minus the needle length makes the first search begin at index 0.
                // Each later search resumes just past the previous match, so ENDEND counts END
                // twice.
                for (int i = -s.length(); ; ) {
                    i = TextUtils.indexOf(str, s, i + s.length());
                    if (i != -1) {
                        ++count;
                        continue;
                    }
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Wykonuje skrypt sql z zasobów aplikacji, instrukcja po instrukcji.
     */
    private static void executeScript(SQLiteDatabase db, String assetPath) {
        // Statements are split on semicolons, but a semicolon stays inside the statement while the
        // BEGIN and CASE count exceeds the END and COMMIT count. Trace: CREATE TRIGGER t AFTER
        // INSERT ON a BEGIN UPDATE b SET c = 1; END; reaches its first semicolon with one BEGIN
        // and no END, so that semicolon is appended. At the second semicolon both counts are 1,
        // and the whole trigger runs as one execSQL.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(AppApplication.getInstance().getAssets().open(assetPath), Charsets.ASSET_CHARSET));
            StringBuilder sb = new StringBuilder(600);

            int ch;
            // Line breaks and tabs are dropped, not turned into spaces, so a script must keep a
            // space or other separator between words that sit on different lines, or they run
            // together.
            while ((ch = br.read()) != -1) {
                // tabs and line breaks are dropped
                if (ch == '\t' || ch == '\n' || ch == '\r') continue;

                if (ch != ';') {
                    sb.append((char) ch);
                    continue;
                }

                // An empty buffer at a semicolon, as after ;; or a leading semicolon, is skipped
                // rather than sent to SQLite.
                if (sb.length() <= 0) continue;

                // a semicolon inside a BEGIN/CASE block does not end the statement
                if (countOccurrences(sb, "BEGIN", "CASE") == countOccurrences(sb, "END", "COMMIT")) {
                    db.execSQL(sb.toString());
                    sb.setLength(0);
                } else
                    sb.append((char) ch);
            }

            // A final statement without a closing semicolon still runs when its counts balance; an
            // unbalanced remainder is not run.
            if (sb.length() > 0 && countOccurrences(sb, "BEGIN", "CASE") == countOccurrences(sb, "END", "COMMIT")) {
                db.execSQL(sb.toString());
                sb.setLength(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Starts an exclusive transaction. Pair it with commitTransaction and then endTransaction in a
     * finally block, as deleteDocument and saveDocument do.
     */
    public void beginTransaction() {
        beginTransactionWith(true);
    }

    /**
     * Exclusive maps to SQLiteDatabase.beginTransaction and non-exclusive to
     * beginTransactionNonExclusive, which the platform starts in IMMEDIATE mode. Android
     * transactions nest: an inner one joins the outer, and the outer commits only if every level
     * was marked successful.
     */
    public void beginTransactionWith(boolean exclusive) {
        ensureOpen();
        if (exclusive)
            database.beginTransaction();
        else
            database.beginTransactionNonExclusive();
    }

    /**
     * Only marks the current transaction level successful; nothing is written until
     * endTransaction. When no transaction is active it does nothing. Errors from marking, such as
     * marking the same level twice, are printed and not rethrown.
     */
    public void commitTransaction() {
        ensureOpen();
        if (!isInTransaction()) return;

        try {
            database.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the current level. Changes are kept only if commitTransaction was called for this level
     * and for the outer ones; otherwise everything since beginTransaction is rolled back. Does
     * nothing when no transaction is active, and errors are printed and not rethrown.
     */
    public void endTransaction() {
        ensureOpen();
        if (!isInTransaction()) return;

        try {
            database.endTransaction();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when no connection is assigned, so it can be called at any time.
     */
    public boolean isInTransaction() {
        return database != null && database.inTransaction();
    }

    /**
     * Called by SQLite for the connection that got this handler in openDatabase; the path is
     * logged before the default handler acts on the files.
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        FileLogger.appendWorkLog("Database corrupted; path = " + dbObj.getPath());
        errorHandler.onCorruption(dbObj);
    }

    /**
     * True only when a connection is assigned and still open; ensureOpen relies on it.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Opens the file named in preferences, or default.dat when that setting is null or empty,
     * inside the app's database directory.
     */
    public boolean openDefault(Context context) {
        String fileName = new AppPreferences(context).getDatabase();
        return openAt(context, TextUtils.isEmpty(fileName) ? "default.dat" : fileName);
    }

    /**
     * A non-null name is resolved with Context.getDatabasePath, and null is passed through and
     * opens an in-memory database. The database is never opened read-only here.
     */
    public boolean openAt(Context context, String path) {
        if (path != null)
            path = context.getDatabasePath(path).getPath();

        return openDatabase(path, false);
    }

    /**
     * Like openAt, but the path is used as given and is not resolved against the database
     * directory.
     */
    public boolean open2(String path) {
        return openDatabase(path, false);
    }

    /**
     * Compares only the file name, so a file called default.dat opened from any directory also
     * counts.
     */
    public boolean isDefaultDatabase() {
        return database != null && "default.dat".equals(databaseName);
    }

    public boolean isAttached(String name) {
        return getAttachedDatabases().contains(name);
    }

    public ArrayList<String> getAttachedDatabases() {
        if (!isOpen()) return new ArrayList<>(0);

        Cursor c = null;
        try {
            c = query("PRAGMA database_list");

            ArrayList<String> rv = new ArrayList<>(c.getCount());

            while (c.moveToNext())
                rv.add(c.getString(1));

            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Attaches filePath under the alias name and returns whether the alias is listed afterwards.
     * If the alias is already attached it returns true at once, without checking which file it
     * points to. SQLite refuses ATTACH inside an open transaction, so call it outside one.
     */
    public boolean attachDatabase(String filePath, String name) {
        if (filePath == null)
            throw new IllegalArgumentException("Path is null");
        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("Alias is null or empty");
        if ("main".equalsIgnoreCase(name) || "temp".equalsIgnoreCase(name))
            throw new IllegalArgumentException("Main and temp databases cannot be attached or detached");

        if (isAttached(name)) return true;

        SQLiteStatement stm = null;
        try {
            StringBuilder sb = new StringBuilder(110);
            // Only the path is quoted; the alias is inserted as written, so it must be a plain
            // identifier. For filePath a.db and name old the statement is ATTACH DATABASE 'a.db'
            // AS old.
            sb.append("ATTACH DATABASE ").append(DatabaseUtils.sqlEscapeString(filePath)).append(" AS ").append(name);

            stm = compileStatement(sb);
            stm.execute();
        }

        finally {
            if (stm != null) stm.close();
        }

        return isAttached(name);
    }

    /**
     * Detaches the alias name and returns whether it is gone; an alias that is not attached counts
     * as success. main and temp are rejected before any SQL runs.
     */
    public boolean detachDatabase(String name) {
        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("Alias is null or empty");
        if ("main".equalsIgnoreCase(name) || "temp".equalsIgnoreCase(name))
            throw new IllegalArgumentException("Main and temp databases cannot be attached or detached");

        if (!isAttached(name)) return true;

        SQLiteStatement stm = null;
        try {
            StringBuilder sb = new StringBuilder(110);
            sb.append("DETACH DATABASE ").append(name);

            stm = compileStatement(sb);
            stm.execute();
        }

        finally {
            if (stm != null) stm.close();
        }

        return !isAttached(name);
    }

    /**
     * Looks in db's sqlite_master for a table, not a view or index, with exactly this name. db is
     * a schema name such as main or an alias given to attachDatabase.
     */
    public boolean tableExists(String db, String table) {
        return queryBoolean("SELECT count(*) > 0 FROM " + db + ".sqlite_master WHERE type = 'table' AND name = ?", table);
    }

    /**
     * Opens file, or an in-memory database for null, brings it to schema version 22, closes the
     * previous connection and only then makes the new one current. Any SQLiteException, including
     * a wrapped upgrade error, gives false and closes the new connection. Asking again for the
     * path already open returns true without reopening, resetting or notifying, even when readOnly
     * differs.
     */
    public boolean openDatabase(String file, boolean readOnly) {
        if (isOpen()) {
            // An in-memory database reports its path as :memory:, so null is mapped to that text
            // for the comparison.
            String path = file != null ? file : ":memory:";
            if (path.equals(this.database.getPath())) return true;
        }

        SQLiteDatabase db = null;
        File dbFile = null;

        try {
            if (file != null) {
                // Write-ahead logging lets readers go on while a writer holds a transaction, and
                // CREATE_IF_NECESSARY creates a missing file.
                int flags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
                if (readOnly) flags |= SQLiteDatabase.OPEN_READONLY;

                dbFile = new File(file);
                File parent = dbFile.getParentFile();
                // mkdirs returns false when the directory already exists, so isDirectory tells
                // that case apart from a directory that could not be created, which makes the open
                // return false.
                if (parent != null && !parent.mkdirs() && !parent.isDirectory()) return false;

                // Passing this makes onCorruption log before the default handler runs.
                db = SQLiteDatabase.openDatabase(file, null, flags, this);
            } else {
                db = SQLiteDatabase.create(null);
            }

            applyPragmas(db);

            int v = db.getVersion();
            // Version 0 means the file has no schema yet, so the full scripts run. A version above
            // 22 goes to onDowngrade, which always throws, and anything between gets the stepwise
            // upgrade. A read-only connection cannot be migrated and fails here instead.
            if (v != 22) {
                if (db.isReadOnly())
                    throw new SQLiteException("Can't upgrade read-only database from version " + v + " to 22");

                // The schema change and the version bump share one transaction. If any step
                // throws, both roll back and the file keeps its old version, so the next open
                // retries the same upgrade. The exception is logged, and opening fails.
                db.beginTransaction();

                try {
                    if (v == 0) {
                        createSchema(db);
                        FileLogger.appendWorkLog("Database created; version = 22");
                    } else if (v > 22) {
                        // onDowngrade throws UnsupportedOperationException. The catch below wraps
                        // it, so a file with a newer schema makes openDatabase return false.
                        onDowngrade(db, v, 22);
                        FileLogger.appendWorkLog("Database downgraded; from = " + v + ", to = 22");
                    } else {
                        upgradeSchema(db, v, 22);
                        FileLogger.appendWorkLog("Database updated; from = " + v + ", to = 22");
                    }

                    db.setVersion(22);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logError(e);
                    // Rewrapping the error as an SQLiteException lets the outer catch close the
                    // new connection and return false.
                    throw new SQLiteException("Can't change database from version " + v + " to 22", e);
                } finally {
                    db.endTransaction();
                }
            }

            // The old connection is closed only after the new one is opened and migrated, so a
            // failed open leaves the previous database current.
            if (this.database != null) {
                SQLiteDatabase.releaseMemory();
                this.database.close();
            }

            // Receives the new connection before it becomes current; the body is empty.
            afterOpen(db);

            this.databaseName = dbFile != null ? dbFile.getName() : null;
            this.database = db;

            // These resets go through execute, which works on this.database, so they must follow
            // the assignment above. They run on every successful writable open of a new path.
            if (!db.isReadOnly()) {
                clearNewFlags();
                resetStockReservations();
                resetReceivableReservations();
                clearProductStatus();
                clearReceivableStatus();
                // Repository rows older than 400 days are removed on each writable open.
                purgeOldRepository();
            }
            // Listeners hear of the switch with null table and rows, as after close.
            notifyListeners();
            return true;

        } catch (SQLiteException e) {
            e.printStackTrace();
            FileLogger.logError(e);

            if (db != null)
                db.close();

            return false;
        }
    }

    protected static void afterOpen(SQLiteDatabase db) {
    }

    /**
     * Foreign keys are switched on for this connection, so ON DELETE CASCADE clauses in the schema
     * take effect. page_size only changes a database that has no content yet, or one rebuilt by
     * VACUUM. A negative cache_size is in kibibytes, so -2000 asks for about 2000 KiB of page
     * cache.
     */
    protected static void applyPragmas(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);

        db.execSQL("PRAGMA page_size = 4096");
        db.execSQL("PRAGMA cache_size = -2000");

        DatabaseUtils.longForQuery(db, "PRAGMA journal_size_limit = 0", null);
    }

    /**
     * Runs only for a file at version 0. Tables come first because the views, triggers and indexes
     * in the later scripts refer to them.
     */
    protected static void createSchema(SQLiteDatabase db) {
        executeScript(db, "database/tables.sql");
        executeScript(db, "database/views.sql");
        executeScript(db, "database/triggers.sql");
        executeScript(db, "database/indexes.sql");
    }

    /**
     * Always throws, so openDatabase turns a file with a schema newer than 22 into a failed open
     * and never changes it.
     */
    protected static void onDowngrade(SQLiteDatabase db, int from, int to) {
        throw new UnsupportedOperationException("Can't downgrade database from version " + from + " to " + to);
    }

    /**
     * Walks up from the file's version one step at a time: each case turns schema version from
     * into from + 1, and from++ follows every case that breaks. For a file at 17, cases 17 to 21
     * run in order, and then views, triggers and indexes are rebuilt from the asset scripts. Cases
     * that only break make no schema change for that step. Everything runs inside openDatabase's
     * transaction, so one failing ALTER rolls back every step.
     */
    protected static void upgradeSchema(SQLiteDatabase db, int from, int to) {
        while (from < to) {
            switch (from) {
                case 1:
                case 2:
                    break;
                case 3:
                    // The tables added here use IF NOT EXISTS, while ADD COLUMN has no such guard.
                    // A column declared NOT NULL ON CONFLICT REPLACE DEFAULT x stores x whenever a
                    // NULL is written to it, which is how this schema gives defaults to missing
                    // values.
                    db.execSQL("CREATE TABLE IF NOT EXISTS zadania (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK, idklienta TEXT, nazwa TEXT, opis TEXT, kategoria TEXT, lokalizacja TEXT, datarozpoczecia TEXT, godzinarozpoczecia TEXT, datazakonczenia TEXT, godzinazakonczenia TEXT, czynnosc INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, parametry TEXT, priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, cykl INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, czestotliwosc INTEGER, numermiesiaca INTEGER, numerdnia INTEGER, czestotliwoscdniatygodnia INTEGER, dnitygodnia INTEGER, przypomienie INTEGER, nowe BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS plan (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, idzadania TEXT NOT NULL ON CONFLICT ROLLBACK, datarozpoczecia TEXT, datazakonczenia TEXT, datawykonania TEXT, dataprzypomnienia TEXT, status INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT -1, uwagi TEXT, UNIQUE(idzadania, datarozpoczecia, datazakonczenia) ON CONFLICT IGNORE)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS kaucje (idklienta TEXT NOT NULL ON CONFLICT ROLLBACK, idtowaru TEXT NOT NULL ON CONFLICT ROLLBACK, ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0, PRIMARY KEY (idklienta, idtowaru))");
                    db.execSQL("ALTER TABLE towary ADD COLUMN cenak REAL");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN vatstawka REAL NOT NULL ON CONFLICT REPLACE DEFAULT -1");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN jm TEXT");
                    // Backfills the new columns from the product each line points to, through
                    // uidtowaru = towary.rowid. A line with no matching product gets NULL from the
                    // subquery. For vatstawka that NULL is replaced by the default -1 because of
                    // its ON CONFLICT REPLACE clause, while jm stays NULL.
                    db.execSQL("UPDATE pozycje SET vatstawka = (SELECT towary.vatstawka FROM towary WHERE towary.rowid = pozycje.uidtowaru)");
                    db.execSQL("UPDATE pozycje SET jm = (SELECT towary.jm FROM towary WHERE towary.rowid = pozycje.uidtowaru)");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrpo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrwo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srpo TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srwo TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szpo TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szwo TEXT");
                    break;
                case 4:
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN idnabywcy TEXT");
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN idadresu TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN numerdomu TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN numerlokalu TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN wojewodztwo TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN powiat TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN gmina TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN poczta TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN kraj TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN idnabywcy TEXT");
                    db.execSQL("CREATE TABLE IF NOT EXISTS adresy (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK, idklienta TEXT NOT NULL ON CONFLICT ROLLBACK, typ INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, nazwa TEXT, adres TEXT, numerdomu TEXT, numerlokalu TEXT, kod TEXT, miejscowosc TEXT, wojewodztwo TEXT, powiat TEXT, gmina TEXT, poczta TEXT, kraj TEXT)");
                    break;
                case 5:
                    db.execSQL("ALTER TABLE kaucje ADD COLUMN cena REAL");
                    db.execSQL("ALTER TABLE kaucje ADD COLUMN datawydania TEXT");
                    db.execSQL("ALTER TABLE kaucje ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN uwagi TEXT");
                    // The dropped trigger is not recreated in this step; triggers.sql runs after
                    // the last step and defines the triggers that should exist.
                    db.execSQL("DROP TRIGGER IF EXISTS tklienci_ext");
                    db.execSQL("ALTER TABLE towary ADD COLUMN opis TEXT");
                    db.execSQL("ALTER TABLE towary ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE rozrachunki ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE rozliczenia ADD COLUMN opis TEXT");
                    db.execSQL("ALTER TABLE historia ADD COLUMN opis TEXT");
                    db.execSQL("ALTER TABLE historia ADD COLUMN uwagi TEXT");
                    break;
                case 6:
                    // The ON DELETE CASCADE clauses work because applyPragmas enables foreign
                    // keys. Deleting a dokumenty row removes the link rows where it is either the
                    // owning or the linked document.
                    db.execSQL("CREATE TABLE IF NOT EXISTS dokumenty_powiazania (uiddokumentu INTEGER NOT NULL ON CONFLICT ROLLBACK, uidpowiazania INTEGER NOT NULL ON CONFLICT ROLLBACK, FOREIGN KEY (uiddokumentu) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (uidpowiazania) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE, UNIQUE(uiddokumentu, uidpowiazania) ON CONFLICT ROLLBACK)");
                    break;
                case 7:
                    db.execSQL("ALTER TABLE promocje ADD COLUMN ogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE promocje ADD COLUMN typogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE promocje ADD COLUMN iloscopak BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                case 13:
                    db.execSQL("ALTER TABLE historia ADD COLUMN rabat REAL");
                    db.execSQL("ALTER TABLE historia ADD COLUMN upust REAL");
                    break;
                case 14:
                    break;
                case 15:
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrof INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrre INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srof TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srre TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szof TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szre TEXT");
                    break;
                case 16:
                    db.execSQL("ALTER TABLE historia ADD COLUMN status INTEGER");
                    db.execSQL("ALTER TABLE historia ADD COLUMN info1 TEXT");
                    db.execSQL("ALTER TABLE historia ADD COLUMN info2 TEXT");
                    db.execSQL("ALTER TABLE historia ADD COLUMN info3 TEXT");
                    db.execSQL("CREATE TABLE IF NOT EXISTS potwierdzenia (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, typ TEXT, id TEXT NOT NULL ON CONFLICT IGNORE, idklienta TEXT, data TEXT, netto REAL, brutto REAL, kasa REAL, status INTEGER )");
                    db.execSQL("ALTER TABLE repozytorium ADD COLUMN karta REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    break;
                case 17:
                    db.execSQL("ALTER TABLE barkody ADD COLUMN ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE towary ADD COLUMN lokalizacja TEXT");
                    db.execSQL("ALTER TABLE towary ADD COLUMN dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE towary ADD COLUMN status INTEGER");
                    db.execSQL("ALTER TABLE rozrachunki ADD COLUMN dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE rozrachunki ADD COLUMN status INTEGER");
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN iderp TEXT");
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN status INTEGER");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN iderpdok TEXT");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN iderp TEXT");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN status INTEGER");
                    db.execSQL("ALTER TABLE rozliczenia ADD COLUMN dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE rozliczenia ADD COLUMN iderpdok TEXT");
                    db.execSQL("ALTER TABLE rozliczenia ADD COLUMN iderp TEXT");
                    db.execSQL("ALTER TABLE rozliczenia ADD COLUMN status INTEGER");
                    break;
                case 18:
                    db.execSQL("CREATE TABLE IF NOT EXISTS partie (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, idtowaru TEXT NOT NULL ON CONFLICT IGNORE, id TEXT NOT NULL ON CONFLICT IGNORE, kod TEXT, opis TEXT, data TEXT, stan REAL )");
                    db.execSQL("CREATE TABLE IF NOT EXISTS partie_o (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, opis TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE )");
                    db.execSQL("ALTER TABLE towary ADD COLUMN wymogpartii INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE towary ADD COLUMN wyborpartii INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN idpartii TEXT");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN kodpartii TEXT");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN opispartii TEXT");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN datapartii TEXT");
                    break;
                case 19:
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrpw INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrrw INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srpw TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srrw TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szpw TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szrw TEXT");
                    break;
                case 20:
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrzd INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srzd TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szzd TEXT");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN pakowany REAL NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    // uzytkownicy, which hasUsers and findUser read, first appears at this step.
                    db.execSQL("CREATE TABLE IF NOT EXISTS uzytkownicy (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, nazwisko TEXT, imie TEXT, haslo TEXT, blokada BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0);");
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN uzytkownik TEXT");
                    break;
                case 21:
                    break;
                default:
                    continue;
            }
            from++;
        }

        // These scripts run again over a schema that already holds objects from them, so their
        // statements must succeed when those objects exist. Otherwise the whole upgrade rolls back
        // and the file keeps its old version.
        executeScript(db, "database/views.sql");
        executeScript(db, "database/triggers.sql");
        executeScript(db, "database/indexes.sql");
    }

    /**
     * Closes for good and notifies listeners; the same as closeDatabase(false).
     */
    public void close() {
        closeDatabase(false);
    }

    /**
     * With temp true, only SQLite's spare memory is released; the connection stays open and
     * current and no one is notified. With temp false, the connection is closed and both fields
     * are cleared, so getDatabaseName and getPath2 return null, and listeners are notified. Does
     * nothing when no database is open.
     */
    public void closeDatabase(boolean temp) {
        if (!isOpen()) return;

        SQLiteDatabase.releaseMemory();
        if (temp) return;

        database.close();
        this.database = null;
        this.databaseName = null;

        notifyListeners();
    }

    /**
     * No matching row makes queryLong return 0, so a missing product reads as not new. _Id matches
     * _id because SQLite column names ignore case.
     */
    public boolean isNewProduct(long rowId) {
        return queryBoolean("SELECT nowy FROM towary WHERE _Id = ?", rowId);
    }

    /**
     * A null status is bound as SQL NULL, the same value clearReceivableStatus writes.
     */
    public void setReceivableStatus(long rowId, Integer status) {
        execute("UPDATE rozrachunki SET status = ? WHERE _Id = ?", status, rowId);
    }

    /**
     * Writes an absolute value into rozrachunki.dyspozycja, unlike updateStock, which adds.
     */
    public void setReservation(long rowId, double value) {
        execute("UPDATE rozrachunki SET dyspozycja = ? WHERE _Id = ?", value, rowId);
    }

    /**
     * Adds value to the product's dyspozycja: with 2.0 stored and a value of -0.5 the result is
     * 1.5. resetStockReservations zeroes this column on every writable open.
     */
    public void updateStock(long rowId, double value) {
        execute("UPDATE towary SET dyspozycja = dyspozycja + ? WHERE _Id = ?", value, rowId);
    }

    /**
     * Builds the object from the first konfig row only; returns null when the table is empty.
     */
    public CompanyInfo getCompanyInfo() {
        Cursor c = null;
        try {
            c = query(String.format("SELECT %s FROM konfig", CompanyInfo.getColumnList()));
            while (c.moveToNext()) {
                CompanyInfo info = new CompanyInfo(c);
                return info;
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Returns the first promocje row with this id, or null; a null id is rejected before any query
     * runs.
     */
    public Promotion getPromotionById(String id) {
        if (id == null)
            throw new IllegalArgumentException("Id is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM promocje WHERE id = ?", id);
            while (c.moveToNext()) {
                Promotion promo = new Promotion(c);
                return promo;
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Same first-match-or-null lookup on klienci by id.
     */
    public Client getClientById(String id) {
        if (id == null)
            throw new IllegalArgumentException("Id is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM klienci WHERE id = ?", id);
            while (c.moveToNext()) {
                return new Client(c);
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * rowid is a long, so it goes into the SQL as digits rather than as a bound value.
     */
    public Client getClientByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM klienci WHERE rowid = " + rowId);
            while (c.moveToNext())
                return new Client(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * A null client id gives false without a query.
     */
    public boolean hasSettlementsForClient(String clientId) {
        if (clientId == null)
            return false;

        return queryBoolean("SELECT count(*) > 0 FROM rozrachunki WHERE idklienta = ?", clientId);
    }

    /**
     * Reads the historia_dokumenty_list view rather than a table.
     */
    public boolean hasHistoryForClient(String clientId) {
        if (clientId == null)
            return false;

        return queryBoolean("SELECT count(*) > 0 FROM historia_dokumenty_list WHERE idklienta = ?", clientId);
    }

    /**
     * Deletes through the raw connection, so it skips ensureOpen and sends no listener
     * notification. Returns true when at least one row was removed.
     */
    public boolean deleteClient(long rowId) {
        return database.delete("klienci", "rowid = " + rowId, null) > 0;
    }

    /**
     * rowId 0 means the client has no row yet, so it is inserted, and on success its rowId becomes
     * the new rowid. Otherwise the row with that rowid is updated, and the method returns the
     * rowId, or -1 when no row changed. An insert that SQLite ignores returns -1 and leaves rowId
     * at 0. saveAgenda and saveTask follow the same pattern.
     */
    public long saveClient(Client client) {
        if (client == null)
            throw new IllegalArgumentException("Client is null");

        SQLiteStatement stm = null;
        try {
            StringBuilder sb = client.rowId == 0
                    ? new StringBuilder().append(String.format("INSERT INTO klienci (%s) VALUES (%s)", Client.columnNames(), Client.placeholders()))
                    : new StringBuilder().append(String.format("UPDATE klienci SET %s WHERE rowid = " + client.rowId, Client.updateColumns()));

            stm = compileStatement(sb);
            client.bindValues(new StatementBinder(stm));

            if (client.rowId == 0) {
                long l = stm.executeInsert();
                if (l != -1) client.rowId = l;
                return l;
            } else {
                if (stm.executeUpdateDelete() > 0)
                    return client.rowId;
                else
                    return -1;
            }
        } finally {
            if (stm != null) {
                stm.close();
            }
        }
    }

    /**
     * db defaults to main so that the same check can run against an attached copy. For each
     * DocumentType whose isChangingQuantities(config) is true, it looks for a row with status -1
     * and stops at the first hit.
     */
    public boolean hasChangingDocuments(String db, ProfileConfig config) {
        if (db == null) db = "main";

        for (DocumentType type : DocumentType.values()) {
            if (!type.isChangingQuantities(config))
                continue;

            // The DocumentType goes through DatabaseUtils.bindObjectToProgram, which binds an
            // object that is not null, a number or a Boolean as its toString text.
            if (queryBoolean("SELECT count(*) > 0 FROM " + db + ".dokumenty WHERE status = ? and typ = ?", -1, type))
                return true;
        }
        return false;
    }

    public boolean hasPendingDocuments(String db, ProfileConfig config) {
        if (db == null) db = "main";

        for (DocumentType type : DocumentType.values()) {
            if (!type.isChangingQuantities(config))
                continue;

            // IFNULL(status,1)>0 treats a NULL status as positive. The mask 5, binary 101, selects
            // the bit values 1 and 4, so a row counts only when neither bit is set.
            if (queryBoolean("SELECT count(*) > 0 FROM " + db + ".dokumenty WHERE (IFNULL(status,1)>0) and ((flagi & ?) = 0) and typ = ?", 5, type))
                return true;
        }
        return false;
    }

    /**
     * Same loop as hasChangingDocuments, but looks for status 0.
     */
    public boolean hasNewDocuments(String db, ProfileConfig config) {
        if (db == null) db = "main";

        for (DocumentType type : DocumentType.values()) {
            if (!type.isChangingQuantities(config))
                continue;

            if (queryBoolean("SELECT count(*) > 0 FROM " + db + ".dokumenty WHERE status = ? and typ = ?", 0, type))
                return true;
        }
        return false;
    }

    /**
     * Unlike the three methods above, this and the next three check every document type, not only
     * those that change quantities.
     */
    public boolean hasStatusZeroDocuments(String db) {
        return queryBoolean("SELECT count(*) > 0 FROM " + (db == null ? "main" : db) + ".dokumenty WHERE status = ?", 0);
    }

    public boolean hasUnsentDocuments(String db) {
        return queryBoolean("SELECT count(*) > 0 FROM " + (db == null ? "main" : db) + ".dokumenty WHERE status = ?", -1);
    }

    /**
     * Uses mask 5 as hasPendingDocuments does, without the type filter.
     */
    public boolean hasUnflaggedDocuments(String db) {
        return queryBoolean("SELECT count(*) > 0 FROM " + (db == null ? "main" : db) + ".dokumenty WHERE (IFNULL(status,1)>0) and ((flagi & ?) = 0)", 5);
    }

    /**
     * Looks for documents with a positive or NULL status whose flagi has bit value 8 set, the bit
     * that saveDocument copies to linked documents.
     */
    public boolean hasFlaggedDocuments(String db) {
        return queryBoolean("SELECT count(*) > 0 FROM " + (db == null ? "main" : db) + ".dokumenty WHERE (IFNULL(status,1)>0) and ((flagi & ?) != 0)", 8);
    }

    /**
     * True when any plan row has status 1.
     */
    public boolean hasActiveAgenda() {
        return queryBoolean("SELECT count(*) > 0 FROM plan WHERE status = ?", 1);
    }

    /**
     * Reads the counter from konfig and subtracts one. saveDocument stores doc.number + 1 there,
     * so after saving number 7 the counter is 8 and this returns 7. Returns 0 when konfig has no
     * row.
     */
    public int getConfigNumber(DocumentType type) {
        Cursor c = null;
        try {
            // The column name comes from the type's text, for example nrFK; SQLite column names
            // ignore case. KPS and KWS share the KP and KW counters, as in saveDocument.
            if (type == DocumentType.KPS) type = DocumentType.KP;
            else if (type == DocumentType.KWS) type = DocumentType.KW;
            c = query("SELECT nr" + type + " FROM konfig");

            if (c.moveToFirst())
                return c.getInt(0) - 1;

        } finally {
            if (c != null) c.close();
        }

        return 0;
    }

    /**
     * Sets the chosen counters in konfig back to 1; an empty set changes nothing and null resets
     * all of them. For a set of KPS and FK, the copy becomes KP and FK and the statement is UPDATE
     * konfig SET nrKP = 1, nrFK = 1. The HashSet iteration order decides the column order, which
     * does not change the result.
     */
    public void resetNumbering(Set<DocumentType> types) {
        if (types != null) {
            if (types.isEmpty()) return;

            // KPS and KWS share the KP and KW counters. A copy is changed, so the caller's set keeps
            // its types.
            types = new HashSet<>(types);
            if (types.remove(DocumentType.KPS)) types.add(DocumentType.KP);
            if (types.remove(DocumentType.KWS)) types.add(DocumentType.KW);

            StringBuilder sb = new StringBuilder(60).append("UPDATE konfig SET ");
            Iterator<DocumentType> it = types.iterator();
            while (it.hasNext()) {
                sb.append("nr").append(it.next()).append(" = 1");
                if (it.hasNext()) sb.append(", ");
            }

            execute(sb);
        } else {
            // null resets every counter to 1.
            execute("UPDATE konfig SET nrza = 1, nrfk = 1, nrpr = 1, nrdd = 1, nrdz = 1, nrmp = 1, nrmw = 1, nrzp = 1, nrli = 1, nrin = 1, nrkp = 1, nrkw = 1, nrwg = 1, nrwiz = 1, nrpo = 1, nrwo = 1, nrof = 1, nrre = 1, nrpw = 1, nrrw = 1, nrzd = 1");
        }
    }

    /**
     * A null id returns null rather than an empty list; otherwise returns every value for the
     * attribute in query order.
     */
    public ArrayList<String> getAttributeValues(String id) {
        if (id == null) return null;

        Cursor c = null;
        try {
            c = query("SELECT wartosc FROM cechy_wartosci WHERE idcechy = ?", id);
            ArrayList<String> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(c.getString(0));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Builds one display string per lot from four lines joined by char(10). The first line holds
     * the bracketed id, a colon, char(1), then stock and unit; each later line holds a colon,
     * char(1), then the code, description or date. COALESCE turns a NULL part into empty text,
     * because a single NULL in a || chain makes the whole result NULL. For stock 5 and unit kg,
     * the first line ends in char(1) followed by 5 kg. The unit is quoted with sqlEscapeString
     * because it becomes part of the SQL text.
     */
    public ArrayList<String> getLotDescriptions(String id, String unit) {
        if (id == null) return null;

        Cursor c = null;
        try {
            c = query("select " +
                    "('[' || id || ']:'|| char(1)) || COALESCE(stan,'') || " + DatabaseUtils.sqlEscapeString(" " + unit) + " || char(10) || " +
                    "':' || char(1) || COALESCE(kod,'') || char(10) || " +
                    "':' || char(1) || COALESCE(opis,'') || char(10) || " +
                    "':' || char(1) || COALESCE(data,'') " +
                    "from partie WHERE idtowaru = ?", id);
            ArrayList<String> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(c.getString(0));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns every description in partie_o; the table declares opis UNIQUE, so there are no
     * duplicates.
     */
    public ArrayList<String> getLotNames() {
        Cursor c = null;
        try {
            c = query("select opis from partie_o");
            ArrayList<String> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(c.getString(0));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * VisitCode.EMPTY sits at index 0, so the list has one entry more than kody_wizyt has rows and
     * is never empty.
     */
    public ArrayList<VisitCode> getVisitCodes() {
        Cursor c = null;
        try {
            c = query("SELECT kod, opis FROM kody_wizyt");
            ArrayList<VisitCode> rv = new ArrayList<>(c.getCount() + 1);
            rv.add(VisitCode.EMPTY);

            while (c.moveToNext()) {
                rv.add(new VisitCode(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads the levels with ids from -5 to 9 in id order. When none are stored, it returns 15
     * unnamed levels, one for each id from -5 to 9, so the list is never empty.
     */
    public ArrayList<PriceLevel> getPriceLevels() {
        Cursor c = null;
        ArrayList<PriceLevel> rv;
        try {
            c = query("SELECT id, nazwa FROM ceny WHERE id BETWEEN -5 AND 9 ORDER BY id");
            rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new PriceLevel(c));
            }
        } finally {
            if (c != null) c.close();
        }

        if (rv.isEmpty()) {
            for (int i = -5; i <= 9; i++) {
                rv.add(new PriceLevel(null, i));
            }
        }
        return rv;
    }

    public Address2 getAddressById(String id) {
        if (id == null)
            throw new IllegalArgumentException("Id is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM adresy WHERE id = ?", id);
            while (c.moveToNext()) {
                return new Address2(c);
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Index 0 holds null, so the result always has at least one entry; only addresses with typ 0
     * are loaded.
     */
    public ArrayList<Address2> getAddressesForClient(String id) {
        if (id == null)
            throw new IllegalArgumentException("ClientId is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM adresy WHERE idklienta = ? AND typ = 0", id);
            ArrayList<Address2> rv = new ArrayList<>(c.getCount() + 1);
            rv.add(null);

            while (c.moveToNext()) {
                rv.add(new Address2(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same first-match-or-null lookup on magazyny.
     */
    public WarehouseParty getWarehouseById(String id) {
        if (id == null)
            throw new IllegalArgumentException("Id is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM magazyny WHERE id = ?", id);
            while (c.moveToNext()) {
                return new WarehouseParty(c);
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    public WarehouseParty getWarehouseByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM magazyny WHERE rowid = " + rowId);
            while (c.moveToNext())
                return new WarehouseParty(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * A type is enabled when its effective numbering pattern contains %X. Each szXX column of
     * konfig holds a per-type pattern. A NULL column falls back to konfig.szablon, or to
     * %T/%N/%r/%A when that is empty. The default pattern has no %X, so when every column is NULL
     * and there is no szablon the set is empty. Returns null when konfig has no row.
     */
    public HashSet<DocumentType> getEnabledDocumentTypes() {
        String defaultPattern = "%T/%N/%r/%A";

        String pattern = queryString("SELECT szablon FROM konfig");
        if (TextUtils.isEmpty(pattern))
            pattern = defaultPattern;

        Cursor c = null;

        try {
            c = query("SELECT szza, szfk, szpr, szdd, szdz, szkp, szkw, szmp, szmw, szzp, szin, szli, szwg, szpo, szwo, szwiz, szof, szre, szpw, szrw, szzd FROM konfig");

            if (c.moveToNext()) {
                HashSet<DocumentType> rv = new HashSet<>(14);
                final int columns = c.getColumnCount();
                String p;

                for (int i = 0; i < columns; i++) {
                    p = c.getString(i);
                    if (p == null) p = pattern;
                    if (p.contains("%X")) {
                        // szfk becomes FK after dropping the first two letters and uppercasing.
                        // Locale.US keeps that uppercasing independent of the device language, so
                        // an i always becomes I.
                        DocumentType type = DocumentType.parse(c.getColumnName(i).substring(2).toUpperCase(Locale.US), null);
                        if (type != null) rv.add(type);
                    }
                }

                return rv;
            }

        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Loads only the document row; deleteDocument loads its lines, payments and links separately.
     */
    public TransactionDocument getDocumentByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM dokumenty WHERE rowid = " + rowId);
            while (c.moveToNext())
                return new TransactionDocument(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns 0 both when the row is missing and when numer is NULL, since getInt reads NULL as 0.
     */
    public int getDocumentNumber(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT numer FROM dokumenty WHERE rowid = " + rowId);
            while (c.moveToNext()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns null when the row is missing, when status is NULL and parseInt rejects the null
     * text, and when the text is not an integer. It also returns null when the query itself fails,
     * because every Throwable is caught.
     */
    public Integer getDocumentStatus(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT status FROM dokumenty WHERE rowid = " + rowId);
            while (c.moveToNext())
                return Integer.parseInt(c.getString(0));
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    public DocumentType getDocumentType(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT typ FROM dokumenty WHERE rowid = " + rowId);
            while (c.moveToNext())
                return DocumentType.parse(c.getString(0), null);
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Lists documents of the given type for the same client that no other document has linked yet;
     * documents already linked from doc itself stay in the list. A doc with rowId 0 therefore
     * leaves out every linked document. The list is ordered by creation time.
     */
    public ArrayList<DocumentEntry> getLinkableDocuments(TransactionDocument doc, DocumentType type) {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        if (doc.clientId == null)
            throw new IllegalArgumentException("Document entityId is null");

        if (type == null)
            throw new IllegalArgumentException("Type is null");

        Cursor c = null;
        try {
            // doc.rowId goes into the SQL as digits. The client and the type are bound, the type
            // as its toString text.
            c = query("SELECT _id, id, typ, numer FROM dokumenty WHERE idklienta = ? AND typ = ? AND _id NOT IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu != "
                    + doc.rowId + ") ORDER BY utworzony", doc.clientId, type.toString());
            ArrayList<DocumentEntry> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext())
                rv.add(new DocumentEntry(c));

            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    public DocumentRecord getTurnoverByRowId(long rowId) {
        Cursor c = null;
        try {
            // Looks up the historia_obroty_list view by its _id column; the next two lookups do
            // the same on their views.
            c = query("SELECT * FROM historia_obroty_list WHERE _id = " + rowId);
            while (c.moveToNext())
                return new DocumentRecord(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    public HistoryDocument getDocumentHistoryByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM historia_dokumenty_list WHERE _id = " + rowId);
            while (c.moveToNext())
                return new HistoryDocument(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    public Invoice getConfirmationByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM potwierdzenia_list WHERE _id = " + rowId);
            while (c.moveToNext())
                return new Invoice(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    public Task getTaskById(String id) {
        if (id == null)
            throw new IllegalArgumentException("Id is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM zadania WHERE id = ?", id);
            while (c.moveToNext()) {
                Task task = new Task(c);
                return task;
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    public Task getTaskByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM zadania WHERE rowid = " + rowId);
            while (c.moveToNext()) {
                Task task = new Task(c);
                return task;
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * The task's text id is read before the delete, because plan rows are keyed by that id and it
     * cannot be read once the task row is gone. Plan rows are removed only when the task row was.
     * Both deletes use the raw connection and run without a transaction.
     */
    public boolean deleteTask(long rowId) {
        String taskId = queryString("SELECT id FROM zadania WHERE rowid = ?", rowId);
        if (database.delete("zadania", "rowid = " + rowId, null) > 0) {
            database.delete("plan", "idzadania = ?", new String[]{taskId});
            return true;
        } else
            return false;
    }

    /**
     * Removes one plan row by rowid and returns true when a row was removed.
     */
    public boolean deleteAgenda(long rowId) {
        return database.delete("plan", "rowid = " + rowId, null) > 0;
    }

    public PlanEntry getAgendaByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM plan WHERE rowid = " + rowId);
            while (c.moveToNext()) {
                PlanEntry entry = new PlanEntry(c);
                return entry;
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Loads history rows for the listed rowids; null gives null and an empty array gives an empty
     * list. With stock true, each quantity is capped by current stock through min(ilosc, stan), so
     * 10 bought with 4 in stock gives 4, and products without stock are left out. Rows whose
     * product or client no longer exists drop out of the inner joins, as do rows with a non-zero
     * blokada or a quantity that is not positive.
     */
    public ArrayList<OrderLine> getItemsByRowIds(long[] rowIds, boolean stock) {
        if (rowIds == null) return null;
        if (rowIds.length == 0) return new ArrayList<>();

        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder(120).append("SELECT ");

            // This column list and its order are the same as in the other two history queries, and
            // OrderLine is built from all three.
            sb.append("historia.uiddokumentu, ");
            sb.append("historia.iddokumentu, ");
            sb.append("historia.typdokumentu, ");
            sb.append("historia.idtowaru, ");
            sb.append("towary.jm, ");
            sb.append("round(").append(stock ? "min(historia.ilosc, towary.stan)" : "historia.ilosc").append(", 3), ");
            sb.append("round(historia.cena, 2), ");
            sb.append("historia.data, ");
            sb.append("historia.opis, ");
            sb.append("historia.uwagi, ");
            // Adding 0.00000000001 before rounding to two places pushes a product stored just
            // below a half-cent boundary over it, so it rounds up as a decimal calculation would.
            sb.append("round(historia.ilosc*historia.cena + 0.00000000001, 2) AS wartosc, ");
            sb.append("historia.idklienta, ");
            sb.append("klienci.skrot AS skrotklienta, ");
            sb.append("klienci.nazwa1 AS nazwa1klienta, ");
            sb.append("klienci.nazwa2 AS nazwa2klienta, ");

            sb.append("round(historia.rabat, 2), ");
            sb.append("round(historia.upust, 2), ");
            sb.append("historia.status, ");
            sb.append("historia.info1, ");
            sb.append("historia.info2, ");
            sb.append("historia.info3 ");

            sb.append("FROM historia ");
            sb.append("INNER JOIN towary ON historia.idtowaru = towary.id ");
            sb.append("INNER JOIN klienci ON historia.idklienta = klienci.id ");
            sb.append("WHERE historia.rowid IN (");

            // The ids are longs written as digits and joined with commas into the IN list.
            for (int i = 0; i < rowIds.length; i++) {
                if (i != 0) sb.append(", ");
                sb.append(rowIds[i]);
            }

            sb.append(") AND historia.ilosc > 0");
            if (stock) sb.append(" AND towary.stan > 0");
            sb.append(" AND towary.blokada = 0");

            c = query(sb);
            ArrayList<OrderLine> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new OrderLine(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns a new list, unlike loadDocumentItems, which refills the document's own list.
     */
    public ArrayList<DocumentItem> getPositionsForDocument(long uid) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM pozycje_list WHERE uiddokumentu = " + uid);
            ArrayList<DocumentItem> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext())
                rv.add(new DocumentItem(c));

            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same as queryDocumentHistory with showUnavailable false, so onStock also hides products that
     * have no stock.
     */
    public ArrayList<OrderLine> getHistoryDocumentItems(HistoryDocument doc, boolean onStock, boolean allItems) {
        return queryDocumentHistory(doc, onStock, allItems, false);
    }

    /**
     * Loads the lines of one past document from historia by exact date text and client, plus
     * document id and type when set; those two are quoted with sqlEscapeString. onStock caps
     * quantities at current stock, and showUnavailable keeps products without stock that onStock
     * would otherwise hide. Without allItems, GROUP BY keeps one row per product; no aggregate is
     * used, so SQLite takes the other columns from an arbitrary row of each group. Rows come
     * newest first.
     */
    public ArrayList<OrderLine> queryDocumentHistory(HistoryDocument doc, boolean onStock, boolean allItems, boolean showUnavailable) {
        if (doc == null)
            throw new IllegalArgumentException("DocumentHistory is null");

        if (doc.clientId == null)
            throw new IllegalArgumentException("ClientId is null");

        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder(120).append("SELECT ");

            sb.append("historia.uiddokumentu, ");
            sb.append("historia.iddokumentu, ");
            sb.append("historia.typdokumentu, ");
            sb.append("historia.idtowaru, ");
            sb.append("towary.jm, ");
            sb.append("round(").append(onStock ? "min(historia.ilosc, towary.stan)" : "historia.ilosc").append(", 3), ");
            sb.append("round(historia.cena, 2), ");
            sb.append("historia.data, ");
            sb.append("historia.opis, ");
            sb.append("historia.uwagi, ");
            sb.append("round(historia.ilosc*historia.cena + 0.00000000001, 2) AS wartosc, ");
            sb.append("historia.idklienta, ");
            sb.append("klienci.skrot AS skrotklienta, ");
            sb.append("klienci.nazwa1 AS nazwa1klienta, ");
            sb.append("klienci.nazwa2 AS nazwa2klienta, ");

            sb.append("round(historia.rabat, 2), ");
            sb.append("round(historia.upust, 2), ");
            sb.append("historia.status, ");
            sb.append("historia.info1, ");
            sb.append("historia.info2, ");
            sb.append("historia.info3 ");

            sb.append("FROM historia ");
            sb.append("INNER JOIN towary ON historia.idtowaru = towary.id ");
            sb.append("INNER JOIN klienci ON historia.idklienta = klienci.id ");
            sb.append("WHERE historia.data = ?");

            if (!TextUtils.isEmpty(doc.documentId))
                sb.append(" AND historia.iddokumentu = ").append(DatabaseUtils.sqlEscapeString(doc.documentId));

            if (!TextUtils.isEmpty(doc.documentType))
                sb.append(" AND historia.typdokumentu = ").append(DatabaseUtils.sqlEscapeString(doc.documentType));

            sb.append(" AND historia.idklienta = ?");
            sb.append(" AND historia.ilosc > 0");

            if (onStock && !showUnavailable)
                sb.append(" AND towary.stan > 0");

            sb.append(" AND towary.blokada = 0");

            if (!allItems)
                sb.append(" GROUP BY historia.idtowaru");

            sb.append(" ORDER BY historia.data DESC, historia.rowid DESC");

            // The two bound values follow the order of the remaining placeholders: the date first,
            // then the client.
            c = query(sb, doc.date, doc.clientId);
            ArrayList<OrderLine> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new OrderLine(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns up to limit history lines of one product for clientId, and also for historyClientId
     * when that is set and differs. A null clientId or productId returns null. The limit is
     * written into the SQL; SQLite treats a negative LIMIT as no limit and LIMIT 0 as no rows.
     */
    public ArrayList<OrderLine> getHistoryForProduct(String clientId, String historyClientId, String productId, int limit) {
        if (clientId == null || productId == null) return null;

        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder(120).append("SELECT ");

            sb.append("historia.uiddokumentu, ");
            sb.append("historia.iddokumentu, ");
            sb.append("historia.typdokumentu, ");
            sb.append("historia.idtowaru, ");
            sb.append("towary.jm, ");
            sb.append("round(historia.ilosc, 3), ");
            sb.append("round(historia.cena, 2), ");
            sb.append("historia.data, ");
            sb.append("historia.opis, ");
            sb.append("historia.uwagi, ");
            sb.append("round(historia.ilosc*historia.cena + 0.00000000001, 2) AS wartosc, ");
            sb.append("historia.idklienta, ");
            sb.append("klienci.skrot AS skrotklienta, ");
            sb.append("klienci.nazwa1 AS nazwa1klienta, ");
            sb.append("klienci.nazwa2 AS nazwa2klienta, ");

            sb.append("round(historia.rabat, 2), ");
            sb.append("round(historia.upust, 2), ");
            sb.append("historia.status, ");
            sb.append("historia.info1, ");
            sb.append("historia.info2, ");
            sb.append("historia.info3 ");

            sb.append("FROM historia ");
            sb.append("INNER JOIN towary ON historia.idtowaru = towary.id ");
            sb.append("INNER JOIN klienci ON historia.idklienta = klienci.id ");
            sb.append(historyClientId == null || historyClientId.equals(clientId)
                    ? "WHERE historia.idklienta = ?"
                    : "WHERE historia.idklienta IN (?, ?)");
            sb.append(" AND historia.idtowaru = ?");
            sb.append(" AND historia.ilosc > 0");
            sb.append(" AND towary.blokada = 0 ");

            sb.append("ORDER BY historia.data DESC, historia.rowid DESC ");
            sb.append("LIMIT ").append(limit);

            // The number of arguments must match the placeholders chosen above: two for a single
            // client, three when both clients are included.
            c = historyClientId == null || historyClientId.equals(clientId)
                    ? query(sb, clientId, productId)
                    : query(sb, clientId, historyClientId, productId);

            ArrayList<OrderLine> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new OrderLine(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * First towary row with this id, or null; the next method does the same by rowid.
     */
    public Merchandise getProductById(String id) {
        if (id == null)
            throw new IllegalArgumentException("Id is null");

        Cursor c = null;
        try {
            c = query("SELECT * FROM towary WHERE id = ?", id);
            while (c.moveToNext())
                return new Merchandise(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    public Merchandise getProductByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM towary WHERE rowid = " + rowId);
            while (c.moveToNext())
                return new Merchandise(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Undoes in one transaction what saveDocument did, then deletes the row. Returns false only
     * when the row does not exist; an SQL error propagates after endTransaction rolls everything
     * back. Each reversal below uses the opposite sign of the matching step in saveDocument and
     * the same conditions, so the two methods must change together.
     */
    public boolean deleteDocument(long rowId, ProfileConfig config) {
        beginTransaction();

        try {
            TransactionDocument doc = getDocumentByRowId(rowId);
            if (doc == null) return false;

            // A NULL status counts as 1. A document with status 0 or below is deleted with no
            // reversal at all.
            if (Values.firstNonNull(doc.statusCode, 1).intValue() <= 0) {
                execute("DELETE FROM dokumenty WHERE _id = ?", rowId);
                commitTransaction();
                return true;
            }

            // Lines, payments and links are loaded first because the reversals below read them
            // from the object.
            if (doc.docType.isValueType())
                loadDocumentItems(doc);

            if (doc.docType.isCashType())
                loadDocumentPayments(doc);

            loadDocumentLinks(doc);

            if (doc.docType.hasRepository())
                execute("DELETE FROM repozytorium WHERE id = ? AND typ = ?", doc.id, doc.docType);

            // The timestamp is formatted exactly as saveDocument wrote it into historia; any other
            // form would match no row.
            if (doc.docType.isSellingType())
                execute("DELETE FROM historia WHERE data = ? AND iddokumentu = ? AND typdokumentu = ? AND idklienta = ?",
                        DateFormats.formatDate(doc.createdDate, "yyyy-MM-dd HH:mm:ss"), doc.id, doc.docType, doc.clientId);

            // Skipped when the profile allows a reservation block for this status, the condition
            // under which saveDocument also made no settlement or debt changes.
            if (doc.docType.isCashType() && !config.isReservationBlockAllowed(doc.statusCode)) {
                ArrayList<Settlement> payments = doc.getCashPayments();
                if (payments != null && !payments.isEmpty()) {
                    if (doc.docType == DocumentType.KP || doc.docType == DocumentType.KW) {
                        SQLiteStatement stm = null;
                        try {
                            // saveDocument lowered dozaplaty by each KP payment and raised it by
                            // each KW payment, and the signs are swapped here to restore it.
                            // Example: with 100 owed, a KP payment of 30 left 70, and deleting the
                            // KP brings it back to 100.
                            stm = compileStatement("UPDATE rozrachunki SET dozaplaty = round(dozaplaty + ?, 2) WHERE _id = ?");
                            if (doc.docType == DocumentType.KP) {
                                for (Settlement pay : payments) {
                                    stm.bindDouble(1, pay.amount);
                                    stm.bindLong(2, pay.receivableRowId);
                                    stm.execute();
                                }
                            } else {
                                for (Settlement pay : payments) {
                                    stm.bindDouble(1, -pay.amount);
                                    stm.bindLong(2, pay.receivableRowId);
                                    stm.execute();
                                }
                            }
                        } finally {
                            if (stm != null) stm.close();
                        }
                    }

                    // Reverses the debt change: saveDocument subtracted the gross amount for KP
                    // and KPS and added it for KW and KWS.
                    if (!doc.hasMarkedClientId()) {
                        switch (doc.docType) {
                            case KP:
                            case KPS:
                                execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", doc.grossAmount, doc.clientId);
                                break;
                            case KW:
                            case KWS:
                                execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", doc.grossAmount, doc.clientId);
                                break;
                        }
                    }
                }
            }

            // Mirrors the receivable that saveDocument inserted under the same condition. The row
            // is removed only while nowy is non-zero, and the debt of the payer, or of the client
            // when there is no payer, drops by the gross amount.
            if (LicenseManager.getInstance().hasFeature(1024) && doc.docType.isPayableType() && !doc.isPaidOnSpot() && !config.isReservationBlockAllowed(doc.statusCode)) {
                String personId = doc.payerId != null ? doc.payerId : doc.clientId;
                execute("DELETE FROM rozrachunki WHERE idklienta = ? AND iddokumentu = ? AND typ = ? AND numer = ? AND nowy != 0", personId, doc.id, doc.docType, doc.number);
                execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", doc.grossAmount, personId);
            }

            if (doc.docType.isValueType() && doc.hasLines()) {
                ArrayList<DocumentItem> positions = doc.getLines();
                // Stock is not restored for IN, because saving it set stan to the counted value
                // instead of adding a delta. Documents with links are skipped too, since
                // saveDocument left their stock alone.
                if (positions != null && !positions.isEmpty() && doc.docType.isChangingQuantities(config, doc.statusCode) && doc.docType != DocumentType.IN && !doc.hasLinkedIds()) {
                    SQLiteStatement stm = null;
                    try {
                        // typ != ? with 1 bound leaves products of typ 1 untouched, as
                        // saveDocument does. Parameter 4 keeps its binding while parameters 1 to 3
                        // change for each line.
                        stm = compileStatement("UPDATE towary SET stan = stan + ?, stanogolny = stanogolny + ? WHERE _id = ? AND typ != ?");
                        stm.bindLong(4, 1L);
                        // Types that subtracted stock on save add it back here, and the reverse: a
                        // ZA line of 3 that took stan from 10 to 7 brings it back to 10.
                        // stanogolny moves by the same amount.
                        switch (doc.docType) {
                            case ZA:
                            case FK:
                            case PR:
                            case DD:
                            case WO:
                            case MW:
                            case LI:
                            case WG:
                            case RW:
                                for (DocumentItem pos : positions) {
                                    stm.bindDouble(1, pos.quantity);
                                    stm.bindDouble(2, pos.quantity);
                                    stm.bindLong(3, pos.merchandiseId);
                                    stm.execute();
                                }
                                break;
                            case DZ:
                            case PO:
                            case MP:
                            case RE:
                            case ZD:
                            case PW:
                                for (DocumentItem pos : positions) {
                                    stm.bindDouble(1, -pos.quantity);
                                    stm.bindDouble(2, -pos.quantity);
                                    stm.bindLong(3, pos.merchandiseId);
                                    stm.execute();
                                }
                                break;
                        }
                    } finally {
                        if (stm != null) stm.close();
                    }

                    // Deposits in kaucje move opposite to saveDocument: PO lines add back and WO
                    // lines subtract. Only existing rows are updated, so a row that saveDocument
                    // inserted stays, back at 0 if nothing else changed it.
                    if (doc.docType.isDepositType()) {
                        try {
                            stm = compileStatement("UPDATE kaucje SET ilosc = ilosc + ? WHERE idklienta = ? AND idtowaru = ?");
                            stm.bindString(2, doc.clientId);

                            if (doc.docType == DocumentType.PO) {
                                for (DocumentItem pos : positions) {
                                    stm.bindDouble(1, pos.quantity);
                                    stm.bindString(3, pos.id);
                                    stm.execute();
                                }
                            } else if (doc.docType == DocumentType.WO) {
                                for (DocumentItem pos : positions) {
                                    stm.bindDouble(1, -pos.quantity);
                                    stm.bindString(3, pos.id);
                                    stm.execute();
                                }
                            }
                        } finally {
                            if (stm != null) stm.close();
                        }
                    }
                }
            }

            // Deleted last, after the reversals that read its lines and payments. Where the schema
            // declares ON DELETE CASCADE, as dokumenty_powiazania does, dependent rows go with it.
            execute("DELETE FROM dokumenty WHERE _id = ?", rowId);
            commitTransaction();

        } finally {
            endTransaction();
        }

        return true;
    }

    /**
     * Writes every row of the table or view name_ext to filePath as tab-separated text. NULL
     * becomes an empty field, and rows are joined with CRLF with none after the last. A row of 1,
     * NULL and abc becomes 1, tab, tab, abc. Zero rows returns true without creating the file. A
     * cancelled signal throws from throwIfCanceled, which is not caught here, but finally still
     * closes the cursor and the writer.
     */
    public boolean exportTable(String name, String filePath, android.support.v4.os.CancellationSignal progress) {
        BufferedWriter bw = null;
        Cursor c = null;
        try {
            c = query("SELECT * FROM " + name + "_ext");
            exportedRows = c.getCount();

            if (c.getCount() == 0) return true;

            final int columns = c.getColumnCount();

            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), Charsets.FILE_CHARSET));

            while (c.moveToNext()) {
                if (progress != null) progress.throwIfCanceled();

                for (int i = 0; i < columns; i++) {
                    if (i != 0) bw.append('\t');
                    if (!c.isNull(i)) bw.append(CursorValues.read(c, i));
                }

                if (!c.isLast()) bw.append("\r\n");
            }

            return true;
        } catch (IOException | SQLiteException e) {
            // The cursor position tells which row failed; it is -1 when the cursor was never
            // created.
            Exception e2 = new Exception("Export of " + name + " failed at position: " + (c != null ? c.getPosition() : -1), e);
            FileLogger.logError(e2);
            e2.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (bw != null) try {
                bw.close();
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Reads filePath as tab-separated rows into the table name_ext. For konfig each row becomes an
     * UPDATE of every column with no WHERE, so it overwrites all rows; other tables get an INSERT
     * with one placeholder per column. Each tab event binds the field to the next placeholder,
     * while empty fields and fields past the column count stay unbound, which SQLite reads as
     * NULL. A newline event runs the statement and clears the bindings. Read and SQLite errors are
     * logged and give false.
     */
    public boolean importTable(String name, String filePath, android.support.v4.os.CancellationSignal progress) {
        String table = name + "_ext";

        String sql = "konfig".equalsIgnoreCase(name)
                ? buildUpdateSql(table)
                : buildInsertSql(table, -1);

        // Column count from opening the table; fields beyond it in a line are ignored.
        int columns = getColumnCount(table);

        SQLiteStatement stm = null;
        BufferedReader br = null;
        FieldReader reader;

        int rowNumber = 0;

        try {
            stm = compileStatement(sql);

            int ch, index = 1;

            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), Charsets.FILE_CHARSET));
            reader = new FieldReader(br);

            // FieldReader.next returns -1 at the end of input; values other than tab and newline
            // fall through the switch unused.
            while ((ch = reader.next()) != -1) {
                if (progress != null) progress.throwIfCanceled();

                switch (ch) {
                    case '\t':
                        if (index <= columns) {
                            String val = reader.value;
                            if (val != null && val.length() > 0)
                                stm.bindString(index, reader.value);

                            ++index;
                        }
                        break;

                    case '\n':
                        stm.execute();
                        stm.clearBindings();

                        ++rowNumber;
                        index = 1;
                        break;
                }
            }

            // A last row without a trailing newline still runs when at least one field was read
            // for it.
            if (index > 1) stm.execute();

            return true;
        } catch (IOException | SQLiteException e) {
            // rowNumber counts rows already executed, so it is the zero-based index of the row
            // that failed.
            Exception e2 = new Exception("Import of " + name + " failed at position: " + rowNumber, e);
            FileLogger.logError(e2);
            e2.printStackTrace();
        } finally {
            if (stm != null) stm.close();
            if (br != null) try {
                br.close();
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Opening a cursor over the table is enough to learn its column count. A negative columns
     * value uses every column, a positive one uses at most that many, and 0 gives DEFAULT VALUES.
     * For a four-column table t, -1 gives INSERT INTO t VALUES (?, ?, ?, ?).
     */
    private String buildInsertSql(String table, int columns) {
        int count;

        Cursor c = null;
        try {
            c = database.query(table, null, null, null, null, null, null);
            count = c.getColumnCount();
        } finally {
            if (c != null) c.close();
        }

        StringBuilder sb = new StringBuilder(60).append("INSERT INTO ").append(table);

        if (columns != 0) {
            sb.append(" VALUES (");
            if (columns > 0) count = Math.min(count, columns);

            for (int i = 0; i < count; i++) {
                if (i != 0) sb.append(", ");
                sb.append('?');
            }

            sb.append(')');
        } else
            sb.append(" DEFAULT VALUES");

        return sb.toString();
    }

    /**
     * Produces UPDATE table SET a = ?, b = ? over every column with no WHERE clause, so parameter
     * positions follow the table's column order.
     */
    private String buildUpdateSql(String table) {
        String[] cols;

        Cursor c = null;
        try {
            c = database.query(table, null, null, null, null, null, null);
            cols = c.getColumnNames();
        } finally {
            if (c != null) c.close();
        }

        StringBuilder sb = new StringBuilder(60).append("UPDATE ").append(table).append(" SET ");

        for (int i = 0; i < cols.length; i++) {
            if (i != 0) sb.append(", ");
            sb.append(cols[i]).append(" = ?");
        }

        return sb.toString();
    }

    /**
     * Opens a cursor on the table only to read its column count; throws IllegalStateException when
     * no database is open.
     */
    public int getColumnCount(String table) {
        ensureOpen();

        Cursor c = null;
        try {
            c = database.query(table, null, null, null, null, null, null);
            return c.getColumnCount();
        } finally {
            if (c != null) c.close();
        }
    }

    public String getColumnType(String table, String column) {
        if (TextUtils.isEmpty(table))
            throw new IllegalArgumentException("Table is null or empty");

        if (TextUtils.isEmpty(column)) return null;

        String type = null;

        Cursor c = null;
        try {
            c = query(String.format("PRAGMA table_info(%s)", table));
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) {
                    type = c.getString(2);
                    break;
                }
            }
        } finally {
            if (c != null) c.close();
        }

        // no declared type: take the type of the first stored value
        if (type == null || type.length() == 0) {
            type = "TEXT";
            try {
                type = queryString("SELECT typeof(" + column + ") FROM " + table + " LIMIT 1");
            } catch (Exception e) {
            }
        }

        return type;
    }

    /**
     * Despite its name, this tests whether column can be selected from table, not whether rows
     * exist. The WHERE clause 0 makes the query return nothing, and only an SQLiteException, such
     * as an unknown table or column or a bad filter, gives false. filter is placed right after the
     * table name inside a subquery, so it must begin with a space, as in ' WHERE x > 1'.
     */
    public boolean hasRows(String table, String column, String filter) {
        ensureOpen();

        boolean rv = true;

        if (TextUtils.isEmpty(table))
            throw new IllegalArgumentException("Table is null or empty");

        if (TextUtils.isEmpty(column))
            throw new IllegalArgumentException("Columns is null or empty");

        Cursor c = null;
        try {
            c = filter != null
                    ? database.query("(select * from " + table + filter + ") as t", new String[]{column}, "0", null, null, null, null)
                    : database.query(table, new String[]{column}, "0", null, null, null, null);

            c.moveToFirst();
        } catch (SQLiteException e) {
            e.printStackTrace();
            rv = false;
        } finally {
            if (c != null) c.close();
        }

        return rv;
    }

    /**
     * Refills the document's own line list in place from the pozycje_list view; when the document
     * has no list object nothing is loaded.
     */
    public void loadDocumentItems(TransactionDocument doc) {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        ArrayList<DocumentItem> lines = doc.getLines();
        if (lines == null) return;

        lines.clear();

        Cursor c = null;
        try {
            c = query("SELECT * FROM pozycje_list WHERE uiddokumentu = " + doc.rowId);
            while (c.moveToNext())
                lines.add(new DocumentItem(c));

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same for cash payments, from the rozliczenia_list view.
     */
    public void loadDocumentPayments(TransactionDocument doc) {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        ArrayList<Settlement> settlements = doc.getCashPayments();
        if (settlements == null) return;

        settlements.clear();

        Cursor c = null;
        try {
            c = query("SELECT * FROM rozliczenia_list WHERE uiddokumentu = " + doc.rowId);
            while (c.moveToNext())
                settlements.add(new Settlement(c));

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Sets linkedIds to the rowids this document links to, or leaves it null when there are none.
     * The array is sized from the row count and filled by cursor position.
     */
    public void loadDocumentLinks(TransactionDocument doc) {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        doc.linkedIds = null;

        Cursor c = null;
        try {
            c = query("SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = " + doc.rowId);
            int len = c.getCount();

            if (len > 0) {
                doc.linkedIds = new long[len];
                while (c.moveToNext())
                    doc.linkedIds[c.getPosition()] = c.getLong(0);
            }

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Reads rozrachunki and returns the row as a Document object.
     */
    public Document getSettlementByRowId(long rowId) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM rozrachunki WHERE rowid = " + rowId);
            while (c.moveToNext())
                return new Document(c);

            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same insert-or-update pattern as saveClient, for plan. scheduleTask resets rowId to 0 before
     * each call, so every occurrence is inserted as a new row.
     */
    public long saveAgenda(PlanEntry entry) {
        if (entry == null)
            throw new IllegalArgumentException("Agenda is null");

        SQLiteStatement stm = null;
        try {
            StringBuilder sb = entry.rowId == 0
                    ? new StringBuilder().append(String.format("INSERT INTO plan (%s) VALUES (%s)", PlanEntry.columnNames(), PlanEntry.placeholders()))
                    : new StringBuilder().append(String.format("UPDATE plan SET %s WHERE rowid = " + entry.rowId, PlanEntry.updateColumns()));

            stm = compileStatement(sb);
            entry.bindValues(new StatementBinder(stm));

            if (entry.rowId == 0) {
                long l = stm.executeInsert();
                if (l != -1) entry.rowId = l;
                return l;
            } else {
                if (stm.executeUpdateDelete() > 0)
                    return entry.rowId;
                else
                    return -1;
            }
        } finally {
            if (stm != null) {
                stm.close();
            }
        }
    }

    /**
     * Rebuilds a task's plan in one transaction. Plan rows with status -1 are deleted first, then
     * entries are created from startDate, or from now when that is null. An entry with the same
     * start and end, as found by agendaExists, is not added again. A recurring task gets one entry
     * per occurrence, up to 364 days after startDate or its end date, whichever comes first. Any
     * other task gets at most one entry. The task must already be saved, since rowId 0 is
     * rejected.
     */
    public void scheduleTask(Task task, Date startDate) {
        if (task == null)
            throw new IllegalArgumentException("Task is null");

        if (task.rowId == 0)
            throw new IllegalArgumentException("Invalid task uid");

        if (startDate == null) startDate = new Date();
        beginTransaction();
        try {
            execute("DELETE FROM plan WHERE idzadania = ? AND status = ?", task.id, -1);

            PlanEntry entry = new PlanEntry(task);
            // cal2 and cal3 are reused for every occurrence as its start and end; cal holds
            // startDate for the comparisons.
            Calendar cal2 = Calendar.getInstance();
            CalendarUtils.clearTime(cal2);

            Calendar cal3 = Calendar.getInstance();
            CalendarUtils.setEndOfDay(cal3);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);

            if (task.cycle > 0) {
                Calendar calmax = Calendar.getInstance();
                // 364 days ahead
                long maxv = startDate.getTime() + 31449600000L;

                // The task's end date can only shorten the window, never extend it beyond 364
                // days.
                if (task.endDate != null)
                    maxv = Math.min(task.endDate.getTime(), maxv);

                calmax.setTimeInMillis(maxv);
                // The cap moves to the end of its day, so an occurrence anywhere on the last day
                // still counts.
                CalendarUtils.setEndOfDay(calmax);

                boolean ok;

                // nextOccurrence gets the previous occurrence, null at first, together with
                // startDate. The loop ends when it returns null or when an occurrence starts after
                // the cap.
                for (Date eventDate = task.nextOccurrence(null, startDate); eventDate != null; eventDate = task.nextOccurrence(eventDate, startDate)) {
                    CalendarUtils.setTimeFrom(cal2, eventDate, task.startTime);

                    ok = !cal2.after(calmax);

                    if (!ok) break;

                    CalendarUtils.setTimeFrom(cal3, eventDate, task.endTime);

                    // An occurrence is kept when it starts or ends at or after startDate, so one
                    // already under way is still planned, while one entirely in the past is
                    // skipped.
                    ok = !cal2.before(cal) ||
                            !cal3.before(cal);

                    if (ok) {
                        // saveAgenda writes the new rowid back into entry, so rowId is reset to 0
                        // before each save so that the previous occurrence is not updated instead
                        // of a new row being inserted.
                        entry.rowId = 0;
                        entry.startDate = cal2.getTime();
                        entry.endDate = cal3.getTime();

                        if (!agendaExists(task.id, entry.startDate, entry.endDate)) {
                            // The reminder is the start minus reminderMinutes, dropped when that
                            // moment is already before startDate. A 10:00 start with 15 minutes
                            // gives 9:45, which becomes null when startDate is 9:50. In this
                            // branch only tasks with a start time get a reminder. cal2 changes
                            // here but is set again for the next occurrence.
                            if (task.startTime != null && task.reminderMinutes >= 0) {
                                cal2.add(Calendar.MINUTE, -task.reminderMinutes);

                                entry.reminderDate = cal2.before(cal) ? null : cal2.getTime();
                            }
                            saveAgenda(entry);
                        }
                    }
                }
            } else {
                entry.rowId = 0;

                if (task.startDate != null) {
                    CalendarUtils.setTimeFrom(cal2, task.startDate, task.startTime);
                    entry.startDate = cal2.getTime();

                    // Unlike the recurring branch, a reminder is set here even when the task has
                    // no start time.
                    if (task.reminderMinutes >= 0) {
                        cal2.add(Calendar.MINUTE, -task.reminderMinutes);
                        entry.reminderDate = cal2.before(cal) ? null : cal2.getTime();
                    }
                } else {
                    entry.startDate = null;
                }

                if (task.endDate != null) {
                    CalendarUtils.setTimeFrom(cal3, task.endDate, task.endTime);
                    entry.endDate = cal3.getTime();
                } else {
                    entry.endDate = null;
                }

                // A one-off task whose end lies before startDate is not planned. One without an
                // end date always is, unless the same entry already exists.
                boolean ok = entry.endDate == null || !entry.endDate.before(startDate);
                if (ok) {
                    if (!agendaExists(task.id, entry.startDate, entry.endDate)) {
                        saveAgenda(entry);
                    }
                }
            }

            commitTransaction();

        } finally {
            endTransaction();
        }
    }

    /**
     * Schedules every task against the same reference time, so all plans are built from one
     * moment. Each task runs in its own transaction while the task cursor stays open.
     */
    public void scheduleAllTasks() {
        Date date = new Date();
        Cursor c = null;
        try {
            c = query("SELECT * FROM zadania");
            while (c.moveToNext())
                scheduleTask(new Task(c), date);

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Insert-or-update like saveClient, for zadania.
     */
    public long saveTask(Task task) {
        if (task == null)
            throw new IllegalArgumentException("Task is null");

        SQLiteStatement stm = null;
        try {
            StringBuilder sb = task.rowId == 0
                    ? new StringBuilder().append(String.format("INSERT INTO zadania (%s) VALUES (%s)", Task.columnNames(), Task.placeholders()))
                    : new StringBuilder().append(String.format("UPDATE zadania SET %s WHERE rowid = " + task.rowId, Task.updateColumns()));

            stm = compileStatement(sb);
            task.bindValues(new StatementBinder(stm));

            if (task.rowId == 0) {
                long l = stm.executeInsert();
                if (l != -1) task.rowId = l;
                return l;
            } else {
                if (stm.executeUpdateDelete() > 0)
                    return task.rowId;
                else
                    return -1;
            }
        } finally {
            if (stm != null) {
                stm.close();
            }
        }
    }

    /**
     * Inserts a document with its lines, payments and links, and applies every side effect in one
     * transaction. The effects cover stock and deposits, the receivable and client debt,
     * settlement balances, the client note, the numbering counter, history, the repository and the
     * last_document marker. Returns the new rowid, which is also stored in doc.rowId.
     * deleteDocument undoes these steps, so a change here needs the matching change there.
     */
    public long saveDocument(TransactionDocument doc, ProfileConfig config) {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        if (doc.docType == null)
            throw new IllegalArgumentException("Document has no type");

        if (config == null)
            throw new IllegalArgumentException("Profile is null");

        SQLiteStatement stm = null;
        StatementBinder binder = new StatementBinder();

        // A NULL status counts as -1. A status of 0 or more also lets zero-quantity lines and zero
        // payments be saved. Example of the replacement below: a status-0 FK while one towary row
        // has status 5 is saved with status 3; when every towary status is NULL or 9, it gets 9.
        int status = Values.firstNonNull(doc.statusCode, -1);
        boolean zeroSalesAllowed = status >= 0;
        if (zeroSalesAllowed) {
            // status 3 when stock or receivables are still being changed, 9 otherwise
            if (doc.docType.isValueType()) {
                boolean hasChanged = queryBoolean("SELECT count(*) > 0 FROM towary WHERE (status is not null) and (status != ?)", 9);
                doc.statusCode = hasChanged ? 3 : 9;
            } else if (doc.docType.isCashType()) {
                boolean hasChanged = queryBoolean("SELECT count(*) > 0 FROM rozrachunki WHERE (status is not null) and (status != ?)", 9);
                doc.statusCode = hasChanged ? 3 : 9;
            }
        }

        beginTransaction();

        try {
            try {
                // The column and placeholder lists depend on the type, so each type binds only its
                // own fields.
                stm = compileStatement(String.format("INSERT INTO dokumenty (%s) VALUES (%s)", TransactionDocument.fieldList(doc.docType), TransactionDocument.placeholders(doc.docType)));
                binder.setStatement(stm);

                doc.bindValues(binder);
                // The new rowid stays on doc so that the line, payment, history, repository and
                // link rows below can refer to it.
                doc.rowId = stm.executeInsert();

            } finally {
                if (stm != null) stm.close();
            }

            if (doc.docType.isValueType() && doc.hasLines()) {
                ArrayList<DocumentItem> positions = doc.getLines();
                if (positions != null && !positions.isEmpty()) {
                    try {
                        stm = compileStatement(String.format("INSERT INTO pozycje (%s) VALUES (%s)", DocumentItem.columnNames(), DocumentItem.placeholders()));
                        binder.setStatement(stm);

                        for (DocumentItem doci : positions) {
                            // With a negative status a line of quantity 0 is skipped. Each saved
                            // line gets the document's rowid and its own new rowid.
                            if (doci.quantity != 0 || zeroSalesAllowed) {
                                doci.documentRowId = doc.rowId;
                                doci.bindValues(binder);
                                doci.rowId = stm.executeInsert();
                            }
                        }
                    } finally {
                        if (stm != null) stm.close();
                    }

                    // Stock changes only when the type changes quantities for the status, which
                    // may have just been replaced, and when the document has no links;
                    // deleteDocument uses the same test.
                    if (doc.docType.isChangingQuantities(config, doc.statusCode) && !doc.hasLinkedIds()) {
                        try {
                            // For IN, stan becomes the counted quantity and stanogolny moves by
                            // the difference, because SQLite evaluates stan on the right with its
                            // value from before the update. With stan 10, stanogolny 15 and a
                            // count of 7, the result is stan 7 and stanogolny 12. Other types add
                            // a signed quantity to both columns.
                            stm = compileStatement(doc.docType == DocumentType.IN
                                    ? "UPDATE towary SET stan = ?, stanogolny = stanogolny + ? - stan WHERE _id = ? AND typ != ?"
                                    : "UPDATE towary SET stan = stan + ?, stanogolny = stanogolny + ? WHERE _id = ? AND typ != ?");
                            stm.bindLong(4, 1L);
                            // Types in the first group subtract each line's quantity from stock,
                            // and the second group adds it: an FK line of 2 takes stan from 10 to
                            // 8. Types in neither group leave stock unchanged.
                            switch (doc.docType) {
                                case ZA:
                                case FK:
                                case PR:
                                case DD:
                                case WO:
                                case MW:
                                case LI:
                                case WG:
                                case RW:
                                    for (DocumentItem pos : positions) {
                                        stm.bindDouble(1, -pos.quantity);
                                        stm.bindDouble(2, -pos.quantity);
                                        stm.bindLong(3, pos.merchandiseId);
                                        stm.execute();
                                    }
                                    break;
                                case DZ:
                                case PO:
                                case MP:
                                case IN:
                                case RE:
                                case ZD:
                                case PW:
                                    for (DocumentItem pos : positions) {
                                        stm.bindDouble(1, pos.quantity);
                                        stm.bindDouble(2, pos.quantity);
                                        stm.bindLong(3, pos.merchandiseId);
                                        stm.execute();
                                    }
                                    break;
                            }
                        } finally {
                            if (stm != null) stm.close();
                        }

                        // Deposits are kept per client and product in kaucje: PO subtracts each
                        // line's quantity and WO adds it. When no row exists yet, a new one is
                        // inserted in kaucje's column order from the upgrades from versions 3 and
                        // 5: client, product, quantity, unit price, the document date as
                        // yyyy-MM-dd, and comments. A PO of 2 for a new product creates a row with
                        // -2.
                        if (doc.docType.isDepositType()) {
                            try {
                                stm = compileStatement("UPDATE kaucje SET ilosc = ilosc + ? WHERE idklienta = ? AND idtowaru = ?");
                                stm.bindString(2, doc.clientId);

                                if (doc.docType == DocumentType.PO) {
                                    for (DocumentItem pos : positions) {
                                        stm.bindDouble(1, -pos.quantity);
                                        stm.bindString(3, pos.id);
                                        int updated = stm.executeUpdateDelete();
                                        if (updated == 0) {
                                            execute("INSERT INTO kaucje VALUES (?, ?, ?, ?, ?, ?)", doc.clientId, pos.id, -pos.quantity, pos.unitPrice, DateFormats.formatDate(doc.createdDate, "yyyy-MM-dd"), pos.comments);
                                        }
                                    }
                                } else if (doc.docType == DocumentType.WO) {
                                    for (DocumentItem pos : positions) {
                                        stm.bindDouble(1, pos.quantity);
                                        stm.bindString(3, pos.id);
                                        int updated = stm.executeUpdateDelete();
                                        if (updated == 0) {
                                            execute("INSERT INTO kaucje VALUES (?, ?, ?, ?, ?, ?)", doc.clientId, pos.id, pos.quantity, pos.unitPrice, DateFormats.formatDate(doc.createdDate, "yyyy-MM-dd"), pos.comments);
                                        }
                                    }
                                }
                            } finally {
                                if (stm != null) stm.close();
                            }
                        }
                    }
                }
            }

            // A receivable row is added, and the debt of the payer, or of the client when there is
            // none, rises by the gross amount. This happens only when license feature 1024 is
            // present, the type is payable, the document is not paid on the spot and the profile
            // does not allow a reservation block for the status. deleteDocument checks the same
            // condition to undo it.
            if (LicenseManager.getInstance().hasFeature(1024) && doc.docType.isPayableType() && !doc.isPaidOnSpot() && !config.isReservationBlockAllowed(doc.statusCode)) {
                try {
                    stm = compileStatement(String.format("INSERT INTO rozrachunki (%s) VALUES (%s)", Document.columnNames(), Document.placeholders()));
                    binder.setStatement(stm);

                    Document entity = new Document(doc);
                    entity.appendValues(binder);
                    entity.id = stm.executeInsert();
                } finally {
                    if (stm != null) stm.close();
                }

                String clientId = doc.payerId != null ? doc.payerId : doc.clientId;
                execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", doc.grossAmount, clientId);
            }

            // Cash documents store their payments in rozliczenia; a zero payment is skipped unless
            // the status is 0 or more.
            if (doc.docType.isCashType()) {
                ArrayList<Settlement> payments = doc.getCashPayments();
                if (payments != null && !payments.isEmpty()) {
                    try {
                        stm = compileStatement(String.format("INSERT INTO rozliczenia (%s) VALUES (%s)", Settlement.columnNames(), Settlement.placeholders()));
                        binder.setStatement(stm);

                        for (Settlement pay : payments) {
                            if (pay.amount != 0 || zeroSalesAllowed) {
                                pay.documentRowId = doc.rowId;
                                pay.bindValues(binder);
                                pay.rowId = stm.executeInsert();
                            }
                        }
                    } finally {
                        if (stm != null) stm.close();
                    }

                    // Each KP payment lowers the dozaplaty of the receivable it points to, and
                    // each KW payment raises it: 100 owed and a KP payment of 30 leave 70. Skipped
                    // when the profile allows a reservation block for the status.
                    if ((doc.docType == DocumentType.KP || doc.docType == DocumentType.KW) && !config.isReservationBlockAllowed(doc.statusCode)) {
                        try {
                            stm = compileStatement("UPDATE rozrachunki SET dozaplaty = round(dozaplaty + ?, 2) WHERE _id = ?");
                            if (doc.docType == DocumentType.KP) {
                                for (Settlement pay : payments) {
                                    stm.bindDouble(1, -pay.amount);
                                    stm.bindLong(2, pay.receivableRowId);
                                    stm.execute();
                                }
                            } else {
                                for (Settlement pay : payments) {
                                    stm.bindDouble(1, pay.amount);
                                    stm.bindLong(2, pay.receivableRowId);
                                    stm.execute();
                                }
                            }
                        } finally {
                            if (stm != null) stm.close();
                        }
                    }

                    // KP and KPS lower the client's debt by the gross amount, and KW and KWS raise
                    // it. Skipped for a marked client id or when a reservation block is allowed.
                    if (!doc.hasMarkedClientId() && !config.isReservationBlockAllowed(doc.statusCode)) {
                        switch (doc.docType) {
                            case KP:
                            case KPS:
                                execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", doc.grossAmount, doc.clientId);
                                break;
                            case KW:
                            case KWS:
                                execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", doc.grossAmount, doc.clientId);
                                break;
                        }
                    }
                }
            }

            // For types the profile lists, writes a fixed note naming the document type into the
            // klienci column the profile names, unless the client id is marked. The column name
            // becomes part of the SQL text, so it has to be a valid column of klienci.
            if (config.getClientDocumentMarkTypes().contains(doc.docType)) {
                String column = config.getClientMessageField();
                if (!TextUtils.isEmpty(column) && !doc.hasMarkedClientId()) {
                    execute(String.format(Locale.US, "UPDATE klienci SET %s = 'Zarejestrowano już dokument: %s' WHERE id = ?", column, doc.docType), doc.clientId);
                }
            }

            // The counter moves only when modifiedDate is null, to doc.number + 1, so saving FK
            // number 7 leaves nrFK at 8. KPS and KWS share the KP and KW counters. Locale.US keeps
            // %d in ASCII digits.
            if (doc.modifiedDate == null) {
                DocumentType type = doc.docType;
                switch (type) {
                    case KPS:
                        type = DocumentType.KP;
                        break;
                    case KWS:
                        type = DocumentType.KW;
                        break;
                }

                execute(String.format(Locale.US, "UPDATE konfig SET nr%s = %d", type, doc.number + 1));
            }

            // With license feature 512, for types that keep history other than DZ, the document's
            // lines are copied from pozycje_list into historia. The sixteen values are positional,
            // so their order must match historia's columns. The timestamp format is the one
            // deleteDocument uses to find these rows again.
            if (LicenseManager.getInstance().hasFeature(512) && doc.docType.hasHistory() && doc.docType != DocumentType.DZ) {
                execute("INSERT INTO historia SELECT ?, idtowaru, ?, ilosc, cenan, uiddokumentu, ?, ?, opis, ?, rabat, upustn, null, null, null, null FROM pozycje_list WHERE uiddokumentu = ?",
                        doc.clientId,
                        DateFormats.formatDate(doc.createdDate, "yyyy-MM-dd HH:mm:ss"),
                        doc.id,
                        doc.docType,
                        doc.comment,
                        doc.rowId);
            }

            // Adds a summary row to repozytorium for types that keep one; karta gets brutto when
            // typplat is 'C' and 0 otherwise. getSalesSummary totals these rows, and
            // purgeOldRepository later removes old ones.
            if (doc.docType.hasRepository()) {
                execute("INSERT INTO repozytorium SELECT null, id, idklienta, typ, utworzony, zmodyfikowany, netto, brutto, kasa, skrotklienta, nazwa1klienta, nazwa2klienta, CASE typplat WHEN 'C' THEN brutto ELSE 0 END FROM dokumenty_list WHERE _id = ?"
                        , doc.rowId);
            }

            // Stored under the key last_document only when modifiedDate is null. REPLACE
            // overwrites a row that conflicts on a unique key instead of failing.
            if (doc.modifiedDate == null)
                execute("REPLACE INTO admin VALUES (?, ?)",
                        "last_document",
                        DateFormats.formatDate(doc.createdDate, "yyyy-MM-dd HH:mm:ss"));

            // Each linked document gets a link row and takes over bit value 8 of this document's
            // flags, keeping its own other bits. With doc.flags 9 and a linked flagi of 2 the
            // result is 10; with doc.flags 1 it stays 2.
            if (doc.hasLinkedIds()) {
                try {
                    stm = compileStatement("INSERT INTO dokumenty_powiazania VALUES (?, ?)");
                    stm.bindLong(1, doc.rowId);

                    for (long id : doc.linkedIds) {
                        stm.bindLong(2, id);

                        stm.executeInsert();

                        // copies only flag bit 8 of this document to the linked one
                        int flags = 8 & doc.flags;
                        execute("UPDATE dokumenty SET flagi = (flagi & ~?) | ? WHERE _id = ?", 8, flags, id);
                    }
                } finally {
                    if (stm != null) stm.close();
                }
            }

            // Marks the whole save successful. endTransaction in finally commits it, or rolls
            // everything back if any step above threw.
            commitTransaction();

        } finally {
            endTransaction();
        }

        return doc.rowId;
    }

    /**
     * Builds one query of 15 rows, tagged 0 to 14 in the first column, each holding a count and
     * rounded totals of repozytorium rows for some document types between ?1 and ?2. Numbered
     * parameters let every part reuse the same two bound values. total() gives 0.0 instead of NULL
     * over an empty range. The combined rows subtract DZ values from sales, KW and KWS from cash,
     * and MW from MP.
     */
    private String getSalesSummaryQuery() {
        String sql = "SELECT 0, count(*), round(total(netto), 2), round(total(brutto), 2), round(total(kasa), 2), round(total(karta), 2) FROM repozytorium WHERE typ = 'FK' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 1, count(*), round(total(netto), 2), round(total(brutto), 2), round(total(kasa), 2), round(total(karta), 2) FROM repozytorium WHERE typ = 'PR' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 2, count(*), round(total(netto), 2), round(total(brutto), 2), NULL, NULL FROM repozytorium WHERE typ = 'DD' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 3, count(*), round(total(netto), 2), round(total(brutto), 2), NULL, NULL FROM repozytorium WHERE typ = 'DZ' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 4, count(*), round(total(CASE typ WHEN 'DZ' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'DZ' THEN -brutto ELSE brutto END), 2), round(total(CASE typ WHEN 'DZ' THEN -kasa ELSE kasa END), 2), round(total(CASE typ WHEN 'DZ' THEN -karta ELSE karta END), 2) FROM repozytorium WHERE typ IN ('FK','PR','DD','DZ') AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 5, count(*), round(total(netto), 2), round(total(brutto), 2), NULL, NULL FROM repozytorium WHERE typ = 'ZA' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 6, count(*), round(total(CASE typ WHEN 'DZ' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'DZ' THEN -brutto ELSE brutto END), 2), round(total(CASE typ WHEN 'DZ' THEN -kasa ELSE kasa END), 2), round(total(CASE typ WHEN 'DZ' THEN -karta ELSE karta END), 2) FROM repozytorium WHERE typ IN ('FK','PR','DD','DZ','ZA') AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 7, count(*), NULL, NULL, round(total(kasa), 2), round(total(karta), 2) FROM repozytorium WHERE typ IN ('KP','KPS') AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 8, count(*), NULL, NULL, round(total(kasa), 2), round(total(karta), 2) FROM repozytorium WHERE typ IN ('KW','KWS') AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 9, count(*), NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -kasa WHEN 'KWS' THEN -kasa ELSE kasa END), 2), round(total(CASE typ WHEN 'KW' THEN -karta WHEN 'KWS' THEN -karta ELSE karta END), 2) FROM repozytorium WHERE typ IN ('KP','KPS','KW','KWS') AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 10, count(*), NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -kasa WHEN 'KWS' THEN -kasa ELSE kasa END), 2), NULL FROM repozytorium WHERE typ IN ('FK','PR','KP','KPS','KW','KWS') AND kasa != 0 AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 11, count(*), NULL, NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -karta WHEN 'KWS' THEN -karta ELSE karta END), 2) FROM repozytorium WHERE typ IN ('FK','PR','KP','KPS','KW','KWS') AND karta != 0 AND utworzony BETWEEN ?1 AND ?2 " +
                "UNION ALL SELECT 12, count(*), round(total(netto), 2), round(total(brutto), 2), NULL, NULL FROM repozytorium WHERE typ = 'MP' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 13, count(*), round(total(netto), 2), round(total(brutto), 2), NULL, NULL FROM repozytorium WHERE typ = 'MW' AND utworzony BETWEEN ?1 AND ?2" +
                " UNION ALL SELECT 14, count(*), round(total(CASE typ WHEN 'MW' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'MW' THEN -brutto ELSE brutto END), 2), NULL, NULL FROM repozytorium WHERE typ IN ('MP','MW') AND utworzony BETWEEN ?1 AND ?2";
        // For license type 66, only the row tagged 5 is built, with five columns instead of six.
        boolean ordersOnly = LicenseManager.getInstance().isType(66);
        return ordersOnly ?
                "SELECT 5, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'ZA' AND utworzony BETWEEN ?1 AND ?2" :
                sql;
    }

    /**
     * Matches the task id and the exact start and end text in yyyy-MM-dd HH:mm:ss form. A null
     * date matches only NULL, since = NULL never matches in SQL. A null taskId gives false without
     * a query.
     */
    public boolean agendaExists(String taskId, Date startDate, Date endDate) {
        if (taskId == null) return false;

        StringBuilder sb = new StringBuilder(60).append("SELECT count(*) > 0 FROM plan WHERE idzadania = ?");

        if (startDate != null)
            sb.append(" AND datarozpoczecia = '").append(DateFormats.formatDate(startDate, "yyyy-MM-dd HH:mm:ss")).append('\'');
        else
            sb.append(" AND datarozpoczecia IS NULL");

        if (endDate != null)
            sb.append(" AND datazakonczenia = '").append(DateFormats.formatDate(endDate, "yyyy-MM-dd HH:mm:ss")).append('\'');
        else
            sb.append(" AND datazakonczenia IS NULL");

        return queryBoolean(sb, taskId);
    }

    /**
     * Same as queryDistinctValues without a join.
     */
    public ArrayList<String> getDistinctValues(String table, String column, String filter, boolean sort) {
        return queryDistinctValues(table, column, filter, sort, null);
    }

    /**
     * Builds SELECT DISTINCT column COLLATE LOCALIZED FROM table, followed by join as given, then
     * WHERE filter, then ORDER BY 1. LOCALIZED is Android's collation for the current locale, so
     * the sort follows it. join is placed right after the table name and must start with a space.
     * Example: table t, column c, filter x = 1 and sort give SELECT DISTINCT c COLLATE LOCALIZED
     * FROM t WHERE x = 1 ORDER BY 1.
     */
    public ArrayList<String> queryDistinctValues(String table, String column, String filter, boolean sort, String join) {
        if (TextUtils.isEmpty(table))
            throw new IllegalArgumentException("Table is null or empty");

        if (TextUtils.isEmpty(column))
            throw new IllegalArgumentException("Column is null or empty");

        Cursor c = null;
        StringBuilder sb = new StringBuilder(String.format("SELECT DISTINCT %s COLLATE LOCALIZED FROM %s", column, table));

        if (join != null)
            sb.append(join);

        if (filter != null)
            sb.append(" WHERE ").append(filter);

        if (sort)
            sb.append(" ORDER BY 1");

        try {
            c = query(sb);
            ArrayList<String> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(c.getString(0));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * The start bound is the bare day text and the end pattern ends in 23:59:59. Compared as text
     * with timestamps stored as yyyy-MM-dd HH:mm:ss, both whole days therefore fall inside
     * BETWEEN. Each result row becomes one report line, in query order.
     */
    public Report getSalesSummary(Date startDate, Date endDate) {
        String sql = getSalesSummaryQuery();
        String fromdate = DateFormats.formatDate(startDate, "yyyy-MM-dd");
        String todate = DateFormats.formatDate(endDate, "yyyy-MM-dd 23:59:59");

        Cursor c = null;
        try {
            c = query(sql, fromdate, todate);

            Report rpt = new Report(startDate, endDate);
            ArrayList<ReportLine> lines = rpt.getLines();

            while (c.moveToNext())
                lines.add(new ReportLine(c));

            return rpt;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Collects every discount row that could apply to this client and product from four tables
     * joined by UNION ALL. Each part is tagged by a literal last column: KT for rabaty, GKGT for
     * rabaty_gg, GKT for rabaty_gk and KGT for rabaty_gt. In each table a NULL key matches anyone,
     * so when the client or product lacks an id or group, only those general rows qualify. UNION
     * ALL over SELECT * needs the four tables to have the same number of columns.
     */
    public ArrayList<PriceSuggestion> getDiscounts(Client client, Merchandise item, boolean sort) {
        if (client == null)
            throw new IllegalArgumentException("Client is null");

        if (item == null)
            throw new IllegalArgumentException("Merchandise is null");

        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder(600);
            // Parameters are added in the same order as their placeholders are appended to sb,
            // because binding is by position.
            ArrayList<String> params = new ArrayList<>(8);

            boolean hasClient = client.discountId != null;
            boolean hasClientGroup = client.discountGroup != null;
            boolean hasItem = item.discountId != null;
            boolean hasItemGroup = item.discountGroup != null;

            // Each table has four cases: both keys known, only the client's, only the product's,
            // or neither. Every known key matches its own value or NULL.
            if (hasClient && hasItem) {
                sb.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta = ? OR idrklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
                params.add(client.discountId);
                params.add(item.discountId);
            } else if (hasClient) {
                sb.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta = ? OR idrklienta IS NULL) AND (idrtowaru IS NULL)");
                params.add(client.discountId);
            } else if (hasItem) {
                sb.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
                params.add(item.discountId);
            } else {
                sb.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta IS NULL) AND (idrtowaru IS NULL)");
            }

            sb.append(" UNION ALL ");

            if (hasClientGroup && hasItemGroup) {
                sb.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
                params.add(client.discountGroup);
                params.add(item.discountGroup);
            } else if (hasClientGroup) {
                sb.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (grupartowaru IS NULL)");
                params.add(client.discountGroup);
            } else if (hasItemGroup) {
                sb.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
                params.add(item.discountGroup);
            } else {
                sb.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta IS NULL) AND (grupartowaru IS NULL)");
            }

            sb.append(" UNION ALL ");

            if (hasClientGroup && hasItem) {
                sb.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
                params.add(client.discountGroup);
                params.add(item.discountId);
            } else if (hasClientGroup) {
                sb.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (idrtowaru IS NULL)");
                params.add(client.discountGroup);
            } else if (hasItem) {
                sb.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
                params.add(item.discountId);
            } else {
                sb.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta IS NULL) AND (idrtowaru IS NULL)");
            }

            sb.append(" UNION ALL ");

            if (hasClient && hasItemGroup) {
                sb.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta = ? OR idrklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
                params.add(client.discountId);
                params.add(item.discountGroup);
            } else if (hasClient) {
                sb.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta = ? OR idrklienta IS NULL) AND (grupartowaru IS NULL)");
                params.add(client.discountId);
            } else if (hasItemGroup) {
                sb.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
                params.add(item.discountGroup);
            } else {
                sb.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta IS NULL) AND (grupartowaru IS NULL)");
            }

            c = query(sb, params.toArray(new String[params.size()]));
            ArrayList<PriceSuggestion> rv = new ArrayList<>(c.getCount());
            DiscountType.PriceModeOption type;

            // the last column names the source table of the discount
            int priceModeIndex = c.getColumnCount() - 1;
            while (c.moveToNext()) {
                // The tag becomes a PriceModeOption through valueOf, so it has to equal one of
                // that enum's names exactly.
                type = DiscountType.PriceModeOption.valueOf(c.getString(priceModeIndex));
                rv.add(new PriceSuggestion(c, type));
            }

            // Sorted in the reverse of PriceSuggestion's natural order.
            if (sort)
                Collections.sort(rv, Collections.reverseOrder());

            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads the promotions active on the document's date for this client, then attaches their
     * details. A promotion is active when the date lies between its start and end, and a missing
     * bound is replaced by the date itself so it always passes. A promocje_podmioty row with NULL
     * idpodmiotu applies to every client. typpodmiotu 1 matches the client id and 0 the client
     * group, and each of these branches is added only when the client has that value.
     */
    public ArrayList<Promotion> getPromotionsForDocument(TransactionDocument doc, Client client) {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        if (client == null)
            throw new IllegalArgumentException("Client is null");

        String todate = DateFormats.formatDate(doc.createdDate, "yyyy-MM-dd");

        ArrayList<String> args = new ArrayList<>(5);

        // The date is bound three times: once as the value tested and once as the fallback for
        // each missing bound.
        args.add(todate);
        args.add(todate);
        args.add(todate);

        StringBuilder sb = new StringBuilder(120).append("SELECT id, nazwa, typ, datarozpoczecia, datazakonczenia, ogranicz, typogranicz, iloscopak ");
        sb.append("FROM promocje ");
        sb.append("INNER JOIN promocje_podmioty ON promocje.id = promocje_podmioty.idpromocji ");
        sb.append("WHERE ");
        sb.append("(? BETWEEN ifnull(datarozpoczecia, ?) AND ifnull(datazakonczenia, ?)) AND ");
        sb.append("(promocje_podmioty.idpodmiotu IS NULL");
        if (client.id != null) {
            sb.append(" OR (promocje_podmioty.idpodmiotu = ? AND promocje_podmioty.typpodmiotu = 1)");
            args.add(client.id);
        }
        if (client.group != null) {
            sb.append(" OR (promocje_podmioty.idpodmiotu = ? AND promocje_podmioty.typpodmiotu = 0)");
            args.add(client.group);
        }
        sb.append(')');

        Cursor c = null;

        try {
            c = query(sb, args.toArray(new String[args.size()]));
            ArrayList<Promotion> promos = new ArrayList<>(c.getCount());

            while (c.moveToNext())
                promos.add(new Promotion(c));

            // Closed and cleared before the detail queries so that only one cursor is open at a
            // time; finally then skips it.
            c.close();
            c = null;

            for (Promotion promo : promos) {
                // Type 0 gets effects and gifts without a tier. Type 1 gets conditions and tiers,
                // and each tier gets the effects and gifts keyed by its total. Other types get no
                // details.
                switch (promo.type) {
                    case 0:
                        promo.setItems(getPromotionEffects(promo.id, null));
                        promo.setGroups(getPromotionGifts(promo.id, null));
                        break;
                    case 1:
                        promo.setConditions(getPromotionConditions(promo.id));
                        ArrayList<Discount> thresholds = getPromotionTiers(promo.id);
                        if (thresholds == null) continue;
                        promo.setThresholds(thresholds);
                        for (Discount threshold : thresholds) {
                            threshold.setItems(getPromotionEffects(promo.id, threshold.total));
                            threshold.setGroups(getPromotionGifts(promo.id, threshold.total));
                        }
                        break;
                }
            }

            return promos;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * LEFT JOIN keeps a condition even when no obiekty row matches both its id and type; skrot,
     * nazwa and opak are then NULL.
     */
    public ArrayList<PromotionCondition> getPromotionConditions(String id) {
        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder(350);

            sb.append("SELECT promocje_warunki.idpromocji, promocje_warunki.idobiektu, obiekty.skrot, obiekty.nazwa, promocje_warunki.typobiektu, promocje_warunki.ilosc, obiekty.opak ");
            sb.append("FROM promocje_warunki ");
            sb.append("LEFT JOIN obiekty ON (promocje_warunki.idobiektu = obiekty.id AND promocje_warunki.typobiektu = obiekty.oid) ");
            sb.append("WHERE idpromocji = ?");

            c = query(sb, id);
            ArrayList<PromotionCondition> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new PromotionCondition(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Every tier of one promotion, in query order.
     */
    public ArrayList<Discount> getPromotionTiers(String id) {
        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder(250);

            sb.append("SELECT id, idpromocji, typ, wartosc ");
            sb.append("FROM promocje_progi ");
            sb.append("WHERE idpromocji = ?");

            c = query(sb, id);
            ArrayList<Discount> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new Discount(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * With thresholdId it returns the effects of that tier, and without it those stored with a
     * NULL idprogu. A separate query is needed because idprogu = NULL would never match.
     */
    public ArrayList<PromotionEffect> getPromotionEffects(String id, String thresholdId) {
        Cursor c = null;
        String sql;
        String[] args;

        if (thresholdId != null) {
            sql = "SELECT promocje_efekty.idpromocji, promocje_efekty.idprogu, promocje_efekty.idobiektu, obiekty.skrot, obiekty.nazwa, promocje_efekty.typobiektu, promocje_efekty.typ, promocje_efekty.ilosc, promocje_efekty.wartosc, promocje_efekty.odbrutto, obiekty.opak " +
                    "FROM promocje_efekty " +
                    "LEFT JOIN obiekty ON (promocje_efekty.idobiektu = obiekty.id AND promocje_efekty.typobiektu = obiekty.oid) " +
                    "WHERE idpromocji = ? AND idprogu = ?";

            args = new String[]{id, thresholdId};
        } else {
            sql = "SELECT promocje_efekty.idpromocji, promocje_efekty.idprogu, promocje_efekty.idobiektu, obiekty.skrot, obiekty.nazwa, promocje_efekty.typobiektu, promocje_efekty.typ, promocje_efekty.ilosc, promocje_efekty.wartosc, promocje_efekty.odbrutto, obiekty.opak " +
                    "FROM promocje_efekty " +
                    "LEFT JOIN obiekty ON (promocje_efekty.idobiektu = obiekty.id AND promocje_efekty.typobiektu = obiekty.oid) " +
                    "WHERE idpromocji = ? AND idprogu IS NULL";

            args = new String[]{id};
        }

        try {
            c = query(sql, args);
            ArrayList<PromotionEffect> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new PromotionEffect(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same as getPromotionEffects for promocje_gratisy. Both build PromotionEffect objects because
     * the two queries return the same columns.
     */
    public ArrayList<PromotionEffect> getPromotionGifts(String id, String thresholdId) {
        Cursor c = null;
        String sql;
        String[] args;

        if (thresholdId != null) {
            sql = "SELECT promocje_gratisy.idpromocji, promocje_gratisy.idprogu, promocje_gratisy.idobiektu, obiekty.skrot, obiekty.nazwa, promocje_gratisy.typobiektu, promocje_gratisy.typ, promocje_gratisy.ilosc, promocje_gratisy.wartosc, promocje_gratisy.odbrutto, obiekty.opak " +
                    "FROM promocje_gratisy " +
                    "LEFT JOIN obiekty ON (promocje_gratisy.idobiektu = obiekty.id AND promocje_gratisy.typobiektu = obiekty.oid) " +
                    "WHERE idpromocji = ? AND idprogu = ?";

            args = new String[]{id, thresholdId};
        } else {
            sql = "SELECT promocje_gratisy.idpromocji, promocje_gratisy.idprogu, promocje_gratisy.idobiektu, obiekty.skrot, obiekty.nazwa, promocje_gratisy.typobiektu, promocje_gratisy.typ, promocje_gratisy.ilosc, promocje_gratisy.wartosc, promocje_gratisy.odbrutto, obiekty.opak " +
                    "FROM promocje_gratisy " +
                    "LEFT JOIN obiekty ON (promocje_gratisy.idobiektu = obiekty.id AND promocje_gratisy.typobiektu = obiekty.oid) " +
                    "WHERE idpromocji = ? AND idprogu IS NULL";

            args = new String[]{id};
        }

        try {
            c = query(sql, args);
            ArrayList<PromotionEffect> rv = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                rv.add(new PromotionEffect(c));
            }
            return rv;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * The caller owns the returned statement and must close it, as every method here does in
     * finally.
     */
    public SQLiteStatement compileStatement(CharSequence sql) {
        ensureOpen();
        if (TextUtils.isEmpty(sql))
            throw new IllegalArgumentException("Sql is null or empty");

        return database.compileStatement(sql.toString());
    }

    /**
     * Wykonuje instrukcję sql na bazie danych.
     */
    public void execute(CharSequence sql, Object... args) {
        ensureOpen();
        if (TextUtils.isEmpty(sql))
            throw new IllegalArgumentException("Sql is null or empty");

        database.execSQL(sql.toString(), args);
    }

    /**
     * rawQuery without cancellation; the caller must close the cursor.
     */
    public Cursor query(CharSequence sql, String... args) {
        return rawQuery(sql, null, args);
    }

    /**
     * The support-library signal is unwrapped to the platform CancellationSignal that
     * SQLiteDatabase.rawQuery accepts from API 16 on, the class's target level.
     */
    public Cursor rawQuery(CharSequence sql, android.support.v4.os.CancellationSignal cancel, String... args) {
        ensureOpen();
        if (TextUtils.isEmpty(sql))
            throw new IllegalArgumentException("Sql is null or empty");

        if (cancel != null) {
            return database.rawQuery(sql.toString(), args, (CancellationSignal) cancel.getCancellationSignalObject());
        } else {
            return database.rawQuery(sql.toString(), args);
        }
    }

    /**
     * Any non-zero first value is true; no row, NULL and 0 all give false.
     */
    public boolean queryBoolean(CharSequence sql, Object... args) {
        return queryLong(sql, args) != 0;
    }

    /**
     * Returns the first column of the first row as a long. A query with no rows throws
     * SQLiteDoneException, which becomes 0, so callers cannot tell a missing row from a stored 0.
     * Arguments are bound by position from 1 with DatabaseUtils.bindObjectToProgram.
     */
    public long queryLong(CharSequence sql, Object... args) {
        SQLiteStatement stm = null;
        try {
            stm = compileStatement(sql);
            if (args != null) {
                int i = 0;
                for (Object arg : args)
                    DatabaseUtils.bindObjectToProgram(stm, ++i, arg);
            }

            return stm.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return 0;
        } finally {
            if (stm != null) stm.close();
        }
    }

    /**
     * The narrowing cast keeps only the low 32 bits, so 4294967297 becomes 1.
     */
    public int queryInt(CharSequence sql, Object... args) {
        return (int) queryLong(sql, args);
    }

    public double queryDouble(CharSequence sql, Object... args) {
        return Values.toDouble(queryString(sql, args));
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row; arguments
     * are bound as in queryLong.
     */
    public String queryString(CharSequence sql, Object... args) {
        SQLiteStatement stm = null;
        try {
            stm = compileStatement(sql);
            if (args != null) {
                int i = 0;
                for (Object arg : args)
                    DatabaseUtils.bindObjectToProgram(stm, ++i, arg);
            }

            return stm.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            return null;
        } finally {
            if (stm != null) stm.close();
        }
    }

    /**
     * isActive is asked only of the listener passed as the originator to notifyListenersOf, and
     * onChanged gets local = true only for that listener. Every call arrives on the main thread.
     */
    public static interface ChangeListener {

        public boolean isActive();

        public void onChanged(String table, long[] rows, boolean local);
    }

    /**
     * Carries one notification from another thread to the main looper. run calls notifyListenersOf
     * again, which then takes the main-thread branch.
     */
    private final class NotifyRunnable implements Runnable {

        /**
         * table, ids and listener are kept as passed; the ids array is shared with the caller, not
         * copied.
         */
        private final String table;
        private final long[] ids;
        private final ChangeListener listener;

        public NotifyRunnable(String table, long[] ids, ChangeListener listener) {
            this.table = table;
            this.ids = ids;
            this.listener = listener;
        }

        @Override
        public void run() {
            notifyListenersOf(table, ids, listener);
        }
    }
}
