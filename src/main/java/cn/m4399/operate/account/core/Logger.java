package cn.m4399.operate.account.core;

import android.util.Log;

import java.util.Locale;

/**
 * The one-key module's log: Android Log under the module's SDK name. The *IfEnabled calls, which
 * may print raw carrier replies, only log when the module was set up as debuggable.
 */
public final class Logger {
    private Logger() {
    }

    /**
     * Read on each call, so the tag follows SdkContext.init; before it, the tag is "OneKeyLogin".
     */
    private static String tag() {
        return SdkContext.getSdkName();
    }

    private static String format(String fmt, Object... args) {
        // Without args the text is not formatted, so a "%" in it is logged as is; null logs as
        // "null".
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.US, String.valueOf(fmt), args);
        } catch (RuntimeException e) {
            return fmt + " " + java.util.Arrays.toString(args);
        }
    }

    public static void debug(String fmt, Object... args) {
        Log.d(tag(), format(fmt, args));
    }

    public static void info(String fmt, Object... args) {
        Log.i(tag(), format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(tag(), format(fmt, args));
    }

    public static void wtf(String fmt, Object... args) {
        Log.e(tag(), format(fmt, args));
    }

    public static void wtfIfEnabled(String fmt, Object... args) {
        if (SdkContext.isDebug()) {
            wtf(fmt, args);
        }
    }

    public static void dumpObjectIfEnabled(String fmt, Object... args) {
        if (SdkContext.isDebug()) {
            debug(fmt, args);
        }
    }
}
