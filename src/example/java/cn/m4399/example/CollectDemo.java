package cn.m4399.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.stub.StubServer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The data collection after init: the launch, state and heartbeat actions, the statistics event
 * of going to the background; then an init that exchanges a token left by an older SDK.
 */
class CollectDemo {

    private static final String LEGACY_TOKEN = "0123456789abcdef0123456789abcdef";

    static void run(Activity activity, StubServer server) throws Exception {
        // The game goes to the background and comes back.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[]{activity.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        waitTicks(1500);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        waitTicks(1500);

        Map<String, Integer> actions = new LinkedHashMap<>();
        for (StubServer.Request r : server.received("/openapiv2/collect-action.html")) {
            actions.merge(r.param("action"), 1, Integer::sum);
        }
        System.out.println("collect actions the stand-in received (action=count, in order): " + actions);
        System.out.println("statistics events the stand-in verified: " + server.state.get("statistics.events"));

        // The game restarts with a token an older SDK stored, which the stand-in knows as "demo".
        activity.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).edit()
                .putString("userinfo", Base64.encodeToString(("user:42|" + LEGACY_TOKEN).getBytes(), Base64.URL_SAFE))
                .commit();
        @SuppressWarnings("unchecked")
        Map<String, String> tokens = (Map<String, String>) server.state.get("legacy.tokens");
        tokens.put(LEGACY_TOKEN, "demo");
        OperateCenter.getInstance().init(activity, ((ExampleGame) activity).listener);
        waitTicks(1500);
        System.out.println("after the legacy token: user " + SdkContext.getInstance().getUser()
                + ", state " + SdkContext.getInstance().getUser().getState());
    }

    private static void waitTicks(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
