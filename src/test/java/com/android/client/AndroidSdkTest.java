/*
 * Exercises the AndroidSdk facade from a plain game Activity against a local StubServer. Setup
 * resets the validation state, signs the package, and calls both onCreate overloads with one
 * Recorder as every listener. It then waits for the login screen that init starts. Recorder
 * appends each callback as a short string to events, so tests assert on the order of those
 * strings. The first four entries come from init, which is why later tests slice events from index
 * 4 or 5. The tests cover the settings config, the banner, full and reward ads, login, share,
 * metadata, pay, quit, URL caching and parameter encoding.
 */
package com.android.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob4399.adunion.AdUnionVideo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.recharge.channel.YoubiChannel;
import cn.m4399.example.Host;
import cn.m4399.operate.R;
import cn.m4399.operate.control.accountcenter.ValidateState;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.PayEndpoints;
import cn.m4399.stub.StubServer;

import static cn.m4399.example.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AndroidSdk's jobs from a game Activity, through the facade, the settings file and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSdkTest {
    private StubServer server;
    private Activity game;
    private Intent loginPage;
    /**
     * Recorder output in arrival order; setup leaves four entries in it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One instance serves as the payment, user-center, URL, result and ad listener.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        // ValidateState is static, so it is reset before each test rather than carried over from
        // an earlier one.
        ValidateState.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The installed game is signed.
        Host.signPackage(game);
        // The Application overload runs before the Activity overload.
        AndroidSdk.onCreate(game.getApplication());
        AndroidSdk.onCreate(game, new AndroidSdk.Builder().setPaymentListener(recorder)
                .setUserCenterListener(recorder).setUrlListener(recorder).setSdkResultListener(recorder));
        // The facade inits the operate center, which then starts the login.
        loginPage = await(() -> shadowOf(game).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startInitsTheOperateCenterWithTheSettingsAndTellsTheGame() {
        // Init reports the payment system valid, an empty notification, initialized, then the
        // server extra, in that order.
        assertEquals(Arrays.asList("systemValid", "notification {}", "initialized", "extra {\"server\":\"S1\"}"), events);
        // The init request sends the game key read from the settings.
        assertEquals("115716", server.received("/openapiv2/sdk-init.html").get(0).param("game_key"));
        assertEquals("cn.m4399.operate.ui.activity.LoginActivity", loginPage.getComponent().getClassName());
    }

    @Test
    public void configComesFromTheSettingsFile() {
        assertEquals(50, AndroidSdk.getRemoteConfigInt("daily_bonus"));
        assertEquals(60000L, AndroidSdk.getRemoteConfigLong("full_interval_ms"));
        assertEquals(1.5, AndroidSdk.getRemoteConfigDouble("bonus_rate"), 0);
        assertTrue(AndroidSdk.getRemoteConfigBoolean("show_banner"));
        assertEquals("welcome", AndroidSdk.getRemoteConfigString("notice"));
        // Missing keys give Integer.MIN_VALUE from the int getter and an empty string from the
        // String getter.
        assertEquals(Integer.MIN_VALUE, AndroidSdk.getRemoteConfigInt("missing"));
        assertEquals("", AndroidSdk.getRemoteConfigString("missing"));
        assertEquals("115716", AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_APP_ID));
        assertEquals(game.getPackageName(), AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_PACKAGE_NAME));
        // The UUID is the same on every call.
        assertEquals(AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_UUID), AndroidSdk.getConfig(AndroidSdk.CONFIG_KEY_UUID));
        // For an unknown package, the version name falls back to 0.0.
        assertEquals("0.0", AndroidSdk.getConfig("no.such.game", AndroidSdk.CONFIG_KEY_VERSION_NAME));
    }

    @Test
    public void bannerShowsAndAfterTheUsersCloseStaysAwayFiveMinutes() throws Exception {
        // An unknown ad tag shows no banner.
        AndroidSdk.showBanner("missing", AndroidSdk.POS_CENTER_BOTTOM);
        idle();
        assertNull(game.getWindow().getDecorView().findViewWithTag(AndroidSdk.VIEWTAG_BANNER_AD));

        AndroidSdk.showBanner(AndroidSdk.POS_CENTER_BOTTOM);
        idle();
        ViewGroup banner = game.getWindow().getDecorView().findViewWithTag(AndroidSdk.VIEWTAG_BANNER_AD);
        assertEquals(1, banner.getChildCount());
        ((ViewGroup) banner.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, banner.getChildCount());
        // Closing empties and hides the banner container.
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // Within five minutes of the user's close, a new request adds nothing.
        AndroidSdk.showBanner(AndroidSdk.POS_CENTER_BOTTOM);
        idle();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void fullAdOfAnUnknownTagShowsTheDefaultOne() throws Exception {
        AndroidSdk.showFullAd("no_such_tag", recorder);
        // The ad dialog is found by its LinearLayout content. Child 0 is the ad text and child 1
        // the close control.
        Dialog ad = await(() -> adDialog(null));
        content(ad).getChildAt(0).performClick();
        content(ad).getChildAt(1).performClick();
        idle();
        // The entries after the four from init: loaded, then clicked on child 0, then closed on
        // child 1.
        assertEquals(Arrays.asList("loaded", "clicked", "closed"), events.subList(4, events.size()));
        // An unknown tag falls back to the full_default ad, whose name ends the ad text.
        assertTrue(((TextView) content(ad).getChildAt(0)).getText().toString().endsWith("full_default"));
    }

    @Test
    public void rewardVideoCompletesWhenWatchedToTheEndAndLoadsAgain() throws Exception {
        AndroidSdk.showRewardAd("default", recorder);
        Dialog video = await(() -> adDialog(null));
        // Advancing the looper by PLAY_MS plays the video to its end before the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdUnionVideo.PLAY_MS));
        content(video).getChildAt(1).performClick();
        idle();
        // "reward false" logs skipped as false for a video watched to the end; after the close the
        // next ad loads.
        assertEquals(Arrays.asList("show", "reward false", "closed", "loaded"), events.subList(4, events.size()));

        // Closed before the end: no completion.
        events.clear();
        AndroidSdk.showRewardAd("no_such_tag", recorder);
        // Passing the first dialog makes adDialog skip it, since it is still listed among shown
        // dialogs.
        Dialog second = await(() -> adDialog(video));
        // Closed before PLAY_MS passes; the later idle shows that no reward callback follows.
        content(second).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdUnionVideo.PLAY_MS));
        assertEquals(Arrays.asList("show", "closed", "loaded"), events);
    }

    @Test
    public void loginGoesThroughTheOperateCenterToTheUserCenterListener() throws Exception {
        signInWithSession();
        assertTrue(AndroidSdk.isLogin());
        // The me JSON carries _id 10002, the uid of player2's session.
        assertEquals("10002", new JSONObject(AndroidSdk.me()).getString("_id"));
        AndroidSdk.like();
        assertTrue(events.contains("like true"));
    }

    @Test
    public void shareSendsTheGivenLink() throws Exception {
        // share opens a chooser whose wrapped SEND intent carries the link as its text.
        AndroidSdk.share("http://game.example/invite");
        Intent chooser = await(() -> shadowOf(game).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://game.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatTheGameDidNotGiveAnswersNothing() {
        Bundle meta = new Bundle();
        meta.putString("channel", "demo");
        // Mutates the shadow package's metadata so that getMetaData reads it.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("demo", AndroidSdk.getMetaData(game, "channel"));
        assertNull(AndroidSdk.getMetaData(game, "no.such.key"));

        // A builder without a user-center listener.
        AndroidSdk.userCenterListener = null;
        // With no user-center listener, like logs nothing.
        AndroidSdk.like();
        assertFalse(events.contains("like true"));
    }

    @Test
    public void payLogsInFirstThenRechargesTheSettingsFee() throws Exception {
        // Paying while logged out opens the same login page first.
        AndroidSdk.pay(1);
        Intent login = await(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(loginPage.getComponent(), login.getComponent());
        signInWithSession();
        // Gives player2 a balance of 100 on the server.
        PayEndpoints.setBalance(server, "10002", 100);

        // Bill 9 opens no screen, unlike bill 1 below.
        AndroidSdk.pay(9);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        AndroidSdk.pay(1);
        Intent screen = await(() -> shadowOf(game).getNextStartedActivity());
        // A second bill while the first is in flight is canceled.
        AndroidSdk.pay(2);
        idle();
        // Waits until the Youbi channel leaves its UninquiryYoubi tag; this await treats null as
        // "not yet".
        await(() -> !"UninquiryYoubi".equals(YoubiChannel.getYoubiTag()) ? true : null);
        // Builds the recharge page from the captured intent and presses pay.
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, screen).setup().get();
        page.findViewById(R.id.pay_button).performClick();
        await(() -> events.contains("paid 1") ? true : null);
        // Bill 2 is canceled before bill 1 is paid. Index 5 skips the four init entries and "login
        // true".
        assertEquals(Arrays.asList("canceled 2", "paid 1"), events.subList(5, events.size()));
        // The balance drops from 100 to 94, so bill 1's fee is 6.
        assertEquals(94, PayEndpoints.balanceOf(server, "10002"), 0);
    }

    @Test
    public void quitAsksTheOperateCenterFirst() throws Exception {
        AndroidSdk.onQuit();
        // The cancel button id is looked up by name in the game's resources.
        int cancel = game.getResources().getIdentifier("alert_cancel", "id", game.getPackageName());
        // Picks the first shown dialog that contains that button.
        Dialog prompt = await(() -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(cancel) != null).findFirst().orElse(null));
        prompt.findViewById(cancel).performClick();
        idle();
        assertFalse(prompt.isShowing());
        // Canceling the prompt keeps the game running.
        assertFalse(game.isFinishing());
    }

    @Test
    public void cacheUrlKeepsOneFileAndTellsTheUrlListener() throws Exception {
        String url = server.baseUrl() + "pages/forum.html";
        AndroidSdk.cacheUrl(7, url);
        AndroidSdk.cacheUrl(8, server.baseUrl() + "files/missing.png");
        // Six events: four from init plus one for each cached URL.
        await(() -> events.size() == 6 ? true : null);
        assertTrue(events.contains("failure 8"));
        // The two results may arrive in either order. The success entry is whichever of index 4 or
        // 5 is not the failure, and its path follows "success 7 ".
        String path = events.get(events.indexOf("failure 8") == 4 ? 5 : 4).substring("success 7 ".length());
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).length() > 0);

        // The synchronous overload returns the cached path without a new request, so the server
        // still logged exactly one.
        assertEquals(path, AndroidSdk.cacheUrl(url));
        assertEquals(1, server.received("/pages/forum.html").size());
    }

    @Test
    public void paramsRoundTripAndForeignTextIsRefused() {
        String encoded = AndroidSdk.encodeParams("{\"level\":3}");
        // Encoding must change the text, and decoding must restore it.
        assertNotEquals("{\"level\":3}", encoded);
        assertEquals("{\"level\":3}", AndroidSdk.decodeParams(encoded));
        // Text the encoder did not produce decodes to null.
        assertNull(AndroidSdk.decodeParams("bm90IGVuY29kZWQ"));
    }

    /** The stand-in's ad dialog on show (other than previous): its view is a LinearLayout. */
    private static Dialog adDialog(Dialog previous) {
        // previous lets a later search skip a dialog already found.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d != previous && d.isShowing()
                    && ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout) {
                return d;
            }
        }
        return null;
    }

    private static ViewGroup content(Dialog dialog) {
        // The first child of the content frame is the ad's root view.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Logs in through AndroidSdk with a session the stand-in gave player2 (uid 10002). */
    private void signInWithSession() throws Exception {
        // Puts player2's server-issued session into the account, so login completes without the
        // login screen.
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, "player2", "654321")));
        AndroidSdk.login();
        // Waits for the login result that Recorder logs.
        await(() -> events.contains("login true") ? true : null);
    }

    private static void idle() throws InterruptedException {
        // 20 rounds of idling plus a 5 ms sleep give background work posted back to the main
        // looper time to run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The game's listeners, writing what they get. */
    private class Recorder implements PaymentSystemListener, UserCenterListener, UrlListener, SdkResultListener, AdListener {
        public void onPaymentSystemValid() { events.add("systemValid"); }
        public void onPaymentSuccess(int billId) { events.add("paid " + billId); }
        public void onPaymentFail(int billId) { events.add("failed " + billId); }
        public void onPaymentCanceled(int billId) { events.add("canceled " + billId); }
        public void onReceiveLoginResult(boolean success) { events.add("login " + success); }
        /**
         * The friends, invite and challenge callbacks log their names without their data.
         */
        public void onReceiveFriends(String friends) { events.add("friends"); }
        public void onReceiveLikeResult(boolean success) { events.add("like " + success); }
        public void onReceiveInviteResult(boolean success) { events.add("invite"); }
        public void onReceiveChallengeResult(int result) { events.add("challenge"); }
        public void onSuccess(int token, String path) { events.add("success " + token + " " + path); }
        public void onFailure(int token) { events.add("failure " + token); }
        public void onReceiveNotificationData(String data) { events.add("notification " + data); }
        public void onInitialized() { events.add("initialized"); }
        public void onReceiveServerExtra(String data) { events.add("extra " + data); }
        public void onAdLoadSuccess() { events.add("loaded"); }
        public void onAdLoadFails() { events.add("loadFails"); }
        public void onAdShow() { events.add("show"); }
        public void onAdShowFails() { events.add("showFails"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        /**
         * Logs the skipped flag as given.
         */
        public void onAdReward(boolean skipped) { events.add("reward " + skipped); }
    }
}
