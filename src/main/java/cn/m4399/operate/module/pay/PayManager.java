package cn.m4399.operate.module.pay;

import android.content.Context;

import app.pay.config.PayHistory;
import app.recharge.RechargeController;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.net.SdkContext;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The recharge side of OperateCenter: it hands the init's pay_config, the support-excess choice
 * and each recharge on to RechargeController, and the controller's result to the game's listener.
 */
public class PayManager {
    private final RechargeController controller;

    /**
     * Support-excess is taken from the config only if one is set by now; otherwise the controller
     * keeps its own setting until setSupportExcess().
     */
    public PayManager(Context activity) {
        PayHistory.init(activity);
        controller = new RechargeController(activity);
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        if (config != null) {
            setSupportExcess(config.isSupportExcess());
        }
    }

    public void applyConfig(JSONObject config) {
        controller.loadConfig(config);
    }

    public void setSupportExcess(boolean supportExcess) {
        controller.setSupportExcess(supportExcess);
    }

    /**
     * Opens the recharge screen for the current account; the server and the role name go with the
     * order, and the mark tells this order apart from the account's others.
     */
    public void recharge(Context context, int money, String serverName, String userName,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        AccountData account = SdkContext.getInstance().getAccount();
        HashMap<String, String> params = new HashMap<String, String>();
        // The order's "token" is the account's state, not its access token.
        params.put("token", account.getState());
        params.put("uname", account.getName());
        params.put("uid", account.getUid());
        params.put("server", serverName);
        // The uid, a hyphen, then the current time in milliseconds; e.g. uid "123" gives "123-"
        // followed by that number.
        params.put("mark", account.getUid() + "-" + System.currentTimeMillis());
        // The amount as a decimal string, e.g. 6 becomes "6".
        params.put("je", String.valueOf(money));
        // The "subject" carries the role name passed as userName.
        params.put("subject", userName);
        params.put("device_info", SdkContext.getInstance().getDevice());
        controller.initPayment(context, params, new RechargeController.ResultListener() {
            @Override
            public void onResult(boolean success, int code, String reason) {
                listener.onRechargeFinished(success, code, reason);
            }
        });
    }
}
