package sdk.pay.recharge.control.processor.web;

import android.content.Context;

import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.recharge.utils.common.ResUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Reads the callback URL a pay page reached: asks the server for the state of the order (stat,
 * order_stat, msg) and hands it to the callback.
 */
public class WebProcessor {

    /**
     * The URL is not read here. Subclasses take what they need from it before calling this, and
     * only the order id goes to the server.
     */
    public void process(Context context, String url, String orderId,
            RequestTask.RequestResponseCallback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        params.put("order", orderId);
        new RequestTask<JSONObject>(context, new PayOrderRequest(ApiUrls.PAY_ORDER_STATE, params), callback)
                .start(ResUtil.getString("m4399_rec_on_processing"));
    }
}
