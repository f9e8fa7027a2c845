/*
 * Returns the app's distribution channel by delegating to AppInfoUtils2.getChannel.
 */
package com.qihoo.utils;

import android.content.Context;

import com.syronix.android.snap.util.AppInfoUtils2;

public class AppInfoUtils {
    public static String getAppChannel(Context context) {
        return AppInfoUtils2.getChannel(context);
    }
}
