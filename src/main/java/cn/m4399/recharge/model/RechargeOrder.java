/*
 * Holds the fields of one order record; only the time and the state can change after construction.
 * The int state code becomes a PayState once, through PayState.fromCode, and toString leaves out
 * the user id and the secret.
 */
package cn.m4399.recharge.model;

/**
 * The record of one order sent to the server, as the order records list shows it. The time is in
 * milliseconds; an empty one is stamped when the record is saved.
 */
public class RechargeOrder {
    private final String userId;
    private final String userName;
    private final String gameKey;
    /**
     * Has no getter and is not in toString.
     */
    private final String secret;
    /**
     * Mutable, so the record can be stamped with a time after it is built.
     */
    private String time;
    private final String payType;
    private final String payMark;
    private final String money;
    private final String subject;
    private final String orderId;
    private PayState state;

    public RechargeOrder(String userId, String userName, String gameKey, String secret,
                         String time, String payType, String payMark, String money,
                         String subject, String orderId, int state) {
        this.userId = userId;
        this.userName = userName;
        this.gameKey = gameKey;
        this.secret = secret;
        this.time = time;
        this.payType = payType;
        this.payMark = payMark;
        this.money = money;
        this.subject = subject;
        this.orderId = orderId;
        // The raw int is not kept; only its PayState is.
        this.state = PayState.fromCode(state);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public PayState getState() {
        return state;
    }

    public void setState(PayState state) {
        this.state = state;
    }

    public String getMoney() {
        return money;
    }

    public String getPayType() {
        return payType;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "RechargeOrder: [" + orderId + ", " + userName + ", " + gameKey + ", " + payType
                + ", " + payMark + ", " + money + ", " + subject + ", " + time + ", " + state + "]";
    }
}
