/*
 * Card payment channel built on WebPay. The constructor installs a card processor and a serial
 * validator. buildParams adds two card fields to the base request, and showPayPage opens a
 * CardPayWebDialog wired to the shared listener. handleResult turns the page URL and returned JSON
 * into a result code. notifyResult then replaces the text for codes 9001 and 7001 before handing
 * the result to the base class.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import app.pay.validate.SerialValidator;
import app.recharge.channel.PayChannel;
import sdk.pay.recharge.control.processor.web.CardProcessor;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.json.JSONObject;

/**
 * 卡支付
 */
public class CardPay extends WebPay {

    public CardPay(FragmentActivity activity,
                   int id) {
        super(activity, id);
        // Replaces the inherited processor and conditionChecker fields that the WebPay constructor
        // left in place.
        processor = new CardProcessor();
        conditionChecker = new SerialValidator();
    }

    @Override
    protected RequestParams buildParams(String channel, Order order) {
        // Starts from the base parameters, so every common field stays and only the two card
        // entries are added.
        RequestParams base = super.buildParams(channel, order);
        base.put("kastr", order.getPayExtra());
        base.put("kapwd", order.getRemark());
        return base;
    }

    @Override
    public void showPayPage(int payType, String url) {
        CardPayWebDialog webDialog = CardPayWebDialog.newInstance(url);
        webDialog.setCallback(listener);
        webDialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
    }

    @Override
    protected void handleResult(String url, JSONObject info) {

        String message = "";
        int code = 0;
        // True when the page URL has no "msg=" part; the branches below depend on it.
        boolean isMsgEmpty = !SpanFormatter.contains(url, "msg=");

        if (info != null) {
            String status = info.optString("stat");
            String orderStatus = info.optString("order_stat");

            // Success needs all three: stat "success", order_stat "1" and no msg in the URL. For
            // example, a URL containing "msg=card-99" skips this branch and takes the 9001 branch.
            if (status.equals("success") && orderStatus.equals("1") && isMsgEmpty) {
                message = messageFor(9000);
                code = 9000;
            } else if (!isMsgEmpty && SpanFormatter.contains(url, "card-99")) {
                message = messageFor(9001);
                code = 9001;
            } else if (!isMsgEmpty) {
                code = 7001;
                if (info.has("msg") && !info.isNull("msg")) {
                    message = info.optString("msg");
                } else {
                    message = messageFor(7001);
                }
            }
        } else {
            // A null info yields 7001 with an empty message; notifyResult fills in the text.
            code = 7001;
        }
        notifyResult(new PayResult(payType, code, message, orderId, null));
    }

    @Override
    public void notifyResult(PayResult result) {
        // Text for 9001 and 7001 is always overwritten here, so a "msg" text copied from the JSON
        // for 7001 never reaches the base notifyResult.
        if (result.getCode() == 9001) {
            result.setMessage(PayChannel.getString("m4399_rec_card_delay_tips"));
        } else if (result.getCode() == 7001) {
            result.setMessage(PayChannel.getString("m4399_rec_card_error_tips"));
        }
        super.notifyResult(result);
    }

    public static class CardPayFactory implements PayChannel.ChannelFactory {
        @Override
        public PayChannel createChannel(FragmentActivity activity, int payType) {
            return new CardPay(activity, payType);
        }
    }
}
