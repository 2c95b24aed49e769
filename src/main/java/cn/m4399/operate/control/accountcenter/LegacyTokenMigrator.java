/*
 * Carries a login over from data kept by an older SDK. migrate reads a Base64 blob from the old
 * preference file, takes its last 32 characters as the old access token and, if one was found,
 * posts it with the device to the exchange endpoint. A 200 reply whose result holds non-empty
 * state and uid updates the SDK user and marks the session validated through ValidateState. The
 * old preferences are cleared whenever the file could be opened, whether or not a token was read.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import lib.core.net.http.AsyncHttpClientImpl;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 读取老版本 SDK 的 token 并换取新的登录信息
 */
public class LegacyTokenMigrator {

    private Context appContext;

    public LegacyTokenMigrator(Context context) {
        this.appContext = OperateCenter.getInstance().getConfig().getAppContext();
    }

    public void migrate() {
        String token = null;
        SharedPreferences prefs = null;
        try {
            prefs = appContext.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
            // A missing entry yields null, and the getBytes call then throws into the catch,
            // leaving token null.
            String encoded = prefs.getString("userinfo", null);
            byte[] decoded = Base64.decode(encoded.getBytes(), Base64.URL_SAFE);
            String tokenRaw = new String(decoded);
            // Keeps the final 32 characters; a decoded string shorter than 32 throws and is
            // treated like a missing token.
            token = tokenRaw.substring(tokenRaw.length() - 32, tokenRaw.length());
        } catch (Exception e) {
            Logger.warn("Unable to read old sdk token");
        }
        if (token != null) {
            exchangeToken(token);
        }
        if (prefs != null) {
            // exchangeToken is asynchronous, so this clear runs before the reply arrives and the
            // old data is gone whatever the outcome.
            prefs.edit().clear().commit();
        }
    }

    private void exchangeToken(String oldToken) {
        AsyncHttpClient http = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("accessToken", oldToken);

        Logger.debug("exchangeToken");

        http.post(ApiUrls.EXCHANGE_TOKEN, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Any other code or a null body is only logged, and the user is left unchanged.
                if (response != null && response.optInt("code") == 200) {
                    JSONObject data = response.optJSONObject("result");
                    saveUserInfo(data);
                    return;
                }
                Logger.debug("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers,
                                  String responseString,
                                  Throwable throwable
            ) {
                // Failures of either kind are only logged.
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("onSuccess: [ statusCode=" + statusCode + ", responseString=" + responseString
                        + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                Logger.debug("onSuccess: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse
                        + "]");
            }
        });
    }

    private void saveUserInfo(JSONObject user) {
        // Both state and uid must be present; otherwise nothing is stored and the session is not
        // marked validated.
        if (user == null || SpanFormatter.isEmpty(user.optString("state")) || SpanFormatter.isEmpty(user.optString("uid"))) {
            return;
        }
        SdkContext.getInstance().getUser().update(user);

        ValidateState.setValidated(true);
    }
}
