package cn.m4399.operate.data.coupon;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.Coupon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coupons of the current account, held by SdkContext: the delayed coupons the last query
 * returned, which save() keeps in the SDK's preferences.
 */
public class CouponStore {
    private final ArrayList<Coupon> delayedCoupons = new ArrayList<Coupon>();

    /**
     * Returns the list itself; callers fill or change it, and save() writes what it then holds.
     */
    public ArrayList<Coupon> getDelayedCoupons() {
        return delayedCoupons;
    }

    /**
     * Stores each coupon as {coupon_cid, coupon_amount, coupon_delay}; an empty list is written as
     * "[]".
     */
    public void save() {
        JSONArray array = new JSONArray();
        for (Coupon coupon : delayedCoupons) {
            try {
                array.put(new JSONObject().put("coupon_cid", coupon.getSerial())
                        .put("coupon_amount", coupon.getAmount())
                        .put("coupon_delay", coupon.getRemainingDelay()));
            } catch (Exception e) {
                // A coupon that can't be written is left out.
            }
        }
        SdkContext.getInstance().putString("delayed_coupons", array.toString());
    }
}
