/*
 * Runs one data exchange between the device and a remote file server for an Android service,
 * holding a Wi-Fi lock while it works. execute() drives the whole session: it checks the license
 * (or, in b2b mode, the company and its downloaded settings), resets a scratch folder and
 * connects. It then logs in and creates the remote folders, uploads prepared data, may clear the
 * remote inbox, sends a control file, and receives, decompresses and stores files into the
 * database or shared preferences. Every remote path is built from baseDir, esaleVersion,
 * folderName and folderSuffix, so the helpers assume execute has set these and connection first. A
 * single CancellationSignal is checked throughout, and execute's finally releases the lock,
 * deletes the scratch folder and disconnects.
 */
package net.solsalio;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.os.OperationCanceledException;
import android.text.TextUtils;

import app.AppApplication;
import app.BackupManager;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.ProfileConfig;
import content.ReminderSync;

import data.AppDatabase;

import app.ui.ModulesFragment;

import files.CompanyNames;
import files.FileUtils;
import l.ZlwCodec;

import net.HttpClient;

import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Handles the lifecycle of a single data-exchange transfer.
 */
final class ExchangeSession {

    /**
     * Set once in the constructor from permissions.isType(66). It changes many branches: execute
     * skips the license check, the remote inbox is kept, received clients are filtered, and remote
     * data files are not deleted after receiving.
     */
    private boolean b2bMode = false;
    /**
     * Read only at the end of execute, where true is broadcast as Boolean.TRUE and false as null.
     */
    public boolean resultFlag = false;
    /**
     * uploadData clears this at its start and sets it only when it runs to its end. execute uses
     * it to decide whether to clear the remote inbox for action types 3, 4 and 5.
     */
    private boolean dataReady = false;

    private ExchangeService service;
    private ExchangeParams request;
    /**
     * Gives the feature and type checks that decide b2b mode and which received tables may be
     * imported. It also supplies the license info written into the uploaded "ok" file.
     */
    private LicenseManager permissions;
    private AppDatabase database;
    /**
     * Supplies the list of document types kept after an import, and the choice between deleting
     * and flagging documents once they have been sent.
     */
    private ProfileConfig clientStore;
    /**
     * Source of the device id, which is used as the remote folder name, the b2b tax-number filter
     * and the konfig srza value. storeReceivedFiles replaces this instance after importing
     * settings files.
     */
    private AppPreferences settingsStore;
    private BackupManager backupManager;
    /**
     * Formats every remote path from a %s pattern. All paths take the same prefix parts, so
     * changing one pattern without the others splits files across folders.
     */
    private NumberFormatter pathFormatter;

    /**
     * Scratch folder under the cache dir for exported, downloaded and control files. execute
     * empties it before connecting and deletes it in its finally block, so nothing in it outlives
     * one session.
     */
    private File workDir;
    /**
     * Lower-cased device id, or "demo" (or "b2b" in b2b mode) when the id is empty. execute
     * overwrites it with "b2b" in b2b mode after uploading, so receiving uses a different folder
     * than sending.
     */
    private String folderName;
    /**
     * Server path from the client settings, lower-cased and never null ("" when unset). When it is
     * empty, the remote paths start with "/".
     */
    private String baseDir;
    /**
     * Lower-cased client user name, inserted directly after the fixed root-folder prefix of every
     * remote path.
     */
    private String esaleVersion;
    /**
     * Lower-cased client password, appended to folderName with no separator. For example, device
     * "AB12" and suffix "x" give the device folder "ab12x".
     */
    private String folderSuffix;

    /**
     * Assigned in execute only after a connection is open. Every helper except createRemoteDirs
     * and release dereferences it without a null check.
     */
    private RemoteConnection connection;
    /**
     * Null unless Wi-Fi was available and a WifiManager was obtained in the constructor, so every
     * use checks for null.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Created fresh at the start of each execute and set to null in its finally block.
     * throwIfCanceled raises OperationCanceledException, which execute reports separately from
     * other errors.
     */
    private CancellationSignal canceller;
    /**
     * Extension for the toppc and fromppc control files placed in the versioned root folder.
     */
    private String fileType;
    /**
     * Token expected in the first received client's info1 column in b2b mode. A mismatch empties
     * klienci and fails the exchange.
     */
    private String serverToken;
    /**
     * Rows exported from dokumenty during upload preparation. It is reported with totalValue after
     * a successful b2b upload.
     */
    private int docCount;
    private double totalValue;

    /**
     * The default database is opened before anything else, because the constructor and later steps
     * query it through the shared AppDatabase instance.
     */
    public ExchangeSession(ExchangeService service, ExchangeParams params) {
        database = AppDatabase.getInstance();
        database.openDefault(service);

        this.service = service;
        this.request = params;

        permissions = LicenseManager.getInstance();
        clientStore = new ProfileConfig(service);
        settingsStore = new AppPreferences(service);
        pathFormatter = new NumberFormatter();
        backupManager = new BackupManager(service);

        // Fixed cache-relative path, so two sessions running at once would share and delete the
        // same scratch folder.
        workDir = new File(this.service.getCacheDir(), "data");
        fileType = "cmd";
        b2bMode = permissions.isType(66);

        // The lock is a high-performance full Wi-Fi lock tagged with the service's class name. It
        // is only created here; execute acquires it and releases it in finally.
        if (net.NetworkUtil.isWifiAvailable(service)) {
            WifiManager manager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, ExchangeService.class.getSimpleName());
            }
        }
    }

    /**
     * Deletes every file listed in the device's toppc folder after a successful upload. The step
     * is skipped entirely in b2b mode, and a null listing counts as nothing to delete.
     */
    private void clearRemoteInbox() {
        if (b2bMode)
            return;
        // The trailing "/" is added because listed names are joined directly onto this path when
        // deleting.
        String rpath = pathFormatter.format("%s/esale%s/%s%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "toppc") + "/";
        ArrayList<String> files = connection.listFiles(rpath);
        if (files == null)
            return;
        for (String filename : files) {
            connection.delete(rpath + filename);
        }
    }

    /**
     * Replaces each list entry in place with a compressed ".zlw" file and deletes the original, so
     * the caller's list then names only what should be uploaded. Entries already ending in ".zlw",
     * or ending in "jpg" such as "photo.jpg", are left as they are.
     */
    private void compressFiles(ArrayList<File> files) {
        // Cancellation is checked before the null check and again per file, so a cancel stops the
        // loop between files; the codec also receives the signal.
        canceller.throwIfCanceled();
        if (files == null)
            return;
        ZlwCodec compressor = new ZlwCodec();
        File file = null;
        String lpath;
        try {
            int fileCount = files.size();
            for (int i = 0; i < fileCount; i++) {
                canceller.throwIfCanceled();
                file = files.get(i);
                lpath = file.getPath();
                if (lpath.endsWith(".zlw") || lpath.endsWith("jpg"))
                    continue;
                String dst = file.getPath() + ".zlw";
                postProgress(R.string.exchange_event_compress, file.getName());
                compressor.compress(lpath, dst, canceller);
                // The original is deleted and the list slot swapped to the ".zlw" path. Without
                // the swap, uploadData would try to send a file that no longer exists.
                file.delete();
                files.set(i, new File(dst));
            }
        } catch (IOException e) {
            // file still holds the entry that failed, because the IOException can only come from
            // compress after file was assigned. The message names that file.
            String channelName = file.getName();
            throw new ExchangeException("Compression failed for file: " + channelName, service.getString(R.string.exchange_error_compress, channelName), e);
        }
    }

    /**
     * Writes the content as UTF-8 and returns target, or null when opening or writing fails. A
     * null content leaves an empty file. Callers treat null as "could not create", while an error
     * on close is ignored.
     */
    private File writeFile(File target, String content) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            if (content != null) {
                out.write(content.getBytes(encoding.Charsets.UTF_8));
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                }
            }
        }
        return target;
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing '/' or a NUL character. Remote
     * names are joined onto local folders, so a listed name such as "../x" or "a/b" is skipped
     * instead of being used as a path.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Keeps a copy of the files just sent in files/data/<database>, wiping the previous copy
     * first. A list of one file or fewer leaves the previous copy untouched. uploadData with
     * dataType 6 later resends this folder.
     */
    private void storePreviousData(ArrayList<File> files) {
        if (files != null && files.size() > 1) {
            postProgress(R.string.exchange_event_store_previous);
            File backupDir = new File(service.getFilesDir(), "data/" + CompanyNames.safeName(database.getDatabaseName()));
            if (backupDir.exists()) {
                FileUtils.deleteRecursive(backupDir);
            }
            backupDir.mkdirs();
            for (File src : files) {
                FileUtils.copyFile(src, new File(backupDir, src.getName()));
            }
        }
    }

    /**
     * Creates the remote tree from the top down, parents before children; the result of each
     * makeDir is not checked. The device folder is always created, and the subfolders depend on
     * dataType: 0 gets fromppc, toppc and inf; 1 and 2 share one "pic" folder; 3 gets backup; 6
     * gets arc with its two children. Other types get no subfolders.
     */
    private void createRemoteDirs() {
        if (connection == null || !connection.isActive())
            return;
        // With an empty baseDir there is nothing to create at the top level, and the next path
        // starts with "/", for example "/esale3" for user "3".
        if (!TextUtils.isEmpty(baseDir))
            connection.makeDir(baseDir);
        connection.makeDir(pathFormatter.format("%s/esale%s", baseDir, esaleVersion));
        connection.makeDir(pathFormatter.format("%s/esale%s/%s%s", baseDir, esaleVersion, folderName, folderSuffix));
        switch (request.dataType) {
            case 0:
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "fromppc"));
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "toppc"));
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "inf"));
                break;
            case 1:
            case 2:
                // The suffix argument is "", so every device shares the same "pic" folder rather
                // than its own.
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s", baseDir, esaleVersion, "pic", ""));
                break;
            case 3:
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "backup"));
                break;
            case 6:
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "arc"));
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "arc", "fromppc"));
                connection.makeDir(pathFormatter.format("%s/esale%s/%s%s/%s/%s", baseDir, esaleVersion, folderName, folderSuffix, "arc", "toppc"));
                break;
        }
    }

    /**
     * Mirror of compressFiles. It first scans for any ".zlw" entry and returns early if there is
     * none. Otherwise it decompresses each such file next to itself, deletes the archive and swaps
     * the list slot. A null list is allowed, as passed for messages when none were received.
     */
    private void decompressFiles(ArrayList<File> files) {
        canceller.throwIfCanceled();
        if (files == null)
            return;
        boolean hasZlw = false;
        for (File candidate : files) {
            if (candidate.getPath().endsWith(".zlw")) {
                hasZlw = true;
                break;
            }
        }
        if (!hasZlw)
            return;
        ZlwCodec decomp = new ZlwCodec();
        File file = null;
        String lpath;
        try {
            int fileCount = files.size();
            for (int i = 0; i < fileCount; i++) {
                canceller.throwIfCanceled();
                file = files.get(i);
                lpath = file.getPath();
                if (!lpath.endsWith(".zlw"))
                    continue;
                // Drops the four characters of ".zlw", so "klienci.ppc.zlw" becomes "klienci.ppc",
                // the name storeReceivedFiles looks for in workDir.
                String dst = lpath.substring(0, lpath.length() - 4);
                postProgress(R.string.exchange_event_decompress, file.getName());
                decomp.decompress(lpath, dst, canceller);
                file.delete();
                files.set(i, new File(dst));
            }
        } catch (IOException e) {
            String channelName = file.getName();
            throw new ExchangeException("Decompression failed for file: " + channelName, service.getString(R.string.exchange_error_decompress, channelName), e);
        }
    }

    /**
     * Tries up to three times, checking for cancellation before each try. After the third failure,
     * or a failure once cancel is set, the partial local file is deleted. In the cancel case the
     * loop then throws at its next check instead of returning false.
     */
    private boolean downloadWithRetry(String remote, String local) {
        int attempts = 3;
        while (attempts > 0) {
            canceller.throwIfCanceled();
            if (connection.download(remote, local)) {
                return true;
            }
            attempts--;
            if (canceller.isCanceled() || attempts == 0) {
                new File(local).delete();
            }
        }
        return false;
    }

    /**
     * Builds the list of local files to send for the current dataType. It returns null for 6,
     * whose files come from the stored copy instead, and an empty list for types with no case
     * here. Type 0 exports tables and document photos, type 3 copies the database file, and type 4
     * copies preferences and logs.
     */
    private ArrayList<File> prepareUploadFiles() {
        canceller.throwIfCanceled();
        if (request.dataType == 6)
            return null;
        ArrayList<File> files = new ArrayList<>(6);
        switch (request.dataType) {
            case 0:
                // Insertion order sets the export and upload order. docCount and totalValue are
                // taken right after the dokumenty export.
                LinkedHashMap<String, String> tableFiles = new LinkedHashMap<>(6);
                tableFiles.put("klienci.ppc", "klienci");
                tableFiles.put("naglowki.ppc", "dokumenty");
                tableFiles.put("pozycje.ppc", "pozycje");
                tableFiles.put("rozlicz.ppc", "rozliczenia");
                tableFiles.put("zadania.ppc", "zadania");
                tableFiles.put("realizacje.ppc", "plan");
                tableFiles.put("konfig.ppc", "konfig");
                postProgress(R.string.exchange_event_prepare);
                for (String pncName : tableFiles.keySet()) {
                    canceller.throwIfCanceled();
                    File file = new File(workDir, pncName);
                    // A failed export aborts the whole upload with a localized error naming the
                    // .ppc file.
                    if (!database.exportTable(tableFiles.get(pncName), file.getPath(), canceller)) {
                        throw new ExchangeException("Failed to prepare: " + pncName, service.getString(R.string.exchange_error_prepare, pncName));
                    }
                    if (tableFiles.get(pncName) == "dokumenty") {
                        docCount = database.getExportedRows();
                        // SQLite's total() yields 0.0 rather than NULL when there are no rows, so
                        // totalValue is never left unset by an empty table.
                        totalValue = database.queryDouble("SELECT total(brutto) FROM dokumenty_ext");
                    }
                    // An export that produced no file is skipped rather than treated as an error.
                    if (file.exists()) {
                        files.add(file);
                    }
                }
                // Document photos are copied into workDir rather than sent from their folder.
                // After a committed type 0 upload, uploadData deletes and recreates this photo
                // folder.
                File photoDir = new File(service.getApplicationContext().getExternalFilesDir("photos/" + CompanyNames.safeName(database.getDatabaseName()) + "/document"), "");
                if (photoDir.exists()) {
                    ArrayList<File> photoFiles = FileUtils.listFiles(photoDir);
                    if (photoFiles != null && !photoFiles.isEmpty()) {
                        for (File p : photoFiles) {
                            File outFile = new File(workDir, p.getName());
                            if (FileUtils.copyFile(p, outFile)) {
                                files.add(outFile);
                            }
                        }
                    }
                }
                break;
            case 3:
                // getDatabaseName gives the file name for the local copy; getPath2 gives the file
                // actually copied. If either is null, nothing is added and the list stays empty.
                String pncFile = database.getDatabaseName();
                String sdbFile = database.getPath2();
                if (pncFile == null || sdbFile == null)
                    break;
                File pncLocal = new File(workDir, pncFile);
                File sdbFileObj = new File(sdbFile);
                postProgress(R.string.exchange_event_prepare_file, pncFile);
                // The database is closed before copying its file and reopened right after. A
                // failed reopen throws IllegalStateException, which execute handles like any other
                // error.
                database.close();
                if (FileUtils.copyFile(sdbFileObj, pncLocal)) {
                    files.add(pncLocal);
                }
                boolean sdbOpened = database.open2(sdbFile);
                if (!sdbOpened) {
                    throw new IllegalStateException("Unable to reopen database file: " + sdbFile);
                }
                break;
            case 4:
                // Settings files come from shared_prefs next to the files dir, and logs from
                // files/logs. Missing files are skipped, and a failed copy is left out without an
                // error.
                String[] configFiles = new String[]{"preferences.xml", "server_" + CompanyNames.withExtension(database.getDatabaseName(), ".xml")};
                String[] logFiles = new String[]{"work.log", "error.log"};
                File prefsDir = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                File logDir = new File(service.getFilesDir(), "logs");
                for (String fname : configFiles) {
                    File f = new File(prefsDir, fname);
                    if (f.exists()) {
                        postProgress(R.string.exchange_event_prepare_file, fname);
                        File copy = new File(workDir, fname);
                        if (FileUtils.copyFile(f, copy)) {
                            files.add(copy);
                        }
                    }
                }
                for (String fname : logFiles) {
                    File f = new File(logDir, fname);
                    if (f.exists()) {
                        postProgress(R.string.exchange_event_prepare_file, fname);
                        File copy = new File(workDir, fname);
                        if (FileUtils.copyFile(f, copy)) {
                            files.add(copy);
                        }
                    }
                }
                break;
        }
        return files;
    }

    /**
     * Maps each received file name to the table it fills. Insertion order is the import order, and
     * the klienci entry has to precede the tables filtered against klienci in b2b mode.
     * receiveFiles also uses the key set as the list of data files allowed to be downloaded. A new
     * map is built per call.
     */
    private LinkedHashMap<String, String> tableFileMap() {
        LinkedHashMap<String, String> tableFiles = new LinkedHashMap<>(30);
        tableFiles.put("konfig.ppc", "konfig");
        tableFiles.put("klienci.ppc", "klienci");
        tableFiles.put("magazyny.ppc", "magazyny");
        tableFiles.put("towary.ppc", "towary");
        tableFiles.put("rozrach.ppc", "rozrachunki");
        tableFiles.put("zadania.ppc", "zadania");
        tableFiles.put("stany.ppc", "stany");
        tableFiles.put("kaucje.ppc", "kaucje");
        tableFiles.put("historia.ppc", "historia");
        tableFiles.put("mapceny.ppc", "ceny");
        tableFiles.put("cechynaz.ppc", "cechy");
        tableFiles.put("cechywar.ppc", "cechy_wartosci");
        tableFiles.put("rabaty.ppc", "rabaty");
        tableFiles.put("rabaty_g.ppc", "rabaty_gg");
        tableFiles.put("rabaty_t.ppc", "rabaty_gt");
        tableFiles.put("rabaty_k.ppc", "rabaty_gk");
        tableFiles.put("pakiet.ppc", "promocje");
        tableFiles.put("pakiet_p.ppc", "promocje_progi");
        tableFiles.put("pakiet_k.ppc", "promocje_podmioty");
        tableFiles.put("pakiet_t.ppc", "promocje_warunki");
        tableFiles.put("pakiet_e.ppc", "promocje_efekty");
        tableFiles.put("pakiet_g.ppc", "promocje_gratisy");
        tableFiles.put("kody_wiz.ppc", "kody_wizyt");
        tableFiles.put("koncesje.ppc", "zezwolenia");
        tableFiles.put("ogranicz.ppc", "ograniczenia");
        tableFiles.put("barkody.ppc", "barkody");
        tableFiles.put("adresy.ppc", "adresy");
        tableFiles.put("potwier.ppc", "potwierdzenia");
        tableFiles.put("naglowki.ppc", "dokumenty");
        tableFiles.put("pozycje.ppc", "pozycje");
        tableFiles.put("rozlicz.ppc", "rozliczenia");
        tableFiles.put("partie.ppc", "partie");
        tableFiles.put("partie_o.ppc", "partie_o");
        tableFiles.put("uzytkown.ppc", "uzytkownicy");
        return tableFiles;
    }

    /**
     * Applies whatever receiveFiles left in workDir, by dataType. Type 0 imports tables in one
     * transaction, type 3 swaps the database file, and types 4 and 5 replace preference files.
     * Other types store nothing.
     */
    private void storeReceivedFiles() {
        canceller.throwIfCanceled();
        switch (request.dataType) {
            case 0:
                // Everything up to commitTransaction runs in one transaction. endTransaction in
                // finally closes it on every path, including exceptions raised before the commit.
                database.beginTransaction();
                int clientCount;
                boolean tokenMismatch;
                try {
                    // An incremental receive only replaces the stany table; its values are applied
                    // to towary after the table loop.
                    if (request.incremental) {
                        File stanyFile = new File(workDir, "stany.ppc");
                        if (stanyFile.exists()) {
                            database.execute("DELETE FROM stany");
                            postProgress(R.string.exchange_event_store_file, stanyFile.getName());
                            if (!database.importTable("stany", stanyFile.getPath(), canceller)) {
                                throw new ExchangeException("Failed to store: " + stanyFile.getName(), service.getString(R.string.exchange_error_store, stanyFile.getName()));
                            }
                        }
                        // clientCount starts at 1 so the import gate below is open. Only the b2b
                        // klienci step can lower it, and at 0 every later table is emptied instead
                        // of imported.
                        clientCount = 1;
                        tokenMismatch = false;
                    } else {
                        LinkedHashMap<String, String> tableFiles = tableFileMap();
                        clientCount = 1;
                        tokenMismatch = false;
                        // Filled when konfig is processed. Because konfig is first in the map, it
                        // holds the value from before the import, and b2b mode writes it back into
                        // the imported konfig.
                        int rowCount = 0;
                        for (String pncName : tableFiles.keySet()) {
                            canceller.throwIfCanceled();
                            File file = new File(workDir, pncName);
                            // A table with no received file keeps its current rows untouched.
                            if (!file.exists())
                                continue;
                            String tableName = tableFiles.get(pncName);
                            // stany is never imported during a full receive; only the incremental
                            // branch handles it.
                            if ("stany".equalsIgnoreCase(tableName))
                                continue;
                            // Each table except konfig is cleared before the permission gates run.
                            // A table skipped by a gate therefore ends up empty rather than
                            // keeping old rows.
                            if (!"konfig".equalsIgnoreCase(tableName)) {
                                database.execute("DELETE FROM " + tableName);
                            } else {
                                // konfig is not cleared. Its import is skipped entirely when
                                // hasUnflaggedDocuments("main") reports pending documents.
                                rowCount = database.queryInt("SELECT nrza FROM konfig LIMIT 1");
                                boolean hasPending = database.hasUnflaggedDocuments("main");
                                if (hasPending)
                                    continue;
                            }
                            postProgress(R.string.exchange_event_store_file, pncName);
                            // The gates below skip individual tables unless a feature bit or
                            // license state allows them. The numbers are passed unchanged to
                            // LicenseManager.
                            if (clientCount > 0) {
                                if ("historia".equalsIgnoreCase(tableName) && !permissions.hasFeature(512))
                                    continue;
                                if ("rozrachunki".equalsIgnoreCase(tableName) && !permissions.hasFeature(1024))
                                    continue;
                                if ("barkody".equalsIgnoreCase(tableName) && !permissions.hasFeature(2097152))
                                    continue;
                                if ("magazyny".equalsIgnoreCase(tableName) && !permissions.hasFeature(4))
                                    continue;
                                if ("potwierdzenia".equalsIgnoreCase(tableName) && !permissions.hasFeature(16384))
                                    continue;
                                if ("rozliczenia".equalsIgnoreCase(tableName) && !permissions.hasFeature(1024))
                                    continue;
                                if (("dokumenty".equalsIgnoreCase(tableName) || "pozycje".equalsIgnoreCase(tableName)) && !LicenseManager.isVerified())
                                    continue;
                                if ("rozliczenia".equalsIgnoreCase(tableName) && (!LicenseManager.isVerified() || !permissions.hasFeature(1024)))
                                    continue;
                                if (("partie".equalsIgnoreCase(tableName) || "partie_o".equalsIgnoreCase(tableName)) && !LicenseManager.isActiveFor(2410))
                                    continue;
                                if ("uzytkownicy".equalsIgnoreCase(tableName) && !LicenseManager.isActiveFor(2412))
                                    continue;
                                // A failed import throws out of the try, so the transaction ends
                                // without the commit.
                                if (!database.importTable(tableName, file.getPath(), canceller)) {
                                    throw new ExchangeException("Failed to store: " + pncName, service.getString(R.string.exchange_error_store, pncName));
                                }
                            }
                            // b2b-only post-processing runs on each table right after its import.
                            // The later tables rely on klienci having already been reduced.
                            if (b2bMode) {
                                if (clientCount == 0) {
                                    database.execute("DELETE FROM " + tableName);
                                    continue;
                                }
                                if ("konfig".equalsIgnoreCase(tableName)) {
                                    // Sets the numbering template, restores the pre-import nrza
                                    // value and stores the device id in srza.
                                    database.execute("UPDATE konfig SET szablon='%N/%r/%S', nrza=?, szza=NULL, srza=?", rowCount, settingsStore.getDevice());
                                }
                                if ("klienci".equalsIgnoreCase(tableName)) {
                                    // Keeps only clients whose tax number, with '-' removed and
                                    // trimmed, equals the device id. For example, nip "123-456"
                                    // matches device "123456". If several remain, only the lowest
                                    // id is kept.
                                    database.execute("DELETE FROM klienci WHERE (nip Is Null) OR (Trim(Replace(nip,'-',''))!=?)", settingsStore.getDevice());
                                    clientCount = database.queryInt("SELECT count(*) FROM klienci");
                                    if (clientCount > 1) {
                                        database.execute("DELETE FROM klienci WHERE id NOT IN (SELECT id FROM klienci ORDER BY id LIMIT 1)");
                                        clientCount = database.queryInt("SELECT count(*) FROM klienci");
                                    }
                                    if (clientCount > 0) {
                                        // A null info1 is compared as "", so it matches only an
                                        // empty server token. A mismatch empties klienci and sets
                                        // tokenMismatch, which throws after the transaction is
                                        // committed.
                                        String dbToken = database.queryString("SELECT info1 FROM klienci LIMIT 1");
                                        if (dbToken == null) {
                                            dbToken = "";
                                        }
                                        if (!dbToken.equals(serverToken)) {
                                            database.execute("DELETE FROM klienci");
                                            database.execute("DELETE FROM klienci");
                                            clientCount = 0;
                                            tokenMismatch = true;
                                        }
                                    }
                                }
                                // Clears price, margin, discount and stock columns from every
                                // imported product.
                                if ("towary".equalsIgnoreCase(tableName)) {
                                    database.execute("UPDATE towary SET cenaz=NULL,cenam=NULL,marzamin=NULL,rabatmax=NULL,stanpomocniczy=NULL,stanogolny=NULL");
                                }
                                // This and the following steps drop rows whose client id, idr or
                                // group is not in the reduced klienci table. The rabaty tables
                                // keep rows with a NULL client key.
                                if ("historia".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM historia WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("rozrachunki".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM rozrachunki WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("adresy".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM adresy WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("zadania".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM zadania WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("kaucje".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM kaucje WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("ograniczenia".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM ograniczenia WHERE idoklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("rabaty".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM rabaty WHERE (idrklienta IS NOT NULL) AND (idrklienta NOT IN (SELECT idr FROM klienci))");
                                }
                                if ("rabaty_gt".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM rabaty_gt WHERE (idrklienta IS NOT NULL) AND (idrklienta NOT IN (SELECT idr FROM klienci))");
                                }
                                if ("rabaty_gg".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM rabaty_gg WHERE (gruparklienta IS NOT NULL) AND (gruparklienta NOT IN (SELECT grupar FROM klienci))");
                                }
                                if ("rabaty_gk".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM rabaty_gk WHERE (gruparklienta IS NOT NULL) AND (gruparklienta NOT IN (SELECT grupar FROM klienci))");
                                }
                                if ("potwierdzenia".equalsIgnoreCase(tableName)) {
                                    database.execute("DELETE FROM potwierdzenia WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("dokumenty".equalsIgnoreCase(tableName)) {
                                    // Only documents with negative status survive the import in
                                    // b2b mode.
                                    database.execute("DELETE FROM dokumenty WHERE status >=0");
                                }
                            } else if ("dokumenty".equalsIgnoreCase(tableName) && database.queryInt("SELECT count(*) FROM dokumenty") > 0) {
                                if (clientStore.getDocumentTypes().size() > 0) {
                                    // Turns the type list's text form into a SQL list and always
                                    // adds WER. For example, "[FV, PA]" becomes "[FV,PA]", then
                                    // ("FV,PA], then ("FV","PA], and finally ("FV","PA","WER").
                                    String typeList = clientStore.getDocumentTypes().toString().replace(" ", "").replace("[", "(\"").replace(",", "\",\"")
                                            .replace("]", "\",\"WER\")");
                                    database.execute("DELETE FROM dokumenty WHERE typ not in " + typeList);
                                }
                                if (!LicenseManager.isVerified()) {
                                    database.execute("DELETE FROM dokumenty WHERE status >=0");
                                }
                                if (!permissions.hasFeature(4096)) {
                                    database.execute("DELETE FROM dokumenty WHERE status <0");
                                }
                            }
                        }
                    }

                    postProgress(R.string.exchange_event_update);

                    File stanyFile = new File(workDir, "stany.ppc");
                    // Applies incremental stock. A true stany.stan sets the quantity, otherwise
                    // ilosc is added; products without a stany row keep their stock through
                    // ifnull. For example, stan 10 with (stan 0, ilosc 3) gives 13, and with (stan
                    // 1, ilosc 3) gives 3.
                    if (request.incremental && stanyFile.exists()) {
                        database.execute("UPDATE towary SET stan = ifnull((SELECT (CASE WHEN stany.stan THEN stany.ilosc ELSE towary.stan + stany.ilosc END) FROM stany WHERE stany.idtowaru = towary.id), stan)");
                        database.execute("DELETE FROM stany");
                    }

                    // After a full import, plan rows whose task is gone, or that ended before
                    // today's local midnight, are removed before tasks are rescheduled.
                    if (!request.incremental) {
                        database.execute("DELETE FROM plan WHERE idzadania NOT IN (SELECT id FROM zadania)");
                        database.execute("DELETE FROM plan WHERE datazakonczenia IS NOT NULL AND datazakonczenia < strftime('%Y-%m-%d 00:00:00', 'now', 'localtime')");
                        database.scheduleAllTasks();
                        // lock_type is reset to 0 and last_received stamped only when a client
                        // remained. Outside b2b mode clientCount is still 1, so this always
                        // happens there.
                        if (clientCount > 0) {
                            database.execute("REPLACE INTO admin VALUES (?, 0)", "lock_type");
                            database.execute("REPLACE INTO admin VALUES (?, CURRENT_TIMESTAMP)", "last_received");
                        }
                    }

                    // A cancel arriving here throws before commitTransaction, so the whole import
                    // goes through endTransaction without a commit.
                    canceller.throwIfCanceled();
                    database.commitTransaction();
                } finally {
                    database.endTransaction();
                }

                // Reminder refresh and listener notification run after the transaction and only
                // for a full import.
                if (!request.incremental) {
                    ReminderSync.updateReminders(service, database, null);
                    database.notifyListeners();
                }

                // These b2b checks run after the commit, so the emptied tables stay in place.
                // lock_type 1 is written outside the transaction, and a token mismatch is reported
                // ahead of a missing client.
                if (b2bMode) {
                    if (clientCount == 0) {
                        database.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", 1);
                    }
                    if (tokenMismatch) {
                        throw new ExchangeException("Failed to store: ", service.getString(R.string.exchange_error_b2b_password));
                    }
                    if (clientCount == 0) {
                        throw new ExchangeException("Failed to store: ", service.getString(R.string.exchange_error_b2b_tin));
                    }
                }
                break;
            case 3:
                // Restores a received database file. Any missing name, local file or path ends the
                // case without touching the open database. The file was downloaded as <name>.zlw
                // and has been decompressed to <name> by this point.
                String pncFile = database.getDatabaseName();
                if (pncFile == null)
                    break;
                File pncLocal = new File(workDir, pncFile);
                if (!pncLocal.exists())
                    break;
                String sdbFile = database.getPath2();
                if (sdbFile == null)
                    break;
                postProgress(R.string.exchange_event_store_file, pncLocal.getName());
                database.close();
                File oldDb = new File(sdbFile);
                File backupDb = new File(sdbFile + ".tmp");
                // The current file is renamed to "<path>.tmp" so it can be restored. If the rename
                // fails, the original is reopened and the exchange fails.
                if (!oldDb.renameTo(backupDb)) {
                    database.open2(sdbFile);
                    throw new ExchangeException("Failed to rename database file: " + pncLocal.getName(), service.getString(R.string.exchange_error_store, pncLocal.getName()));
                }
                // If copying or opening the received file fails, the partial file is deleted, the
                // .tmp backup is moved back and reopened, and then the exchange fails.
                if (!FileUtils.copyFile(pncLocal, oldDb) || !database.open2(sdbFile)) {
                    oldDb.delete();
                    backupDb.renameTo(oldDb);
                    database.open2(sdbFile);
                    throw new ExchangeException("Failed to open database file: " + pncLocal.getName(), service.getString(R.string.exchange_error_store, pncLocal.getName()));
                }
                // The backup is deleted only after the new file opened, followed by task and
                // reminder refresh against the restored data.
                backupDb.delete();
                database.scheduleAllTasks();
                ReminderSync.updateReminders(service, database, null);
                break;
            case 4:
                String[] prefsFiles = new String[]{"profile.xml", "preferences.xml", "server_" + CompanyNames.withExtension(database.getDatabaseName(), ".xml")};
                // The device and database ids are read before copying, because the received
                // preferences.xml replaces the file they come from.
                String oldDevice = settingsStore.getDevice();
                String oldDatabase = settingsStore.getDatabase();
                File prefsDir = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                for (String fname : prefsFiles) {
                    File src = new File(workDir, fname);
                    if (!src.exists())
                        continue;
                    postProgress(R.string.exchange_event_store_file, fname);
                    File dst = new File(prefsDir, fname);
                    FileUtils.copyFile(src, dst);
                    // The copy takes the remote modification time that receiveFiles set on the
                    // downloaded file. A received profile.xml is also copied over
                    // profile_<database>.xml.
                    dst.setLastModified(src.lastModified());
                    if (fname.equalsIgnoreCase("profile.xml")) {
                        FileUtils.copyFileOverwrite(dst, new File(prefsDir, "profile_" + CompanyNames.withExtension(AppDatabase.getInstance().getDatabaseName(), ".xml")), true);
                    }
                }
                // The store reads the received file, so the ids below are written over it, not the stale values.
                settingsStore = new AppPreferences(service);
                settingsStore.setDevice(oldDevice);
                settingsStore.setDatabase(oldDatabase);
                // Any exception from refreshing the menu is swallowed, so a completed settings
                // import is not turned into a failure.
                try {
                    ModulesFragment.getInstance().updateMenuVisibility();
                } catch (Exception e) {
                }
                break;
            // Same profile handling as type 4 but for profile.xml alone, always followed by the
            // profile_<database>.xml copy.
            case 5:
                String[] profileFiles = new String[]{"profile.xml"};
                File prefsDirVar = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                for (String fname : profileFiles) {
                    File src = new File(workDir, fname);
                    if (!src.exists())
                        continue;
                    postProgress(R.string.exchange_event_store_file, fname);
                    File dst = new File(prefsDirVar, fname);
                    FileUtils.copyFile(src, dst);
                    dst.setLastModified(src.lastModified());
                    FileUtils.copyFileOverwrite(dst, new File(prefsDirVar, "profile_" + CompanyNames.withExtension(AppDatabase.getInstance().getDatabaseName(), ".xml")), true);
                }
                try {
                    ModulesFragment.getInstance().updateMenuVisibility();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Copies downloaded message files into files/messages/<database>. A failed copy is only
     * logged, so one bad message does not fail the exchange.
     */
    private void storeMessages(ArrayList<File> files) {
        canceller.throwIfCanceled();
        if (files == null || files.isEmpty())
            return;
        File inboxDir = new File(service.getFilesDir(), "messages/" + CompanyNames.safeName(database.getDatabaseName()));
        inboxDir.mkdirs();
        for (File msg : files) {
            canceller.throwIfCanceled();
            String filename = msg.getName();
            postProgress(R.string.exchange_event_store_file, filename);
            if (!FileUtils.copyFile(msg, new File(inboxDir, filename))) {
                FileLogger.logError(new ExchangeException("Failed to store message: " + filename, service.getString(R.string.exchange_error_store, filename)));
            }
        }
    }

    /**
     * Progress updates are broadcast with state 1 and a string formatted from the resource and
     * args.
     */
    private void postProgress(int resId, Object... args) {
        service.broadcastState(1, service.getString(resId, args));
    }

    /**
     * Uploads a control file into the versioned root folder. It runs only for action types 2 and 4
     * unless force is set, which receiveFiles uses when no "ok" file is waiting. The name follows
     * toppc.<folder><suffix>.cmd; for example, folder "ab12" and suffix "x" give
     * "toppc.ab12x.cmd".
     */
    private void sendControlFile(boolean force) {
        if (!force && request.actionType != 2 && request.actionType != 4)
            return;
        canceller.throwIfCanceled();
        if (request.actionType == 2) {
            postProgress(R.string.exchange_event_prepare);
        }
        String content;
        String remotePath;
        switch (request.dataType) {
            case 0:
                remotePath = pathFormatter.format("%s/esale%s/toppc.%s%s.%s", baseDir, esaleVersion, folderName, folderSuffix, fileType);
                // Content is the trace line, CRLF, then the class name. An incremental request
                // replaces all of it with "#inc#" and CRLF, and action type 5 later replaces it
                // with "#ver#".
                content = request.trace != null ? request.trace : "";
                content += "\r\n";
                if (request.className != null) {
                    content += request.className;
                }
                if (request.incremental) {
                    content = "#inc#\r\n";
                }
                break;
            case 1:
            case 2:
                remotePath = pathFormatter.format("%s/esale%s/toppc.%s%s.%s", baseDir, esaleVersion, "pic", "", fileType);
                content = "#pic#\r\n";
                if (request.dataType == 2) {
                    content += "#all#";
                }
                break;
            // Only data types 0, 1 and 2 have a control file. Any other type throws, and execute
            // reports that as an error.
            default:
                throw new UnsupportedOperationException("Invalid data type: " + request.dataType);
        }
        if (request.actionType == 5) {
            content = "#ver#\r\n";
        }
        String localName = CompanyNames.fileName(remotePath);
        // The old remote control file is removed before the new one is written and uploaded.
        // uploadWithRetry also deletes the remote copy after its final failed attempt.
        connection.delete(remotePath);
        File ctrlFile = writeFile(new File(workDir, localName), content);
        if (ctrlFile == null) {
            throw new ExchangeException("Failed to create file: " + localName, service.getString(R.string.exchange_error_create_file, localName));
        }
        if (request.actionType == 2) {
            postProgress(R.string.exchange_event_send, localName);
        }
        if (!uploadWithRetry(ctrlFile.getPath(), remotePath)) {
            throw new ExchangeException("Failed to upload file: " + localName, service.getString(R.string.exchange_error_send, localName, connection.getLastReply()));
        }
    }

    /**
     * First syncs profile.xml from the server, then downloads data for action types -1, 1, 3 and
     * 5. After that it closes the connection, decompresses and stores what arrived. For other
     * action types it returns after the profile step and leaves the connection to execute's
     * finally block.
     */
    private void receiveFiles() {
        try {
            // The device folder is checked before the shared folder, and only the first one that
            // exists is used.
            String[][] profilePaths = new String[][]{
                    {pathFormatter.format("%s/esale%s/%s%s/", baseDir, esaleVersion, folderName, folderSuffix), "profile.xml"},
                    {pathFormatter.format("%s/esale%s/", baseDir, esaleVersion), "profile.xml"}
            };
            boolean needRefresh = false;
            for (String[] paths : profilePaths) {
                if (!connection.exists(paths[0] + paths[1]))
                    continue;
                File profileFile = new File(new File(service.getApplicationContext().getFilesDir().getParentFile(), "shared_prefs"), paths[1]);
                long remoteModified;
                long remoteSize;
                // For type 4 the local time is used as the "remote" time and 0 as the size, so a
                // download happens only when the local file has a non-zero length. A missing local
                // file has time 0 and length 0, so nothing is fetched here; the type 4 branch
                // below downloads it instead.
                if (request.dataType == 4) {
                    remoteModified = profileFile.lastModified();
                    remoteSize = 0;
                } else {
                    remoteModified = connection.lastModified(paths[0] + paths[1]);
                    remoteSize = connection.size(paths[0] + paths[1]);
                }
                // Otherwise the file is downloaded when the remote copy is newer or its size
                // differs, for example remote 2048 bytes against a local 1990.
                if (remoteModified > profileFile.lastModified() || remoteSize != profileFile.length()) {
                    postProgress(R.string.exchange_event_receive_file, paths[1]);
                    if (downloadWithRetry(paths[0] + paths[1], profileFile.getPath())) {
                        // Stamping the remote time onto the local file keeps the next comparison
                        // equal, so an unchanged profile is not fetched again.
                        profileFile.setLastModified(remoteModified);
                        File fileCopy = new File(new File(service.getApplicationContext().getFilesDir().getParentFile(), "shared_prefs"), "profile_" + CompanyNames.withExtension(AppDatabase.getInstance().getDatabaseName(), ".xml"));
                        FileUtils.copyFileOverwrite(profileFile, fileCopy, true);
                        needRefresh = true;
                    }
                }
                // Only the first profile present on the server is considered.
                break;
            }
            if (needRefresh) {
                ModulesFragment.getInstance().updateMenuVisibility();
            }
        } catch (Exception e) {
        }

        switch (request.actionType) {
            case -1:
            case 1:
            case 3:
            case 5:
                break;
            default:
                return;
        }

        canceller.throwIfCanceled();
        ArrayList<File> receivedFiles = new ArrayList<>(21);
        ArrayList<File> messageFiles = null;
        switch (request.dataType) {
            case 0:
                String rpath = pathFormatter.format("%s/esale%s/%s%s/%s/", baseDir, esaleVersion, folderName, folderSuffix, "toppc");
                String okPath = rpath + "ok";
                postProgress(R.string.exchange_event_waiting);
                // When no "ok" is waiting, a control file is forced and the method polls every 3
                // seconds until "ok" appears. Only cancellation ends the wait.
                if (!connection.exists(okPath)) {
                    sendControlFile(true);
                    do {
                        canceller.throwIfCanceled();
                        SystemClock.sleep(3000L);
                    } while (!connection.exists(okPath));
                }
                // In b2b mode the remote files are kept, and a local marker carries the time of
                // the last "ok" that was processed. If that time is not older than the remote "ok"
                // and clients exist, the method returns before downloading, decompressing or
                // storing anything.
                if (b2bMode) {
                    File dummyFile = new File(service.getFilesDir(), "data/" + CompanyNames.safeName(database.getDatabaseName()) + "/ok");
                    long dummyTs = dummyFile.lastModified();
                    long remoteTs = connection.lastModified(okPath);
                    if (dummyTs >= remoteTs && database.queryInt("SELECT count(*) FROM klienci") > 0) {
                        return;
                    }
                }
                postProgress(R.string.exchange_event_receive);
                // A null listing means the server could not list files; an empty listing means no
                // package. Both fail the exchange.
                ArrayList<RemoteFile> dataFiles = connection.listRemote(rpath, "*.ppc.zlw");
                if (dataFiles == null) {
                    throw new ExchangeException("Failed to list files", service.getString(R.string.exchange_error_listing, connection.getLastReply()));
                }
                if (dataFiles.isEmpty()) {
                    throw new ExchangeException("No data on remote server", service.getString(R.string.exchange_error_no_data));
                }
                Set<String> validFiles;
                if (request.incremental) {
                    validFiles = new HashSet<>(1);
                    validFiles.add("stany.ppc");
                } else {
                    validFiles = tableFileMap().keySet();
                }

                ArrayList<RemoteFile> filtered = new ArrayList<>(validFiles.size());
                for (RemoteFile info : dataFiles) {
                    // Names are compared after removing ".zlw" and lower-casing, so
                    // "Klienci.ppc.zlw" matches "klienci.ppc". The remote name is kept for the
                    // download.
                    if (validFiles.contains(info.getName().replace(".zlw", "").toLowerCase(Locale.getDefault()))) {
                        filtered.add(info);
                    }
                }
                // When no listed file is wanted, the listed data files and "ok" are deleted before
                // failing, so the next exchange waits for a new package.
                if (filtered.isEmpty()) {
                    // Cleanup remote files if nothing matched.
                    for (RemoteFile remote : dataFiles) {
                        connection.delete(remote.getPath());
                    }
                    connection.delete(rpath + "ok");
                    throw new ExchangeException("No valid files on remote server", service.getString(R.string.exchange_error_no_data));
                }
                for (RemoteFile remote : filtered) {
                    // The local name is lower-cased and keeps ".zlw", which is what
                    // decompressFiles looks for.
                    String fname = remote.getName().toLowerCase(Locale.getDefault());
                    File localFile = new File(workDir, fname);
                    postProgress(R.string.exchange_event_receive_file, fname);
                    if (!downloadWithRetry(remote.getPath(), localFile.getPath())) {
                        throw new ExchangeException("Failed to receive file: " + fname, service.getString(R.string.exchange_error_receive, fname, connection.getLastReply()));
                    }
                    receivedFiles.add(localFile);
                }
                // "ok" is checked again after downloading. If it is gone, the exchange fails
                // instead of importing the files.
                if (!connection.exists(okPath)) {
                    throw new ExchangeException("No OK file on remote server", service.getString(R.string.exchange_error_no_data));
                }
                postProgress(R.string.exchange_event_receive_messages);
                String infPath = pathFormatter.format("%s/esale%s/%s%s/%s/", baseDir, esaleVersion, folderName, folderSuffix, "inf");
                // Messages from the inf folder are skipped when their name fails isPlainFileName,
                // or when a stored copy of the same length exists. A failed download is logged,
                // not thrown.
                ArrayList<RemoteFile> infFiles = connection.listRemote(infPath, "*.*");
                if (infFiles != null && !infFiles.isEmpty()) {
                    File messagesDir = new File(service.getFilesDir(), "messages/" + CompanyNames.safeName(database.getDatabaseName()));
                    messagesDir.mkdirs();
                    messageFiles = new ArrayList<>(infFiles.size());
                    for (RemoteFile infoFile : infFiles) {
                        String fname = infoFile.getName();
                        if (!isPlainFileName(fname)) {
                            continue;
                        }
                        File existing = new File(messagesDir, fname);
                        if (existing.exists() && existing.length() == infoFile.length()) {
                            continue;
                        }
                        File msgFile = new File(workDir, fname);
                        postProgress(R.string.exchange_event_receive_file, fname);
                        if (downloadWithRetry(infoFile.getPath(), msgFile.getPath())) {
                            messageFiles.add(msgFile);
                        } else {
                            FileLogger.logError(new ExchangeException("Failed to receive file: " + fname, service.getString(R.string.exchange_error_receive, fname, connection.getLastReply()), connection.getLastError()));
                        }
                    }
                }
                // b2b mode records the remote "ok" time on the local marker and leaves the server
                // files in place. Otherwise every listed data file, including ones that were not
                // wanted, plus the messages and "ok" are deleted.
                if (b2bMode) {
                    File dummyDir = new File(service.getFilesDir(), "data/" + CompanyNames.safeName(database.getDatabaseName()));
                    if (!dummyDir.exists()) {
                        dummyDir.mkdirs();
                    }
                    File dummyFile = new File(service.getFilesDir(), "data/" + CompanyNames.safeName(database.getDatabaseName()) + "/ok");
                    writeFile(dummyFile, "\r\n");
                    dummyFile.setLastModified(connection.lastModified(okPath));
                } else {
                    for (RemoteFile remote : dataFiles) {
                        connection.delete(remote.getPath());
                    }
                    if (infFiles != null) {
                        for (RemoteFile remote : infFiles) {
                            connection.delete(remote.getPath());
                        }
                    }
                    connection.delete(rpath + "ok");
                }
                break;
            // Looks only for <database>.zlw in the backup folder; if it is absent, the case ends
            // with nothing to store.
            case 3:
                String backupPath = pathFormatter.format("%s/esale%s/%s%s/%s/", baseDir, esaleVersion, folderName, folderSuffix, "backup");
                String[] backupFiles = new String[]{database.getDatabaseName() + ".zlw"};
                for (String fname : backupFiles) {
                    if (!connection.exists(backupPath + fname))
                        continue;
                    File localFile = new File(workDir, fname);
                    postProgress(R.string.exchange_event_receive_file, fname);
                    if (!downloadWithRetry(backupPath + fname, localFile.getPath())) {
                        throw new ExchangeException("Failed to receive file: " + fname, service.getString(R.string.exchange_error_receive, fname, connection.getLastReply()), connection.getLastError());
                    }
                    receivedFiles.add(localFile);
                }
                break;
            case 4:
                pathFormatter.format("%s/esale%s/%s%s/", baseDir, esaleVersion, folderName, folderSuffix);
                String[][] settingsPaths = new String[][]{
                        {pathFormatter.format("%s/esale%s/%s%s/", baseDir, esaleVersion, folderName, folderSuffix), "server_" + CompanyNames.withExtension(database.getDatabaseName(), ".xml")},
                        {pathFormatter.format("%s/esale%s/%s%s/", baseDir, esaleVersion, folderName, folderSuffix), "preferences.xml"},
                        {pathFormatter.format("%s/esale%s/%s%s/", baseDir, esaleVersion, folderName, folderSuffix), "profile.xml"},
                        {pathFormatter.format("%s/esale%s/", baseDir, esaleVersion), "profile.xml"}
                };
                // Files are tried in order. The loop stops at the first profile.xml found, so the
                // shared one is only reached when the device folder has none.
                for (String[] paths : settingsPaths) {
                    String dir = paths[0];
                    String fname = paths[1];
                    if (connection.exists(dir + fname)) {
                        long remoteModified = connection.lastModified(dir + fname);
                        postProgress(R.string.exchange_event_receive_file, fname);
                        File localFile = new File(workDir, fname);
                        if (!downloadWithRetry(dir + fname, localFile.getPath())) {
                            throw new ExchangeException("Failed to receive file: " + fname, service.getString(R.string.exchange_error_receive, fname, connection.getLastReply()), connection.getLastError());
                        }
                        // The remote time is kept on the local copy so storeReceivedFiles can
                        // carry it onto the file in shared_prefs.
                        localFile.setLastModified(remoteModified);
                        receivedFiles.add(localFile);
                        // The company-specific profile takes precedence over the shared one.
                        if (paths[1].equalsIgnoreCase("profile.xml")) {
                            break;
                        }
                    }
                }
                break;
            case 1:
            case 2:
                // Photos go to the external "photos/<database>/merchandise" folder, which must be
                // mounted.
                File photoDir = service.getExternalFilesDir("photos/" + CompanyNames.safeName(database.getDatabaseName()) + "/merchandise");
                if (photoDir == null || !"mounted".equals(EnvironmentCompat.getStorageState(photoDir))) {
                    throw new ExchangeException("No external storage", service.getString(R.string.exchange_error_no_ext_storage));
                }
                String puripath = pathFormatter.format("%s/esale%s/%s%s", baseDir, esaleVersion, "pic", "/");
                // Without an "ok" in the pic folder there is nothing to fetch. The break still
                // leads to disconnecting and storing below.
                if (!connection.exists(puripath + "ok")) {
                    postProgress(R.string.exchange_event_no_new_photos);
                    break;
                }
                postProgress(R.string.exchange_event_receive_photos);
                ArrayList<RemoteFile> photoFiles = connection.listRemote(puripath, "*.jpg");
                if (photoFiles == null) {
                    throw new ExchangeException("Failed to list files", service.getString(R.string.exchange_error_listing, connection.getLastReply()), connection.getLastError());
                }
                String[] localPhotos = photoDir.list();
                int totalPhotos;
                // Type 1 syncs photos: it downloads only photos that are new or of a different
                // length, then deletes local photos not on the server. With 5 listed photos, 2 of
                // them unchanged, the total shrinks as unchanged ones are found, ending at 3.
                // Downloads are numbered 1 to 3.
                if (request.dataType == 1) {
                    ArrayList<String> remoteList = new ArrayList<>(photoFiles.size());
                    totalPhotos = photoFiles.size();
                    int index = 0;
                    for (Iterator<RemoteFile> iterator = photoFiles.iterator(); iterator.hasNext(); ) {
                        RemoteFile info = iterator.next();
                        String fname = info.getName();
                        if (!isPlainFileName(fname)) {
                            iterator.remove();
                            --totalPhotos;
                            continue;
                        }
                        File localFile = new File(photoDir, fname);
                        long remoteSize = info.length();
                        remoteList.add(fname);
                        // A negative length means the listing carried no size, so the server is
                        // asked for it directly.
                        if (remoteSize < 0) {
                            remoteSize = connection.size(info.getPath());
                        }
                        if (localFile.exists() && localFile.length() == remoteSize) {
                            postProgress(R.string.exchange_event_receive_file_count, fname, index, --totalPhotos);
                            iterator.remove();
                            continue;
                        }
                        postProgress(R.string.exchange_event_receive_file_count, fname, ++index, totalPhotos);
                        if (!downloadWithRetry(info.getPath(), localFile.getPath())) {
                            throw new ExchangeException("Failed to receive file: " + fname, service.getString(R.string.exchange_error_receive, fname, connection.getLastReply()), connection.getLastError());
                        }
                    }
                    // remoteList holds every listed name that passed isPlainFileName. Any local
                    // file not in it, compared case-sensitively, is deleted.
                    if (localPhotos != null) {
                        for (String localName : localPhotos) {
                            if (!remoteList.contains(localName)) {
                                new File(photoDir, localName).delete();
                            }
                        }
                    }
                } else {
                    totalPhotos = photoFiles.size();
                    if (localPhotos != null) {
                        for (String localName : localPhotos) {
                            new File(photoDir, localName).delete();
                        }
                    }
                    int index = 0;
                    for (RemoteFile info : photoFiles) {
                        String fname = info.getName();
                        if (!isPlainFileName(fname)) {
                            continue;
                        }
                        File localFile = new File(photoDir, fname);
                        postProgress(R.string.exchange_event_receive_file_count, fname, ++index, totalPhotos);
                        if (!downloadWithRetry(info.getPath(), localFile.getPath())) {
                            throw new ExchangeException("Failed to receive file: " + fname, service.getString(R.string.exchange_error_receive, fname, connection.getLastReply()), connection.getLastError());
                        }
                        long remoteTime = info.getLastModified();
                        if (remoteTime > 0) {
                            localFile.setLastModified(remoteTime);
                        }
                    }
                }
                // Reported when nothing was listed, or for type 1 when every photo was unchanged.
                if (totalPhotos == 0) {
                    postProgress(R.string.exchange_event_no_new_photos);
                }
                break;
            default:
                break;
        }

        // The server session is closed before local decompression and import; execute's finally
        // calls quit and disconnect again.
        connection.quit();
        connection.disconnect();
        // Decompression must come first, because storeReceivedFiles looks for the plain .ppc and
        // database names in workDir.
        decompressFiles(receivedFiles);
        decompressFiles(messageFiles);
        storeReceivedFiles();
        storeMessages(messageFiles);
    }

    /**
     * Sends data for action types 0, 3, 4 and 5, and for -1 only with dataType 0. Any other case,
     * or any early return below, leaves dataReady false.
     */
    private void uploadData() {
        dataReady = false;
        boolean proceed = false;
        switch (request.actionType) {
            case -1:
                if (request.dataType == 0) {
                    proceed = true;
                }
                break;
            case 0:
            case 3:
            case 4:
            case 5:
                proceed = true;
                break;
            default:
                proceed = false;
        }
        if (!proceed)
            return;

        canceller.throwIfCanceled();
        ArrayList<File> dataFiles = null;
        if (request.dataType != 6) {
            dataFiles = prepareUploadFiles();
            if (dataFiles == null)
                return;
            // A list of exactly one file is not sent except for action type 0, and never in b2b
            // mode.
            if (request.actionType != 0 && dataFiles.size() == 1)
                return;
            if (b2bMode && dataFiles.size() == 1)
                return;
            // Types 4 and 5 are sent uncompressed; everything else gets ".zlw", which matches the
            // <database>.zlw name a backup receive expects.
            switch (request.dataType) {
                case 4:
                case 5:
                    break;
                default:
                    compressFiles(dataFiles);
            }
        }

        String targetDir;
        String packageTs = null;
        // Types 0 and 6 go to a new fromppc/<timestamp> folder. Its 14-digit yyyyMMddHHmmss name
        // is formatted with Locale.US so the digits are ASCII, and the folder must be created.
        // Other types without a folder end the upload here.
        switch (request.dataType) {
            case 3:
                targetDir = pathFormatter.format("%s/esale%s/%s%s/%s/", baseDir, esaleVersion, folderName, folderSuffix, "backup");
                break;
            case 4:
                targetDir = pathFormatter.format("%s/esale%s/%s%s/", baseDir, esaleVersion, folderName, folderSuffix);
                break;
            case 5:
                targetDir = pathFormatter.format("%s/esale%s/", baseDir, esaleVersion);
                break;
            case 0:
            case 6:
                packageTs = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                targetDir = pathFormatter.format("%s/esale%s/%s%s/%s/%s/", baseDir, esaleVersion, folderName, folderSuffix, "fromppc", packageTs);
                if (!connection.makeDir(targetDir)) {
                    throw new ExchangeException("Failed to create directory: " + packageTs, service.getString(R.string.exchange_error_structure, packageTs), connection.getLastError());
                }
                break;
            default:
                return;
        }

        // Type 6 resends the copy kept by storePreviousData.
        if (request.dataType == 6) {
            File docDir = new File(service.getFilesDir(), "data/" + CompanyNames.safeName(database.getDatabaseName()));
            if (docDir.exists()) {
                dataFiles = FileUtils.listFiles(docDir);
            }
        }
        // An empty list for type 6 only reports "no data". dataReady is still set to true at the
        // end.
        if (dataFiles == null || dataFiles.isEmpty()) {
            if (request.dataType == 6) {
                postProgress(R.string.exchange_event_no_data);
            }
        } else {
            for (File dataFile : dataFiles) {
                String fname = dataFile.getName();
                postProgress(R.string.exchange_event_send, fname);
                if (!uploadWithRetry(dataFile.getPath(), targetDir + fname)) {
                    throw new ExchangeException("Failed to upload file: " + fname, service.getString(R.string.exchange_error_send, fname, connection.getLastReply()), connection.getLastError());
                }
            }

            // "ok" is uploaded after all data files, matching how receiveFiles treats "ok" as the
            // sign that a package is complete. It holds "ok", the license info and the fixed
            // string "3.3.6".
            if (request.dataType == 0 || request.dataType == 6) {
                File okFile = writeFile(new File(workDir, "ok"), "ok\r\n" + permissions.getLicenseInfo() + "\r\n3.3.6");
                if (okFile == null) {
                    throw new ExchangeException("Failed to create file: ok", service.getString(R.string.exchange_error_create_file, "ok"));
                }
                postProgress(R.string.exchange_event_send, "ok");
                if (!uploadWithRetry(okFile.getPath(), targetDir + "ok")) {
                    throw new ExchangeException("Failed to upload file: ok", service.getString(R.string.exchange_error_send, "ok", connection.getLastReply()), connection.getLastError());
                }
                okFile.delete();

                // A trigger file fromppc.<folder><suffix>.cmd follows in the versioned root
                // folder. In b2b mode it carries the trace and class name; otherwise it holds a
                // single newline. A failed upload is only logged.
                String trnRemote = pathFormatter.format("%s/esale%s/fromppc.%s%s.%s", baseDir, esaleVersion, folderName, folderSuffix, fileType);
                String content = "\n";
                if (b2bMode) {
                    content = request.trace == null ? "" : request.trace;
                    content += "\r\n";
                    if (request.className != null) {
                        content += request.className;
                    }
                }
                String trnLocal = CompanyNames.fileName(trnRemote);
                okFile = writeFile(new File(workDir, trnLocal), content);
                // The old remote trigger is deleted before the local write is checked, so a failed
                // write still leaves no stale trigger.
                connection.delete(trnRemote);
                if (okFile == null) {
                    throw new ExchangeException("Failed to create file: " + trnLocal, service.getString(R.string.exchange_error_create_file, trnLocal));
                }
                postProgress(R.string.exchange_event_send, trnLocal);
                if (!uploadWithRetry(okFile.getPath(), trnRemote)) {
                    FileLogger.logError(new ExchangeException("Failed to upload file: " + trnLocal, service.getString(R.string.exchange_error_send, trnLocal, connection.getLastReply()), connection.getLastError()));
                }

                // After a type 0 send, a copy is kept (not in b2b mode) and the local compressed
                // files are deleted before the database bookkeeping.
                if (request.dataType == 0) {
                    if (!b2bMode) {
                        storePreviousData(dataFiles);
                    }
                    postProgress(R.string.exchange_event_update);
                    for (File f : dataFiles) {
                        f.delete();
                    }

                    boolean documentsDeleted;
                    database.beginTransaction();
                    try {
                        int flags = database.queryInt("SELECT wartosc FROM admin WHERE klucz = ?", "lock_type");
                        // Clears bit 2 of lock_type and keeps the others, so for example 3 becomes
                        // 1.
                        database.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", flags & ~2);
                        database.execute("REPLACE INTO admin VALUES (?, CURRENT_TIMESTAMP)", "last_send");
                        // Sent documents with status NULL or above 0 are either deleted or marked
                        // with flag bit 1. Only rows with none of the mask bits set (12 for
                        // delete, 13 for update) are affected.
                        if (!clientStore.isPreserveSent()) {
                            database.execute("DELETE FROM dokumenty WHERE (IFNULL(status, 1) > 0) AND ((flagi & ?) = 0)", 12);
                            documentsDeleted = true;
                        } else {
                            database.execute("UPDATE dokumenty SET flagi = flagi | ? WHERE (IFNULL(status, 1) > 0) AND ((flagi & ?) = 0)", 1, 13);
                            documentsDeleted = false;
                        }
                        database.execute("UPDATE plan SET status = ? WHERE status = ?", 2, 1);
                        database.execute("UPDATE klienci SET nowy = 0 WHERE nowy != 0");
                        database.execute("UPDATE zadania SET nowe = 0 WHERE nowe != 0");
                        // A cancel here throws before the commit, so the flags, plan and client
                        // changes stay uncommitted even though the files were already sent.
                        canceller.throwIfCanceled();
                        database.commitTransaction();
                        // Stats use docCount and totalValue captured during export. The document
                        // photo folder, whose copies were just uploaded, is then emptied and
                        // recreated.
                        if (b2bMode) {
                            HttpClient.reportStats(CompanyNames.companyId(database.getDatabaseName()), permissions.getLicenseInfo().toString(), settingsStore.getDevice(), docCount, totalValue);
                        }
                        File photoObsolete = new File(service.getApplicationContext().getExternalFilesDir("photos/" + CompanyNames.safeName(database.getDatabaseName()) + "/document"), "");
                        if (photoObsolete.exists()) {
                            FileUtils.deleteRecursive(photoObsolete);
                        }
                        photoObsolete.mkdirs();
                    } finally {
                        database.endTransaction();
                    }
                    // Listeners are notified outside the transaction and only when documents were
                    // deleted rather than flagged.
                    if (documentsDeleted) {
                        database.notifyTable("dokumenty");
                    }
                } else {
                    FileLogger.appendWorkLog("Previous data send; package = " + packageTs);
                }
            }
        }
        dataReady = true;
    }

    /**
     * Mirror of downloadWithRetry for uploads. After the final failure, or on cancel, the remote
     * file is deleted instead of a local one.
     */
    private boolean uploadWithRetry(String local, String remote) {
        int attempts = 3;
        while (attempts > 0) {
            canceller.throwIfCanceled();
            if (connection.upload(local, remote)) {
                return true;
            }
            attempts--;
            if (canceller.isCanceled() || attempts == 0) {
                connection.delete(remote);
            }
        }
        return false;
    }

    /**
     * Cancels the signal and closes the connection. A running execute stops at its next
     * cancellation check or failing network call. After execute's finally has run, canceller is
     * null and only the connection is closed.
     */
    public void release() {
        if (canceller != null) {
            canceller.cancel();
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Does nothing when there is no request. Cancellation is broadcast as state 4 and other
     * failures as state 3 with the localized message; both stop the service. Success is broadcast
     * as state 2.
     */
    public void execute() {
        if (request == null)
            return;
        canceller = new CancellationSignal();
        FileLogger.appendWorkLog("Exchange started; actionType = " + request.actionType + ", dataType = " + request.dataType + ", trace = " + request.trace + ", class = " + request.className + ", incremental = " + request.incremental);
        try {
            service.broadcastState(0, service.getString(R.string.exchange_event_start));
            if (wifiLock != null) {
                wifiLock.acquire();
            }

            // Outside b2b mode, license type 0 fails without an online check; otherwise a failed
            // online check fails with a message chosen by the type (84 or any other value).
            if (!b2bMode) {
                permissions.refreshDefault();
                int ltype = permissions.readLicenseType();
                if (ltype == 0 || !permissions.checkOnline()) {
                    switch (ltype) {
                        case 0:
                            throw new ExchangeException("No license detected", service.getString(R.string.exchange_error_demo));
                        case 84:
                            throw new ExchangeException("License expired", service.getString(R.string.exchange_error_live));
                        default:
                            throw new ExchangeException("Invalid license", service.getString(R.string.exchange_error_dead));
                    }
                }
            } else {
                // b2b mode needs the company to be active. The token is read from the existing
                // server config before the download replaces that file, then stored into the new
                // one.
                if (!HttpClient.isCompanyActive(CompanyNames.companyId(database.getDatabaseName()))) {
                    throw new ExchangeException("Company expired", service.getString(R.string.toast_company_prefs));
                }

                File sharedDir = new File(service.getApplicationContext().getFilesDir().getParentFile(), "shared_prefs");
                File serverCfg = new File(sharedDir, "server_" + CompanyNames.safeName(database.getDatabaseName()) + ".xml");
                ExchangeClient exchangeClient = new ExchangeClient(service, CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName()), false);
                serverToken = exchangeClient.token;
                if (HttpClient.download(CompanyNames.companyId(database.getDatabaseName()), serverCfg, true)) {
                    ExchangeClient newExchangeClient = new ExchangeClient(service, CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName()), false);
                    newExchangeClient.storeToken(serverToken);
                }

                File prefsFile = new File(sharedDir, "preferences.b2b");
                // When new preferences arrive, the local version, database, device, theme, region,
                // font scale and sync marks are read first and written back after preferences.xml
                // is overwritten, so those keep their device values.
                if (HttpClient.download("preferences", prefsFile, true)) {
                    AppPreferences currentPrefs = new AppPreferences(AppApplication.getInstance());
                    int currentVer = currentPrefs.getVersion();
                    int currentPrevVer = currentPrefs.getPreviousVersion();
                    String currentDb = currentPrefs.getDatabase();
                    String currentDev = currentPrefs.getDevice();
                    String currentTheme = currentPrefs.getTheme();
                    String currentReg = currentPrefs.getRegionName();
                    int currentMax = currentPrefs.getFontScale();
                    long currentDocs = currentPrefs.getMark("dokumenty");
                    long currentHistory = currentPrefs.getMark("historia_dokumenty");
                    long currentRefSta = currentPrefs.getMark("towary");
                    long currentSetls = currentPrefs.getMark("rozrachunki");
                    FileUtils.copyFileOverwrite(prefsFile, new File(sharedDir, "preferences.xml"), true);
                    currentPrefs = new AppPreferences(AppApplication.getInstance());
                    currentPrefs.setVersion(currentVer);
                    currentPrefs.setPreviousVersion(currentPrevVer);
                    currentPrefs.setDatabase(currentDb);
                    currentPrefs.setDevice(currentDev);
                    currentPrefs.setTheme(currentTheme);
                    currentPrefs.setRegion(currentReg);
                    currentPrefs.setFontScale(currentMax);
                    currentPrefs.setMark("dokumenty", currentDocs);
                    currentPrefs.setMark("historia_dokumenty", currentHistory);
                    currentPrefs.setMark("towary", currentRefSta);
                    currentPrefs.setMark("rozrachunki", currentSetls);
                }

                File profileFile = new File(sharedDir, "profile.xml");
                // Whether this download succeeds is not checked; the copy below runs either way.
                HttpClient.download("profile", profileFile, true);
                // The company's copy (profile_<database>) is what ProfileConfig puts back over profile.xml.
                FileUtils.copyFileOverwrite(profileFile, new File(sharedDir, "profile_" + CompanyNames.withExtension(database.getDatabaseName(), ".xml")), true);
            }

            folderName = this.settingsStore.getDevice();
            if (b2bMode) {
                folderName = TextUtils.isEmpty(folderName) ? "b2b" : folderName.toLowerCase(Locale.getDefault());
                // b2b mode always sends "b2b" as the trace with no class name, which ends up in
                // the control and trigger file contents.
                request.trace = "b2b";
                request.className = null;
            } else {
                folderName = TextUtils.isEmpty(folderName) ? "demo" : folderName.toLowerCase(Locale.getDefault());
            }
            // workDir is emptied before connecting, so leftovers from an earlier session are never
            // uploaded or imported.
            if (workDir.exists()) {
                FileUtils.deleteRecursive(workDir);
            }
            workDir.mkdirs();

            postProgress(R.string.exchange_event_connect);
            String dbKey = CompanyNames.safeName(database.getDatabaseName());
            // The client built with true is tried first. If it has no server or its connection is
            // not open, one built with false is used. ERR_HOST_UNKNOWN is reported when neither
            // gave a connection.
            ExchangeClient client = new ExchangeClient(service, dbKey, true);
            RemoteConnection conn = null;
            if (client.server != null && client.server.length() > 0) {
                conn = ConnectionFactory.connect(client);
            }
            if (conn == null || !conn.isOpen()) {
                canceller.throwIfCanceled();
                client = new ExchangeClient(service, dbKey, false);
                if (client.server == null || client.server.isEmpty()) {
                    throw new ExchangeException("Server connection failed",
                            service.getString(R.string.exchange_error_connect, (conn != null ? conn.getLastReply() : "ERR_HOST_UNKNOWN")),
                            conn != null ? conn.getLastError() : null);
                }
                conn = ConnectionFactory.connect(client);
                if (!conn.isOpen()) {
                    throw new ExchangeException("Server connection failed", service.getString(R.string.exchange_error_connect, conn.getLastReply()), conn.getLastError());
                }
            }
            connection = conn;
            // Null path, user, password and token become "", so the path formats never receive
            // null.
            baseDir = text.StringUtils.trimTrailing(client.path == null ? null : client.path.trim(), '/');
            baseDir = baseDir == null ? "" : baseDir.toLowerCase(Locale.getDefault());
            esaleVersion = client.user == null ? "" : client.user.toLowerCase(Locale.getDefault());
            folderSuffix = client.password == null ? "" : client.password.toLowerCase(Locale.getDefault());
            serverToken = client.token == null ? "" : client.token;

            canceller.throwIfCanceled();
            postProgress(R.string.exchange_event_login);
            if (!connection.login()) {
                throw new ExchangeException("User login failed", service.getString(R.string.exchange_error_login, connection.getLastReply()), connection.getLastError());
            }
            canceller.throwIfCanceled();
            // UTF-8 is used only when the server reports the UTF8 option as ON.
            if (connection.hasOption("UTF8", "ON")) {
                connection.setEncoding("UTF-8");
            }
            postProgress(R.string.exchange_event_structure);
            createRemoteDirs();
            uploadData();
            // The inbox is cleared after uploads for the listed action and data type pairs; action
            // types 3, 4 and 5 need an upload that reached its end.
            if ((request.actionType == 0 && request.dataType == 0) ||
                    (request.actionType == 0 && request.dataType == 6) ||
                    (request.actionType == 2 && request.dataType == 0) ||
                    (request.actionType == 2 && request.dataType == 7) ||
                    (request.actionType == 3 && dataReady) ||
                    (request.actionType == 4 && dataReady) ||
                    (request.actionType == 5 && dataReady)) {
                clearRemoteInbox();
            }

            if (b2bMode) {
                // In b2b mode the control file and received data use the "b2b" folder, while
                // uploads above used the device folder.
                folderName = "b2b";
            }
            sendControlFile(false);
            receiveFiles();

            // Every dataType 0 exchange except action type 2 ends with a backup, run now or
            // scheduled depending on the auto-backup setting.
            if (request.actionType != 2 && request.dataType == 0) {
                if (this.settingsStore.isAutoBackup()) {
                    postProgress(R.string.exchange_event_backup);
                    backupManager.runBackup(0);
                } else {
                    backupManager.scheduleBackup(0);
                }
            }
            service.broadcastState(2, resultFlag ? Boolean.valueOf(resultFlag) : null);
        } catch (OperationCanceledException e) {
            FileLogger.appendWorkLog("Exchange error: " + e.getMessage());
            service.broadcastState(4, service.getString(R.string.exchange_error));
            service.stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(e);
            FileLogger.appendWorkLog("Exchange error: " + e.getMessage());
            service.broadcastState(3, e.getLocalizedMessage());
            service.stopSelf();
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            canceller = null;
            if (workDir.exists()) {
                FileUtils.deleteRecursive(workDir);
            }
            if (connection != null) {
                connection.quit();
                connection.disconnect();
            }
        }
        // Also logged after a handled error, since both catch blocks let execution continue past
        // the try.
        FileLogger.appendWorkLog("Exchange finished; actionType = " + request.actionType + ", dataType = " + request.dataType + ", trace = " + request.trace + ", class = " + request.className + ", incremental = " + request.incremental);
    }

}
