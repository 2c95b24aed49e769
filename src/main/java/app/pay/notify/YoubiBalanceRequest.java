package app.pay.notify;

import app.pay.config.RequestTask;
import cn.m4399.operate.net.ApiUrls;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Asks for the account's youbi balance (uid, token, game_union); the answer is the balance text.
 */
public class YoubiBalanceRequest implements RequestTask.Request<String> {
    private final RequestParams params;

    public YoubiBalanceRequest(RequestParams params) {
        this.params = params;
    }

    @Override
    public String getUrl() {
        return ApiUrls.YOUBI_BALANCE;
    }

    @Override
    public RequestParams getParams() {
        return params;
    }

    @Override
    public String parse(JSONObject result) {
        // Null when "result" or "balance" is missing; the null fallback keeps that from becoming
        // "".
        return result == null ? null : result.optString("balance", null);
    }
}
