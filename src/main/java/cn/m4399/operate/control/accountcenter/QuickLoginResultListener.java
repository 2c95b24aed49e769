/*
 * Ends the quick-login init started by QuickLoginCallback. Whatever result code arrives, it logs
 * the code, closes the progress dialog and opens the login page with the stored main and backup
 * URLs.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.recharge.utils.common.Logger;

class QuickLoginResultListener implements OnResultListener {


    QuickLoginResultListener(QuickLoginCallback callback) {
        this.quickLoginCallback = callback;
    }

    @Override
    public void onResult(long resultCode, String resultDesc) {
        Logger.debug("quick login test 4 init code :" + resultCode);
        Logger.debugf("SdkLogin", "When LoginNonPassword inited: " + resultCode + ", " + resultDesc);
        quickLoginCallback.progressDialog.dismiss();
        // 打开登录页面。
        quickLoginCallback.loginValidateCallback.loginController.openLoginPage(quickLoginCallback.loginValidateCallback.activity, quickLoginCallback.loginUrl, quickLoginCallback.backupUrl);
    }

    /**
     * Holds the dialog, the URLs and the controller, which are all reached through it.
     */
    final QuickLoginCallback quickLoginCallback;
}
