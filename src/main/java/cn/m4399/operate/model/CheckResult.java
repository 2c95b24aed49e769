package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;

import org.json.JSONObject;

/**
 * What UpdateChecker reports: a local failure (code and message resource), or the server's answer
 * to UPDATE_URL, whose "result" describes the newer version when "code" is 200.
 */
public class CheckResult extends UpgradeInfo {

    public CheckResult(int code, String msgResName) {
        super(code, msgResName);
    }

    /**
     * json must not be null. Upgrade info is set only for code 200 with a "result", so a 200
     * without one reads as no upgrade in download().
     */
    public CheckResult(String saveDir, JSONObject json) {
        super(json.optInt("code"), null);
        this.message = json.optString("message");
        JSONObject result = json.optJSONObject("result");
        if (code == 200 && result != null) {
            this.upgradeInfo = new GameUpgradeInfo(saveDir, result);
        }
    }
}
