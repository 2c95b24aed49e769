/*
 * Sends one ApiRequest with the given parameters to the given address and parses the answer into a
 * TokenResponse. A failed request goes to LoginManager.finishWithError. An answer with more than
 * one account goes to the negotiation, when one was given. Anything else reaches the listener as a
 * User built from the response, with code 0.
 */
package cn.m4399.operate.account.login;

import java.util.Map;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.api.request.ApiRequest;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.User;

/**
 * Trades the carrier's token for the user's own tokens at the address the client config names.
 */
public final class TokenExchange {
    private TokenExchange() {
    }

    public static void exchangeToken(String api, Map<String, String> params, OnLoginFinishedListener listener) {
        // With no negotiation, even an answer that lists several accounts goes straight to the
        // listener.
        exchangeTokenWithNegotiation(api, params, listener, null);
    }

    /**
     * When the answer lists several accounts and a negotiation is given, the user chooses one
     * there, and the login finishes through {@link LoginManager#onAccountSelected}.
     */
    public static void exchangeTokenWithNegotiation(String api, Map<String, String> params,
                                                    final OnLoginFinishedListener listener,
                                                    final AccountNegotiation negotiation) {
        new ApiRequest<>(api, params, TokenResponse.class, new Callback<TokenResponse>() {
            @Override
            public void onResult(Result<TokenResponse> result) {
                Logger.debug("====== 4.0 Exchange token: %s, %s", result.getCode(), result.getMessage());
                if (!result.isSuccess()) {
                    LoginManager.finishWithError(listener, result.getCode(), result.getMessage());
                    return;
                }
                TokenResponse response = result.getData();
                // Reached only on success, so getData holds the parsed response; one candidate or
                // none falls through to the direct login below.
                if (null != negotiation && response.candidates().size() > 1) {
                    negotiation.onNegotiate(response.candidates());
                    return;
                }
                // With no listener a successful result is dropped; failures still go through
                // finishWithError, which receives the null listener.
                if (null != listener) {
                    listener.onLoginFinished(0, result.getMessage(), User.fromUserInfo(response));
                }
            }
        }).send();
    }
}
