package cn.m4399.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.client.AdListener;
import com.android.client.AndroidSdk;
import com.android.client.PaymentSystemListener;
import com.android.client.SdkResultListener;
import com.android.client.UrlListener;
import com.android.client.UserCenterListener;
import com.mob4399.adunion.AdUnionVideo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.PayEndpoints;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The AndroidSdk facade's calls from the game Activity, with the settings file's ad placements and
 * fees and the ad SDK stand-in; each listener prints what it gets. The player's own part (closing
 * ads, paying on the recharge screen) is done here as a player would.
 */
class FacadeDemo {
    /** The payment listener's last answer. */
    private static volatile String payment;

    static void run(Activity activity, StubServer server) throws Exception {
        AndroidSdk.Builder builder = new AndroidSdk.Builder()
                .setPaymentListener(new PaymentSystemListener() {
                    public void onPaymentSystemValid() {
                        System.out.println("onPaymentSystemValid()");
                    }

                    public void onPaymentSuccess(int billId) {
                        payment = "onPaymentSuccess(" + billId + ")";
                        System.out.println(payment);
                    }

                    public void onPaymentFail(int billId) {
                        payment = "onPaymentFail(" + billId + ")";
                        System.out.println(payment);
                    }

                    public void onPaymentCanceled(int billId) {
                        payment = "onPaymentCanceled(" + billId + ")";
                        System.out.println(payment);
                    }
                })
                .setUserCenterListener(new UserCenterListener() {
                    public void onReceiveLoginResult(boolean success) {
                        System.out.println("onReceiveLoginResult(" + success + ")");
                    }

                    public void onReceiveFriends(String friends) {
                        System.out.println("onReceiveFriends(" + friends + ")");
                    }

                    public void onReceiveLikeResult(boolean success) {
                        System.out.println("onReceiveLikeResult(" + success + ")");
                    }

                    public void onReceiveInviteResult(boolean success) {
                        System.out.println("onReceiveInviteResult(" + success + ")");
                    }

                    public void onReceiveChallengeResult(int result) {
                        System.out.println("onReceiveChallengeResult(" + result + ")");
                    }
                })
                .setUrlListener(new UrlListener() {
                    public void onSuccess(int token, String path) {
                        System.out.println("UrlListener.onSuccess(" + token + ", " + path + ")");
                    }

                    public void onFailure(int token) {
                        System.out.println("UrlListener.onFailure(" + token + ")");
                    }
                })
                .setSdkResultListener(new SdkResultListener() {
                    public void onReceiveNotificationData(String data) {
                        System.out.println("onReceiveNotificationData(" + data + ")");
                    }

                    public void onInitialized() {
                        System.out.println("onInitialized()");
                    }

                    public void onReceiveServerExtra(String data) {
                        System.out.println("onReceiveServerExtra(" + data + ")");
                    }
                });

        // The Application's start reads the settings, then the Activity's start inits the facade,
        // which inits the operate center and starts the login: the player signs in on its page.
        AndroidSdk.onCreate(activity.getApplicationContext());
        AndroidSdk.onCreate(activity, builder);
        AndroidSdk.onResume(activity);
        Intent page = null;
        for (int i = 0; i < 500 && page == null; i++) {
            Host.idleOnce();
            page = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("the facade's login page: " + page.getStringExtra("login_url"));
        Host.signInOnPage(Host.openLoginPage(page), "demo", "123456");
        for (int i = 0; i < 500 && !AndroidSdk.isLogin(); i++) {
            Host.idleOnce();
        }
        System.out.println("isLogin=" + AndroidSdk.isLogin() + ", me=" + AndroidSdk.me());
        AndroidSdk.login();
        Host.idleFor(300);
        AndroidSdk.like();

        System.out.println("remote config: daily_bonus=" + AndroidSdk.getRemoteConfigInt("daily_bonus")
                + ", full_interval_ms=" + AndroidSdk.getRemoteConfigLong("full_interval_ms")
                + ", bonus_rate=" + AndroidSdk.getRemoteConfigDouble("bonus_rate")
                + ", show_banner=" + AndroidSdk.getRemoteConfigBoolean("show_banner")
                + ", notice=" + AndroidSdk.getRemoteConfigString("notice"));
        System.out.println("getConfig: appId=" + AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_APP_ID)
                + ", package=" + AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_PACKAGE_NAME)
                + ", screen=" + AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_SCREEN_WIDTH) + "x"
                + AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_SCREEN_HEIGHT)
                + ", extra=" + AndroidSdk.getExtraData()
                + ", network=" + AndroidSdk.isNetworkConnected() + ", notch=" + AndroidSdk.hasNotch());

        AndroidSdk.showBanner(AndroidSdk.POS_CENTER_BOTTOM);
        Host.idleFor(200);
        ViewGroup banner = activity.getWindow().getDecorView().findViewWithTag(AndroidSdk.VIEWTAG_BANNER_AD);
        System.out.println("showBanner: " + (banner == null ? "no banner" : banner.getChildCount() + " banner view(s) shown"));
        AndroidSdk.closeBanner();
        Host.idleFor(200);
        System.out.println("closeBanner: " + banner.getChildCount() + " banner view(s) shown");

        System.out.println("showFullAd(pause)...");
        AndroidSdk.showFullAd(AndroidSdk.FULL_TAG_PAUSE, printing("full"));
        Host.idleFor(300);
        closeLatestDialog();

        System.out.println("showRewardAd(default), watched to the end...");
        AndroidSdk.showRewardAd("default", printing("video"));
        Host.idleFor(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdUnionVideo.PLAY_MS));
        closeLatestDialog();

        String params = AndroidSdk.encodeParams("{\"level\":3,\"score\":1200}");
        System.out.println("encodeParams = " + params + ", decodeParams = " + AndroidSdk.decodeParams(params));

        System.out.println("cacheUrl(1, forum page), cacheUrl(2, missing file)...");
        AndroidSdk.cacheUrl(1, server.baseUrl() + "pages/forum.html");
        AndroidSdk.cacheUrl(2, server.baseUrl() + "files/missing.png");
        Host.idleFor(1000);

        AndroidSdk.clickUrl("https://www.example.com/");
        System.out.println("clickUrl opens " + shadowOf(activity).getNextStartedActivity());
        AndroidSdk.rateUs();
        System.out.println("rateUs opens " + shadowOf(activity).getNextStartedActivity());
        AndroidSdk.share();
        System.out.println("share opens " + shadowOf(activity).getNextStartedActivity());
        AndroidSdk.showToast("toast from the game");
        Host.idleFor(100);
        System.out.println("showToast shows: " + ShadowToast.getTextOfLatestToast());

        String uid = SdkContext.getInstance().getAccount().getUid();
        PayEndpoints.setBalance(server, uid, 100);
        System.out.println("pay(1) with a youbi balance of 100...");
        AndroidSdk.pay(1);
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Host.idleOnce();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent != null) {
            RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
            Host.idleFor(500);
            System.out.println("the recharge screen opens; the player pays with youbi");
            screen.findViewById(screen.getResources().getIdentifier("pay_button", "id", screen.getPackageName())).performClick();
            for (int i = 0; i < 1000 && payment == null; i++) {
                Host.idleOnce();
            }
        } else {
            System.out.println("no recharge screen");
        }
        System.out.println("pay(9), a bill the settings don't hold...");
        AndroidSdk.pay(9);
        Host.idleFor(200);
        System.out.println("pay(9) toasts: " + ShadowToast.getTextOfLatestToast());

        System.out.println("onQuit: the operate center's quit prompt shows; the player stays");
        AndroidSdk.onQuit();
        Host.idleFor(300);
        Dialog quit = ShadowDialog.getLatestDialog();
        quit.findViewById(quit.getContext().getResources().getIdentifier("alert_cancel", "id", quit.getContext().getPackageName())).performClick();
        Host.idleFor(100);
    }

    private static AdListener printing(final String ad) {
        return new AdListener() {
            public void onAdLoadSuccess() {
                System.out.println(ad + ": onAdLoadSuccess()");
            }

            public void onAdLoadFails() {
                System.out.println(ad + ": onAdLoadFails()");
            }

            public void onAdShow() {
                System.out.println(ad + ": onAdShow()");
            }

            public void onAdShowFails() {
                System.out.println(ad + ": onAdShowFails()");
            }

            public void onAdClicked() {
                System.out.println(ad + ": onAdClicked()");
            }

            public void onAdClosed() {
                System.out.println(ad + ": onAdClosed()");
            }

            public void onAdReward(boolean skipped) {
                System.out.println(ad + ": onAdReward(" + skipped + ")");
            }
        };
    }

    /** The player closes the ad on show: the stand-in's view is its text and a close button. */
    private static void closeLatestDialog() throws Exception {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ViewGroup content = (ViewGroup) dialogs.get(i).findViewById(android.R.id.content);
            View ad = content == null ? null : content.getChildAt(0);
            if (dialogs.get(i).isShowing() && ad instanceof LinearLayout && ((LinearLayout) ad).getChildCount() == 2) {
                ((LinearLayout) ad).getChildAt(1).performClick();
                break;
            }
        }
        Host.idleFor(100);
    }
}
