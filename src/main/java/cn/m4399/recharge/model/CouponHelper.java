/*
 * Keeps the coupon list for one payment amount and talks to the coupon endpoints: queryCoupons
 * fills the list and marks which coupons fit this payment, while lockCoupon and unlockCoupon send
 * the coupon selected in an Order. Delayed coupons from the query go into the CouponStore held by
 * SdkContext, not into this object's list. All three requests run through AsyncHttpClientImpl, so
 * results arrive later in the response handlers, and only the query and the lock report back
 * through a Callback. The selected serial picks the coupon out of the list, and copyForMoney hands
 * the same list object to a helper for another amount.
 */
package cn.m4399.recharge.model;

import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.RequestSigner;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.data.coupon.CouponStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.account.core.Callback;
import lib.core.net.http.AsyncHttpClientImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 辅助券类，处理券列表和券相关的一系列操作
 */
public class CouponHelper {
    /**
     * 是否应该使用券时的筛选器，根据起用额度和面额判断
     */
    public interface CouponFilter {
        /**
         * Receives the coupon's minimum spend and its face value and returns whether the coupon
         * may be offered for this payment.
         */
        boolean isValid(int limit, int amount);
    }

    // 券帮助链接
    private String helpUrl = "";
    // 目前选中的优惠券序列号
    private String selectedSerial = "-3";
    // 券列表，里面有可用/不可用的券
    private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
    // 支付金额
    private String money = "";

    /**
     * money is sent as the query amount; the list stays empty until queryCoupons succeeds.
     */
    public CouponHelper(String money) {
        this.money = money;
    }

    /**
     * The store is looked up on each call, so delayed coupons are shared by every helper through
     * SdkContext.
     */
    private CouponStore getDataStore() {
        return SdkContext.getInstance().getCouponStore();
    }

    private ArrayList<Coupon> getDelayedCoupons() {
        return getDataStore().getDelayedCoupons();
    }

    public String getSelectedSerial() {
        return selectedSerial;
    }

    public boolean hasCoupons() {
        return coupons.size() > 0;
    }

    @Override
    public String toString() {
        String tmp = "[";
        for (Coupon coupon : coupons) {
            tmp += coupon.toString();
        }
        tmp += "]";

        return "CouponHelper{" + "mCouponHelpUrl='" + helpUrl + '\'' + ", mCouponList=" + tmp + '}';
    }

    /**
     * 获得券列表
     *
     * @return 券列表
     */
    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    /**
     * Linear search by serial; returns the first match, or null when nothing in the list carries
     * the selected serial.
     */
    public Coupon getSelectedCoupon() {
        for (Coupon coupon : coupons) {
            if (coupon.getSerial().equals(selectedSerial)) {
                return coupon;
            }
        }

        return null;
    }

    /**
     * Needs a logged-in user in SdkContext for the state value. The callback gets 200 with the
     * list filled, the server's code 10701 with success set but no coupons parsed, and 90 for any
     * other code, an empty or result-less body, or a transport failure.
     */
    public void queryCoupons(final Callback<Void> callback, final CouponFilter filter) {
        AsyncHttpClient httpClient = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().getState());
        params.put("money", money);

        Logger.verbose("Query coupon: [%s, %s]", ApiUrls.COUPON_QUERY, params.toString());
        httpClient.post(ApiUrls.COUPON_QUERY, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("Request to query coupon, onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");

                // Failure with a JSON body or none; the caller sees the same code 90 and message
                // as for the plain-text failure below.
                callback.onResult(new Result(90, false, ResUtil.getString("m4399_rec_coupon_query_exception")));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("Request to query coupon, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");

                // Clear the old coupon info.
                coupons.clear();
                // Both lists are cleared before the body is checked, so even an error response
                // leaves no coupons from an earlier query; the store is saved only when a delayed
                // list arrives.
                getDelayedCoupons().clear();
                Result result;
                if (response != null && !response.isNull("result")) {
                    // The help link is read before the code check, so it updates for any response
                    // that carries a result object.
                    helpUrl = response.optJSONObject("result").optString("coupon_url", "");
                    // A missing code falls back to 10701, which takes the branch that reports
                    // success without filling the lists.
                    int code = response.optInt("code", 10701);
                    String msg = response.optString("message", "");
                    if (code == 200) {
                        JSONArray couponList = response.optJSONObject("result").optJSONArray(
                                "coupon_list");
                        for (int i = 0; i < couponList.length(); i++) {
                            Coupon coupon = Coupon.parseWithId(couponList.optJSONObject(i));
                            // A coupon is available only when it belongs to the current game's
                            // key, passes the filter for its limit and amount, is not locked and
                            // is not expired; the others still join the list with available false.
                            coupon.setAvailable(SdkContext.getInstance().getGameInfo().getGameKey().equals(coupon.getGameKey())
                                    && filter.isValid(coupon.getLimit(), coupon.getAmount())
                                    && !coupon.isLocked() && !coupon.isExpired());
                            coupons.add(coupon);
                        }

                        JSONArray delayedCouponList = response.optJSONObject("result").optJSONArray(
                                "coupon_delay");
                        if (delayedCouponList != null) {
                            for (int i = 0; i < delayedCouponList.length(); i++) {
                                // Delayed coupons go through parse, so they carry no couponId, and
                                // they are added to the shared store rather than to coupons.
                                Coupon coupon = Coupon.parse(delayedCouponList.optJSONObject(i));
                                getDelayedCoupons().add(coupon);
                            }

                            // 保存延时券
                            getDataStore().save();
                        }
                        result = new Result(200, true, msg);
                    } else if (code == 10701) {
                        result = new Result(code, true, msg);
                    } else {
                        // Any other server code is reported as 90 with the server's message.
                        result = new Result(90, false, msg);
                    }
                } else {
                    result = new Result(90, false, ResUtil.getString("m4399_rec_coupon_query_exception"));
                }

                callback.onResult(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("Request to query coupon, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");

                // Plain-text failure gives the same result as the JSON failure handler above.
                callback.onResult(new Result(90, false, ResUtil.getString("m4399_rec_coupon_query_exception")));
            }
        });
    }

    public void setSelectedSerial(String selectedSerial) {
        this.selectedSerial = selectedSerial;
    }

    /**
     * 锁定并使用优惠券
     */
    public void lockCoupon(Order order, final Callback<Void> callback) {
        AsyncHttpClient httpClient = new AsyncHttpClientImpl();
        Map<String, String> params = new HashMap<String, String>();

        // The coupon comes from the order's own helper, not from this one, so the order needs a
        // selected coupon before the call. Unlike queryCoupons, these parameters pass through
        // RequestSigner.buildParams for the lock endpoint.
        String state = SdkContext.getInstance().getUser().getState();
        Coupon coupon = order.getSelectedCoupon();

        params.put("state", state);
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("pay_mark", order.getPayMark());
        params.put("pay_money", order.getPayMoney());
        params.put("coupon_id", coupon.getCouponId());
        params.put("coupon_payoff", coupon.getAmount() + "");
        Logger.verbose("Try to lock and use coupon: [%s, %s]", ApiUrls.COUPON_LOCK, params.toString());

        httpClient.post(ApiUrls.COUPON_LOCK, RequestSigner.buildParams(params, ApiUrls.COUPON_LOCK),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.debug("Request to lock coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        // Transport failures map to code 2 with a local message.
                        callback.onResult(
                                new Result(2, false, ResUtil.getString("m4399_rec_coupon_consume_exception")));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.debug("Request to lock coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                        Result result;
                        if (response != null) {
                            // A 200 code reports success; any other server code is passed to the
                            // callback unchanged with success false, and a missing code becomes 2.
                            int code = response.optInt("code", 2);
                            String msg = response.optString("message", "");
                            if (code == 200) {
                                result = new Result(200, true, msg);
                            } else {
                                result = new Result(code, false, msg);
                            }

                        } else {
                            result = new Result(2, false,
                                    ResUtil.getString("m4399_rec_coupon_consume_exception"));
                        }
                        callback.onResult(result);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Logger.debug("Request to lock coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        callback.onResult(
                                new Result(2, false, ResUtil.getString("m4399_rec_coupon_consume_exception")));
                    }
                });
    }

    /**
     * 解锁优惠券
     */
    public void unlockCoupon(Order order, int payState) {
        // Sends the same fields as lockCoupon plus pay_state, signed the same way, but takes no
        // callback: the outcome is only logged, so the caller never learns whether the unlock went
        // through.
        AsyncHttpClient httpClient = new AsyncHttpClientImpl();
        Map<String, String> params = new HashMap<String, String>();

        String state = SdkContext.getInstance().getUser().getState();
        Coupon coupon = order.getSelectedCoupon();

        params.put("state", state);
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("pay_mark", order.getPayMark());
        params.put("pay_money", order.getPayMoney());
        params.put("pay_state", payState + "");
        params.put("coupon_id", coupon.getCouponId());
        params.put("coupon_payoff", coupon.getAmount() + "");
        Logger.verbose("Try to unlock coupon: [%s, %s]", ApiUrls.COUPON_UNLOCK, params.toString());
        httpClient.post(ApiUrls.COUPON_UNLOCK, RequestSigner.buildParams(params, ApiUrls.COUPON_UNLOCK),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        Logger.debug("unlock coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.debug("unlock coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        Logger.debug("unlock coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                    }
                });
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    /**
     * Leaves money empty, and the query then sends that empty string as the amount.
     */
    public CouponHelper() {
    }

    /**
     * The new helper shares this list object rather than a copy, so a later queryCoupons on either
     * helper clears and refills the coupons both see; the help link and selected serial are
     * carried over.
     */
    public CouponHelper copyForMoney(String payMoney) {
        CouponHelper couponHelper = new CouponHelper(payMoney);
        couponHelper.coupons = coupons;
        couponHelper.helpUrl = helpUrl;
        couponHelper.selectedSerial = selectedSerial;
        return couponHelper;
    }
}
