package cn.m4399.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The one-key carrier login: with a ready China Telecom SIM, a login without a session goes
 * through QuickLoginChecker into the one-key module, whose init result code the SDK logs (printed
 * here); the login then goes on to the web login page, which the player closes.
 */
class OnekeyDemo {

    static void run(Activity activity, StubServer server) throws Exception {
        OperateCenter center = OperateCenter.getInstance();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("46003");
        center.logout();
        Host.idleFor(300);

        System.out.println("login with a China Telecom SIM...");
        ShadowLog.clear();
        center.login(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isSuccess, int code, User user) {
                System.out.println("onLoginFinished(" + isSuccess + ", " + code + ", " + user + ")");
            }
        });
        Intent page = null;
        for (long end = System.currentTimeMillis() + 10000; page == null && System.currentTimeMillis() < end; ) {
            Host.idleFor(20);
            page = shadowOf(activity).getNextStartedActivity();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("init code")) {
                System.out.println("one-key module: " + item.msg);
            }
        }
        if (page == null) {
            System.out.println("no login page opened");
        } else {
            System.out.println("web login page: " + page.getStringExtra("login_url"));
            Robolectric.buildActivity(LoginActivity.class, page).setup().get().finish();
        }
        Host.idleFor(300);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
    }
}
