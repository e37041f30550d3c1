/*
 * A static helper that reads a file's extension from its name string alone, without touching the
 * disk.
 */
package app.files.util;

import java.io.File;

public final class FileUtils {

    // The text after the last dot of the name, "" when there is none: "list.CSV" gives "CSV".
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
