package cn.m4399.operate.nameauth;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.OperateCore;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.LogUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import sdk.net.http.client.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

public class NameAuthLoader {
    public static void fetchText(final OperateCenter.NameAuthSuccessListener successListener, final NameAuthCallback nameAuthCallback) {
        if (!OperateCore.getInstance().getUser().canNameAuth()) {
            // 此处不向游戏端回调
            ToastUtil.show(OperateCore.getInstance().getContext(), ResUtil.getString("m4399_ope_name_auth_warn"));
            return;
        }
        AsyncHttpClient asyncHttpClient = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.add("state", OperateCore.getInstance().getUser().getState());
        params.add("device", OperateCore.getInstance().getDevice());
        params.add("key", "sdk_smrz_window");

        asyncHttpClient.post(OperateUrls.labelIndexUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.debug("getNameAuthText SUCCESS RESULT: " + response);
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
                    String msg = response.optString("message", ResUtil.getString("m4399_rec_result_error_data"));
                    ToastUtil.show(OperateCore.getInstance().getContext(), msg);

                    if (successListener != null) {
                        successListener.onCancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show(OperateCore.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
                if (successListener != null) {
                    successListener.onCancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtil.show(OperateCore.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));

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
