/*
 * Pays from the user's youbi balance. The static youbiTag holds the balance string from
 * RechargeController's pre-query, and checkPayCondition adds a sufficiency check on top of the
 * amount range check. startPayment posts an exchange request. On success the response becomes a
 * 9000, 7002 or 7003 result that goes straight to onPayResult, with no SMS timer step.
 */
package app.recharge.channel;

import android.support.v4.app.FragmentActivity;

import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import app.pay.validate.AmountRangeValidator;

import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.json.JSONObject;

public class YoubiChannel extends PayChannel {
    public static class YoubiFactory implements ChannelFactory {

        @Override
        public PayChannel createChannel(FragmentActivity activity, int payId) {
            return new YoubiChannel(activity, payId);
        }

    }

    /**
     * Shared by all instances and reset at the start of each flow; holds either the balance text
     * or the marker UninquiryYoubi.
     */
    protected static String youbiTag = "UninquiryYoubi";

    public YoubiChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
        conditionChecker = new AmountRangeValidator();
    }

    private boolean checkYoubiSufficient(String money) {
        // Both strings are parsed with a default of 0.0. For example, balance "10.5" with money
        // "12" fails with a toast, while money "10" passes.
        double balance = SpanFormatter.parseDoubleOr(getYoubiTag(), 0.0);
        if (SpanFormatter.parseDoubleOr(money, 0.0) > balance) {
            ToastUtil.show(activity,
                    ResUtil.getStringRaw("m4399_rec_youbi_not_sufficient"), 2000);
            return false;
        }

        return true;
    }

    public static void setYoubiTag(String youbi) {
        youbiTag = youbi;
    }

    public static void resetYoubiTag() {
        youbiTag = "UninquiryYoubi";
    }

    /**
     * @return The queried youbi balance, or "UninquiryYoubi" if it has not
     *         been queried.
     */
    public static String getYoubiTag() {
        return youbiTag;
    }

    @Override
    protected boolean checkPayCondition() {
        // Short-circuit: the balance check and its toast run only if the range check passes.
        return super.checkPayCondition() && checkYoubiSufficient(payOrder.getActualMoney());
    }

    @Override
    public boolean startPayment() {
        if (super.startPayment()) {
            return true;
        }

        final RequestParams params = buildRequestParams(String.valueOf(payId), payOrder);
        // Unlike the other channels, this request is given an explicit address.
        new RequestTask<JSONObject>(
                activity,
                new PayOrderRequest("https://pay.shop.example/sdk_pay_notify.php?ac=exchange", params),
                new RequestTask.RequestResponseCallback<JSONObject>() {

                    @Override
                    public void onResponse(boolean success, int code, String message,
                            JSONObject response) {
                        Logger.d(success + ": " + code + ": " + response);
                        if (success) {
                            // The order id comes from ordernum with an empty default, and
                            // saveOrderRecord stores it before the exchange result is evaluated.
                            YoubiChannel.this.orderId = response
                                    .optString("ordernum", "");
                            saveOrderRecord();
                            processExchangeResult(response);
                        } else {
                            logRequestError(params, response, code);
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
                }).start(
                getString("m4399_rec_exchanging_youbi"));

        return true;
    }

    private void processExchangeResult(JSONObject json) {
        int code;
        String msg;
        // A null response gives 7003 with an empty order id. Success needs order_stat "1" and stat
        // "success" and gives 9000 with ordernum. Anything else gives 7002 with the order field
        // and the server's msg.
        if (json == null) {
            orderId = "";
            code = 7003;
            msg = null;
        } else {
            String stat = json.optString("order_stat");
            String tradeStatus = json.optString("stat");
            if (stat.equals("1")
                    && tradeStatus.equals("success")) {
                code = 9000;
                orderId = json.optString("ordernum");
                msg = null;
            } else {
                code = 7002;
                orderId = json.optString("order");
                msg = json.optString("msg");
            }
        }

        // Only the null cases fall back to PayResult's text for the code; an empty msg from the
        // server is kept as it is.
        if (msg == null) {
            msg = getResultMessage(code);
        }
        onPayResult(new PayResult(payId, code, msg, orderId, null));
    }
}
