/*
 * Provides Unicom one-key login as a LoginImpl. init sets up the Unicom SDK with the config's key
 * and secret and starts a pre-login; login does the same setup lazily if needed. login then
 * fetches the login phone, stores the exchange API and opens WoLoginActivity, which reads the UI
 * model and callback back through the package-private getters. On success the callback keeps the
 * SDK access token and exchanges it through TokenExchange with signed params. selectAccount later
 * reuses the stored token and exchangeApi for another exchange with a chosen login id.
 */
package cn.m4399.operate.control.onekey.wo;

import android.app.Activity;
import android.content.Intent;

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

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One-key login through the Unicom account SDK.
 *
 * The supported methods :
 * <ul>
 * <li>{@link WoLoginProvider#init(ClientConfig, OnResultListener)}</li>
 * <li>{@link WoLoginProvider#canSupport(OnResultListener)}</li>
 * <li>{@link WoLoginProvider#getPreLoginStatus()}</li>
 * <li>{@link WoLoginProvider#login(Activity, ClientConfig, LoginUiModel, OnLoginFinishedListener, AccountNegotiation)}</li>
 * <li>{@link WoLoginProvider#selectAccount(String)}</li>
 * </ul>
 */
public class WoLoginProvider implements LoginImpl {
    /**
     * Set only by initSdk; no shown code sets it back to false.
     */
    private boolean inited;
    /**
     * Written by the login callback on success, and read by buildParams for both the first
     * exchange and selectAccount.
     */
    private String accessToken;
    private String exchangeApi;
    /**
     * A one-shot callback: it is cleared after its first result, and WoLoginActivity null-checks
     * it before reporting.
     */
    private Callback<String> loginCallback;

    private final WoPreLoginHelper preLoginHelper = new WoPreLoginHelper();
    private LoginUiModel loginUiModel;

    static UniAccountHelper getUniAccountHelper() {
        // Static so WoPreLoginHelper and WoLoginActivity reach the same SDK singleton as this
        // provider.
        return UniAccountHelper.getInstance();
    }

    Callback<String> getLoginCallback() {
        return loginCallback;
    }

    LoginUiModel getLoginUiModel() {
        return loginUiModel;
    }

    @Override
    public String getTypeName() {
        return CarrierType.Unicom.name();
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * The username: selectAccount passes the login id, and the normal flow passes
     * "". accessToken must already be set by a successful login callback.
     */
    private Map<String, String> buildParams(String username) {
        String clientId = LoginManager.getInstance().getClientId();
        Map<String, String> params = new HashMap<>();
        String packageName = ApiUtils.getAppPackage();
        params.put("accessToken", accessToken);
        params.put("clientId", clientId);
        params.put("packageName", packageName);
        params.put("username", username);
        // sign data
        String sign = ApiUtils.sign(accessToken, clientId, packageName, username);
        params.put("sign", sign);
        return params;
    }

    //###########################################################################
    // WoLoginProvider initialization
    //###########################################################################
    @Override
    public void init(ClientConfig config, OnResultListener listener) {
        // The SDK is set up first because the pre-login calls into it.
        initSdk(config);
        // Trigger instantly when init.
        preLoginHelper.preLogin(listener);
    }

    private void initSdk(ClientConfig config) {
        // Both init and login can call this, and login only re-initializes when inited is false.
        getUniAccountHelper().init(SdkContext.getContext(), config.getKeyDefault(), config.getSecretDefault());
        inited = true;

        Logger.debug("====== 1.2 Init 3rd service: %s, %s ",
                getTypeName(),
                isInited());
    }

    //###########################################################################
    // WoLoginProvider login flow
    //###########################################################################
    @Override
    public void canSupport(final OnResultListener listener) {
        if (isInited()) {
            // Fetch login phone.
            preLoginHelper.fetchLoginPhone(new Callback<WoPreLoginResult>() {
                @Override
                public void onResult(Result<WoPreLoginResult> result) {
                    // Only the code and message are forwarded; a cached valid pre-login reports
                    // the Result.SUCCESS code.
                    listener.onResult(result.getCode(), result.getMessage());
                }
            });
        } else {
            // When not yet initialized, the listener gets NOT_INITED without any SDK call.
            listener.onResult(ErrorCodes.NOT_INITED,
                    ResUtil.getString("m4399_login_error_not_inited"));
        }
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginHelper.getPreLoginStatus();
    }

    @Override
    public void login(final Activity activity,
                      final ClientConfig clientConfig,
                      final LoginUiModel loginUiModel,
                      final OnLoginFinishedListener pendingListener,
                      final AccountNegotiation negotiation) {
        // Login works without init by initializing lazily from the same config.
        if (!this.inited) {
            initSdk(clientConfig);
            Logger.debug("====== 3.1 Login-Wo: 3rd service OK: %s", this.inited);
        }

        // Fetch the current login phone first.
        preLoginHelper.fetchLoginPhone(new Callback<WoPreLoginResult>() {
            @Override
            public void onResult(Result<WoPreLoginResult> result) {
                if (result.isSuccess()) {
                    // exchangeApi is the exchange address from the config, unlike the SDK access
                    // code that is passed to the activity.
                    WoLoginProvider.this.exchangeApi = clientConfig.getApiDefault();
                    startLoginActivity(activity, loginUiModel, negotiation);
                } else {
                    // On a failed phone fetch the pending listener gets the error, and the login
                    // screen is never shown.
                    LoginManager.finishWithError(pendingListener, result.getCode(), result.getMessage());
                }
            }
        });
    }

    private void startLoginActivity(Activity activity, LoginUiModel loginUiModel, final AccountNegotiation negotiation) {
        // A null model is replaced with a default, because the activity and dialog read layouts
        // and animations from it without null checks.
        this.loginUiModel = loginUiModel == null ? new LoginUiModel() : loginUiModel;
        // The pending listener is captured when the screen opens, and the callback below reports
        // to that listener.
        final OnLoginFinishedListener pendingListener = LoginManager.getInstance().getPendingListener();
        this.loginCallback = new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                Logger.debug("====== 3.3 Login-Wo callback: %s", result.isSuccess());
                Logger.wtfIfEnabled("****** 3.3 Login-Wo callback: %s", result.getCode());

                if (result.isSuccess()) {
                    accessToken = result.getData();
                    // The normal flow passes an empty username.
                    final Map<String, String> params = buildParams("");
                    TokenExchange.exchangeTokenWithNegotiation(exchangeApi, params, pendingListener, negotiation);
                } else {
                    LoginManager.finishWithError(pendingListener, result.getCode(), result.getMessage());
                }
                // Runs after either branch, so a later result from the same screen finds no
                // callback.
                loginCallback = null;
            }
        };

        Logger.debug("====== 3.2 Login-Wo start activity...");
        // Show LoginActivity
        Intent intent = new Intent(activity, WoLoginActivity.class);
        // Both extras come from the cached pre-login and are "" when there is none.
        intent.putExtra("UnicomLoginActivity.KEY_DESENSITISED_PHONE_NO", preLoginHelper.getPhoneNo());
        intent.putExtra("UnicomLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLoginHelper.getAccessCode());
        activity.startActivity(intent);
        activity.overridePendingTransition(this.loginUiModel.startEnterAnimation(), this.loginUiModel.startExitAnimation());
    }

    @Override
    public void selectAccount(String loginId) {
        // Relies on the accessToken and exchangeApi left by an earlier successful login callback.
        final Map<String, String> params = buildParams(loginId);
        // Unlike the first exchange, this one goes through exchangeToken without an
        // AccountNegotiation.
        TokenExchange.exchangeToken(exchangeApi, params, LoginManager.getInstance().getPendingListener());
    }
}
