/*
 * Wraps two account-centre calls to the personal info URLs, each posting the device and the
 * current session state. getPersonalInfo parses the reply into a PersonalInfo, and
 * submitPersonalInfo sends form fields the caller has built. Both treat only a JSON code of 200 as
 * success. Both answer through their callback with a description, which is empty on success, the
 * server's message on a refused request, or a fixed resource string on a transport or parse
 * failure.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.model.PersonalInfo;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人信息接口。
 */

public class PersonalInfoApi {
    public interface PersonalInfoCallback {
        void onInfoResult(boolean isSuccess, String desc, PersonalInfo vo);
    }

    public interface SubmitInfoCallback {
        void onSubmitResult(boolean isSuccess, String desc);
    }

    /**
     * The callback is used without a null check, so callers must pass one.
     */
    public void getPersonalInfo(final Context activity, final PersonalInfoCallback callback) {
        AsyncHttpClient client = new AsyncHttpClientImpl();
        final RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().getState());
        Logger.debug("getPersonalInfo");
        client.post(ApiUrls.personalInfoUrl, params, new JsonHttpResponseHandler() {

            // Both failure overloads, the one for JSON error bodies and the one for plain-text
            // bodies, give the same fixed loading-failure message.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String message = ResUtil.getString("m4399_ope_perfect_info_loading_fail");
                callback.onInfoResult(false, message, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // Only code 200 counts as success. A missing or non-object "result" throws
                    // JSONException, which the callback gets as a failure.
                    if (response != null && response.optInt("code") == 200) {
                        PersonalInfo vo = new PersonalInfo(response.getJSONObject("result"));
                        callback.onInfoResult(true, "", vo);
                    } else {
                        // A reply with any other code passes the server's message on, which is an
                        // empty string when the key is absent; for example, code 403 with no
                        // message yields false and "".
                        String message = response != null ? response.optString("message")
                                : ResUtil.getString("m4399_ope_perfect_info_loading_fail");
                        callback.onInfoResult(false, message, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure reports the same loading-failure message as a network error.
                    callback.onInfoResult(false, ResUtil.getString("m4399_ope_perfect_info_loading_fail"), null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                String message = ResUtil.getString("m4399_ope_perfect_info_loading_fail");
                callback.onInfoResult(false, message, null);
            }
        });
    }

    /**
     * The caller's params object gets device and state added in place, replacing any values it
     * held under those keys.
     */
    public void submitPersonalInfo(RequestParams params, final SubmitInfoCallback callback) {
        AsyncHttpClient client = new AsyncHttpClientImpl();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().getState());
        Logger.debug("submitPersonalInfo");
        client.post(ApiUrls.submitPersonalInfoUrl, params, new JsonHttpResponseHandler() {

            // Transport failures of either kind report the fixed submit-failure message.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String message = ResUtil.getString("m4399_ope_perfect_info_submit_fail");
                callback.onSubmitResult(false, message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Success needs only code 200; no result body is read.
                if (response != null && response.optInt("code") == 200) {
                    callback.onSubmitResult(true, "");
                } else {
                    String message = response != null ? response.optString("message")
                            : ResUtil.getString("m4399_ope_perfect_info_submit_fail");
                    callback.onSubmitResult(false, message);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                String message = ResUtil.getString("m4399_ope_perfect_info_submit_fail");
                callback.onSubmitResult(false, message);
            }
        });
    }

}
