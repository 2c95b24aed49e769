/*
 * Stand-in for the China Telecom one-key login SDK's listener (the real SDK can't be had).
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String result);
}
