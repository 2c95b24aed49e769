package cn.m4399.operate.account.core;

/**
 * Receives the result of an asynchronous call.
 */
public interface Callback<T> {
    /**
     * Also called on failure; check isSuccess before reading getData.
     */
    void onResult(Result<T> result);
}
