/*
 * Each call fetches the named private SharedPreferences through the context again, so callers keep
 * no handle and only pass the context and the name every time.
 */
package com.obrinex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences of the given name, so that they outlive the
 * process.
 */
public final class PreferenceStorage {

    private PreferenceStorage() {
    }

    public static String getString(Context context, String preferenceName, String key) {
        // Gives null when the key was never stored.
        return preferences(context, preferenceName).getString(key, null);
    }

    public static void putString(Context context, String preferenceName, String key, String value) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        preferences(context, preferenceName).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context, String preferenceName) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }
}
