package com.syronix.android.snap.util;

/**
 * Looks up a class by name without initialising it; null when it is not in the build.
 */
public class ClassUtils {

    public static Class forName(String name) {
        try {
            return Class.forName(name, false, ClassUtils.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Class getClassByName(String name) {
        return forName(name);
    }
}
