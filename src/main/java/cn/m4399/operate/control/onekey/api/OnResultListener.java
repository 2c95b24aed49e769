package cn.m4399.operate.control.onekey.api;

/**
 * Result of the module's init and of a support check: a code (0 is success) and its description.
 */
public interface OnResultListener {
    /**
     * Any code other than 0 is a failure, and message describes it.
     */
    void onResult(long code, String message);
}
