/*
 * Drives the start of a recharge: it prepares device info, holds the parsed pay-channel config,
 * loads coupons for the order, makes sure the channel config is valid (fetching it again if
 * needed), fires a balance query and then opens the recharge screen with a chosen channel id.
 * initPayment is the entry point. It stores the listener in the static resultListener, which both
 * this class and PayChannel report outcomes through, so it must run before any path that reports a
 * result. loadConfig can supply config beforehand so that initPayment skips the refetch.
 * PayHistory's enabled flag is turned off while a flow runs and turned back on when the flow ends
 * with an error here.
 */
package app.recharge;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;

import app.pay.config.DeviceInfoProvider;
import app.pay.config.ChannelCodes;
import app.pay.config.PayChannelRegistry;
import app.pay.config.PayTypeRegistry;
import app.pay.config.PayConfig;
import app.pay.config.PayHistory;
import app.pay.config.RequestTask;
import app.pay.notify.YoubiBalanceRequest;
import app.recharge.channel.YoubiChannel;

import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeController {
    /**
     * True only after both registries parsed a pay_channels object successfully; initPayment reads
     * it to choose between opening the screen directly and refetching the config.
     */
    private boolean recConfigValid;

    /**
     * Static so that PayChannel.notifyResult can reach it; it is set by initPayment and must be
     * set before any result is reported.
     */
    public static ResultListener resultListener;

    private PayChannelRegistry channelRegistry;
    private PayConfig recConfigLoader;
    private PayTypeRegistry channelConfig;

    /**
     * Only initializes device info and creates the registries; the config flag starts false, so
     * without loadConfig the first initPayment fetches the config from the web.
     */
    public RechargeController(Context activity) {
        recConfigValid = false;

        DeviceInfoProvider.getInstance().init(activity);

        channelRegistry = new PayChannelRegistry();
        channelConfig = new PayTypeRegistry();
        recConfigLoader = PayConfig.getInstance();
    }

    /**
     * A null argument leaves recConfigValid unchanged. If the primary SMS id from PayConfig is
     * positive, not in smsChannelIds, and has a non-null entry under its decimal string in
     * recConfig, it becomes ChannelCodes.selectedCode; for example primary 5 with a "5" key
     * present selects 5.
     */
    private void applyConfig(JSONObject recConfig) {
        if (recConfig != null) {
            int defaultChannel = PayConfig.getInstance().getPrimarySms();
            if (defaultChannel > 0
                    && !ChannelCodes.smsChannelIds.contains(defaultChannel)
                    && !recConfig.isNull(String.valueOf(defaultChannel))) {
                ChannelCodes.selectedCode = defaultChannel;
            }

            // The non-short-circuit & makes both registries parse even when the first fails; the
            // flag is true only if both return true.
            recConfigValid = channelRegistry.parseChannels(recConfig)
                    & channelConfig.parseChannels(recConfig);
        }
    }

    private void retryFetchConfig(final Context activity) {
        Logger.d("Retry to get rec config from web...");
        // The second argument is false here. On a valid pay_channels section the flow continues
        // into the balance query and screen launch. A null config in onConfigLoaded does nothing
        // at all: no result reaches the listener and PayHistory keeps its current state.
        recConfigLoader.init(activity, false, new PayConfig.ConfigListener() {
            @Override
            public void onConfigLoaded(JSONObject config) {
                if (config != null) {
                    JSONObject recConfig = config
                            .optJSONObject("pay_channels");
                    applyConfig(recConfig);
                    if (recConfigValid) {
                        startWithYoubiInquiry(activity);
                    } else {
                        // An invalid section ends the flow with 3008 and the config-error text,
                        // and PayHistory is re-enabled.
                        resultListener
                                .onResult(false,
                                        3008,
                                        ResUtil.getString("m4399_rec_result_access_rec_config_error"));
                        PayHistory.setEnabled(true);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // The loader's own error code and message are passed through unchanged.
                resultListener.onResult(false, code, message);
                PayHistory.setEnabled(true);
            }
        });
    }

    /**
     * yb carries the value returned by the balance request, which startWithYoubiInquiry stores as
     * the balance tag.
     */
    public interface YoubiCallback {
        void onResult(boolean success, int errorCode, String reason, String yb);
    }

    private static void queryYoubiBalance(Context activity, String uid,
            String token, String unionId, int flag, final YoubiCallback callback) {
        // Sends uid, token and game_union through a RequestTask; flag controls how the task runs,
        // and the string resource is its progress text. The callback only forwards the task's
        // response, with the tag as the balance.
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", unionId);
        // The token is left out of the log.
        Logger.d("inquiryYoubiImpl params: uid=" + uid + ", game_union=" + unionId);

        new RequestTask<String>(activity, new YoubiBalanceRequest(params),
                new RequestTask.RequestResponseCallback<String>() {

                    @Override
                    public void onResponse(boolean success, int code, String message, String tag) {
                        callback.onResult(success, code, message, tag);
                    }
                }).start(flag, ResUtil.getString("m4399_rec_fetching_youbi_balance"));
    }

    public void startWithYoubiInquiry(final Context activity) {
        // The tag is reset first so a balance from an earlier flow is never reused; a failed query
        // leaves it at this reset value.
        YoubiChannel.resetYoubiTag();
        Order order = Order.getInstance();
        queryYoubiBalance(activity, order.getUserId(), order.getToken(),
                GameConfig.getInstance().getUnion(), RequestTask.FLAG_LOADING | RequestTask.FLAG_RETRY,
                new YoubiCallback() {

            @Override
            public void onResult(boolean success, int errorCode,
                    String reason, String yb) {
                Logger.d("Pre-inquiry youbi: " + success + ", " + errorCode + ", " + yb);
                if (success) {
                    YoubiChannel.setYoubiTag(yb);
                }
            }
        });
        // Runs right after the request starts, not inside its callback, so the screen opens before
        // the balance is known and the tag is filled in later only on success.
        launchRechargeActivity(activity);
    }

    /**
     * Load recharge config for channels from outside.
     * 
     * @param config The config from external.
     */
    public void loadConfig(JSONObject config) {
        // The whole config goes to PayConfig, and only its pay_channels part is parsed here; a
        // null config is ignored and leaves the valid flag as it was.
        Logger.i("Get rec config from outside...");
        if (config != null) {
            recConfigLoader.applyConfig(config);
            applyConfig(config.optJSONObject("pay_channels"));
        }
    }

    public void initPayment(final Context activity,
            final HashMap<String, String> params,
            ResultListener listener) {
        // After the listener and device info are stored, the shared Order is filled from params
        // and coupons are queried. When the query succeeds, PayHistory is disabled and the flow
        // continues with the balance query if the config is valid, else with a refetch. When it
        // fails, the listener gets 3008 with the config-error text.
        resultListener = listener;
        DeviceInfoProvider.getInstance().setDeviceInfo(params.get("device_info"));

        // Order is obtained from the params.
        Order.getInstance().fromMap(params)
                .getCouponHelper()
                .queryCoupons(new Callback<Void>() {

                    @Override
                    public void onResult(Result<Void> response) {
                        if (response.isSuccess()) {
                            PayHistory.setEnabled(false);
                            if (recConfigValid) {
                                startWithYoubiInquiry(activity);
                            } else {
                                retryFetchConfig(activity);
                            }
                        } else {
                            PayHistory.setEnabled(true);
                            resultListener
                                    .onResult(false,
                                            3008,
                                            ResUtil.getString("m4399_rec_result_access_rec_config_error"));
                        }
                    }
                }, new CouponHelper.CouponFilter() {

                    @Override
                    public boolean isValid(int minAmount, int discount) {
                        // A coupon passes when the je param parsed as an int is at least its
                        // minimum; the discount is not checked. For example, je 50 passes a
                        // minimum of 30 but not one of 60. A missing or non-numeric je gives -1,
                        // which fails every minimum of 0 or more.
                        return SpanFormatter.parseIntOr(params.get("je"), -1) >= minAmount;
                    }
                });
    }

    public void setSupportExcess(boolean supportExcess) {
        // Stored in GameConfig and read by deducePayId to choose between allowsAmount and
        // supports.
        GameConfig.getInstance().setSupportExcess(supportExcess);
    }

    public void launchRechargeActivity(Context parent) {
        // While PayHistory.getTimes() is 0 the screen opens on id 67; after that, deducePayId may
        // reopen the last used channel. The id reaches RechargeActivity as the dId extra.
        final int payId = PayHistory.getTimes() == 0 ?
                67
                : deducePayId();

        Intent intent = new Intent(parent, RechargeActivity.class);
        intent.putExtra("dId", payId);
        parent.startActivity(intent);
    }

    /**
     * Find out the id of the pay channel to open.
     * 
     * @return The last used pay channel if it is not an sms channel and can
     *         be used for the current amount, 67 otherwise.
     */
    public int deducePayId() {
        // Falls back to 67 when the last id is 68, is an SMS channel, is unknown to
        // PayTypeRegistry, is in maintenance, or cannot take the current pay money. With excess
        // support on the check is allowsAmount, otherwise supports. For example, a last id of 10
        // that is registered, not in maintenance and accepts the amount is returned as 10.
        int prevId = PayHistory.getType();
        if (prevId != 68
                && !ChannelCodes.smsChannelIds.contains(prevId)) {
            final PayType channel = PayTypeRegistry.getPayType(prevId);
            if (null == channel || channel.isInMaintenance()) {
                prevId = 67;
            } else {
                final boolean supportExcess = GameConfig.getInstance().isSupportExcess();
                final String payMoney = Order.getInstance().getPayMoney();
                final boolean isSupported = supportExcess ? channel.allowsAmount(payMoney)
                        : channel.supports(payMoney);
                if (!isSupported) {
                    prevId = 67;
                }
            }
        } else {
            prevId = 67;
        }

        Logger.d("deducePayId: " + prevId);
        return prevId;
    }

    /**
     * Receives the final outcome: a success flag, a code (3008 for config errors here, pay result
     * codes from the channels) and a display message.
     */
    public interface ResultListener {
        void onResult(boolean success, int code, String reason);
    }
}
