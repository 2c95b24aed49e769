package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import app.pay.config.PayConfig;
import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import app.recharge.channel.PayChannel;
import app.pay.validate.AmountRangeValidator;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayListener;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import sdk.pay.recharge.control.processor.web.WebProcessor;

/**
 * A channel paid on a web page: pay() creates the order and shows its page (showPayPage); the
 * page's callback URL goes to the processor, which asks the server for the order's state, and
 * handleResult turns the two into the result. Leaving the page closes the recharge screen, which
 * then reports the payment cancelled.
 */
public abstract class WebPay extends PayChannel {
    protected int payType;
    protected Order order;
    protected WebProcessor processor = new WebProcessor();

    protected PayListener listener = new PayListener() {
        @Override
        public void onUrl(final String url) {
            // The page's callback URL and this order go to the processor; a failed state query
            // reaches handleResult with null info.
            processor.process(activity, url, orderId,
                    new RequestTask.RequestResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(boolean success, int code, String message, JSONObject state) {
                            handleResult(url, success ? state : null);
                        }
                    });
        }

        @Override
        public void onResult(int code, String msg) {
            notifyResult(new PayResult(payType, code, msg, orderId, null));
        }

        @Override
        public void onCancel() {
            // Leaving the page gives no result here; the recharge screen reports the cancel.
            finish();
        }
    };

    public WebPay(FragmentActivity activity, int id) {
        super(activity, id);
        // The channel id serves both as the order request's channel and as each result's payId.
        payType = id;
        conditionChecker = new AmountRangeValidator();
    }

    public abstract void showPayPage(int payType, String url);

    protected abstract void handleResult(String url, JSONObject info);

    @Override
    protected boolean startPayment() {
        // The order is taken once per payment, before the request goes out.
        order = payOrder;
        return pay();
    }

    public boolean pay() {
        final RequestParams params = buildParams(String.valueOf(payType), order);
        new RequestTask<JSONObject>(activity, new PayOrderRequest(params),
                new RequestTask.RequestResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String message, JSONObject extras) {
                        if (success) {
                            // orderId is set before the record is saved and the page opens, so
                            // later results carry it.
                            orderId = extras.optString("order");
                            onOrderCreated();
                            showPayPage(payType, extras.optString("url"));
                        } else {
                            // Every failure is logged first; a 4002 then counts as a cancel,
                            // anything else shows the server's message.
                            handleError(params, extras, code);
                            if (code == 4002) {
                                notifyResult(PayResult.CANCEL);
                            } else {
                                showError(message);
                            }
                        }
                    }
                }).start(getString("m4399_rec_on_processing"));
        // Always true: the outcome arrives later through the callbacks.
        return true;
    }

    protected RequestParams buildParams(String channel, Order order) {
        return buildRequestParams(channel, order);
    }

    protected void onOrderCreated() {
        saveOrderRecord();
    }

    protected void handleError(RequestParams params, JSONObject response, int code) {
        logRequestError(params, response, code);
    }

    protected void showError(String message) {
        showOrderError(message);
    }

    protected String messageFor(int code) {
        return getResultMessage(code);
    }

    /** True when the config gives no direct pay URL, so payments take the SDK's own pages. */
    protected boolean isBlocked() {
        return !PayConfig.isDirect();
    }

    /** Opens the URL outside the SDK, in whatever app takes it. */
    protected void launchUrl(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void notifyResult(PayResult result) {
        onPayResult(result);
    }

    /** Ends the payment without a result of its own: the recharge screen closes. */
    protected void finish() {
        activity.finish();
    }
}
