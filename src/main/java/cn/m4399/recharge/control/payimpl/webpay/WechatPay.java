package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import app.recharge.channel.PayChannel;
import app.pay.config.PayConfig;
import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import sdk.pay.recharge.control.processor.web.WechatProcessor;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import org.json.JSONObject;

public class WechatPay extends WebPay {
    public WechatPay(FragmentActivity activity, int id) {
        super(activity, id);
        processor = new WechatProcessor();
    }

    private String hintText() {
        // Adds the configured smsHint after a string-resource prefix; it becomes the last field of
        // each PayResult from wechatListener.
        return PayChannel.getString("m4399_rec_sms_hint_prefix") + PayConfig.Messages.smsHint;
    }

    /**
     * Both onUrl and onCancel only finish the channel without a result; onResult wraps the code
     * and text with the stored orderId.
     */
    protected PayListener wechatListener = new PayListener() {
        @Override
        public void onUrl(String url) {
            finish();
        }

        @Override
        public void onResult(int code, String info) {
            PayResult result = new PayResult(payType, code, info, orderId, hintText());
            notifyResult(result);
        }

        @Override
        public void onCancel() {
            finish();
        }
    };

    private boolean isWechatInstalled() {
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent();
        intent.setData(Uri.parse("weixin://"));
        String pkg = "com.tencent.mm";

        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which the
            // catch below handles.
            PackageInfo info = pm.getPackageInfo(pkg, 0);

            if (info != null) {
                Logger.info("Wechat app installed: %s, %s, %s", info.packageName,
                        info.versionName, info.versionCode);

                if (canHandleIntent(activity, intent)) {
                    Logger.info("Support weixin:// protocol");
                    return true;
                } else {
                    Toast.makeText(activity, ResUtil.text("m4399_rec_wx_install_tips"),
                            Toast.LENGTH_LONG).show();
                    Logger.info("Do not Support weixin:// protocol");
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            Logger.debug("The package %s inquired not exist", pkg);
            Toast.makeText(activity, ResUtil.text("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private boolean handleDirectPay() {
        // Direct mode opens the configured URL and counts the payment as handled.
        if (PayConfig.isDirect()) {
            launchUrl(PayConfig.Messages.directUrl);
            return true;
        }
        return !isBlocked();
    }

    @Override
    public boolean pay() {
        if (handleDirectPay() || !isWechatInstalled()) {
            return true;
        }

        // The channel argument is the pay type written as a decimal string.
        final RequestParams params = buildParams(String.valueOf(payType), order);
        RequestTask<JSONObject> payTask = new RequestTask<>(activity,
                new PayOrderRequest(params),
                new RequestTask.RequestResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean isOK, int status,
                                           String message, JSONObject extras) {
                        if (isOK) {
                            // Stores the order id from the "order" field before onOrderCreated
                            // runs, then opens the "url" field.
                            orderId = extras.optString("order");
                            onOrderCreated();
                            showPayPage(payType, extras.optString("url"));
                        } else {
                            // handleError runs for every failure; status 4002 then reports a
                            // cancel, and any other status shows the message.
                            handleError(params, extras, status);

                            if (status == 4002) {
                                notifyResult(PayResult.CANCEL);
                            } else {
                                showError(message);
                            }
                        }
                    }
                });
        // Starts the request with the "processing" text.
        payTask.start(PayChannel.getString("m4399_rec_on_processing"));
        return true;
    }

    @Override
    public void showPayPage(int payType, String url) {
        GlassPayWebDialog d = GlassPayWebDialog.newInstance(url);
        d.setCallback(wechatListener);
        d.show(activity.getSupportFragmentManager(), "GlassPayWebDialog");
    }

    @Override
    protected void handleResult(String url, JSONObject info) {
        // do nothing since result would come from listener.
    }

    private boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, matching
        // what startActivity would launch.
        return (context.getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    public static class WechatPayFactory implements PayChannel.ChannelFactory {
        @Override
        public PayChannel createChannel(FragmentActivity activity, int payType) {
            return new WechatPay(activity, payType);
        }
    }
}
