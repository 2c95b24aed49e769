/* Stand-in for the HPay SDK (com.arcsoft.hpay100), which can't be had here: see HPaySdkAPI. */
package com.arcsoft.hpay100;

/** One payment's outcome: status 1 paid, 2 failed (getQuery: worth asking the order again), 3 cancelled. */
public class HPaySdkResult {
    private final int payStatus;
    private final String failedMsg;
    private final boolean query;

    HPaySdkResult(int payStatus, String failedMsg, boolean query) {
        this.payStatus = payStatus;
        this.failedMsg = failedMsg;
        this.query = query;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public boolean getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "HPaySdkResult[" + payStatus + ", " + failedMsg + ", " + query + "]";
    }
}
