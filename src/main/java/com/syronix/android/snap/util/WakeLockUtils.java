/*
 * Holds one lazily created screen-bright wake lock, built from the application context, in a
 * static field. Both methods are synchronized on the class, so acquire and release calls from
 * different threads take turns.
 */
package com.syronix.android.snap.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while recording or playing; one lock at a time.
 */
public class WakeLockUtils {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "snap:camera");
            // With reference counting off, any number of acquire calls are undone by a single
            // release.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static synchronized void release() {
        // Releasing before any acquire, or twice in a row, does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
