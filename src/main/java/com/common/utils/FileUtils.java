/*
 * Checks paths without failing on null: a null path counts as absent, and exists tests for a
 * regular file, not a directory.
 */
package com.common.utils;

import java.io.File;

public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean exists(String path) {
        return fileExists(path);
    }

    public static boolean dirExists(String path) {
        return path != null && new File(path).isDirectory();
    }
}
