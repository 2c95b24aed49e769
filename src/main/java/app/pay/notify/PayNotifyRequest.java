/*
 * Posts the given parameters to a fixed notify endpoint and takes the payment URL from the "url"
 * field of the response; null data gives null, and a missing field gives an empty string.
 */
package app.pay.notify;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 发送给应用服务器的请求，获取第三方充值 url 进行充值。
 */
public class PayNotifyRequest extends NotifyRequest<String> {

    public PayNotifyRequest(RequestParams params) {
        super("https://pay.sdk.example/sdk_pay_notify.php?ac=api", params);
    }

    @Override
    public String parseNotifyUrl(JSONObject data) {
        if (data != null) {
            return data.optString("url");
        }
        return null;
    }

    @Override
    public void onNotifyDone(boolean ok, int payStatus) {
    }
}
