/*
 * Caches the Unicom SDK's getLoginPhone reply as a WoPreLoginResult, which holds the status code,
 * message, operator, masked phone and access code. preLogin always queries the SDK and passes on
 * the code and message. fetchLoginPhone reuses the cache when it is valid and queries otherwise.
 * The getters read the cache for WoLoginProvider.
 */
package cn.m4399.operate.control.onekey.wo;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;

import com.unicom.xiaowo.account.shield.ResultListener;

class WoPreLoginHelper {
    /**
     * Null until the first SDK reply. Each reply, valid or not, replaces it.
     */
    private WoPreLoginResult preLoginResult;

    private boolean isPreLoginValid() {
        return preLoginResult != null && preLoginResult.isValid();
    }

    String getPhoneNo() {
        return preLoginResult != null ? preLoginResult.phoneNo : "";
    }

    String getAccessCode() {
        return preLoginResult != null ? preLoginResult.accessCode : "";
    }

    PreLoginStatus getPreLoginStatus() {
        // There is no null check here, so a preLogin or fetchLoginPhone reply must have arrived
        // first.
        final WoPreLoginResult result = preLoginResult;
        return new PreLoginStatus(result.code, result.operator, result.phoneNo);
    }

    void preLogin(final OnResultListener listener) {
        // Timeouts are set only on this path; fetchLoginPhone uses whatever the SDK already has.
        WoLoginProvider.getUniAccountHelper().setTimeout(10000, 10000, 10000);
        WoLoginProvider.getUniAccountHelper().getLoginPhone(SdkContext.getContext(), new ResultListener() {
            @Override
            public void onResult(String json) {
                preLoginResult = WoPreLoginResult.parse(json);

                Logger.debug("====== 1.2 Pre-Login XiaoWo SDK: %s",
                        isPreLoginValid());
                Logger.wtfIfEnabled("****** 1.2 Pre-Login XiaoWo SDK: %s", json);

                listener.onResult(preLoginResult.code, preLoginResult.message);
            }
        });
    }

    void fetchLoginPhone(final Callback<WoPreLoginResult> callback) {
        if (isPreLoginValid()) {
            Logger.debug("====== 2.1.0 Wo SDK use current preLogin state");
            // A cache hit reports success without data; callers read the phone and access code
            // through the getters.
            callback.onResult(new Result<WoPreLoginResult>(Result.SUCCESS));
            return;
        }

        WoLoginProvider.getUniAccountHelper().getLoginPhone(SdkContext.getContext(), new ResultListener() {
            @Override
            public void onResult(String json) {
                preLoginResult = WoPreLoginResult.parse(json);

                Logger.debug("====== 2.1.1 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.wtfIfEnabled("****** 2.1.1 Wo SDK preLogin: %s", json);
                // Success is isValid(), so an invalid reply becomes a failed Result that keeps the
                // SDK's code and message.
                callback.onResult(new Result<>(preLoginResult.code,
                        preLoginResult.isValid(),
                        preLoginResult.message));
            }
        });
    }
}
