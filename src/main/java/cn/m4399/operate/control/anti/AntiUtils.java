package cn.m4399.operate.control.anti;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AntiUtils {

    /** The countdown's step in seconds. */
    static final int STEP = 5;

    private AntiUtils() {
    }

    /** One session a day: a new day starts the stored play time afresh. */
    static String sessionKey() {
        // Locale.US keeps the digits ASCII. The device's default time zone decides when the day
        // changes.
        return "session_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * 0 when no time remains; the reminder time that the countdown has just reached (it lies in
     * [remaining, remaining + STEP)); otherwise -1.
     */
    static int reminderTime(int remaining, int[] times) {
        if (remaining <= 0) {
            return 0;
        }
        for (int time : times) {
            // For example, remaining 62 matches a reminder in 62..66, such as 65. A countdown that
            // falls by STEP each time hits each reminder exactly once.
            if (remaining <= time && time < remaining + STEP) {
                return time;
            }
        }
        return -1;
    }
}
