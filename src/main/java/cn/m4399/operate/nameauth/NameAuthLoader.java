/*
 * Loads the text shown in the real-name verification dialog. fetchText first checks whether the
 * current user may verify; if not, it shows a toast and returns without calling either listener.
 * Otherwise it posts the user state, device and a fixed label key to the label endpoint. A usable
 * reply is parsed into NameAuthText and handed to nameAuthCallback. Every other outcome calls
 * onCancel on successListener when one is given.
 */
package cn.m4399.operate.nameauth;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

public class NameAuthLoader {
    /**
     * successListener may be null and is then skipped; nameAuthCallback receives only successfully
     * parsed text.
     */
    public static void fetchText(final OperateCenter.NameAuthSuccessListener successListener, final NameAuthCallback nameAuthCallback) {
        if (!SdkContext.getInstance().getUser().canNameAuth()) {
            // 此处不向游戏端回调
            ToastUtil.show(SdkContext.getInstance().getContext(), ResUtil.getString("m4399_ope_name_auth_warn"));
            return;
        }
        AsyncHttpClient asyncHttpClient = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.add("state", SdkContext.getInstance().getUser().getState());
        params.add("device", SdkContext.getInstance().getDevice());
        params.add("key", "sdk_smrz_window");

        asyncHttpClient.post(OperateUrls.labelIndexUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("getNameAuthText SUCCESS RESULT: " + response);
                // The body code, not the HTTP status, decides success. A 200 body without a result
                // object cancels without a toast.
                if (response.optInt("code") == 200) {
                    JSONObject json = response.optJSONObject("result");
                    if (json != null) {
                        NameAuthText nameAuthText = new NameAuthText().parse(json);
                        nameAuthCallback.onLoaded(nameAuthText);
                    } else {
                        if (successListener != null) {
                            successListener.onCancel();
                        }
                    }
                } else {
                    // The server message is shown when present, otherwise a local error text.
                    String msg = response.optString("message", ResUtil.getString("m4399_rec_result_error_data"));
                    ToastUtil.show(SdkContext.getInstance().getContext(), msg);

                    if (successListener != null) {
                        successListener.onCancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show(SdkContext.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
                if (successListener != null) {
                    successListener.onCancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtil.show(SdkContext.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));

                // 回调实名认证失败
                if (successListener != null) {
                    successListener.onCancel();
                }
            }
        });
    }

    /**
     * 文字解析结果
     */
    public interface NameAuthCallback {
        void onLoaded(NameAuthText text);
    }
}
