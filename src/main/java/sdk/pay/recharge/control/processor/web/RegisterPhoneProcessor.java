package sdk.pay.recharge.control.processor.web;

import android.content.Context;
import android.net.Uri;

import app.pay.config.RequestTask;
import sdk.pay.recharge.support.AccountCache;

import org.json.JSONObject;

/**
 * The processor of RegisterPhonePay: the callback URL's "phone" is the phone the player registered
 * on the page; it is kept in AccountCache before the order's state is asked for.
 */
public class RegisterPhoneProcessor extends WebProcessor {

    @Override
    public void process(Context context, String url, String orderId,
            RequestTask.RequestResponseCallback<JSONObject> callback) {
        // The query value comes back already URL-decoded.
        String phone = Uri.parse(url).getQueryParameter("phone");
        // A missing or empty phone keeps the phone cached earlier. The order state is asked for
        // either way.
        if (phone != null && !phone.isEmpty()) {
            AccountCache.setRegisterPhone(phone);
        }
        super.process(context, url, orderId, callback);
    }
}
