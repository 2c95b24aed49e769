/*
 * Keeps the latest pre-login status from the CtAuth SDK and refreshes it through requestPreLogin.
 * The OnResultListener overload always asks the SDK again and reports the code and message. The
 * Callback overload answers at once while the status is valid and asks the SDK again otherwise.
 * reset drops the status and starts a new request, and each SDK answer replaces the status object
 * as a whole.
 */
package cn.m4399.operate.onekey.ct;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;

class CtPreLogin {
    private CtPreLoginStatus status = new CtPreLoginStatus();

    private boolean isStatusValid() {
        return this.status.isValid();
    }

    void reset() {
        // Cleared first, so isStatusValid stays false until the new answer arrives, and a login in
        // that gap requests its own pre-login.
        this.status = new CtPreLoginStatus();
        CtAuth.getInstance().requestPreLogin(null, new ResultListener() {
            @Override
            public void onResult(String s) {
                status = CtPreLoginStatus.parse(s);
                Logger.debug("====== 3.4: reset Ct SDK pre-login status: %s", status.isValid());
                Logger.wtfIfEnabled("====== 3.4: reset Ct SDK pre-login status: %s", status);
            }
        });
    }

    /**
     * Reports the code and message even when the status is not valid, leaving the caller to judge
     * by the code.
     */
    void preLogin(final OnResultListener callback) {
        CtAuth.getInstance().requestPreLogin(null, new ResultListener() {
            @Override
            public void onResult(String s) {
                status = CtPreLoginStatus.parse(s);
                Logger.debug("====== 1.2 Pre-Login Ct SDK: %s", isStatusValid());
                Logger.wtfIfEnabled("****** 1.2 Pre-Login Ct SDK: %s", s);
                callback.onResult(status.code, status.getMessage());
            }
        });
    }

    void preLogin(final Callback<CtPreLoginStatus> callback) {
        if (isStatusValid()) {
            // Reuse the still valid pre-login state.
            Logger.debug("====== 2.1.0 Ct SDK use current preLogin state");
            callback.onResult(new Result<CtPreLoginStatus>(Result.SUCCESS));
        } else {
            // Start a new task of pre login.
            CtAuth.getInstance().requestPreLogin(null, new ResultListener() {
                @Override
                public void onResult(String s) {
                    status = CtPreLoginStatus.parse(s);
                    Logger.debug("====== 2.1.1 Ct SDK preLogin: %s", isStatusValid());
                    Logger.wtfIfEnabled("****** 2.1.1 Ct SDK preLogin: %s", s);
                    // Success follows isStatusValid, so code 0 with an expiry that has already
                    // passed is reported as failure.
                    callback.onResult(new Result<CtPreLoginStatus>(status.code, isStatusValid(), status.getMessage()));
                }
            });
        }
    }

    public PreLoginStatus getPreLoginStatus() {
        // Built from the current status, which before any answer holds the default code and a null
        // operator type.
        return new PreLoginStatus(status.code, status.operatorType, "");
    }
}
