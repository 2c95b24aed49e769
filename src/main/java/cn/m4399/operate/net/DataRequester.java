/*
 * Sends form POST requests and turns their JSON replies into Result objects for the one
 * ResultCallback given at construction. Callers build a parameter set with buildCommonParams or
 * buildParams, which read device, user and identity data from SdkContext, then pass it to post
 * with a URL. A reply with a JSON body gives code 0 carrying the body's "result" object. An empty
 * body gives code 2, and failures go through onRequestError, which picks code 5 or 2 with a
 * localized message.
 */
package cn.m4399.operate.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Data requester.
 *
 */
public class DataRequester {
    /**
     * Receives the result of every post made through this instance.
     */
    private ResultCallback callback;

    public DataRequester(Context mContext, ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Adds udid to device and uid; buildParams builds the same set without udid.
     */
    public RequestParams buildCommonParams() {
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDeviceInfo());
        params.put("udid", SdkContext.getInstance().getDeviceIdentity().getUdid());
        params.put("uid", SdkContext.getInstance().getUserInfo().getUid());
        return params;
    }

    public void post(String url, RequestParams requestParams) {
        // A new client is made for each call, with a 30-second timeout (30 * 1000 ms).
        AsyncHttpClient client = new AsyncHttpClientImpl();
        client.setTimeout(30 * 1000);
        client.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("requestData, onSuccess: [ statusCode=" + statusCode +
                        ", response=" + response + "]");

                if (response != null) {
                    // optJSONObject yields null when "result" is absent or is not an object, so a
                    // successful Result can carry null data.
                    JSONObject jo = response.optJSONObject("result");

                    callback.onResult(new Result<JSONObject>(0, true, "", jo));
                } else {
                    callback.onResult(new Result<JSONObject>(2,
                            false, ResUtil.getString("m4399_rec_result_no_network")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(statusCode, throwable);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(statusCode, throwable);
            }
        });
    }

    /**
     * Network error processing
     *
     * @param statusCode Request status
     * @param throwable  error
     */
    private void onRequestError(int statusCode, Throwable throwable) {
        // Status 0 means no HTTP response arrived. If the throwable's text also contains "timeout"
        // in any case, as with a java.net.SocketTimeoutException, the result is code 5 with the
        // timeout message. Otherwise it is code 2, so a 404 or 500 reply also reports as no
        // network.
        if (statusCode == 0 && throwable != null
                && throwable.toString().toLowerCase().contains("timeout"))
            callback.onResult(new Result<JSONObject>(
                    5, false,
                    ResUtil.getString("m4399_ope_network_timeout")
            ));
        else
            callback.onResult(new Result<JSONObject>(2,
                    false, ResUtil.getString("m4399_rec_result_no_network")));
    }

    public interface ResultCallback extends Callback<JSONObject> {
    }

    public RequestParams buildParams() {
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDeviceInfo());
        params.put("uid", SdkContext.getInstance().getUserInfo().getUid());
        return params;
    }
}
