package cn.m4399.example;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.robolectric.Robolectric;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.PayEndpoints;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The recharge call for the signed-in account (AccountDemo's line runs first): the recharge screen
 * lists the stand-in's channels and pays 10 with youbi. The balance is 0, so the screen refuses and
 * the player leaves it; then the demo gives the account a balance and the same path pays.
 */
class PayDemo {

    static void run(Activity activity, StubServer server) throws Exception {
        String uid = SdkContext.getInstance().getAccount().getUid();
        System.out.println("recharge 10 with youbi, balance " + PayEndpoints.balanceOf(server, uid) + "...");
        payWithYoubi(activity, 10);
        PayEndpoints.setBalance(server, uid, 100);
        System.out.println("recharge 10 with youbi, balance 100...");
        payWithYoubi(activity, 10);
        System.out.println("balance now " + PayEndpoints.balanceOf(server, uid));
    }

    private static void payWithYoubi(Activity activity, int money) throws Exception {
        final String[] result = new String[1];
        OperateCenter.getInstance().recharge(activity, money, "S1", "Hero",
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean isSuccess, int code, String msg) {
                        result[0] = "onRechargeFinished(" + isSuccess + ", " + code + ", " + msg + ")";
                    }
                });
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null && result[0] == null; i++) {
            Host.idleOnce();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent == null) {
            System.out.println(result[0] != null ? result[0] : "no recharge screen");
            return;
        }
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            Host.idleOnce();
        }
        RadioGroup channels = (RadioGroup) screen.findViewById(id(screen, "channel_list"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < channels.getChildCount(); i++) {
            names.append(((RadioButton) channels.getChildAt(i)).getText()).append(' ');
        }
        System.out.println("recharge screen channels: " + names + "(chosen: "
                + ((RadioButton) screen.findViewById(channels.getCheckedRadioButtonId())).getText() + ")");
        screen.findViewById(id(screen, "pay_button")).performClick();
        for (int i = 0; i < 300 && result[0] == null; i++) {
            Host.idleOnce();
        }
        if (result[0] == null) {
            System.out.println("payment refused on the screen; the player closes it");
            screen.findViewById(id(screen, "close")).performClick();
        }
        System.out.println(result[0]);
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
