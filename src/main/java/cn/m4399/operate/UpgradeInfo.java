package cn.m4399.operate;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The result of an update check, handed to {@link OperateCenter.OnCheckFinishedListener}: the
 * check's code and message, and the newer version when the server offers one (code 200).
 */
public class UpgradeInfo {

    /** The answer to a manual check when the game has adapted automatic update. */
    public static final UpgradeInfo InvalidUpgrade = new UpgradeInfo(4, "m4399_ope_update_result_autoupdate_adapted");

    protected int code;
    /**
     * When set, returned in place of the msgResName text.
     */
    protected String message;
    private String msgResName;
    /**
     * Null unless a subclass sets it.
     */
    protected GameUpgradeInfo upgradeInfo;

    /**
     * Protected: instances come from InvalidUpgrade or from subclasses.
     */
    protected UpgradeInfo(int code, String msgResName) {
        this.code = code;
        this.msgResName = msgResName;
    }

    public int getResultCode() {
        return code;
    }

    public String getResultMsg() {
        // Resolved when read, because InvalidUpgrade is made before any check runs.
        return message != null ? message : ResUtil.getString(msgResName);
    }

    /** The newer version, or null when there is none or the check failed. */
    public GameUpgradeInfo getGameUpgradeInfo() {
        return upgradeInfo;
    }

    @Override
    public String toString() {
        // Calls getResultMsg, so it reads the string resources too.
        return "UpgradeInfo[" + code + ", " + getResultMsg() + ", " + upgradeInfo + "]";
    }
}
