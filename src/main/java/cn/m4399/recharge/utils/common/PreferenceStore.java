/*
 * Wraps one private SharedPreferences file and puts a fixed prefix on every key read or written.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in one SharedPreferences file, each key under an optional prefix.
 */
public class PreferenceStore {
    private final SharedPreferences prefs;
    private final String prefix;

    public PreferenceStore(Context context, String file) {
        this(context, file, null);
    }

    public PreferenceStore(Context context, String file, String prefix) {
        this.prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // A prefix "user" stores key "name" as "user_name"; a null or empty prefix adds nothing,
        // not even the underscore.
        this.prefix = prefix == null || prefix.length() == 0 ? "" : prefix + "_";
    }

    public void put(String key, String value) {
        // apply() writes in the background, so a get right after still sees the new value in
        // memory.
        prefs.edit().putString(prefix + key, value).apply();
    }

    public String get(String key, String defaultValue) {
        // Gives defaultValue when the prefixed key is absent.
        return prefs.getString(prefix + key, defaultValue);
    }
}
