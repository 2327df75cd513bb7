package app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import app.util.FileLogger;

import content.AppPreferences;

import data.AppDatabase;

import files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs up and restores, in the backup folder on external storage: the open company database
 * (database/&lt;file&gt;), the settings (preferences/: the files of shared_prefs) and the whole
 * system (system.zip: the app's databases, shared_prefs and files folders; the one it replaces
 * is kept as system.old.zip).
 * <p>
 * backup and restore return 0 when done, -1 when they failed and -2 when storage could not be
 * written (without the storage permission; from a fragment it is then asked for).
 */
public final class BackupManager {

    public static final int BACKUP_DATABASE = 0;
    public static final int BACKUP_PREFERENCES = 1;
    public static final int BACKUP_SYSTEM = 2;
    public static final int BACKUP_SYSTEM_OLD = 3;

    private static final int REQUEST_STORAGE = 0x6b;
    private static final String[] SYSTEM_FOLDERS = {"databases", "shared_prefs", "files"};

    private final Context context;
    private final Fragment fragment;

    public BackupManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.fragment = null;
    }

    /**
     * The fragment asks for the storage permission when it is missing and passes the answer to
     * handlePermissionsResult.
     */
    public BackupManager(Fragment fragment) {
        this.context = fragment.getContext().getApplicationContext();
        this.fragment = fragment;
    }

    /**
     * Up to Android 9 a folder of the shared storage, which outlives the app; later the app's own
     * folder there.
     */
    public File getBackupDir() {
        if (Build.VERSION.SDK_INT <= 28)
            return new File(Environment.getExternalStorageDirectory(), "backup/" + context.getPackageName());
        return context.getExternalFilesDir("backup");
    }

    private boolean hasStorageAccess() {
        return Build.VERSION.SDK_INT > 28 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean ensureStorageAccess() {
        if (hasStorageAccess())
            return true;
        if (fragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded())
                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                }
            });
        }
        return false;
    }

    /**
     * @return true when the result answers this manager's request (the operation is then started
     * again by the user)
     */
    public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE)
            return false;
        FileLogger.appendWorkLog("Storage permission " + (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        return true;
    }

    /**
     * File name of the company database: the open one, else the one the settings name.
     */
    private String databaseName() {
        String name = AppDatabase.getInstance().getDatabaseName();
        if (name == null)
            name = new AppPreferences(context).getDatabase();
        return TextUtils.isEmpty(name) ? "default.dat" : name;
    }

    private File backupFile(File dir, int what) {
        switch (what) {
            case BACKUP_DATABASE:
                return new File(dir, "database/" + databaseName());
            case BACKUP_PREFERENCES:
                return new File(dir, "preferences");
            case BACKUP_SYSTEM:
                return new File(dir, "system.zip");
            case BACKUP_SYSTEM_OLD:
                return new File(dir, "system.old.zip");
        }
        throw new IllegalArgumentException("Unknown content type: " + what);
    }

    public boolean hasBackup(int what) {
        if (!hasStorageAccess())
            return false;
        File dir = getBackupDir();
        if (dir == null)
            return false;
        File file = backupFile(dir, what);
        return what == BACKUP_PREFERENCES ? !FileUtils.listFiles(file).isEmpty() : file.isFile();
    }

    public int backup(int what) {
        if (!ensureStorageAccess())
            return -2;
        File dir = getBackupDir();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
            return -1;
        File target = backupFile(dir, what);
        try {
            switch (what) {
                case BACKUP_DATABASE:
                    backupDatabase(target);
                    break;
                case BACKUP_PREFERENCES:
                    FileUtils.deleteRecursive(target);
                    copyFolder(new File(context.getFilesDir().getParentFile(), "shared_prefs"), target);
                    break;
                case BACKUP_SYSTEM:
                    backupSystem(target, backupFile(dir, BACKUP_SYSTEM_OLD));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown content type: " + what);
            }
        } catch (IOException e) {
            FileLogger.logError(e);
            FileLogger.appendWorkLog("Backup failed; type = " + what);
            return -1;
        }
        FileLogger.appendWorkLog("Backup done; type = " + what);
        return 0;
    }

    public int restore(int what) {
        if (!ensureStorageAccess())
            return -2;
        File dir = getBackupDir();
        if (dir == null)
            return -1;
        File source = backupFile(dir, what);
        try {
            switch (what) {
                case BACKUP_DATABASE:
                    restoreDatabase(source);
                    break;
                case BACKUP_PREFERENCES:
                    if (FileUtils.listFiles(source).isEmpty())
                        throw new IOException("No backup: " + source);
                    copyFolder(source, new File(context.getFilesDir().getParentFile(), "shared_prefs"));
                    break;
                case BACKUP_SYSTEM:
                case BACKUP_SYSTEM_OLD:
                    restoreSystem(source);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown content type: " + what);
            }
        } catch (IOException e) {
            FileLogger.logError(e);
            FileLogger.appendWorkLog("Restore failed; type = " + what);
            return -1;
        }
        FileLogger.appendWorkLog("Restore done; type = " + what);
        return 0;
    }

    /**
     * Backs up now, on the calling thread (the exchange's worker).
     */
    public void runBackup(int what) {
        backup(what);
    }

    /**
     * Tells the system backup service that the data changed, so it backs the app up at its next
     * pass (when the app allows it).
     */
    public void scheduleBackup(int what) {
        new android.app.backup.BackupManager(context).dataChanged();
    }

    /**
     * The database file and its write-ahead log are copied while the database is locked for
     * writing, so the copy is one committed state.
     */
    private void backupDatabase(File target) throws IOException {
        AppDatabase database = AppDatabase.getInstance();
        String path = database.getPath2();
        if (path == null)
            throw new IOException("No database open");
        database.beginTransaction();
        try {
            copy(new File(path), target);
            File wal = new File(path + "-wal");
            File walCopy = new File(target.getPath() + "-wal");
            if (wal.isFile())
                copy(wal, walCopy);
            else
                walCopy.delete();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The current file is kept as "&lt;path&gt;.tmp" until the copy opens; if it does not, it is
     * put back and opened again.
     */
    private void restoreDatabase(File source) throws IOException {
        if (!source.isFile())
            throw new IOException("No backup: " + source);
        if (!isDatabaseFile(source))
            throw new IOException("Not a database: " + source);
        AppDatabase database = AppDatabase.getInstance();
        String path = database.getPath2();
        if (path == null)
            path = context.getDatabasePath(databaseName()).getPath();
        database.close();
        File current = new File(path);
        File saved = new File(path + ".tmp");
        saved.delete();
        if (current.exists() && !current.renameTo(saved)) {
            database.open2(path);
            throw new IOException("Cannot move " + path);
        }
        new File(path + "-wal").delete();
        new File(path + "-shm").delete();
        File wal = new File(source.getPath() + "-wal");
        boolean copied = FileUtils.copyFile(source, current) && (!wal.isFile() || FileUtils.copyFile(wal, new File(path + "-wal")));
        if (!copied || !database.open2(path)) {
            database.close();
            current.delete();
            new File(path + "-wal").delete();
            new File(path + "-shm").delete();
            saved.renameTo(current);
            database.open2(path);
            throw new IOException("Cannot restore " + source);
        }
        saved.delete();
    }

    /**
     * Whether the file starts as an SQLite database does: SQLite deletes a file it cannot read as
     * one and opens an empty database in its place.
     */
    private static boolean isDatabaseFile(File file) throws IOException {
        byte[] header = new byte[16];
        InputStream in = new FileInputStream(file);
        try {
            return in.read(header) == header.length && new String(header, "US-ASCII").equals("SQLite format 3\u0000");
        } finally {
            in.close();
        }
    }

    /**
     * Writes system.zip through a temporary file; the one it replaces becomes system.old.zip.
     */
    private void backupSystem(File target, File old) throws IOException {
        File root = context.getFilesDir().getParentFile();
        File part = new File(target.getPath() + ".part");
        AppDatabase database = AppDatabase.getInstance();
        boolean locked = database.isOpen();
        if (locked)
            database.beginTransaction();
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(part));
            for (String folder : SYSTEM_FOLDERS)
                zipFolder(zip, new File(root, folder), folder);
            zip.close();
            zip = null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
            if (locked)
                database.endTransaction();
        }
        if (target.exists()) {
            old.delete();
            if (!target.renameTo(old))
                target.delete();
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    private void zipFolder(ZipOutputStream zip, File folder, String name) throws IOException {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            String entry = name + "/" + child.getName();
            if (child.isDirectory()) {
                zipFolder(zip, child, entry);
            } else if (child.isFile() && !child.getName().endsWith("-shm")) {
                // The shared-memory index of the write-ahead log is rebuilt on open.
                zip.putNextEntry(new ZipEntry(entry));
                InputStream in = new FileInputStream(child);
                try {
                    pipe(in, zip);
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * The archive is unpacked beside the data first; only when that worked are the app's
     * databases, shared_prefs and files replaced by it. The database is opened again afterwards.
     */
    private void restoreSystem(File source) throws IOException {
        if (!source.isFile())
            throw new IOException("No backup: " + source);
        File root = context.getFilesDir().getParentFile();
        File staging = new File(root, "restore.tmp");
        FileUtils.deleteRecursive(staging);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(source));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || !isSystemEntry(name))
                    continue;
                File file = new File(staging, name);
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    pipe(zip, out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            FileUtils.deleteRecursive(staging);
            throw e;
        } finally {
            zip.close();
        }
        // An archive without the databases (not one of these backups) replaces nothing.
        if (!new File(staging, "databases").isDirectory()) {
            FileUtils.deleteRecursive(staging);
            throw new IOException("No databases in " + source);
        }
        AppDatabase.getInstance().close();
        for (String folder : SYSTEM_FOLDERS) {
            File current = new File(root, folder);
            FileUtils.deleteRecursive(current);
            File restored = new File(staging, folder);
            if (restored.exists() && !restored.renameTo(current))
                throw new IOException("Cannot restore " + current);
        }
        FileUtils.deleteRecursive(staging);
        AppDatabase.getInstance().openDefault(context);
    }

    /**
     * Only plain relative paths under the three folders, so no entry lands outside them.
     */
    private static boolean isSystemEntry(String name) {
        if (name.startsWith("/") || name.contains("\\"))
            return false;
        for (String part : name.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                return false;
        }
        for (String folder : SYSTEM_FOLDERS) {
            if (name.startsWith(folder + "/"))
                return true;
        }
        return false;
    }

    private static void copyFolder(File from, File to) throws IOException {
        for (File file : FileUtils.listFiles(from))
            copy(file, new File(to, file.getName()));
    }

    private static void copy(File from, File to) throws IOException {
        if (!FileUtils.copyFile(from, to))
            throw new IOException("Cannot copy " + from + " to " + to);
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }
}
