package l;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtils {

    private AssetUtils() {
    }

    /**
     * Copies an asset to dest, replacing it.
     *
     * @return true when the whole asset was copied; false when it is missing or writing failed
     */
    public static boolean copyAsset(AssetManager assets, String assetName, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetName);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            out.flush();
            return true;
        } catch (IOException e) {
            // A partly written copy is removed, so no half file is read later.
            if (out != null) dest.delete();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
