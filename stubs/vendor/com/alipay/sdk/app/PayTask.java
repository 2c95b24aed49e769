/*
 * Stand-in for Alipay's SDK (com.alipay.sdk.app.PayTask), which can't be had here. It shows no
 * cashier: an order without a sign is refused as bad data (4001), and a signed one ends as the
 * player cancelling (6001) unless a test's own call (setResultStatus) says how the player answers.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static int resultStatus = 6001;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** A test's own call: the status the next payments end with (9000 paid, 6001 cancelled...). */
    public static void setResultStatus(int status) {
        resultStatus = status;
    }

    public String getVersion() {
        return "stand-in";
    }

    /** Answers in Alipay's result form: resultStatus={code};memo={text};result={order}. */
    public String pay(String orderInfo, boolean showLoading) {
        // Returns at once, showLoading unused; Alipay's pay blocks until its cashier closes.
        int status = orderInfo == null || !orderInfo.contains("&sign=") ? 4001 : resultStatus;
        return "resultStatus={" + status + "};memo={};result={" + (status == 9000 ? orderInfo : "") + "}";
    }
}
