/*
 * Validates card-style orders, where the card serial is in payExtra and the password in remark. It
 * rejects a null order, an empty serial or password, and an unknown pay type. For pay ids listed
 * in SERIAL_RULES it then requires exact lengths for both values. Each failure except the unknown
 * pay type shows a toast, and length failures name the pay type and both expected lengths. Ids
 * missing from the table pass once both values are present.
 */
package app.pay.validate;

import app.pay.config.PayTypeRegistry;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

/**
 * 通用验证，包括支付方式校验， 密码格式校验
 */

public class SerialValidator implements PayConditionChecker {

    /**
     * Each row is pay id, serial length, password length; id 161, for example, needs a
     * 17-character serial and an 18-character password.
     */
    public static final int[][] SERIAL_RULES = {
        // 经典支付卡的长度限制，[渠道，卡号长度，密码长度]
        {160, 16, 16},
        {161, 17, 18},
        {162, 15, 19},
        {163, 19, 18},
        {222, 16, 16},
    };

    @Override
    public boolean validate(Context context, Order order, int payId) {
        if (order == null) {
            ToastUtil.show(context, ResUtil.loadString("m4399_rec_error_order"), 2000);
            return false;
        }

        String serial = order.getPayExtra();
        String password = order.getRemark();

        if (SpanFormatter.isEmpty(serial) || SpanFormatter.isEmpty(password)) {
            ToastUtil.show(context, ResUtil.loadString("m4399_rec_empty_serial_passwd"), 2000);
            return false;
        }

        PayType payType = PayTypeRegistry.getPayType(payId);
        if (payType == null) return false;

        int length = SERIAL_RULES.length;
        int serialSize, secretSize;
        // Only the row whose id matches is checked; when no row matches, the loop ends without a
        // check and the method returns true.
        for (int i = 0; i < length; i++) {
            if (SERIAL_RULES[i][0] == payId) {
                serialSize = SERIAL_RULES[i][1];
                secretSize = SERIAL_RULES[i][2];
                // 卡号或者充值卡类型不正确
                if (serialSize != serial.length()) {
                    // Both expected lengths go into the serial and the password messages alike, so
                    // the user sees the full rule either way.
                    ToastUtil.show(context, String.format(
                        ResUtil.loadString("m4399_rec_error_serial"),
                        payType.info.name,
                        serialSize,
                        secretSize),
                        2000);
                    return false;
                }
                if (secretSize != password.length()) {
                    ToastUtil.show(context, String.format(
                        ResUtil.loadString("m4399_rec_error_psword"),
                        payType.info.name, serialSize, secretSize),
                        2000);
                    return false;
                }
            }
        }
        return true;
    }
}
