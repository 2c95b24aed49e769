package sdk.pay.recharge.support;

/**
 * What the pay pages told about the player during this run: the phone registered on the
 * register-phone page (null until one is).
 */
public final class AccountCache {
    /**
     * One value for the whole process, with no synchronization. A later register page overwrites
     * it.
     */
    private static String registerPhone;

    private AccountCache() {
    }

    public static String getRegisterPhone() {
        return registerPhone;
    }

    public static void setRegisterPhone(String phone) {
        registerPhone = phone;
    }
}
