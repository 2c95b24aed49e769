package com.unicom.xiaowo.account.shield;

/**
 * Receives the Unicom SDK's answer, a JSON text (or "sdk load fail" when the SDK is not loaded).
 */
public interface ResultListener {
    void onResult(String result);
}
