/*
 * Models one coupon read from a coupon query response: parse fills the fields from a JSON object
 * with defaults for missing keys, and parseWithId adds the id that lock and unlock requests send.
 * A coupon counts as usable only when its delay is zero, and remainingDelay and the condition text
 * are refreshed by updateRemainingDelay while a delay counts down. The available flag is set from
 * outside for the current payment. Time fields are stored in seconds and scaled to milliseconds
 * where they are compared or formatted.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.TimeHelper;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 券
 */
public final class Coupon {
    // 券面额
    private int amount = 0;
    // 起用金额
    private int limit;
    // 是否有效（延时为0）
    private boolean usable;
    // 是否可用在此次支付中
    protected boolean available;
    // 延时时间
    private int delay;
    // 延时倒计时过程中应显示的文本
    private String condition;
    // 序列号
    private String serial;
    // 券id，查询券用到的id
    private String couponId;
    // 过期时间
    private long expired;
    // 获得时间
    private long took;
    // 是否已锁定
    private boolean locked;
    // 游戏名称
    private String gameName;
    // 游戏key
    private String gameKey;
    // 剩余延时，单位秒
    private int remainingDelay;
    // 可领取的库存、是否已领取、距开抢的秒数
    private int drawStock;
    private boolean drawn;
    private int onCount;

    /**
     * 解析查询返回的数据
     *
     * @param jobj 查询返回的单个优惠券数据
     * @return 优惠券实例
     */
    public static Coupon parse(JSONObject jobj) {
        Coupon parsedCoupon = new Coupon();
        // A null object leaves every field at its Java default, so limit is 0 here rather than the
        // -1 used for a missing key, and a delay of 0 makes the coupon usable below.
        if (jobj != null) {
            parsedCoupon.gameKey = jobj.optString("game_key", "");
            parsedCoupon.gameName = jobj.optString("game_name", "");
            parsedCoupon.serial = jobj.optString("coupon_cid", "");
            parsedCoupon.amount = jobj.optInt("coupon_amount", 0);
            parsedCoupon.took = jobj.optLong("coupon_took", 0);
            parsedCoupon.expired = jobj.optLong("coupon_expired", 0);
            parsedCoupon.limit = jobj.optInt("coupon_limit", -1);
            parsedCoupon.locked = jobj.optBoolean("coupon_locked", false);
            parsedCoupon.delay = jobj.optInt("coupon_delay", 0);
            parsedCoupon.drawStock = jobj.optInt("coupon_draw_stock", 0);
            parsedCoupon.drawn = jobj.optBoolean("coupon_drawn", false);
            parsedCoupon.onCount = jobj.optInt("coupon_on_count", 0);
        }

        // usable holds only for a zero delay; the countdown starts from the full delay, and
        // condition stays null until updateRemainingDelay first runs.
        parsedCoupon.usable = parsedCoupon.delay == 0;
        // 记录延时时间
        parsedCoupon.remainingDelay = parsedCoupon.delay;
        return parsedCoupon;
    }

    /**
     * 解析查询返回的数据，区别于{@link #parse} 这个方法将返回的数据多封装了一个券ID。
     *
     * @param jobj 查询返回的单个优惠券数据
     * @return 优惠券实例
     */
    public static Coupon parseWithId(JSONObject jobj) {
        Coupon coupon = new Coupon();

        // For null input the coupon skips parse, so usable stays false and couponId stays null,
        // unlike parse(null), which marks the coupon usable.
        if (jobj != null) {
            coupon = Coupon.parse(jobj);
            coupon.couponId = jobj.optString("coupon_id", "");
        }

        return coupon;
    }

    public int getDrawStock() {
        return drawStock;
    }

    public boolean isDrawn() {
        return drawn;
    }

    public int getOnCount() {
        return onCount;
    }

    public String getOnCountText() {
        // onCount is split into whole minutes and leftover seconds for the format string, e.g. 125
        // gives 2 and 5.
        return String.format(ResUtil.getString("m4399_ope_coupon_on_count_text"), onCount / 60, onCount % 60);
    }

    public int getDelay() {
        return delay;
    }

    public String getExpireDateText() {
        // expired is in seconds, so it is scaled to milliseconds; when the formatted text begins
        // with the current year plus the year separator, that part is removed so only the rest of
        // the date shows.
        String date = TimeHelper.format(expired * 1000,
                ResUtil.getString("m4399_ope_coupon_date_format"));
        String year =
                Calendar.getInstance().get(Calendar.YEAR)
                        + ResUtil.getString("m4399_ope_coupon_date_year_split");
        return date.startsWith(year) ? date.replace(year, "") : date;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getLimit() {
        return limit;
    }

    public String getCondition() {
        return condition;
    }

    public int getRemainingDelay() {
        return remainingDelay;
    }

    public String getSerial() {
        return serial;
    }

    public String getCouponId() {
        return couponId;
    }

    public boolean isUsable() {
        return usable;
    }

    /**
     * 是否已过期
     *
     * @return 是否已过期
     */
    public boolean isExpired() {
        // Compares milliseconds with the seconds value scaled by 1000; an expiry of 0, the default
        // for a missing key, always counts as expired.
        return System.currentTimeMillis() >= expired * 1000;
    }

    /**
     * 是否已被锁定
     *
     * @return 是否已被锁定
     */
    public boolean isLocked() {
        return locked;
    }

    @Override
    public String toString() {
        return "(mGamekey='" + gameKey + '\'' + ", mGameName='" + gameName + '\''
                + ", mSerial='" + serial + '\'' + ", mAmount=" + amount + ", mTook='"
                + took + '\'' + ", mExpired='" + expired + '\'' + ", mLimit="
                + limit + ", mLocked=" + locked + ", mAvailable=" + available
                + ")";
    }

    /**
     * 设置优惠券状态
     *
     * @param usable 优惠券可用
     */
    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * 定时更新券的延时时间
     *
     * @param delay 券的延时时长，不一定是总延时时长
     */
    public void updateRemainingDelay(int delay) {
        remainingDelay = delay;

        // Minutes and seconds are zero-padded to two digits, e.g. 65 gives "01" and "05"; 6000
        // seconds or more give a minute part of three digits. usable is not changed here, only the
        // countdown value and its text.
        String minutes = (delay / 60) < 10 ? ("0" + (delay / 60))
                : ((delay / 60) + "");
        String seconds = (delay - (delay / 60) * 60) < 10 ? ("0" + (delay - (delay / 60) * 60))
                : ((delay - (delay / 60) * 60) + "");
        condition = String.format(ResUtil.getString("m4399_ope_get_condition"),
                minutes, seconds);
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
