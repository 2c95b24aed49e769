/*
 * Implements LoginImpl for one-key login through the CtAuth SDK. init, or login when init was
 * skipped, initializes the SDK with the config's key and secret, and pre-login runs through
 * CtPreLogin. login reuses or refreshes the pre-login, then opens the auth page that
 * CtAuthConfigFactory configures. On the page result it closes the page, stores the parsed
 * CtLoginResult and exchanges the access and auth codes for a token through TokenExchange.
 * selectAccount repeats that exchange with a chosen username, using the stored loginResult and
 * exchangeApi, so it must follow a successful page result.
 */
package cn.m4399.operate.onekey.ct;

import android.app.Activity;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.account.login.ApiUtils;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.ErrorCodes;
import cn.m4399.operate.account.login.LoginImpl;
import cn.m4399.operate.account.login.LoginManager;
import cn.m4399.operate.account.login.TokenExchange;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;
import cn.m4399.recharge.utils.common.ResUtil;

import java.util.HashMap;
import java.util.Map;

public class CtLoginProvider implements LoginImpl {
    /**
     * Set by initTelecom and never cleared; it records that init was called, not any result from
     * the SDK.
     */
    private boolean initialized;
    private String exchangeApi;
    /**
     * Detected once, when the provider is created.
     */
    private final String operatorName = CarrierType.detect().name();
    private final CtPreLogin preLoginManager = new CtPreLogin();
    /**
     * Set only by a successful auth page result, and read by buildLoginParams, including later
     * from selectAccount.
     */
    private CtLoginResult loginResult;

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getTypeName() {
        return operatorName;
    }

    /**
     * The same five values go into the map and, in this order, into the sign call, so a change to
     * one must be made in both places.
     */
    private Map<String, String> buildLoginParams(String username) {
        String clientId = LoginManager.getInstance().getClientId();

        Map<String, String> params = new HashMap<>();
        String packageName = ApiUtils.getAppPackage();
        params.put("accessCode", loginResult.accessToken);
        params.put("authCode", loginResult.authCode);
        params.put("clientId", clientId);
        params.put("packageName", packageName);
        params.put("username", username);
        params.put("sign", ApiUtils.sign(loginResult.accessToken, loginResult.authCode, clientId,
                packageName, username));

        return params;
    }

    @Override
    public void init(ClientConfig clientConfig, OnResultListener callback) {
        // The SDK is initialized before the pre-login request that depends on it.
        initTelecom(clientConfig);
        preLoginManager.preLogin(callback);
    }

    private void initTelecom(final ClientConfig config) {
        CtAuth.getInstance().init(SdkContext.getContext(), config.getKeyTelecom(),
                config.getSecretTelecom(), SdkContext.isDebug());
        initialized = true;

        Logger.debug("====== 1.2 Init 3rd service: %s ======", getTypeName() + ", " + isInitialized());
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginManager.getPreLoginStatus();
    }

    @Override
    public void canSupport(final OnResultListener callback) {
        if (isInitialized()) {
            // Uses the Callback overload, which reuses a still valid status; only the code and
            // message are forwarded, so callers judge support by the code.
            preLoginManager.preLogin(new Callback<CtPreLoginStatus>() {
                @Override
                public void onResult(Result<CtPreLoginStatus> result) {
                    callback.onResult(result.getCode(), result.getMessage());
                }
            });
        } else {
            // Without init, no SDK call is made and NOT_INITED is reported at once.
            callback.onResult(ErrorCodes.NOT_INITED, ResUtil.getString("m4399_login_error_not_inited"));
        }
    }

    @Override
    public void login(final Activity origin, final ClientConfig clientConfig,
                      final LoginUiModel uiModel,
                      final OnLoginFinishedListener finish, final AccountNegotiation negotiation) {
        // Login initializes the SDK itself if init was not called first.
        if (!initialized) {
            initTelecom(clientConfig);
            Logger.debug("====== 3.1 Login-Ct: 3rd service OK: %s", initialized);
        }
        preLoginManager.preLogin(new Callback<CtPreLoginStatus>() {
            @Override
            public void onResult(Result<CtPreLoginStatus> result) {
                if (result.isSuccess()) {
                    // exchangeApi is set only after pre-login succeeds, and selectAccount later
                    // depends on it.
                    exchangeApi = clientConfig.getApiTelecom();
                    openAuthPage(origin, uiModel, negotiation);
                } else {
                    LoginManager.finishWithError(finish, result.getCode(), result.getMessage());
                }
            }
        });
    }

    private void openAuthPage(Activity origin, LoginUiModel uiModel,
                              final AccountNegotiation negotiation) {
        // The finish listener is the one LoginManager holds as pending, not the one passed to
        // login.
        final OnLoginFinishedListener finish = LoginManager.getInstance().getPendingListener();
        CtAuthConfigFactory configFactory = new CtAuthConfigFactory(origin.getLayoutInflater());

        Logger.debug("====== 3.2 Login-Ct use 3rd service...");
        // open login auth page.
        CtAuth.getInstance().openAuthActivity(origin, configFactory.createPageConfig(uiModel),
                configFactory.createViewConfig(uiModel), new ResultListener() {
                    @Override
                    public void onResult(String rawCtr) {
                        // The page is closed before the result is read, for success and failure
                        // alike.
                        CtAuth.getInstance().finishAuthActivity();
                        CtLoginResult result = CtLoginResult.parse(rawCtr);
                        Logger.debug("====== 3.3 Login-Ct callback: %s", result.isSuccess());
                        Logger.wtfIfEnabled("****** 3.3 Login-Ct callback: %s", rawCtr);
                        if (result.isSuccess()) {
                            loginResult = result;
                            // The first exchange sends an empty username; selectAccount repeats
                            // the exchange with the chosen one.
                            TokenExchange.exchangeTokenWithNegotiation(exchangeApi, buildLoginParams(""),
                                    finish, negotiation);
                        } else {
                            LoginManager.finishWithError(finish, result.getCode(),
                                    result.getMessage());
                        }

                        // Runs after every page result. It clears the status so the next login
                        // starts a fresh pre-login, which reset also requests right away.
                        preLoginManager.reset();
                    }
                });
    }

    @Override
    public void selectAccount(String username) {
        // Reuses exchangeApi and loginResult from the last successful page result, so it only
        // works after login has reached that point.
        TokenExchange.exchangeToken(exchangeApi, buildLoginParams(username),
                LoginManager.getInstance().getPendingListener());
    }
}
