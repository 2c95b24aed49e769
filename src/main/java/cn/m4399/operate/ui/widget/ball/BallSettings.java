/*
 * Stores per-user flags and a daily click counter for the floating ball through SdkContext, as
 * strings. Each key is the user prefix plus a fixed name, so calling setUserPrefix points every
 * later read and write at another user's values. canClickToday and countClickToday build the same
 * date key, so clicks are counted per calendar day. Once three clicks are counted, canClickToday
 * returns false until the date changes.
 */
package cn.m4399.operate.ui.widget.ball;

import cn.m4399.operate.net.SdkContext;

import java.util.Calendar;

public class BallSettings {
    private String userPrefix;

    public BallSettings(String userPrefix) {
        this.userPrefix = userPrefix;
    }

    public void setUserPrefix(String uid) {
        this.userPrefix = uid;
    }

    public boolean isDragBall() {
        return Boolean.parseBoolean(SdkContext.getInstance().getString(userPrefix + "DRAG_BALL", "false"));
    }

    public boolean isFirstStart() {
        return Boolean.parseBoolean(SdkContext.getInstance().getString(userPrefix + "FIST_START", "true"));
    }

    public boolean canClickToday() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the key holds the month number minus one. Both counter
        // methods must build the key the same way.
        String day = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH);
        return Integer.parseInt(SdkContext.getInstance().getString(userPrefix + "CLICK_CLOCK_SATE" + day, "0")) < 3;
    }

    public void setClickBall() {
        SdkContext.getInstance().putString(userPrefix + "CLICK_BALL", "true");
    }

    public void setDragBall() {
        SdkContext.getInstance().putString(userPrefix + "DRAG_BALL", "true");
    }

    public void clearFirstStart() {
        SdkContext.getInstance().putString(userPrefix + "FIST_START", "false");
    }

    public void countClickToday() {
        Calendar calendar = Calendar.getInstance();
        String day = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH);
        // Parses the stored count; a value that is not numeric throws NumberFormatException.
        int count = Integer.parseInt(SdkContext.getInstance().getString(userPrefix + "CLICK_CLOCK_SATE" + day, "0"));
        count += 1;
        SdkContext.getInstance().putString(userPrefix + "CLICK_CLOCK_SATE" + day, "" + (count));
    }

    public boolean isClickBall() {
        return Boolean.parseBoolean(SdkContext.getInstance().getString(userPrefix + "CLICK_BALL", "false"));
    }
}
