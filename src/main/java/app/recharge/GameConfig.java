package app.recharge;

import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.net.SdkContext;

/**
 * The game's values as the pay flow reads them (from SdkContext's GameInfo), plus the game's
 * support-excess choice: whether a channel may take an amount above its listed ones.
 */
public class GameConfig {
    /**
     * Created on the first call.
     */
    private static GameConfig instance;
    private boolean supportExcess;

    public static GameConfig getInstance() {
        if (instance == null) {
            instance = new GameConfig();
        }
        return instance;
    }

    private GameInfo game() {
        // Read on each call, so the values follow SdkContext's current GameInfo.
        return SdkContext.getInstance().getGameInfo();
    }

    public String getName() {
        return game().getGameName();
    }

    public String getCpName() {
        return game().getGameName();
    }

    public String getUnion() {
        return game().getGameUnion();
    }

    /** No in-app billing service is bound by this SDK. */
    public boolean isIabInitialized() {
        // Always false.
        return false;
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public boolean isSupportExcess() {
        // False until setSupportExcess is called.
        return supportExcess;
    }
}
