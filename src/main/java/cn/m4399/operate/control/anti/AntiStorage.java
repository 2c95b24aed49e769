/*
 * Keeps int counters in a private preference file reached through the SDK's app context; get
 * returns 0 for an unknown key, and add is a get followed by a put.
 */
package cn.m4399.operate.control.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.net.SdkContext;

/**
 * Play-time counters kept across runs, one int per key, in the SDK's anti-addiction preference
 * file.
 */
final class AntiStorage {

    private AntiStorage() {
    }

    private static SharedPreferences prefs() {
        return SdkContext.getInstance().getAppContext()
                .getSharedPreferences("m4399_operate_anti", Context.MODE_PRIVATE);
    }

    static int get(String key) {
        return prefs().getInt(key, 0);
    }

    static void put(String key, int value) {
        // apply() writes to disk in the background, but the next get sees the new value at once.
        prefs().edit().putInt(key, value).apply();
    }

    static void add(String key, int value) {
        put(key, get(key) + value);
    }

    static void clear() {
        prefs().edit().clear().apply();
    }
}
