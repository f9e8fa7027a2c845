/*
 * Keeps one process-wide store over two SharedPreferences files, and each call picks its file by
 * scope. getInstance builds the store lazily with double-checked locking and builds it again when
 * a different application context arrives. Writes use apply, which updates memory at once and
 * writes to disk in the background.
 */
package com.syronix.android.snap.faceswap.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store. SETTING holds the user's choices, CACHE holds values that the
 * "clear cache" row of the settings wipes. Each scope is one SharedPreferences file.
 */
public class SettingsStore {

    public enum SettingScope {
        SETTING, CACHE
    }

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built store.
     */
    private static volatile SettingsStore instance;

    private final SharedPreferences setting;
    private final SharedPreferences cache;

    private SettingsStore(Context context) {
        setting = context.getSharedPreferences("snap_setting", Context.MODE_PRIVATE);
        cache = context.getSharedPreferences("snap_cache", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SettingsStore store = instance;
        // A new application (each Robolectric test makes one) gets a new store.
        if (store == null || store.appContext != app) {
            synchronized (SettingsStore.class) {
                store = instance;
                // Checked again under the lock so that two racing threads build only one store.
                if (store == null || store.appContext != app) {
                    store = new SettingsStore(app);
                    // Set before the store is published to instance, so that later callers compare
                    // against it.
                    store.appContext = app;
                    instance = store;
                }
            }
        }
        return store;
    }

    private Context appContext;

    private SharedPreferences prefs(SettingScope scope) {
        // Any scope other than CACHE reads and writes the setting file.
        return scope == SettingScope.CACHE ? cache : setting;
    }

    public boolean getBoolean(String key, boolean def, SettingScope scope) {
        return prefs(scope).getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value, SettingScope scope) {
        prefs(scope).edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, SettingScope scope) {
        // -1 when the key is absent.
        return getInt(key, -1, scope);
    }

    public int getInt(String key, int def, SettingScope scope) {
        return prefs(scope).getInt(key, def);
    }

    public void putInt(String key, int value, SettingScope scope) {
        prefs(scope).edit().putInt(key, value).apply();
    }

    public long getLong(String key, SettingScope scope) {
        // 0 when the key is absent.
        return prefs(scope).getLong(key, 0L);
    }

    public void putLong(String key, long value, SettingScope scope) {
        prefs(scope).edit().putLong(key, value).apply();
    }

    public String getString(String key, SettingScope scope) {
        return getString(key, "", scope);
    }

    public String getString(String key, String def, SettingScope scope) {
        return prefs(scope).getString(key, def);
    }

    public void putString(String key, String value, SettingScope scope) {
        prefs(scope).edit().putString(key, value).apply();
    }

    public void clear(SettingScope scope) {
        // Empties only the file of the given scope; the other scope keeps its keys.
        prefs(scope).edit().clear().apply();
    }
}
