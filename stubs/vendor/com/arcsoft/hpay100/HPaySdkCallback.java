/* Stand-in for the HPay SDK (com.arcsoft.hpay100), which can't be had here: see HPaySdkAPI. */
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
    void payResult(HPaySdkResult result);
}
