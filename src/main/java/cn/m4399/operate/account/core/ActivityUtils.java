package cn.m4399.operate.account.core;

import android.app.Activity;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * True for an Activity that is neither finishing nor destroyed.
     */
    public static boolean isActive(Activity activity) {
        // Null counts as inactive; Activity.isDestroyed exists only from API 17.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
