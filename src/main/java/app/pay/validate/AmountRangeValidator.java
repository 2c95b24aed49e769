/*
 * Checks the order's actual amount against the pay type's "lower-upper" range text. An unknown pay
 * type fails without a message; an amount outside the range shows a toast quoting the range and
 * fails.
 */
package app.pay.validate;

import app.pay.config.PayTypeRegistry;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

public class AmountRangeValidator implements PayConditionChecker {
    @Override
    public boolean validate(Context context, Order order, int payId) {
        PayType payType = PayTypeRegistry.getPayType(payId);
        if (payType == null) return false;

        long fee = SpanFormatter.parseLong(order.getActualMoney(), 0L);
        // A range without "-" leaves a single element, and reading feeRange[1] then throws.
        String[] feeRange = payType.info.amountRange.split("-");
        long lower = SpanFormatter.parseLong(feeRange[0], 0L);
        long upper = SpanFormatter.parseLong(feeRange[1], 0L);
        String tips = String.format(ResUtil.loadString("m4399_rec_amount_exceed"), payType.info.amountRange);
        // Both bounds are inclusive, and the amount must be positive even when the lower bound is
        // 0; with range "10-500", amounts 10 and 500 pass and 600 fails.
        if (fee <= 0 || fee < lower || fee > upper) {
            ToastUtil.show(context, tips, 1000);
            return false;
        }
        return true;
    }
}
