/*
 * Writes a debug line to the Android log every time, with no switch, unlike Logger.
 */
package com.common.utils;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
