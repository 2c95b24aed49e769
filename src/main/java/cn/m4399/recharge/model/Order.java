/*
 * Holds the payment order the recharge flow works on, mostly through one shared instance returned
 * by getInstance and refilled by fromMap. Each order owns a CouponHelper built for its pay amount;
 * getActualMoney subtracts the selected coupon's value, and that reduced amount goes into the
 * signature from sign, while buildPayRequest uses the full amount. clone builds a separate Order
 * with its own helper that still shares the coupon list.
 */
package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.SpanFormatter;
import sdk.pay.config.LocalPartner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 订单实例<br>
 * 用来保存订单的各种信息，包括token，订单号，支付金额，充值渠道，优惠券等等信息。
 */
public class Order {
    // 订单单例
    private static Order instance;

    private String sessionKey;
    /* 发起支付所需信息 */
    private String token;
    private String userName;
    private String userId;
    private String serverId;
    // 订单号
    private String payMark;
    // 支付金额
    private String payMoney;
    // 商品描述信息
    private String subject;
    private String channelCode;
    // 透传信息
    private String payExtra;
    // 备注
    private String remark;
    // 订单发起时间
    private String orderTime;

    /* 辅助信息 */
    private boolean enabled = true;
    // 优惠券
    private CouponHelper couponHelper;
    // 充值渠道
    private PayIco payIco;

    /**
     * Every string starts empty, so the first helper is built for an empty amount until fromMap
     * replaces it.
     */
    private Order() {
        token = "";
        userName = "";
        userId = "";
        serverId = "";
        payMark = "";
        payMoney = "";
        subject = "";
        channelCode = "";
        payExtra = "";
        remark = "";
        orderTime = "";
        couponHelper = new CouponHelper(payMoney);
        payIco = null;
    }

    public static Order getInstance() {
        if (null == instance) {
            instance = new Order();
        }
        return instance;
    }

    /**
     * Fills the shared instance, not this object, and returns it; keys missing from the map leave
     * those fields null. A fresh CouponHelper and a null PayIco drop the previous coupon selection
     * and channel, while sessionKey, payExtra, remark and orderTime are kept.
     */
    public Order fromMap(HashMap<String, String> data) {
        if (null == instance) {
            instance = new Order();
        }
        instance.token = data.get("token");
        instance.userName = data.get("uname");
        instance.userId = data.get("uid");
        instance.serverId = data.get("server");
        instance.payMark = data.get("mark");
        instance.payMoney = data.get("je");
        instance.subject = data.get("subject");
        instance.channelCode = LocalPartner.get().getGameKey();
        instance.enabled = true;

        // 初始化辅助类
        instance.couponHelper = new CouponHelper(instance.payMoney);
        instance.payIco = null;

        return instance;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getPayExtra() {
        return payExtra;
    }

    public void setPayExtra(String payExtra) {
        this.payExtra = payExtra;
    }

    public void setPayMark(String payMark) {
        this.payMark = payMark;
    }

    /**
     * 得到优惠券处理类
     *
     * @return 优惠券处理类
     */
    public CouponHelper getCouponHelper() {
        return couponHelper;
    }

    /**
     * 得到扣除优惠券后实际支付的金额
     *
     * @return 实际支付的金额
     */
    public String getActualMoney() {
        // 选中了优惠券，并且渠道既不高亮也不推广
        if (null != getSelectedCoupon()
                && !payIco.highlighted && !payIco.isPromoted()) {
            // The PayIco flags are read whenever a coupon is selected, so payIco has to be set by
            // then. E.g. pay money "100" with a coupon of 20 gives "80"; a coupon of 100 or more,
            // or an amount that falls back to -1, leaves 0 or less, and the full payMoney is
            // returned.
            int actualMoney =
                    SpanFormatter.parseInt(payMoney, -1) - getSelectedCoupon().getAmount();
            if (actualMoney > 0) {
                return String.valueOf(actualMoney);
            }
        }

        return payMoney;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getPayMark() {
        return payMark;
    }

    public String getPayMoney() {
        return payMoney;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "Order: [" + token + ", " + userName + ", " + userId + ", " +
                serverId + ", " + payMark + ", " + payMoney + ", " + subject + ", " +
                channelCode + ", " + payExtra + ", " + remark + ", " + orderTime + "]";
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public Order clone() {
        // The helper copy shares the coupon list, and the PayIco reference itself is shared with
        // this order.
        Order clone = new Order(getToken(), getUserName(),
                getUserId(), getServerId(), getPayMark(),
                getPayMoney(), getSubject(), getSessionKey(),
                getChannelCode(),
                getPayExtra(),
                getRemark(),
                getOrderTime());
        clone.enabled = this.enabled;
        clone.couponHelper = couponHelper.copyForMoney(getPayMoney());
        clone.setPayIco(this.payIco);
        return clone;
    }

    public PayIco getPayIco() {
        return payIco;
    }

    public Coupon getSelectedCoupon() {
        return couponHelper.getSelectedCoupon();
    }

    public void setPayMoney(String payMoney) {
        this.payMoney = payMoney;
    }

    /**
     * Returns -1, the fallback passed to parseInt, when payMoney is not a number.
     */
    public int getPayMoneyInt() {
        return SpanFormatter.parseInt(payMoney, -1);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        // Also writes to the shared instance, so setting the key on any Order, a clone included,
        // changes the singleton's key too.
        instance.sessionKey = sessionKey;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSubject() {
        return subject;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public RechargeOrder buildPayRequest(String payType, String orderId) {
        String gameKey = LocalPartner.get()
                .getGameKey();
        String key = LocalPartner.get()
                .getSecret();
        // Uses payMoney, not getActualMoney, so this request carries the amount before any coupon.
        return new RechargeOrder(userId, userName, gameKey, key, "", payType,
                payMark, payMoney, subject, orderId, 3);
    }

    public String sign(String goodsId) {
        // If URL encoding fails, the raw user name is signed instead.
        String userNameForSign = userName;
        try {
            userNameForSign = URLEncoder.encode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("URLEncode use name failed: %s", e.getMessage());
        }

        // Joins secret, goods id, actual money, pay mark, user id, encoded name and token in that
        // order; since the actual money is used, the selected coupon and PayIco must be in place
        // first. The text is Base64 encoded URL-safe without line breaks, digested, and characters
        // 8 to 23 of the digest are returned.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(LocalPartner.get().getSecret())
                .append(goodsId).append(getActualMoney())
                .append(payMark).append(userId)
                .append(userNameForSign)
                .append(token);

        // 签名信息
        return SpanFormatter.digest(
                Base64.encodeToString(sBuffer.toString().getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE)).substring(8, 24);
    }

    private Order(String token, String userName, String userId,
                  String serverId, String payMark, String payMoney,
                  String subject, String sessionKey, String channelCode,
                  String payExtra, String remark, String time) {
        // Called only from clone; couponHelper and payIco are left for clone to fill.
        setToken(token);
        setUserName(userName);
        setUserId(userId);
        setServerId(serverId);
        setPayMark(payMark);
        setPayMoney(payMoney);

        setSubject(subject);
        setSessionKey(sessionKey);
        setChannelCode(channelCode);
        setPayExtra(payExtra);
        setRemark(remark);
        setOrderTime(time);
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setPayIco(PayIco payIco) {
        this.payIco = payIco;
    }
}
