package cn.m4399.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.recharge.RechargeController;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.ChannelEndpoints;
import cn.m4399.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The other pay channels, each chosen on the recharge screen for 10 (after PayDemo): the stand-in
 * server offers them all, the player allows SMS, and every payment ends as the stand-ins answer:
 * Alipay and HPay cancelled, QQ wallet refused (no QQ; the player leaves), SMS without a sent
 * report, the web page's order not paid.
 */
class ChannelDemo {

    static void run(Activity activity, StubServer server) throws Exception {
        ChannelEndpoints.offerAllChannels(server);
        new RechargeController(activity).loadConfig(new JSONObject(String.valueOf(server.state.get("pay.config"))));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        pay(activity, 77, "Alipay");
        pay(activity, 39, "QQ wallet");
        pay(activity, 79, "SMS");
        pay(activity, 116, "HPay");
        pay(activity, 126, "web pay");
    }

    private static void pay(Activity activity, int payId, String name) throws Exception {
        final String[] result = new String[1];
        OperateCenter.getInstance().recharge(activity, 10, "S1", "Hero",
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean isSuccess, int code, String msg) {
                        result[0] = "onRechargeFinished(" + isSuccess + ", " + code + ", " + msg + ")";
                    }
                });
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null && result[0] == null; i++) {
            idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent == null) {
            System.out.println(name + ": " + result[0]);
            return;
        }
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        idle();
        ((RadioGroup) screen.findViewById(id(screen, "channel_list"))).check(payId + 1);
        System.out.println("recharge 10 with " + name + " (" + payId + ")...");
        screen.findViewById(id(screen, "pay_button")).performClick();
        for (int i = 0; i < 150 && result[0] == null; i++) {
            idle();
            DialogFragment page = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
            if (page != null && page.getDialog() != null && page.getDialog().isShowing()) {
                WebView web = (WebView) page.getDialog().findViewById(id(screen, "pay_webview"));
                String url = shadowOf(web).getLastLoadedUrl();
                System.out.println("pay page " + url + " goes on to its callback");
                shadowOf(web).getWebViewClient().onPageStarted(web, callbackOf(url), null);
            }
        }
        if (result[0] == null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "; the player closes the screen");
            screen.findViewById(id(screen, "close")).performClick();
        }
        System.out.println(result[0]);
    }

    /** Where the stand-in's pay page sends the browser (its meta refresh). */
    private static String callbackOf(String page) throws Exception {
        try (InputStream in = new URL(page).openStream()) {
            Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
            return m.find() ? m.group(1) : page;
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(10);
    }
}
