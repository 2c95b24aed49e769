package cn.m4399.operate.control.onekey.api;

/**
 * Result of a one-key login: the user is null unless the code is 0.
 */
public interface OnLoginFinishedListener {
    /**
     * Check code before using user.
     */
    void onLoginFinished(long code, String message, User user);
}
