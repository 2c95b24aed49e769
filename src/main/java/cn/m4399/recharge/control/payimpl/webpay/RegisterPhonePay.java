/*
 * NormalPay variant with its own processor that reuses NormalPay's dialog. handleResult first
 * stores any cached registration phone in default shared preferences. It then maps the outcome
 * like NormalPay, except that a result URL carrying a msg part finishes the channel without
 * notifying any result.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import app.recharge.channel.PayChannel;
import sdk.pay.recharge.control.processor.web.RegisterPhoneProcessor;
import sdk.pay.recharge.support.AccountCache;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.json.JSONObject;

/**
 * 直接提交后打开远程网页支付的支付渠道
 */
public class RegisterPhonePay extends NormalPay {

    public RegisterPhonePay(FragmentActivity activity, int id) {
        super(activity, id);
        processor = new RegisterPhoneProcessor();
    }

    @Override
    protected void handleResult(String url, JSONObject info) {

        String message = "";
        int code = 0;
        boolean isMsgEmpty = !SpanFormatter.contains(url, "msg=");
        // The phone is stored under "REGISTERPHONE" whatever the payment outcome; apply writes it
        // asynchronously.
        if(AccountCache.getRegisterPhone() !=null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    SdkContext.getInstance().getContext());
            prefs.edit().putString("REGISTERPHONE",AccountCache.getRegisterPhone()).apply();
        }
        // A null info yields 7001 with the default message.
        if (info == null) {
            code = 7001;
            message = messageFor(7001);

        } else {
            String status = info.optString("stat");
            String orderStatus = info.optString("order_stat");

            // Success requires stat "success", order_stat "1" and no msg in the URL.
            if (status.equals("success") && orderStatus.equals("1") && isMsgEmpty) {
                message = messageFor(9000);
                code = 9000;
            } else if (!isMsgEmpty) {
                // Returning here skips notifyResult, so the caller gets only the finish.
                finish();
                return;
            } else {
                code = 7001;
                message = messageFor(7001);
            }
        }
        notifyResult(new PayResult(payType, code, message, orderId, null));
    }

    public static class RegisterPhonePayFactory implements PayChannel.ChannelFactory {
        @Override
        public RegisterPhonePay createChannel(FragmentActivity activity, int payType) {
            return new RegisterPhonePay(activity, payType);
        }
    }
}
