/*
 * The codes are public static long fields that are not final, so they are not compile-time
 * constants and any code can reassign them.
 */
package cn.m4399.operate.account.login;

/**
 * The codes the one-key module reports to its listeners.
 */
public class ErrorCodes {
    public static long SUCCESS = 0;
    public static long INVALID_ACTIVITY = 1;
    public static long INVALID_LISTENER = 2;
    public static long LOGIN_FAILED = 3;
    public static long INVALID_NEGOTIATION = 4;
    public static long CONFIG_MISSING = 180;
    public static long INVALID_DATA = 185;
    public static long NOT_INITED = 80103;
    public static long NOT_PRE_LOGGED_IN = 80104;
    public static long USER_CANCELLED = 80200;
    public static long OTHER_LOGIN_WAY = 80201;
    public static long LOGIN_EXPIRED = 100002;
    public static long CARRIER_NOT_SUPPORTED = -10008;
}
