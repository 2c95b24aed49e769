package app.pay.notify;

import app.pay.config.RequestTask;
import cn.m4399.operate.net.ApiUrls;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates an order for a channel; its "result" carries the order (order, ordernum, order_stat,
 * stat, msg) and the channel's own fields (params, sign, url, phone_num, order_msg, merid, appid,
 * payid, codeType).
 */
public class PayOrderRequest implements RequestTask.Request<JSONObject> {
    private final String url;
    private final RequestParams params;

    public PayOrderRequest(RequestParams params) {
        // Posts to ApiUrls.PAY_ORDER.
        this(ApiUrls.PAY_ORDER, params);
    }

    public PayOrderRequest(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public RequestParams getParams() {
        return params;
    }

    @Override
    public JSONObject parse(JSONObject result) {
        // Returned as it is, null when the answer had no "result" object; callers read the fields
        // listed above.
        return result;
    }
}
