/*
 * Every method ends in format and one Android Log level under TAG. The short names are aliases
 * that pass their text on unchanged.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log: Android Log under one tag. Messages with arguments are String.format patterns.
 */
public class Logger {
    public static final String TAG = "m4399SDK";

    /**
     * Without arguments the pattern is logged as is, so a "%" in a plain message is safe. If
     * formatting throws, the arguments are appended instead, e.g. debug("%d", "x") logs "%d, x".
     * Locale.US keeps the number format the same on every device.
     */
    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.US, String.valueOf(fmt), args);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(fmt));
            for (Object arg : args) {
                sb.append(", ").append(arg);
            }
            return sb.toString();
        }
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void d(String msg) {
        // Passes no arguments, so msg is never read as a pattern.
        debug(msg);
    }

    public static void debugFormat(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void debugf(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void verbose(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void log(String msg) {
        verbose(msg);
    }

    public static void logf(String fmt, Object... args) {
        verbose(fmt, args);
    }

    public static void printf(String fmt, Object... args) {
        verbose(fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void dump(Object obj) {
        // A null object logs as "null".
        debug(String.valueOf(obj));
    }
}
