/*
 * Joins path parts, keeping exactly one slash between them.
 */
package com.common.utils;

public class PathUtils {

    /** Joins a directory and a name with a single "/". */
    public static String join(String dir, String name) {
        // A null or empty side returns the other side as it is.
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        if (name == null || name.isEmpty()) {
            return dir;
        }
        boolean slashEnd = dir.endsWith("/");
        boolean slashStart = name.startsWith("/");
        // Both sides have a slash, so one is dropped: "a/" and "/b" give "a/b".
        if (slashEnd && slashStart) {
            return dir + name.substring(1);
        }
        if (slashEnd || slashStart) {
            return dir + name;
        }
        return dir + "/" + name;
    }
}
