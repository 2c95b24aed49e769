package com.unicom.xiaowo.account.shield;

/**
 * Receives the Unicom SDK's answer, a JSON text (or "sdk load fail" when the SDK is not loaded,
 * or "login error:" and the message when a call into it fails).
 */
public interface ResultListener {
    /**
     * Every outcome, success or failure, arrives as this one string.
     */
    void onResult(String result);
}
