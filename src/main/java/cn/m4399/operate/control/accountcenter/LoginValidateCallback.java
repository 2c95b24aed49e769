/*
 * Receives the validator's outcome for LoginController.login. Success marks the session validated,
 * shows the activation or VIP dialog and reports code 16. Failure either starts a quick-login
 * check, which leads on to the login page, or reports code 19 or 25. Both paths clear the
 * controller's loggingIn flag.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.operate.User;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * 登录校验回调。校验失败后尝试快速登录或打开登录页面。
 */
class LoginValidateCallback implements UserValidator.ValidateCallback {
    LoginValidateCallback(LoginController controller, Activity activity) {
        this.loginController = controller;
        this.activity = activity;
    }

    @Override
    public void onValidateSuccess(User u) {
        ValidateState.setValidated(true);
        if (!u.isActivated()) {
            AccountDialogs.showActivateDialog(activity);
        } else if (u.getVipState() == 2) {
            AccountDialogs.showVipDialog(activity);
        }

        SdkContext.getInstance().getAccountListener().onLoginSuccess();
        LoginController.loginListener.onLoginFinished(true, 16, u);
        loginController.loggingIn = false;
    }

    @Override
    public void onValidateFailed(int what, String loginUrl, String backupUrl) {
        // Only a URL containing authorize.do goes on to quick login. One containing false reports
        // 19 with a null user, and any other URL, or a null one, reports 25 with an empty User.
        if (loginUrl != null) {
            if (loginUrl.contains("authorize.do")) {
                final FtnnProgressDialog dialog = FtnnProgressDialog.show(activity,
                        ResUtil.getString("m4399_ope_loading_page"));

                // 尝试快速登录。
                QuickLoginChecker.check(new QuickLoginCallback(this, dialog, loginUrl, backupUrl));
            } else if (loginUrl.contains("false")) {
                LoginController.loginListener.onLoginFinished(false, 19, null);
            } else {
                LoginController.loginListener.onLoginFinished(false, 25, new User());
            }
        } else {
            LoginController.loginListener.onLoginFinished(false, 25, new User());
        }

        // Cleared as soon as the quick-login check starts, not when the login page later opens, so
        // a new login call is accepted meanwhile.
        loginController.loggingIn = false;
    }

    final Activity activity;
    final LoginController loginController;
}
