/*
 * Generic web payment channel. It opens a NormalPayWebDialog on the given URL and maps the result
 * page's URL and JSON to either 9000 or 7001. Unlike CardPay, every path that is not a success
 * sets 7001 and also sets a message.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import app.recharge.channel.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.json.JSONObject;

/**
 * 直接提交后打开远程网页支付的支付渠道
 */
public class NormalPay extends WebPay {

    public NormalPay(FragmentActivity activity, int id) {
        super(activity, id);
    }

    @Override
    public void showPayPage(int payType, String url) {
        // Passes false for the card flag; payType lets the dialog name its logged events after
        // this channel.
        NormalPayWebDialog webDialog = NormalPayWebDialog.newInstance(false, url, payType);
        webDialog.setCallback(listener);
        webDialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
    }

    @Override
    protected void handleResult(String url, JSONObject info) {

        String message = "";
        int code = 0;
        // True when the result URL has no "msg=" part.
        boolean isMsgEmpty = !SpanFormatter.contains(url, "msg=");

        if (info == null) {
            code = 7001;
            message = messageFor(7001);

        } else {
            String status = info.optString("stat");
            String orderStatus = info.optString("order_stat");

            // Success requires stat "success", order_stat "1" and no msg in the URL together.
            if (status.equals("success") && orderStatus.equals("1") && isMsgEmpty) {
                message = messageFor(9000);
                code = 9000;
            } else if (!isMsgEmpty) {
                code = 7001;
                if (info.has("msg") && !info.isNull("msg")) {
                    message = info.optString("msg");
                } else {
                    message = messageFor(7001);
                }
            } else {
                // Covers a non-success status with no msg in the URL.
                code = 7001;
                message = messageFor(7001);
            }
        }
        notifyResult(new PayResult(payType, code, message, orderId, null));
    }

    public static class NormalPayFactory implements PayChannel.ChannelFactory {
        @Override
        public PayChannel createChannel(FragmentActivity activity, int payType) {
            return new NormalPay(activity, payType);
        }
    }
}
