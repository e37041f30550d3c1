/*
 * Decides which files a listing keeps. Hidden entries are dropped unless showHidden is set, and
 * non-directories are dropped when directoriesOnly is set. Of what remains, everything passes when
 * no extensions are given, directories always pass, and files pass only when their extension
 * equals one of the given ones, ignoring case.
 */
package app.files.util;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFilter implements FileFilter {
    boolean showHidden;
    boolean directoriesOnly;
    String[] extensions = null;

    public ExtensionFilter(boolean directoriesOnly, boolean showHidden, String... extensions) {
        this.showHidden = showHidden;
        this.directoriesOnly = directoriesOnly;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (!showHidden && file.isHidden()) {
            return false;
        }
        if (directoriesOnly && !file.isDirectory()) {
            return false;
        }
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        // This lets a filter for one extension still keep folders.
        if (file.isDirectory()) {
            return true;
        }

        String extension = FileUtils.getExtension(file);
        for (String e : extensions) {
            if (extension.equalsIgnoreCase(e)) {
                return true;
            }
        }
        return false;
    }
}
