package app.pay.validate;

import android.content.Context;

import cn.m4399.recharge.model.Order;

/**
 * Checks an order before a channel pays it; false stops the payment.
 */
public interface PayConditionChecker {
    /**
     * Called with the channel id about to pay the order.
     */
    boolean validate(Context context, Order order, int payId);
}
