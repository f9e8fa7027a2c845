/*
 * Holds the application context given to init and reads this package's own version name and code
 * through the PackageManager.
 */
package com.bralefen.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Application-wide context and version info for the net layer; set up once by the app at start.
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context rather than ctx itself, so an activity passed in is not
        // held for the app's lifetime.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // An empty name, or version code 0 below, stands for package info that could not be read.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Needs init first, because context is null until then.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
