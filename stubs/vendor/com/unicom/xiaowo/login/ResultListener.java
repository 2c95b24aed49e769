/*
 * Stand-in for the Unicom one-key login SDK's listener (the real SDK can't be had).
 */
package com.unicom.xiaowo.login;

public interface ResultListener {
    void onResult(String result);
}
