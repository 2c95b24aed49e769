/*
 * Loads label text for an under-age screen chosen by the caller's key. It posts the user state,
 * device and that key to the same label endpoint as NameAuthLoader, but skips the real-name
 * eligibility check. A usable reply is parsed into UnderAgeText together with the key and passed
 * to onLoaded. Every other outcome ends in onEmpty, after a toast for server errors and network
 * failures.
 */
package cn.m4399.operate.nameauth;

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

public class UnderAgeLoader {
    /**
     * callback must not be null, because every response path calls it.
     */
    public static void fetchText(final String key, final UnderAgeCallback callback) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.add("state", SdkContext.getInstance().getUser().getState());
        params.add("device", SdkContext.getInstance().getDevice());
        params.add("key", key);

        asyncHttpClient.post(OperateUrls.labelIndexUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Runs for a failure with a JSON body, after the base handler; the toast and
                // onEmpty match the plain-text failure below.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show(SdkContext.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));

                callback.onEmpty();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("getUnderAgeText SUCCESS RESULT: " + response);
                // Success is judged by the body code. A 200 body without a result object gives
                // onEmpty with no toast, while other codes first show the server message or a
                // local fallback.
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
                    ToastUtil.show(SdkContext.getInstance().getContext(), msg);
                    callback.onEmpty();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtil.show(SdkContext.getInstance().getContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
                callback.onEmpty();
            }
        });
    }

    /**
     * 文字解析结果
     */
    public interface UnderAgeCallback {
        void onLoaded(UnderAgeText underAgeText);

        /**
         * The single signal for every outcome that produced no parsed text.
         */
        void onEmpty();
    }
}
