package sdk.pay.config;

import cn.m4399.operate.net.SdkContext;

/**
 * The game as a pay partner: its key, which the host hands in and which also signs its orders.
 */
public class LocalPartner {
    private static final LocalPartner INSTANCE = new LocalPartner();

    public static LocalPartner get() {
        return INSTANCE;
    }

    /**
     * Read on every call, so a changed game info is seen at once.
     */
    public String getGameKey() {
        return SdkContext.getInstance().getGameInfo().getGameKey();
    }

    /**
     * The secret is the game key itself, so changing one changes both.
     */
    public String getSecret() {
        return getGameKey();
    }
}
