/*
 * Base class for one payment channel bound to an activity and a pay id. startPay stores the order
 * and fragment host, then runs the pre-check: a maintenance dialog, or the subclass's condition
 * checker. Next it locks a selected coupon if there is one and calls the subclass's startPayment.
 * Subclasses create the server order, set orderId, save a record and later call onPayResult.
 * onPayResult updates the stored order status, records failed or cancelled orders in PayHistory,
 * shows the result fragment, unlocks the coupon and reports to RechargeController.resultListener
 * on the main thread. Shared helpers build the common order request params, show errors and log
 * request failures.
 */
package app.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import app.pay.config.DeviceInfoProvider;
import app.pay.config.PayTypeRegistry;
import app.pay.config.PayHistory;
import app.pay.config.record.PayOrderRecorder;
import app.pay.validate.PayConditionChecker;
import app.recharge.GameConfig;
import app.recharge.RechargeController;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.net.EventLogger;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.model.callback.FragmentHost;
import cn.m4399.recharge.model.callback.PayResultCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayChannel {

    protected FragmentActivity activity;
    protected FragmentHost fragmentHost;

    /**
     * Subclasses assign this in their constructor; checkPayCondition calls it with no null check.
     */
    protected PayConditionChecker conditionChecker;
    /**
     * Filled by subclasses from the server response and read by saveOrderRecord, the SMS timer
     * screen, the cancel record and the status updates in onPayResult.
     */
    protected String orderId;

    /**
     * Assigned in startPayFlow, so every method that reads it needs startPay to have run first.
     */
    protected Order payOrder;
    /**
     * Looked up once at construction from PayTypeRegistry; handlePreCheck dereferences it.
     */
    protected PayType channelInfo;
    protected int payId;

    /**
     * Lets callers create a concrete channel for a pay id without knowing its class.
     */
    public interface ChannelFactory {
        PayChannel createChannel(FragmentActivity activity, int payId);
    }

    public PayChannel(FragmentActivity activity, int payId) {
        this.activity = activity;
        this.payId = payId;
        this.channelInfo = PayTypeRegistry.getPayType(payId);
    }

    /**
     * Thin wrappers over ResUtil so subclasses can resolve resources by name.
     */
    public static int getResourceId(String resName, String resType) {
        return ResUtil.getResourceId(resName, resType);
    }

    public static int getIdResource(String resName) {
        return getResourceId(resName, "id");
    }

    public static String getString(String resName) {
        return ResUtil.getString(resName);
    }

    protected boolean checkPayCondition() {
        // True means payment may continue.
        return conditionChecker.validate(activity, payOrder, payId);
    }

    /**
     * Pre-check before start payment. Such as instruction dialog, or pay
     * condition checking
     *
     * @return true if cease payment, false otherwise.
     */
    protected boolean handlePreCheck() {
        // While the channel is in maintenance, its instruction dialog replaces payment and the flow
        // stops here.
        if (channelInfo.isInMaintenance()) {
            showInstructionDialog(channelInfo.info.instruction);
            return true;
        } else {
            // The negation means a failed condition check stops the flow.
            return !checkPayCondition();
        }
    }

    protected void recordCancelledOrder() {
        // Marks the current orderId as cancelled in PayOrderRecorder.
        PayOrderRecorder.getInstance().recordCancelled(orderId);
    }

    protected boolean startPayment() {
        // Subclasses call this first and stop when it returns true; here it never stops the flow.
        return false;
    }

    private void startPayFlow(Order payOrder, FragmentHost fragmentHost) {
        // The order and host are stored first because the pre-check, startPayment and every
        // later callback read these fields.
        this.payOrder = payOrder;
        this.fragmentHost = fragmentHost;

        if (!handlePreCheck()) {
            final CouponHelper helper = this.payOrder.getCouponHelper();
            // With a coupon selected, payment starts only after lockCoupon succeeds. On failure
            // only the response message is toasted, and the progress dialog is dismissed either
            // way.
            if (null != this.payOrder.getSelectedCoupon()) {
                final FtnnProgressDialog loading = FtnnProgressDialog.show(
                        activity,
                        ResUtil.getString("m4399_rec_coupon_consuming_message"));
                helper.lockCoupon(this.payOrder, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> response) {
                        if (response.isSuccess()) {
                            startPayment();
                        } else {
                            Toast.makeText(activity, response.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        loading.dismiss();
                    }
                });
            } else {
                startPayment();
            }
        }
    }

    private void notifyResult(final PayResult result) {
        // Notify result on the main thread.
        final Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                RechargeController.resultListener.onResult(result.isSuccess(),
                        result.getCode(), result.getMessage());
            }
        });
    }

    private void showPayResult(PayResult result) {
        // Passes the result as the pay_result parcelable and pushes the fragment onto the host
        // together with this pay id.
        Bundle arguments = new Bundle();
        arguments.putParcelable("pay_result", result);
        PayResultFragment f = new PayResultFragment();
        f.setArguments(arguments);
        fragmentHost.push(f, this.payId);
    }

    /**
     * Show instruction dialog.
     *
     * @param instruction The instruction text of the channel.
     */
    protected void showInstructionDialog(String instruction) {
        String formatter = getString("m4399_rec_mt_title");
        String channelName = getString("m4399_rec_mt_channel");
        // The title is the mt_title format filled with the mt_channel string.
        String title = String.format(formatter, channelName);

        LayoutInflater li = LayoutInflater.from(activity);
        ViewGroup instructionView = (ViewGroup) li.inflate(
                ResUtil.getLayoutId("m4399_rec_dialog_instruction"), null);

        TextView tv = (TextView) instructionView
                .findViewById(getIdResource("instruction"));
        if (null != tv) {
            // The instruction text is rendered as HTML only if the layout contains an instruction
            // view.
            tv.setText(SpanFormatter.toHtml(instruction));
        }

        BaseDialog.Builder builder = new BaseDialog.Builder(activity);
        // Only a cancel button is offered, and it just dismisses the dialog.
        builder.setView(instructionView)
                .setTitle(title)
                .setNegativeButton(getString("m4399_rec_call_cancel"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        builder.create().show();
    }

    /**
     * Show sms timer.
     */
    public void showSmsTimer() {
        Bundle arguments = new Bundle();
        // Passes orderId as porder and replaces the current fragment. The timer's callback feeds
        // its result into onPayResult, which is how the Alipay and QQ wallet flows finish.
        arguments.putString("porder", orderId);
        SmsTimerFragment f = new SmsTimerFragment();
        f.setArguments(arguments);
        f.setCallback(new PayResultCallback() {
            @Override
            public void onResult(PayResult result) {
                PayChannel.this.onPayResult(result);
            }
        });

        fragmentHost.replace(f, payId);
    }

    public void startPay(Order payOrder, FragmentHost fragmentHost) {
        startPayFlow(payOrder, fragmentHost);
    }

    /**
     * Save a record of the current order.
     */
    protected void saveOrderRecord() {
        // Uses this pay id and the current orderId, so orderId must already hold the server's
        // value.
        final RechargeOrder record = payOrder.buildPayRequest(
                String.valueOf(payId), orderId);
        PayOrderRecorder.getInstance().saveRecord(record);
    }

    /**
     * Build request params of the payment.
     *
     * @param payId  The id of the requested channel.
     * @param record The order to pay
     */
    protected RequestParams buildRequestParams(String payId, Order record) {
        RequestParams rp = new RequestParams();
        rp.put("pay_type", payId);
        rp.put("uid", record.getUserId());
        rp.put("uname", record.getUserName());
        rp.put("token", record.getToken());
        rp.put("server", record.getServerId());
        rp.put("game_union", GameConfig.getInstance().getUnion());
        rp.put("game_name", GameConfig.getInstance().getName());
        rp.put("mark", record.getPayMark());
        rp.put("pay_money", record.getActualMoney());
        rp.put("jelock", "1");
        // Both ordinary spaces and full-width U+3000 spaces are stripped from the subject.
        rp.put("subject", record.getSubject().replace(" ", "").replace("\u3000", ""));
        // sdk_sign is computed by the order from the pay id string.
        rp.put("sdk_sign", record.sign(payId));
        rp.put("phone", DeviceInfoProvider.getPhone());
        rp.put("device", DeviceInfoProvider.getInstance().getDeviceInfo());

        return rp;
    }

    /**
     * Show order error
     */
    public void showOrderError(String error) {
        String displayStr = getString("m4399_rec_result_order_error");
        // A non-blank error is appended inside full-width parentheses after the base text, for
        // example base text followed by （timeout）.
        if (!SpanFormatter.isBlank(error)) {
            displayStr += "\uFF08"
                    + String.format("%1$s", error) + "\uFF09";
        }

        ToastUtil.show(activity, displayStr, 2000);
    }

    /**
     * Record the order of the result in the pay history.
     *
     * @param result The result of the order.
     */
    public void recordUnfinishedOrder(PayResult result) {
        // Only failed or cancelled results touch PayHistory. The order id is stored through
        // setPhone, and the count read by launchRechargeActivity goes up, so after one such result
        // deducePayId picks the next starting channel.
        if (result.isFailed() || result.isCancelled()) {
            PayHistory.setPhone(result.getOrderId());
            PayHistory.incrementTimes();
        }
    }

    /**
     * Show different pay result fragment according to the result.
     *
     * @param result The result of orders.
     */
    public void onPayResult(PayResult result) {
        // PayHistory is re-enabled first because the flow is over.
        PayHistory.setEnabled(true);

        // Clean Order
        recordUnfinishedOrder(result);

        int code = result.getCode();
        // 9000 sets the stored status to 1, 9001 and 9002 leave it unchanged, and any other code
        // sets 2.
        if (code == 9000) {
            PayOrderRecorder.getInstance().updateStatus(orderId, 1);
        } else if (code != 9001 && code != 9002) {
            PayOrderRecorder.getInstance().updateStatus(orderId, 2);
        }

        // show result page
        showPayResult(result);
        onFinished();

        // The coupon is unlocked only if one was selected, with the code from toCouponResult; for
        // example 6001 unlocks with 2. The listener is notified last.
        int couponResult = toCouponResult(code);
        if (payOrder.getSelectedCoupon() != null) {
            payOrder.getCouponHelper().unlockCoupon(payOrder, couponResult);
        }
        notifyResult(result);
    }

    /**
     * Log at-create-order error.
     *
     * @param params Request params.
     * @param err    Error response.
     * @param code   Error code.
     */
    public void logRequestError(RequestParams params, JSONObject err,
            int code) {
        // Logs the request params and a second RequestParams holding the status code and, when
        // present, the error body, both flattened with toString, under the pay.order event.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("params", params.toString());
            RequestParams errMsg = new RequestParams();
            errMsg.put("statusCode", code);
            if (null != err) {
                errMsg.put("errorResponse", err.toString());
            }
            jsonObject.put("response", errMsg.toString());

            EventLogger.logEvent("pay.order", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the result message of the code
     *
     * @param code result code
     */
    public String getResultMessage(int code) {
        return PayResult.messageOf(code);
    }

    // Maps a pay result code to the result code used for the coupon.
    private int toCouponResult(int code) {
        // 9000 gives 0, 9001 and 9002 give 3, 6001 gives 2, and every other code gives 1.
        if (code == 9000) {
            return 0;
        }
        if (code != 9001 && code != 9002) {
            if (code == 6001) {
                return 2;
            }
            return 1;
        }
        return 3;
    }

    /**
     * Hook called after the result page is shown; it is empty here.
     */
    public void onFinished() {
    }
}
