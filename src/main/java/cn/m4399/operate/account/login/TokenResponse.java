/*
 * Parsed answer to a token exchange. isSuccess first decides, from the HTTP status and the body's
 * code, whether the body counts as a success. parseResponse then fills the fields from the
 * "result" object. The candidate list is created once and only ever appended to.
 */
package cn.m4399.operate.account.login;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.api.request.ApiResponse;
import cn.m4399.operate.control.onekey.api.AccountCandidate;

/**
 * The server's answer to a carrier token exchange: the user's uid and tokens, or, when the phone
 * number holds several accounts, the accounts to choose from.
 */
public class TokenResponse implements ApiResponse {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;
    private final List<AccountCandidate> candidates = new ArrayList<>();

    @Override
    public boolean isSuccess(int statusCode, JSONObject data) {
        // All three conditions are needed: HTTP 200, a body code of 100 and a non-null "result".
        // For example, status 200 with a body code of 200 counts as a failure.
        return statusCode == 200 && data.optInt("code") == 100 && !data.isNull("result");
    }

    @Override
    public void parseResponse(JSONObject result) {
        uid = result.optString("uid");
        accessToken = result.optString("accessToken");
        refreshToken = result.optString("refreshToken");
        register = result.optBoolean("register");
        JSONArray accounts = result.optJSONArray("accounts");
        // A missing "accounts" array leaves the list empty, which TokenExchange treats as a
        // single-account login.
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            candidates.add(new AccountCandidate(a.optString("uid"), a.optString("username"),
                    a.optString("nick"), a.optString("loginTime"), a.optString("avatar")));
        }
    }

    public String uid() {
        return uid;
    }

    public String accessToken() {
        return accessToken;
    }

    public String refreshToken() {
        return refreshToken;
    }

    public boolean register() {
        return register;
    }

    List<AccountCandidate> candidates() {
        return candidates;
    }
}
