/*
 * Keeps the login implementation for the carrier detected on the device and decides whether to
 * reuse, replace or drop it. For an unsupported carrier, initImpl clears the implementation and
 * reports CARRIER_NOT_SUPPORTED. A matching type name reuses the current implementation without
 * running init again. Anything else replaces it and runs init, and a failed init clears it again.
 * Results reach the caller only through ImplResultListener.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.recharge.utils.common.ResUtil;

class LoginHolder {
    private LoginImpl impl;

    void initImpl(ClientConfig config, final ImplResultListener listener) {
        CarrierType carrier = CarrierType.detect();
        Logger.wtfIfEnabled("****** x.0 Init LoginImpl, %s ----> %s",
                null == impl ? CarrierType.Other : impl.getTypeName(),
                carrier.name());
        if (carrier == CarrierType.Other) {
            impl = null;
            listener.onImplResult(ErrorCodes.CARRIER_NOT_SUPPORTED, ResUtil.getString("m4399_login_error_over_limit"), null);
            return;
        }

        final LoginImpl newImpl = carrier.getAuthenticator();
        // Implementations are compared by getTypeName, so a changed config alone does not re-run
        // init on an existing implementation of the same type.
        if (null != impl && impl.getTypeName().equals(newImpl.getTypeName())) {
            Logger.debug("****** x.1 Use current LoginImpl ");
            listener.onImplResult(0, "", this.impl);
            return;
        }

        // Assigned before init finishes, so getImpl returns the new implementation while it is
        // still initializing.
        impl = newImpl;
        impl.init(config, new OnResultListener() {
            @Override
            public void onResult(long err, String errDesp) {
                Logger.wtfIfEnabled("****** x.1 Init LoginImpl: %s, %s", err, errDesp);
                Logger.debug("====== x.1 Init LoginImpl: %s, %s", err, errDesp);
                if (err == 0) {
                    listener.onImplResult(err, errDesp, impl);
                } else {
                    impl = null;
                    listener.onImplResult(err, errDesp, null);
                }
            }
        });
    }

    LoginImpl getImpl() {
        return impl;
    }

    interface ImplResultListener {
        void onImplResult(long err, String errDesp, LoginImpl impl);
    }
}
