/*
 * Writes debug messages to the Android log under the fixed tag "Fabby", adding the calling class,
 * method, file and line taken from the current stack trace. Nothing is written unless the shared
 * static flag SegmentBuffers.debugEnabled is true.
 */
package com.syronix.android.fabby;

import android.util.Log;

public class FabbyLog {


    /**
     * Log level
     */
    public enum LogLevel {
        VERBOSE, INFO, DEBUG, WARING, ERROR, ASSERT
    }


    private static void log(LogLevel level, String tag, String message) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        // index 4 is the caller of the public logging method
        StackTraceElement element = elements[4];
        String logInfo = "("+element.getClassName()+"."+element.getMethodName()+"--"+element.getFileName()+"@"+element.getLineNumber()+")";
        logInfo = "<"+tag+">" + message + logInfo;

        switch (level)
        {
            case ERROR:
                Log.e("Fabby", logInfo);
                break;
            case INFO:
                Log.i("Fabby", logInfo);
                break;
            case DEBUG:
                Log.d("Fabby", logInfo);
                break;
            case WARING:
                Log.w("Fabby", logInfo);
                break;
            case VERBOSE:
                Log.v("Fabby", logInfo);
                break;
            // ASSERT has no case of its own, so it ends up here and is logged at error level.
            default:
                Log.e("Fabby", logInfo);
                break;
        }

    }


    public static void debug(String info) {
        if (SegmentBuffers.debugEnabled)
            log(LogLevel.DEBUG, "", info);
    }


}
