package com.syronix.android.snap.util;

/**
 * Build switches.
 */
public class AppFlags {
    /** Whether the settings show the user-experience programme row. */
    public static boolean showUserStat = true;
    /** Overseas build: stickers come from the os catalogue only. */
    public static boolean isOverseas = false;
}
