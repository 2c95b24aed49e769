/*
 * Opens a QQ chat for the user and submits a close-alert request. open picks the user's service QQ
 * or the configured client QQ, shows a closable progress dialog and posts openQqTask on the
 * handler after 2000 ms. The task opens QQ only if that dialog is still showing, so closing it
 * cancels the launch. submitCloseAlert is separate: it posts device and user state and reports
 * through ResultCallback.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import lib.core.net.http.AsyncHttpClientImpl;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PackageUtil;
import cn.m4399.recharge.utils.common.ResUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 打开 QQ 处理
 */
public class QqChatOpener {

    private Context context;
    private Handler handler;
    private FtnnProgressDialog loadingDialog;
    private String qq;

    public QqChatOpener() {
        // A no-argument Handler binds to the Looper of the constructing thread, so the object must
        // be created on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    public void open(Context context) {
        this.context = context;
        // The user's service QQ wins; the configured client QQ is used only when it is empty.
        qq = TextUtils.isEmpty(SdkContext.getInstance().getUser().getServiceQq()) ? SdkContext.getInstance()
                .getConfig().getClientQq() : SdkContext.getInstance().getUser().getServiceQq();
        if (TextUtils.isEmpty(qq)) {
            ToastUtil.show(context, ResUtil.getString("m4399_ope_no_client_qq"));
            return;
        }

        // 弹出模态对话框
        this.loadingDialog = FtnnProgressDialog.showProgress(context, ResUtil.getString("m4399_ope_opening_qq"));
        // Closing drops both the named task and any other pending work on this handler.
        this.loadingDialog.setOnCloseListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                handler.removeCallbacks(openQqTask);
                handler.removeCallbacksAndMessages(null);
            }
        });

        // 延时执行打开 QQ 的任务
        handler.postDelayed(openQqTask, 2000);
    }

    // 打开 QQ 的延时任务
    Runnable openQqTask = new Runnable() {

        @Override
        public void run() {
            // A dialog the user already closed, or a field cleared by an earlier run, makes the
            // task do nothing.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                return;
            }

            loadingDialog.dismiss();
            loadingDialog = null;

            if (PackageUtil.isQqInstalled(context)) {
                try {
                    String webPage = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
                    // Without a user service QQ the configured chat URL replaces the built link,
                    // so the client QQ picked in open only decides whether a chat is tried at all.
                    if (TextUtils.isEmpty(SdkContext.getInstance().getUser().getServiceQq())) {
                        // 用户没有专属 QQ 时使用配置中的地址
                        webPage = SdkContext.getInstance().getConfig().getClientQqUrl();
                    }
                    // Any failure to start the activity shows the same install warning as a
                    // missing QQ.
                    Intent accessIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPage));
                    context.startActivity(accessIntent);
                } catch (Exception e) {
                    // Open with qq, but failed.
                    ToastUtil.show(context, ResUtil.getString("m4399_ope_warn_install_qq"));
                }
            } else {
                ToastUtil.show(context, ResUtil.getString("m4399_ope_warn_install_qq"));
            }
        }
    };

    /**
     * 提交关闭提醒
     */
    public void submitCloseAlert(final ResultCallback callback) {
        // callback must not be null, since every handler path below calls it without a check.
        AsyncHttpClient http = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().getState());
        Logger.debug("closeAlert params: " + params);

        http.post(ApiUrls.CLOSE_ALERT, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null && response.optInt("code") == 200) {
                    // A 200 code records the alert as closed by setting status 1 on the user, then
                    // reports success with an empty message.
                    SdkContext.getInstance().getUser().setAlertStatus(1);
                    callback.onResult(true, "");
                } else {
                    // Example: {code: 403, message: "x"} reports (false, "x"); a reply without
                    // message gives an empty string, and a null body gives the generic
                    // submit-failure text.
                    String msg = response != null ? response.optString("message")
                            : ResUtil.getString("m4399_ope_perfect_info_submit_fail");
                    callback.onResult(false, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                // Network or parse failures report the generic submit-failure text.
                callback.onResult(false, ResUtil.getString("m4399_ope_perfect_info_submit_fail"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                callback.onResult(false, ResUtil.getString("m4399_ope_perfect_info_submit_fail"));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    public interface ResultCallback {

        /**
         * isSuccess gives the outcome; result carries the failure message and is empty on success.
         */
        void onResult(boolean isSuccess, String result);
    }
}
