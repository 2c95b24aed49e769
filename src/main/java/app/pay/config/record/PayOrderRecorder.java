/*
 * Records each order in whatever OrderStore SdkContext returns at the time of the call; the store
 * is looked up each time, never kept. Later calls change an order's state by id through
 * PayState.fromCode.
 */
package app.pay.config.record;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.model.RechargeOrder;

/**
 * Keeps the record of each order in SdkContext's OrderStore and its state: 1 paid, 2 failed;
 * a new record is processing.
 */
public class PayOrderRecorder {
    private static final PayOrderRecorder INSTANCE = new PayOrderRecorder();

    public static PayOrderRecorder getInstance() {
        return INSTANCE;
    }

    private OrderStore store() {
        return SdkContext.getInstance().getOrderStore();
    }

    public void saveRecord(RechargeOrder order) {
        // A missing or empty time is filled with the current epoch milliseconds as text; a time
        // that is already set is kept.
        if (order.getTime() == null || order.getTime().isEmpty()) {
            order.setTime(String.valueOf(System.currentTimeMillis()));
        }
        store().add(order);
    }

    public void updateStatus(String orderId, int state) {
        RechargeOrder order = store().find(orderId);
        // An unknown id changes nothing and raises no error.
        if (order != null) {
            order.setState(PayState.fromCode(state));
        }
    }

    public void recordCancelled(String orderId) {
        // A cancel is stored as state 2, the same code as a failure.
        updateStatus(orderId, 2);
    }
}
