package cn.m4399.operate.net;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cn.m4399.recharge.utils.common.Logger;
import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Loads the SDK's init config (operate_config, pay_config, the collect intervals) from the server.
 */
public class ConfigLoader {

    public interface LoadCallback {
        void onLoaded(JSONObject data);

        void onFailed();
    }

    /** The last config the server gave this loader. */
    private JSONObject loaded;

    public ConfigLoader(Context context) {
    }

    /**
     * Without force, a config this loader already has is answered at once; otherwise the
     * server is asked. Only an answer with code 200 and a result counts as loaded.
     */
    public void load(boolean force, final LoadCallback callback) {
        // A cached config is answered synchronously on the caller's thread, unlike a server
        // answer.
        if (!force && loaded != null) {
            callback.onLoaded(loaded);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("game_key", SdkContext.getInstance().getGameInfo().getGameKey());
        new AsyncHttpClientImpl().post(ApiUrls.INIT_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A null response counts as refused, not as a crash.
                JSONObject result = response == null ? null : response.optJSONObject("result");
                if (response != null && response.optInt("code") == 200 && result != null) {
                    // Only a successful result is cached; a refusal or failure keeps the earlier
                    // config for the next call without force.
                    loaded = result;
                    callback.onLoaded(result);
                } else {
                    Logger.warn("init config refused: " + response);
                    callback.onFailed();
                }
            }

            // A failure with a non-JSON body.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.warn("init config failed: " + statusCode + ", " + throwable);
                callback.onFailed();
            }

            // A failure with a JSON error body; both failure paths end in onFailed.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.warn("init config failed: " + statusCode + ", " + throwable);
                callback.onFailed();
            }
        });
    }
}
