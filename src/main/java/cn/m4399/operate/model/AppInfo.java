/*
 * Pairs an application's display label with its package name; both are fixed at construction.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * An installed application: its label and package name.
 */
public class AppInfo {

    private final String appName;
    private final String appPkg;

    public AppInfo(String appName, String appPkg) {
        this.appName = appName;
        this.appPkg = appPkg;
    }

    /** The application the context belongs to. */
    public static AppInfo of(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // The label comes from the PackageManager, while the package name comes from the context
        // itself.
        return new AppInfo(String.valueOf(context.getPackageManager().getApplicationLabel(info)),
                context.getPackageName());
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPkg() {
        return appPkg;
    }

    @Override
    public String toString() {
        // Only the package name is returned, so string output identifies the app by package, not
        // by label.
        return appPkg;
    }
}
