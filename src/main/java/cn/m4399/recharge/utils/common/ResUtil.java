/*
 * Resolves resource ids by name and type against the SDK's app context and package, and loads
 * strings and colours through those ids. The many short names are aliases for the same few
 * lookups.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import cn.m4399.operate.net.SdkContext;

/**
 * Resources looked up by name in the SDK context's package. Aliases are the names callers use.
 */
public class ResUtil {

    private static Context context() {
        // Every lookup uses SdkContext's app context, so it must be available before any resource
        // is read.
        return SdkContext.getInstance().getAppContext();
    }

    public static int getResourceId(String name, String type) {
        Context context = context();
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return context().getString(getStringId(name));
    }

    public static String loadString(String name) {
        return getString(name);
    }

    public static String string(String name) {
        return getString(name);
    }

    public static String text(String name) {
        return getString(name);
    }

    public static String findString(String name) {
        return getString(name);
    }

    public static String getStringRaw(String name) {
        return getString(name);
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static int getId(String name) {
        return getResourceId(name, "id");
    }

    public static int getViewId(String name) {
        return getId(name);
    }

    public static int id(String name) {
        return getId(name);
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getLayout(String name) {
        return getLayoutId(name);
    }

    public static int layout(String name) {
        return getLayoutId(name);
    }

    public static int getStyle(String name) {
        return getResourceId(name, "style");
    }

    public static int getStyleId(String name) {
        return getStyle(name);
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getDrawable(String name) {
        return getDrawableId(name);
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    /**
     * The resolved colour value, not its id.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(String name) {
        // Uses the theme-less getColor; an unknown name throws like getString does.
        return context().getResources().getColor(getColorId(name));
    }

    public static int getAnimId(String name) {
        return getResourceId(name, "anim");
    }

    public static int dipToPx(float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5 px.
        return (int) (dp * context().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dipToPx(dp);
    }
}
