package app.util;

import android.content.Context;

import app.AppApplication;

import data.AppDatabase;

import encoding.Charsets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Zapisuje komunikaty i wyjątki do plików logów w katalogu "logs" w plikach aplikacji.
 */
public final class FileLogger {

    public static final String TAG = "i";

    /**
     * Zapisuje stos wywołań wyjątku do pliku z logiem błędów (logs/error.log w plikach aplikacji).
     */
    public static void logError(Throwable throwable) {
        Context context = AppApplication.getInstance();
        // When this check on the context fails, the call returns without writing anything.
        if (!android.support.v4.os.UserManagerCompat.isUserUnlocked(context)) return;
        File dir = new File(context.getFilesDir(), "logs");
        // The result is not checked; if the directory is missing, opening the file throws and the
        // catch below handles it.
        dir.mkdirs();
        File logFile = new File(dir, "error.log");
        PrintWriter printWriter = null;
        try {
            // Jeśli plik jest zbyt duży, usuń jego początek. Maksymalny rozmiar: 1048576 bajtów.
            if (logFile.exists() && logFile.length() > 1048576) {
                // Trimming runs before the file is opened for append, so the new entry goes after
                // the kept tail.
                trimFile(logFile);
            }
            // Dopisuj na końcu pliku
            printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logFile, true), 600), Charsets.UTF_8));
            // Nagłówek z datą, wersją programu i nazwą bazy danych.
            printWriter.print(DateFormats.formatDate(new Date(), "[dd-MM-yyyy HH:mm:ss; "));
            printWriter.print("3.3.6; " + AppDatabase.getInstance().getDatabaseName() + "] ");
            // Stos wywołań wyjątku
            throwable.printStackTrace(printWriter);
            // Pusta linia oddziela wpisy.
            printWriter.println();
            printWriter.flush();
        } catch (IOException e) {
            // Only opening the file can land here, because PrintWriter reports write errors
            // through checkError instead of throwing.
            e.printStackTrace();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Zapisuje linię z komunikatem do pliku z logiem pracy (logs/work.log w plikach aplikacji).
     */
    public static void appendWorkLog(String msg) {
        Context context = AppApplication.getInstance();
        // When this check on the context fails, nothing is written.
        if (!android.support.v4.os.UserManagerCompat.isUserUnlocked(context)) return;
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        File logFile = new File(dir, "work.log");
        PrintWriter printWriter = null;
        try {
            // Jeśli plik jest zbyt duży, usuń jego początek. Maksymalny rozmiar: 1048576 bajtów (1024 x 1024).
            if (logFile.exists() && logFile.length() > (1024 * 1024)) {
                // Same limit and order as in logError: trim first, then append.
                trimFile(logFile);
            }
            // Dopisuj na końcu pliku
            printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logFile, true), 600), Charsets.UTF_8));
            // Nagłówek z datą, wersją programu i nazwą bazy danych.
            printWriter.print(DateFormats.formatDate(new Date(), "[dd-MM-yyyy HH:mm:ss; "));
            printWriter.print("3.3.6; " + AppDatabase.getInstance().getDatabaseName() + "] ");
            printWriter.println(msg);
            printWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Usuwa początek pliku, zostawiając ostatnie 512 * 1024 = 524 288 bajtów (512 kB) od początku pełnej linii.
     */
    private static void trimFile(File file) {
        int BUFFER_SIZE = 8192;
        // 1024 * 1024 / 2 = 524288 bytes are kept. For a 1100000-byte file, 575712 bytes are
        // skipped, then the rest of that partial line.
        final long TRIM_BYTES = 1024 * 1024 / 2;
        if(file == null || !file.exists()) return;
        long length = file.length();
        // pozostaw 512 kB
        long skip = length - TRIM_BYTES;
        // Only files longer than the kept size are cut; both callers pass files over 1048576
        // bytes, so skip is positive there.
        if(skip < 0) return;
        File tempFile = new File(file.getPath() + ".tmp");
        // Kopiuj końcówkę danych do pliku tymczasowego.
        FileInputStream is = null;
        FileOutputStream os = null;
        boolean copied = false;
        try {
            os = new FileOutputStream(tempFile);
            is = new FileInputStream(file);
            is.skip(skip);
            // Nie ucinaj w połowie linii!
            for (int c = is.read(); c != '\n' && c != -1; c = is.read());
            byte[] buf = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }
            os.flush();
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still runs and removes the temp file, and the original log stays
            // as it was.
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
            // Nieudane kopiowanie: usuń plik tymczasowy
            if (!copied) {
                tempFile.delete();
            }
        }
        // Kopiowanie się udało, więc nadpisz oryginalny plik zawartością pliku .tmp
        file.delete();
        tempFile.renameTo(file);
    }

}
