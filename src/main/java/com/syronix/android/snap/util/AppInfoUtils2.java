/*
 * Reads two facts about the installed package from the PackageManager; each lookup returns a fixed
 * value instead of throwing when the package cannot be found.
 */
package com.syronix.android.snap.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Channel and version of the installed build.
 */
public class AppInfoUtils2 {

    /** The manifest's "UMENG_CHANNEL" meta-data, or null when it is absent. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns "" rather than null when the lookup fails; UpdateUtils.compareVersions parses "" as
     * version 0, so any offered version with a non-zero part then counts as newer.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
