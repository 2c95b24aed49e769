/*
 * Carries the arguments of one startLogin call through the asynchronous config load. A successful
 * load asks the manager's LoginHolder to prepare an implementation and hands the outcome to an
 * ImplCallback, which reads these fields to start the login. A failed load ends the login through
 * finishWithError with the loader's code and message.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;

class LoginConfigCallback implements Callback<ClientConfig> {
    final LoginManager loginManager;
    final OnLoginFinishedListener listener;
    final Activity activity;
    final LoginUiModel model;
    final AccountNegotiation negotiation;

    LoginConfigCallback(LoginManager loginManager, OnLoginFinishedListener listener,
                        Activity activity, LoginUiModel model, AccountNegotiation negotiation) {
        this.loginManager = loginManager;
        this.listener = listener;
        this.activity = activity;
        this.model = model;
        this.negotiation = negotiation;
    }

    @Override
    public void onResult(Result<ClientConfig> result) {
        if (result.isSuccess()) {
            loginManager.holder.initImpl(result.getData(),
                    new ImplCallback(this, result));
        } else {
            LoginManager.finishWithError(listener, result.getCode(), result.getMessage());
        }
    }
}
