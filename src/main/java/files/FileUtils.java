package files;

import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import app.AppApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class FileUtils {

    /** The FileProvider authority the manifest declares. */
    private static final String AUTHORITY = "com.example.esale3.files";

    private FileUtils() {
    }

    /**
     * Copies src over dst, creating dst's folder when missing.
     *
     * @return true when the whole file was copied
     */
    public static boolean copyFile(File src, File dst) {
        return copyFileOverwrite(src, dst, true);
    }

    /**
     * Copies src to dst; an existing dst is replaced only when overwrite is true.
     *
     * @return true when the whole file was copied
     */
    public static boolean copyFileOverwrite(File src, File dst, boolean overwrite) {
        if (src == null || dst == null || !src.isFile()) return false;
        if (dst.exists() && !overwrite) return false;
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true when nothing is left
     */
    public static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) deleteRecursive(child);
        return file.delete();
    }

    /**
     * The plain files directly in dir; empty when dir is missing.
     */
    public static ArrayList<File> listFiles(File dir) {
        ArrayList<File> result = new ArrayList<>();
        File[] files = (dir != null) ? dir.listFiles() : null;
        if (files != null)
            for (File file : files)
                if (file.isFile()) result.add(file);
        return result;
    }

    /**
     * The count of entries in dir the filter accepts.
     */
    public static int countFiles(File dir, FileFilter filter) {
        File[] files = (dir != null) ? dir.listFiles(filter) : null;
        return files != null ? files.length : 0;
    }

    /**
     * A content URI for file from the app's FileProvider, to hand to other apps.
     */
    public static Uri getUri(File file) {
        return FileProvider.getUriForFile(AppApplication.getInstance(), AUTHORITY, file);
    }

    /**
     * The MIME type for the file's extension, or "application/octet-stream".
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = (dot >= 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "application/octet-stream";
    }
}
