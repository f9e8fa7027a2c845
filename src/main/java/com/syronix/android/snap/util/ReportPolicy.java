package com.syronix.android.snap.util;

import android.content.Context;

import com.syronix.android.snap.faceswap.settings.SettingsStore;

/**
 * Decides whether an optional usage event may be sent: only once the user has gone past the
 * first-launch policy screen (MainActivityWrapper clears "key_first_enter" there).
 */
public class ReportPolicy {
    public static boolean canReport(Context context) {
        return !SettingsStore.getInstance(context).getBoolean("key_first_enter", true, SettingsStore.SettingScope.SETTING);
    }
}
