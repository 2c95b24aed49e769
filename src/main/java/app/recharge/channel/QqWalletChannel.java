/*
 * Pays through the QQ wallet app. startPayment first checks that some activity handles the mqqapi
 * scheme, then asks the server for an order, stores its order id and a record, and opens the
 * returned mqqapi URL in the com.tencent.mobileqq package. Two seconds after the launch it shows
 * the SMS timer screen, which delivers the final result through onPayResult. Failures to create
 * the order show a generic communication error, except 4002, which ends the flow as failed.
 */
package app.recharge.channel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import app.pay.validate.AmountRangeValidator;

import cn.m4399.operate.net.EventLogger;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QqWalletChannel extends PayChannel {
    public static class QqWalletFactory implements ChannelFactory {

        @Override
        public PayChannel createChannel(FragmentActivity activity, int payId) {
            return new QqWalletChannel(activity, payId);
        }

    }

    public QqWalletChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
        // An amount range check serves as the pay condition.
        conditionChecker = new AmountRangeValidator();
    }

    private boolean isQqWalletInstalled() {
        // Resolves a VIEW intent for a fixed mqqapi URI against the package manager. Any activity
        // able to handle it counts as installed, so when none is found no network request is made.
        Intent testIntent = new Intent(
                "android.intent.action.VIEW",
                Uri.parse("mqqapi://forward/url?src_type=web&style=default&" +
                        "=1&version=1&url_prefix=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFx" +
                        "L3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA" +
                        "3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZ" +
                        "kZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI="));
        return testIntent.resolveActivity(activity.getPackageManager()) != null;
    }

    protected void startPayWithOrder(JSONObject jsonOrder) {
        // Rejects a null response or a url that does not start with mqqapi before any intent is
        // built.
        if (jsonOrder == null || !jsonOrder.optString("url", "").startsWith("mqqapi")) {
            showOrderError(getString("m4399_rec_result_server_communication_error"));
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(jsonOrder.optString("url")));
        // Restricting the intent to this package means startActivity throws if no matching
        // activity exists there, which the catch below turns into a logged event and a
        // not-supported toast.
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            Handler handler = new Handler(activity.getMainLooper());
            // The timer is shown on the main looper 2000 ms after the launch call returns,
            // whatever the payment app then does.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSmsTimer();
                }
            }, 2000);
        } catch (Exception e) {
            JSONObject json = new JSONObject();
            try {
                // The intent is built without extras, so the params entry is added only if extras
                // exist.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    json.put("params", extras.toString());
                }
                json.put("reason", e.toString());
                EventLogger.logEvent("pay.third.qq.launch_app", json);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
            ToastUtil.show(activity, ResUtil.getString("m4399_rec_qq_wallet_not_support"));
        }
    }

    @Override
    public boolean startPayment() {
        if (super.startPayment()) {
            return true;
        }

        if (!isQqWalletInstalled()) {
            Toast.makeText(activity,
                    ResUtil.getString("m4399_rec_qq_wallet_not_support"),
                    Toast.LENGTH_SHORT).show();
            // Returning true after the toast tells the caller the flow was handled, so nothing
            // else runs.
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
                    QqWalletChannel.this.orderId = response.optString("order");
                    saveOrderRecord();
                    startPayWithOrder(response);
                } else {
                    logRequestError(params, response, code);
                    // 4002 ends the flow with a failed result; every other error shows the same
                    // communication error instead of the server's message.
                    if (code == 4002) {
                        onPayResult(PayResult.FAILED);
                    } else {
                        String errorMessage = getString("m4399_rec_result_server_communication_error");
                        showOrderError(errorMessage);
                    }
                }
            }
        }).start(getString("m4399_rec_on_processing"));

        return true;
    }
}
