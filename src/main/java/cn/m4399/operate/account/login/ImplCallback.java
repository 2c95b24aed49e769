/*
 * Bridges LoginHolder back to a pending login. Once an implementation is ready, it records the
 * caller's listener as the manager's pending listener and starts the login with the fetched
 * config. Any failure status goes straight to that listener.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.account.core.Result;

class ImplCallback implements LoginHolder.ImplResultListener {
    final LoginConfigCallback outer;
    final Result<ClientConfig> result;

    ImplCallback(LoginConfigCallback outer, Result<ClientConfig> result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void onImplResult(long status, String msg, LoginImpl impl) {
        if (status == 0 && null != impl) {
            outer.loginManager.pendingListener = outer.listener;
            impl.login(outer.activity, this.result.getData(), outer.model, outer.listener, outer.negotiation);
        } else {
            outer.listener.onLoginFinished(status, msg, null);
        }
    }
}
