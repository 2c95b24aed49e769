/*
 * Base for channels that send payment SMS. startPay first asks for the SEND_SMS permission and
 * continues to PayChannel.startPay only when it is granted; a denial shows a toast and nothing
 * more. startPayment, unless the superclass already handled it, posts an order request to the
 * server. On success it stores the returned order id, saves a record and passes the response to
 * the subclass's onOrderCreated, which does the actual sending. On failure it logs the error, then
 * reports a rejected order for code 4002 or shows the message for any other code.
 */
package app.pay.channel;

import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import app.pay.validate.SerialValidator;
import app.recharge.channel.PayChannel;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.common.permission.PermissionChecker;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.callback.FragmentHost;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtil;

import org.json.JSONObject;

/**
 * 执行各渠道短信支付
 */
public abstract class PermissionGuardedChannel extends PayChannel {

    public PermissionGuardedChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
        // Every subclass gets the card serial and password checker in place of whatever the
        // superclass set.
        conditionChecker = new SerialValidator();
    }

    protected abstract void onOrderCreated(JSONObject data);

    @Override
    protected boolean checkPayCondition() {
        // No condition is checked at this level; this always allows payment.
        return true;
    }

    @Override
    protected boolean startPayment() {
        // A true result from the superclass means it took over, and no order request is made.
        if (super.startPayment()) {
            return true;
        }

        final RequestParams params = buildRequestParams(String.valueOf(payId), payOrder);

        new RequestTask<>(activity,
            new PayOrderRequest(params),
            new RequestTask.RequestResponseCallback<JSONObject>() {
                @Override
                public void onResponse(boolean succeed, int code, String msg, JSONObject order) {
                    if (succeed) {
                        // The order id is stored before onOrderCreated runs, so subclasses can use
                        // it when they send or report results.
                        orderId = order.optString("order");
                        saveOrderRecord();
                        onOrderCreated(order);
                    } else {
                        logRequestError(params, order, code);
                        if (code == 4002) {
                            onPayResult(PayResult.ORDER_REJECTED);
                        } else {
                            // For any code other than 4002 only a message is shown, and no
                            // PayResult is reported.
                            showOrderError(msg);
                        }
                    }
                }
            }).execute(getString("m4399_rec_on_processing"));
        // Returns true on this path because the order result arrives later through the callback.
        return true;
    }

    @Override
    public void startPay(final Order order, final FragmentHost callback) {
        PermissionChecker checker = SdkContext.getInstance().getPermissionChecker();
        final Context context = SdkContext.getInstance().getContext();
        // Both kinds of denial only show a toast and never reach super.startPay, so no order is
        // created.
        checker.requestPermission(context, new PermissionCallback() {
            @Override
            public void onGranted() {
                // The qualified super call is needed inside the anonymous callback to reach
                // PayChannel.startPay rather than recurse into this method.
                PermissionGuardedChannel.super.startPay(order, callback);
            }

            @Override
            public void onDenied() {
                Toast.makeText(context, ResUtil.loadString("m4399_rationale_sms_pay"),
                    Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermanentlyDenied() {
                Toast.makeText(context, ResUtil.loadString("m4399_rationale_sms_pay"),
                    Toast.LENGTH_SHORT).show();
            }
        }, ResUtil.loadString("m4399_rationale_sms_permission"), "android.permission.SEND_SMS");
    }
}
