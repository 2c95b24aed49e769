/*
 * Handles real-name verification in two steps: start waits for NameAuthLoader to deliver the
 * dialog texts and only then builds and shows the verification dialog, while submit posts a name
 * and id number for the current account and answers through SubmitCallback. On success, the shared
 * account in SdkContext is updated from the server's result before the dialog closes.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.nameauth.NameAuthLoader;
import cn.m4399.operate.nameauth.NameAuthText;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtil;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 实名认证：加载弹框文本、显示认证弹框、提交姓名和身份证号
 */
public class NameAuthController {

    /**
     * Called once per submit: true with the server's message on success, false with a server or
     * local error text otherwise.
     */
    public interface SubmitCallback {
        void onResult(boolean result, String message);
    }

    /** Loads the dialog's texts (label sdk_smrz_window), then shows the real-name dialog. */
    public void start(final Activity activity, final OperateCenter.NameAuthSuccessListener listener) {
        NameAuthLoader.fetchText(listener, new NameAuthLoader.NameAuthCallback() {
            @Override
            public void onLoaded(NameAuthText text) {
                new NameAuthenticationDialog(activity, false, listener, "", "", text).show();
            }
        });
    }

    /**
     * Submits the name and id number; on success the account takes the server's real-name state
     * and the dialog closes.
     */
    public void submit(final Dialog dialog, String name, String idNo, final SubmitCallback callback) {
        RequestParams params = new RequestParams();
        // Reads the account from SdkContext, so a logged-in account must exist before submit is
        // called.
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().getState());
        params.put("realname", name);
        params.put("idcard", idNo);
        new AsyncHttpClientImpl().post(ApiUrls.NAME_AUTH_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only code 200 in the JSON body counts as success; an HTTP success carrying, say,
                // code 400 goes to the else branch with the server's message.
                if (response.optInt("code") == 200) {
                    SdkContext.getInstance().getAccount().update(response.optJSONObject("result"));
                    // The account is updated before the dialog closes and the callback runs, so
                    // the callback already sees the new state.
                    dialog.dismiss();
                    callback.onResult(true, response.optString("message"));
                } else {
                    // Falls back to the local error text only when the answer has no message.
                    callback.onResult(false, response.optString("message",
                            ResUtil.getString("m4399_rec_result_error_data")));
                }
            }

            // Both failure overloads, with a JSON or a plain-text error body, report the same
            // fetch-failure text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onResult(false, ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onResult(false, ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
            }
        });
    }
}
