package cn.m4399.operate.control.accountcenter;

/**
 * The login flag: true once the server has validated the current account's session
 * (also what AccountManager.isLogin reports).
 */
public class ValidateState {
    /**
     * volatile, so a write is seen at once by any thread that reads it. There is no other locking.
     */
    private static volatile boolean validated;

    public static void setValidated(boolean isValidated) {
        validated = isValidated;
    }

    public static boolean isValidated() {
        return validated;
    }

    /**
     * Back to the state before any validation.
     */
    public static void reset() {
        validated = false;
    }
}
