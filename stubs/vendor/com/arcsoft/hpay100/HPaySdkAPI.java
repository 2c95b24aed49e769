/*
 * Stand-in for the HPay SDK (com.arcsoft.hpay100), which can't be had here. It bills nothing: a
 * payment started before initHPaySdk, or without a merchant id, app id or positive fee, fails
 * (status 2); any other ends as the player cancelling (status 3) unless a test's own call
 * (setPayStatus) says how the player answers. The answer comes on the main thread.
 */
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HPaySdkAPI {
    private static int payStatus = 3;
    private static String merId;
    private static String appId;

    private HPaySdkAPI() {
    }

    /** A test's own call: the status the next payments end with (1 paid, 2 failed, 3 cancelled). */
    public static void setPayStatus(int status) {
        payStatus = status;
    }

    public static void setLogDebug(boolean debug) {
    }

    public static void initHPaySdk(Context context, String merId, String appId, String cpName,
            String channelId, String servicePhone) {
        HPaySdkAPI.merId = merId;
        HPaySdkAPI.appId = appId;
    }

    public static void setUserInfo(String uid, String userName, String extra) {
    }

    public static void startHPaySdk(Activity activity, int codeType, String orderId, String payId,
            int fee, String desc, final HPaySdkCallback callback) {
        final HPaySdkResult result;
        if (merId == null || merId.isEmpty() || appId == null || appId.isEmpty() || fee <= 0) {
            result = new HPaySdkResult(2, "HPay not initialized or bad fee", false);
        } else {
            result = new HPaySdkResult(payStatus, payStatus == 2 ? "HPay payment failed" : null, false);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.payResult(result);
            }
        });
    }
}
