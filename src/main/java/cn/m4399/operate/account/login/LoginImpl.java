/*
 * Contract for a carrier-specific one-key login. LoginHolder creates instances, initializes them
 * through init and compares them by getTypeName. LoginManager routes support checks, pre-login
 * status and account selection to the instance. ImplCallback calls login once init has succeeded.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;

import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;

public interface LoginImpl {
    void login(Activity activity, ClientConfig config, LoginUiModel uiModel,
               OnLoginFinishedListener listener, AccountNegotiation negotiation);

    void canSupport(OnResultListener listener);

    PreLoginStatus getPreLoginStatus();

    void selectAccount(String username);

    String getTypeName();

    void init(ClientConfig config, OnResultListener listener);
}
