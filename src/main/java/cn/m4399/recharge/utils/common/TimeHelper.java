package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and checks of "now" against times given as Unix seconds in text.
 */
public class TimeHelper {

    /**
     * A fresh SimpleDateFormat per call, because that class isn't thread-safe to share; the result
     * uses the default locale and time zone.
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Unix seconds as "yyyy-MM-dd".
     */
    public static String formatDate(int seconds) {
        // The 1000L makes this long arithmetic; in int, 1,700,000,000 seconds times 1000 would
        // overflow.
        return format(seconds * 1000L, "yyyy-MM-dd");
    }

    /**
     * True when now lies between the two times (Unix seconds, inclusive); false when either
     * can't be read.
     */
    public static boolean isNowBetween(String start, String end) {
        // A value of -1 marks text that can't be read, so a negative time also counts as
        // unreadable.
        long from = SpanFormatter.parseLong(start, -1L);
        long to = SpanFormatter.parseLong(end, -1L);
        long now = System.currentTimeMillis() / 1000L;
        return from >= 0 && to >= 0 && now >= from && now <= to;
    }

    /**
     * True when now is at or after the time (Unix seconds); false when it can't be read.
     */
    public static boolean isNowAfter(String start) {
        long from = SpanFormatter.parseLong(start, -1L);
        return from >= 0 && System.currentTimeMillis() / 1000L >= from;
    }

    /**
     * Milliseconds of today's local midnight.
     */
    public static long getStartOfToday(Context context) {
        // Uses the default time zone, so the value moves when the device zone changes.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
