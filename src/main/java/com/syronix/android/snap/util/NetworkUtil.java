/*
 * Reports whether the device has an active network that is connected; a missing connectivity
 * service or no active network counts as offline.
 */
package com.syronix.android.snap.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks.
 */
public class NetworkUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The same check under a second name.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }
}
