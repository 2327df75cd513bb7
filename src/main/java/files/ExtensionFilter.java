package files;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts plain files with the given extension (without the dot), in any letter case.
 */
public class ExtensionFilter implements FileFilter {

    private final String suffix;

    public ExtensionFilter(String extension) {
        this.suffix = "." + extension.toLowerCase(Locale.US);
    }

    @Override
    public boolean accept(File file) {
        return file != null && !file.isDirectory() && file.getName().toLowerCase(Locale.US).endsWith(suffix);
    }
}
