package cn.m4399.operate.nameauth;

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

public class UnderAgeLoader {
    public static void fetchText(final String key, final UnderAgeCallback callback) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.add("state", OperateCore.getInstance().getUser().getState());
        params.add("device", OperateCore.getInstance().getDevice());
        params.add("key", key);

        asyncHttpClient.post(OperateUrls.labelIndexUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show(OperateCore.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));

                callback.onEmpty();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.debug("getUnderAgeText SUCCESS RESULT: " + response);
                if (response.optInt("code") == 200) {
                    JSONObject json = response.optJSONObject("result");
                    if (json != null) {
                        UnderAgeText underAgeText = new UnderAgeText().parse(json, key);
                        callback.onLoaded(underAgeText);
                    } else {
                        callback.onEmpty();
                    }
                } else {
                    String msg = response.optString("message", ResUtil.getString("m4399_rec_result_error_data"));
                    ToastUtil.show(OperateCore.getInstance().getContext(), msg);
                    callback.onEmpty();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtil.show(OperateCore.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
                callback.onEmpty();
            }
        });
    }

    /**
     * 文字解析结果
     */
    public interface UnderAgeCallback {
        void onLoaded(UnderAgeText underAgeText);

        void onEmpty();
    }
}
