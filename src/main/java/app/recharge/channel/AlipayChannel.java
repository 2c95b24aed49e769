/*
 * Pays through the Alipay SDK. startPayment asks the server for an order, stores the returned
 * order id and a local record, then builds the signed order string and calls PayTask.pay on a
 * background thread. The SDK's raw result string is posted back through resultHandler to the
 * thread that created the channel and parsed into a code and message. Code 6001 records the order
 * as cancelled and reports a cancellation; every other code leads to the SMS timer screen.
 * resultMessages maps SDK status codes to string resource names used when the SDK gives no memo.
 */
package app.recharge.channel;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import app.pay.notify.PayOrderRequest;
import app.pay.config.RequestTask;
import app.pay.validate.AmountRangeValidator;
import app.recharge.GameConfig;

import cn.m4399.operate.net.EventLogger;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.SpanFormatter;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayChannel extends PayChannel {
    /**
     * Keys are status codes read from the SDK result; codes not listed fall back to the generic
     * online-failure string in parseResult.
     */
    static SparseArray<String> resultMessages = new SparseArray<>();

    static {
        resultMessages.put(9000,
                "m4399_rec_result_success");
        // Processing
        resultMessages.put(8000,
                "m4399_rec_result_inquriying_result");
        // Failed
        resultMessages.put(4000,
                "m4399_rec_result_system_abnormal");
        resultMessages.put(4001,
                "m4399_rec_result_error_data");
        // Canceled
        resultMessages.put(6001,
                "m4399_rec_result_user_canclled");
    }

    /**
     * Set by AlipayTask's constructor before the background thread runs; parseResult also logs it
     * for codes 4000 and 4001.
     */
    private String signedOrder;

    /**
     * Only messages with what 1, posted by AlipayTask, are handled; returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        private synchronized void handleResult(String result) {
            final PayResult res = parseResult(result);
            // Any code other than 6001, including failures, goes to the SMS timer screen, which
            // delivers the final result later through onPayResult; only 6001 ends the flow here,
            // after marking the order cancelled.
            if (res.getCode() != 6001) {
                showSmsTimer();
            } else {
                recordCancelledOrder();
                onPayResult(PayResult.CANCELLED);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                handleResult((String) msg.obj);
            }
            return false;
        }
    });

    public static class AlipayFactory implements ChannelFactory {

        @Override
        public PayChannel createChannel(FragmentActivity activity, int payId) {
            return new AlipayChannel(activity, payId);
        }
    }

    public AlipayChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
        // An amount range check serves as the pay condition.
        conditionChecker = new AmountRangeValidator();
    }

    /**
     * Parse the result of aliapy channel.
     *
     * @param result The result of pay for now.
     */
    private PayResult parseResult(String result) {
        Logger.d(result);

        // Extracts the number between resultStatus={ and }, defaulting to 7020 when it is missing
        // or not numeric, and the memo between };memo={ and }. For example,
        // resultStatus={8000};memo={} gives code 8000 with a blank memo, so the message comes from
        // resultMessages.
        int code = SpanFormatter.parseIntOr(
                SpanFormatter.extract(result, "resultStatus=\\{", "\\}"),
                7020);
        String message = SpanFormatter.extract(result, "\\};memo=\\{", "\\}");
        if (SpanFormatter.isBlank(message)) {
            message = getString(resultMessages.get(code,
                    "m4399_rec_result_failed_pay_online"));
        }

        // Replace processing code
        if (code == 8000) {
            // The message was chosen before this rewrite, so 8000 still gets its own text while
            // the returned code is 9001.
            code = 9001;
        }

        // For 4000 and 4001 the signed order, message and code are logged as an event; a
        // JSONException only prints the stack trace.
        if (code == 4000 || code == 4001) {
            JSONObject json = new JSONObject();
            try {
                json.put("params", signedOrder);
                json.put("reason", message);
                json.put("statusCode", code);
                EventLogger.logEvent(String.format("pay.third.%s.invoke_api", "77"), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new PayResult(payId, code, message, orderId, null);
    }

    @Override
    public boolean startPayment() {
        // A true from the base means the flow was handled and stops here; this method itself
        // returns true in every case, because the outcome arrives later in the callback.
        if (super.startPayment()) {
            return true;
        }

        final RequestParams params = buildRequestParams(String.valueOf(payId),
                payOrder);
        new RequestTask<JSONObject>(activity, new PayOrderRequest(params),
                new RequestTask.RequestResponseCallback<JSONObject>() {

            @Override
            public void onResponse(boolean success, int code, String message,
                    JSONObject response) {

                if (success) {
                    // orderId is set before saveOrderRecord, which reads it.
                    AlipayChannel.this.orderId = response.optString("order");
                    saveOrderRecord();
                    startPayWithOrder(response);
                } else {
                    logRequestError(params, response, code);
                    // 4002 ends the flow with a failed result; other errors only show a toast and
                    // leave the user on the current screen.
                    if (code == 4002) {
                        onPayResult(PayResult.FAILED);
                    } else {
                        /**
                         * Show failure message as is given.
                         */
                        showOrderError(message);
                    }
                }
            }
        }).start(getString("m4399_rec_on_processing"));

        return true;
    }

    /**
     * The constructor stores the order string in signedOrder on the caller's thread. run calls the
     * blocking PayTask.pay off the main thread and posts the raw result as message 1.
     */
    private class AlipayTask implements Runnable {

        public AlipayTask(String order) {
            signedOrder = order;
        }

        @Override
        public void run() {
            PayTask payTask = new PayTask(activity);
            Logger.d("Alipay SDK Version: " + payTask.getVersion());
            String result = payTask.pay(signedOrder, true);
            resultHandler.obtainMessage(1, result).sendToTarget();
        }

    }

    @Override
    protected RequestParams buildRequestParams(String payId, Order record) {
        RequestParams rp = super.buildRequestParams(payId, record);
        // Adds the game name as the body field on top of the common params.
        rp.put("body", GameConfig.getInstance().getName());
        return rp;
    }

    protected void startPayWithOrder(JSONObject response) {
        // Build order string
        String order = response.optString("params");
        // The server's params string, its URL-encoded sign and an RSA sign_type form the string
        // passed to the SDK. For example, params a="1" and sign x+y give
        // a="1"&sign="x%2By"&sign_type="RSA".
        String sign = response.optString("sign");

        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String info = order + "&sign=\"" + sign
                + "\"&sign_type=\"RSA\"";
        // Start pay task
        new Thread(new AlipayTask(info)).start();
    }
}
