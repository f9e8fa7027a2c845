/*
 * Writes debug log lines only while the static enabled flag is set; it starts off.
 */
package com.bralefen.utils;

import android.util.Log;

public class Logger {
    public static boolean enabled = false;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
