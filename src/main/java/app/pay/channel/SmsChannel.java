/*
 * Sends the order's SMS directly with SmsManager once the server has created the order.
 * onOrderCreated registers a receiver for the sent-status broadcast, shows a progress dialog,
 * schedules a one-second tick and sends the text. The sent broadcast, the eleventh tick or an
 * exception during sending ends the attempt through mapStatusCode. The receiver and the handler
 * share sendTimedOut, so a sent result also stops the ticks from rescheduling.
 */
package app.pay.channel;

import app.recharge.channel.PayChannel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * 执行各渠道短信支付
 */
public class SmsChannel extends PermissionGuardedChannel {

    private PendingIntent pendingSentIntent;
    private FtnnProgressDialog progressDialog;
    private BroadcastReceiver sentReceiver;
    private int retryCount = 0;
    /**
     * Set by the receiver when a sent status arrives and by the handler on timeout; once true, a
     * tick stops without rescheduling.
     */
    private boolean sendTimedOut = false;

    // Checks once a second whether the SMS was sent and gives up after ten checks.
    private Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // The receiver posts its result code here in arg1, so the result is always mapped
                // on the handler's thread.
                case 1:
                    mapStatusCode(msg.arg1);
                    break;
                case 3:
                    // The first tick runs 1 s after sending with count 0, and each tick below 10
                    // increments and reschedules; the tick that finds count 10 runs about 11 s
                    // after sending and reports status 5.
                    if (retryCount < 10) {
                        if (!sendTimedOut) {
                            retryCount++;
                            timeoutHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                    } else {
                        sendTimedOut = true;
                        mapStatusCode(5);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public SmsChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    /**
     * Overridable end step for a sent SMS; here it only shows the SMS timer.
     */
    protected void finishPay() {
        showSmsTimer();
    }

    protected void registerSentReceiver() {
        Intent sentIntent = new Intent("SENT_SMS_ACTION");
        // The action matches the filter registered below, so SmsManager's sent broadcast reaches
        // this receiver.
        pendingSentIntent = PendingIntent.getBroadcast(activity, 0, sentIntent, 0);
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // RESULT_OK (-1) is the only status that goes to finishPay; any other result code
                // passes on as a failure status.
                int codeResult = getResultCode();
                // Setting the flag here keeps a tick that is already running from scheduling
                // another one.
                sendTimedOut = true;
                timeoutHandler.obtainMessage(1, codeResult, 0).sendToTarget();
            }
        };
        IntentFilter sentFilter = new IntentFilter("SENT_SMS_ACTION");
        activity.registerReceiver(sentReceiver, sentFilter);
    }

    protected void unregisterSentReceiver() {
        if (sentReceiver != null) {
            activity.unregisterReceiver(sentReceiver);
        }
    }

    /**
     * Ends the send attempt by dropping the receiver, dialog and pending ticks. Status -1 goes to
     * the timer, 5 reports a timeout, and any other status reports a send error with that status
     * as its code.
     */
    private void mapStatusCode(int statusCode) {
        unregisterSentReceiver();
        progressDialog.dismiss();
        timeoutHandler.removeMessages(3);
        final String statusMsg;
        if (statusCode == -1) {
            finishPay();
        } else {
            if (statusCode == 5) {
                statusMsg = getString("m4399_rec_result_send_sms_timeout");
            } else {
                statusMsg = getString("m4399_rec_sms_send_error");
            }
            // The raw status becomes the result code, for example 6 after an exception while
            // sending or the broadcast's own result code.
            onPayResult(new PayResult(payId, statusCode, statusMsg, orderId, null));
        }
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        registerSentReceiver();
        final SmsManager smsManager = SmsManager.getDefault();
        progressDialog = FtnnProgressDialog.show(activity,
            getString("m4399_rec_on_recharging"));
        try {
            // The tick is scheduled before sending, so a send that never reports still ends in a
            // timeout.
            timeoutHandler.sendEmptyMessageDelayed(3, 1000);
            String destPhone = data.optString("phone_num");
            String smsContent = data.optString("order_msg");
            // No delivery intent is given, so only the sent status is tracked, not delivery.
            smsManager.sendTextMessage(destPhone, null, smsContent, pendingSentIntent, null);
        } catch (Exception e) {
            // Status 6 reports a send error and also removes the receiver and dialog set up above.
            mapStatusCode(6);
            Logger.warn("An error occured when send sms, maybe system intercept it: " +
                e.getMessage());
        }
    }

    /**
     * Registered for pay id 79 and for Constants.PAY_METHOD_DIRECT_SMS.
     */
    public static class SmsChannelFactory implements ChannelFactory {
        @Override
        public PayChannel createChannel(FragmentActivity activity, int payId) {
            return new SmsChannel(activity, payId);
        }
    }
}
