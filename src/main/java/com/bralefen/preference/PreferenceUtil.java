/*
 * Opens a named SharedPreferences file in private mode, so only this app reads it.
 */
package com.bralefen.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    public static SharedPreferences getPreferences(String name, Context ctx) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
