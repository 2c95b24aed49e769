package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.m4399.operate.net.SdkContext;

/**
 * Decides whether the one-key (carrier) login can be tried before the web login: it needs a ready
 * SIM card and the game's client id.
 */
class QuickLoginChecker {

    interface Callback {
        void onUnavailable();

        void onAvailable();
    }

    /**
     * Exactly one of the two callbacks is called, and it runs synchronously before check returns.
     */
    static void check(Callback callback) {
        Context context = SdkContext.getInstance().getAppContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as no ready SIM, so check does not fail.
        boolean simReady = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        if (simReady && !TextUtils.isEmpty(SdkContext.getInstance().getGameInfo().getClientId())) {
            callback.onAvailable();
        } else {
            callback.onUnavailable();
        }
    }
}
