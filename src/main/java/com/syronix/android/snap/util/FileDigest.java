/*
 * Walks the given folders recursively, sums the byte lengths of the files in them, and formats the
 * total in units of 1024 with one decimal.
 */
package com.syronix.android.snap.util;

import java.io.File;
import java.util.Locale;

/**
 * Sizes of folders as display text.
 */
public class FileDigest {

    /** Total size of the given folders (missing ones count 0), e.g. "0B", "512B", "3.4K", "1.2M". */
    public static String getDirsSize(String... dirs) {
        long total = 0;
        for (String dir : dirs) {
            total += sizeOf(new File(dir));
        }
        return formatSize(total);
    }

    private static long sizeOf(File file) {
        // A missing path is neither a file nor listable, so it adds 0, and so does an empty or
        // unreadable folder.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"K", "M", "G"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches G, so larger totals
        // stay in G; for example 1,258,291 bytes gives 1228.8K and then 1.2M.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
