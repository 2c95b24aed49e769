/*
 * Hands an order created by the base class to the HPay SDK and turns the SDK's callback into a
 * PayResult. onOrderCreated keeps the order response, initializes the SDK with the merchant and
 * app ids from that response, sets the user, and starts payment with the amount in cents and this
 * object as the callback. payResult maps the SDK status to a result code. Results with code 6001
 * record the order as cancelled. Results reported as success or pending go to the SMS timer
 * instead of onPayResult; every other result is reported through onPayResult.
 */
package app.pay.channel;

import app.pay.config.DeviceInfoProvider;
import app.pay.config.PayTypeRegistry;
import app.recharge.GameConfig;
import app.recharge.channel.PayChannel;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.net.EventLogger;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.Logger;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;

import org.json.JSONException;
import org.json.JSONObject;

public class HPayChannel extends PermissionGuardedChannel implements HPaySdkCallback {

    /**
     * Set from the order response before the SDK is started, so a failure callback can include it
     * in the reported event.
     */
    private JSONObject orderParams;

    public HPayChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
        HPaySdkAPI.setLogDebug(true);
    }

    /**
     * Reads the "udid" field from the device info JSON, falling back to "demo" when the field is
     * absent or the text does not parse; the value is passed to the SDK in the channel id
     * position.
     */
    private String getUdid() {
        String udid = "demo";
        try {
            udid = new JSONObject(DeviceInfoProvider.getInstance().getDeviceInfo()).optString("udid", "demo");
        } catch (JSONException ignored) {
        }
        return udid;
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        orderParams = data;

        String merId = data.optString("merid", "");
        String appId = data.optString("appid", "");
        String udid = getUdid();
        String cpName = GameConfig.getInstance().getCpName();
        String kfPhone = PayTypeRegistry.getPayType(payId).info.servicePhone;
        Logger.debug("Hpay init args: [merid=%s, appid=%s, channelid=%s, cpname=%s, kfphone=%s]",
            merId, appId, udid, cpName, kfPhone);
        HPaySdkAPI.initHPaySdk(activity.getApplicationContext(), merId, appId, cpName, udid,
            kfPhone);

        HPaySdkAPI.setUserInfo(payOrder.getUserId(), DeviceInfoProvider.getUserName(), "");

        String payId = data.optString("payid", "");
        // The amount is parsed as a whole number and scaled to cents, so "6" becomes 600; a value
        // such as "6.5" makes parseInt throw.
        int fee = Integer.parseInt(payOrder.getActualMoney()) * 100;
        String desc = payOrder.getSubject();
        // A response without "codeType" uses 0.
        int codeType = Integer.valueOf(data.optString("codeType", "0"));
        Logger.debug("Hpay pay args: [payid=%s, orderId=%s, price=%d, payname=%s, codeType=%d]",
            payId, orderId, fee, desc, codeType);
        // Passing this makes payResult receive the outcome of this payment.
        HPaySdkAPI.startHPaySdk(activity, codeType, orderId, payId, fee, desc, this);
    }

    @Override
    public void payResult(HPaySdkResult result) {
        Logger.dump(result);
        PayResult payResult;
        String hintPrefix = PayChannel.getString("m4399_rec_sms_hint_prefix");
        // The hint is attached to pending, failed and unknown results, but not to a success.
        String hint = hintPrefix + PayTypeRegistry.getPayType(payId).info.smsHint;
        switch (result.getPayStatus()) {
            // Status 1 becomes code 9000.
            case 1:
                payResult = new PayResult(payId, 9000,
                    PayResult.messageOf(9000),
                    orderId, null);
                break;
            // Status 2 first reports an event holding the order response and the SDK's failure
            // message, then picks 9001 if the SDK asks for a query, otherwise 6002 with the SDK's
            // own message.
            case 2:
                JSONObject extra = new JSONObject();
                try {
                    extra.put("params", orderParams.toString());
                    extra.put("reason", result.getFailedMsg());
                    // For payId 117 the event name is "pay.third.117.invoke_api".
                    EventLogger.report(String.format("pay.third.%s.invoke_api", "" + payId),
                        extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.getQuery()) {
                    payResult = new PayResult(payId, 9001,
                        PayResult.messageOf(9001),
                        orderId, hint);
                } else {
                    payResult = new PayResult(payId, 6002, result.getFailedMsg(),
                        orderId, hint);
                }
                break;
            case 3:
                payResult = PayResult.CANCELLED;
                break;
            // Any status other than 1, 2 or 3 becomes code 7020.
            default:
                payResult = new PayResult(payId, 7020,
                    PayResult.messageOf(7020),
                    orderId, hint);
                break;
        }

        // Any result with code 6001 is reported as the shared CANCELLED result after the order is
        // recorded as cancelled.
        if (payResult.getCode() == 6001) {
            recordCancelledOrder();
            onPayResult(PayResult.CANCELLED);
            return;
        }

        // These results do not call onPayResult here; the SMS timer is shown instead.
        if (payResult.isSuccess() || payResult.isPending()) {
            showSmsTimer();
        } else {
            onPayResult(payResult);
        }
    }

    /**
     * Registered in PayChannelRegistry for pay ids 116, 117 and 118.
     */
    public static class HPayChannelFactory implements ChannelFactory {
        @Override
        public HPayChannel createChannel(FragmentActivity activity, int payId) {
            return new HPayChannel(activity, payId);
        }
    }
}
