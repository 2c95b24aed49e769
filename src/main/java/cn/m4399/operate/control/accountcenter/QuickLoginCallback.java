/*
 * Continues a failed login validation once QuickLoginChecker answers. When quick login is
 * unavailable, it closes the progress dialog and opens the login page with the stored URLs. When
 * it is available, it initialises LoginNonPassword with the game's client id and hands the result
 * to a QuickLoginResultListener, which also ends on the login page.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.control.onekey.api.Client;
import cn.m4399.operate.control.onekey.api.LoginNonPassword;
import cn.m4399.operate.control.onekey.api.Options;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;

class QuickLoginCallback implements QuickLoginChecker.Callback {

    QuickLoginCallback(LoginValidateCallback callback, FtnnProgressDialog dialog, String url, String backupUrl) {
        this.loginValidateCallback = callback;
        this.progressDialog = dialog;
        this.loginUrl = url;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onUnavailable() {
        progressDialog.dismiss();
        // 打开登录页面。
        loginValidateCallback.loginController.openLoginPage(loginValidateCallback.activity, loginUrl, backupUrl);
    }

    @Override
    public void onAvailable() {
        // 初始化快速登录，关闭调试输出。
        Logger.debug("quick login test 4 getClientId :" + SdkContext.getInstance().getGameInfo().getClientId());
        // The progress dialog stays open during init, and QuickLoginResultListener dismisses it
        // when the result arrives.
        LoginNonPassword.init(
                new Options().debuggable(false)
                        .appContext(SdkContext.getInstance().getAppContext()),
                new Client().withId(SdkContext.getInstance().getGameInfo().getClientId()),
                new QuickLoginResultListener(this));
    }

    final FtnnProgressDialog progressDialog;
    final String loginUrl;
    final String backupUrl;
    final LoginValidateCallback loginValidateCallback;
}
