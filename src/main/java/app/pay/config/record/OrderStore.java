package app.pay.config.record;

import cn.m4399.recharge.model.RechargeOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders of the current account, held by SdkContext and cleared at logout.
 */
public class OrderStore {
    private final List<RechargeOrder> orders = new ArrayList<RechargeOrder>();

    /**
     * The lock guards the list. The orders themselves are shared with callers.
     */
    public synchronized void add(RechargeOrder order) {
        orders.add(order);
    }

    /** The order with this id, or null. */
    public synchronized RechargeOrder find(String orderId) {
        for (RechargeOrder order : orders) {
            // A null orderId matches nothing, and every stored order needs a non-null id. With
            // duplicates, the first one added is returned.
            if (order.getOrderId().equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    /** Every order, oldest first. */
    public synchronized List<RechargeOrder> getOrders() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<RechargeOrder>(orders);
    }

    public synchronized void clear() {
        orders.clear();
    }
}
