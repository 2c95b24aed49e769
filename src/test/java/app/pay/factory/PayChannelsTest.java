/*
 * Pays through each channel from the recharge screen and checks what the game's listener receives.
 * setUp starts a StubServer that offers every channel, points ApiUrls at it, initialises the host
 * and signs in an account. open() asks OperateCenter for a recharge, builds the RechargeActivity
 * it started and checks one channel. payAndWait() and payOnWebPage() then press pay and wait for
 * the listener's "ok code msg" line. PayTask and HPaySdkAPI take their outcome from static
 * setters, and ChannelEndpoints.setPaid changes the server's order state, so together these decide
 * each result.
 */
package app.pay.factory;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.arcsoft.hpay100.HPaySdkAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.ChannelEndpoints;
import cn.m4399.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each channel family that PayChannelRegistry creates, paid from the recharge screen against the
 * stand-ins, to the game's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PayChannelsTest {
    /**
     * A new server is started for each test and stopped in tearDown; its received() log, keyed by
     * path, is what orders() and the request-parameter asserts read.
     */
    private StubServer server;
    private Activity game;
    /**
     * Each listener call appends one "ok code msg" line and the helpers remove the first, so one
     * entry is one finished payment; a list still empty after a step means the listener was not
     * called.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The web view of the latest payOnWebPage call, kept so a test can inspect its settings after
     * the result is in.
     */
    private WebView payPage;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Every channel is offered so that open() can check any pay id the tests use.
        ChannelEndpoints.offerAllChannels(server);
        ApiUrls.setBaseUrl(server.baseUrl());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Host.initAndAwait(game);
        // The account is set after init so that the recharge runs for a signed-in uid and session.
        SdkContext.getInstance().getAccount().update(new JSONObject()
                .put("uid", "10001").put("state", "session-1").put("name", "demo"));
    }

    @After
    public void tearDown() {
        // PayTask and HPaySdkAPI keep their status in static state across tests, so it goes back
        // to the values the "by default" halves rely on: PayTask 6001 and HPay 3, both of which
        // those halves see as a result starting "false 6001".
        PayTask.setResultStatus(6001);
        HPaySdkAPI.setPayStatus(3);
        server.stop();
    }

    /** Runs the main looper, its clock 200 ms on each round, until the condition holds. */
    private static void await(Callable<Boolean> until) throws Exception {
        boolean done = false;
        // Each round checks the condition first, then moves the main looper's clock 200 ms and
        // sleeps 5 ms so background network threads can answer. After 500 rounds, that is 100 s of
        // looper time and about 2.5 s of real sleep, the assert fails with "timed out".
        for (int i = 0; i < 500 && !(done = until.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(5);
        }
        assertTrue("timed out", done);
    }

    /** Opens the recharge screen for 10 with the channel payId chosen. */
    private RechargeActivity open(int payId) throws Exception {
        // Recharge of 10 for server "S1" and role "Hero"; the lambda turns the listener's three
        // values into the result line.
        OperateCenter.getInstance().recharge(game, 10, "S1", "Hero",
                (ok, code, msg) -> results.add(ok + " " + code + " " + msg));
        final Intent[] started = new Intent[1];
        // The recharge call starts RechargeActivity only after its server round trips, so the next
        // started intent is polled; the assignment inside the lambda keeps the intent that ended
        // the wait.
        await(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup().get();
        // Runs the screen's posted work so the channel list is filled before a channel is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The tests rely on each channel's radio button id being payId + 1, so checking 78 selects
        // channel 77.
        screen.<RadioGroup>findViewById(R.id.channel_list).check(payId + 1);
        return screen;
    }

    private String payAndWait(RechargeActivity screen) throws Exception {
        screen.findViewById(R.id.pay_button).performClick();
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private int orders() {
        // Counts the pay-order requests the server has received so far; zero means no order was
        // created.
        return server.received("/openapiv2/pay-order.html").size();
    }

    @Test
    public void alipayEndsCancelledByDefaultAndPaidOnceTheStandInsSayPaid() throws Exception {
        assertTrue(payAndWait(open(77)).startsWith("false 6001"));
        // The first order request carries the chosen channel as its pay_type parameter.
        assertEquals("77", server.received("/openapiv2/pay-order.html").get(0).param("pay_type"));

        // The SDK's status and the server's order state for 77 are both switched before the second
        // recharge, which then reports "true 9000".
        PayTask.setResultStatus(9000);
        ChannelEndpoints.setPaid(server, 77);
        assertTrue(payAndWait(open(77)).startsWith("true 9000"));
    }

    @Test
    public void qqWalletNeedsQqThenOpensTheOrderInItAndReportsItPending() throws Exception {
        RechargeActivity screen = open(39);
        screen.findViewById(R.id.pay_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装QQ或QQ版本不支持QQ钱包支付", ShadowToast.getTextOfLatestToast());
        // Without an app that handles the mqqapi scheme, the click only shows the toast and no
        // order request is sent.
        assertEquals(0, orders());

        // Registers an activity in the QQ package with a default-category VIEW filter for the
        // mqqapi scheme, so the package manager finds a handler.
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Wallet");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mqqapi");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(qq, filter);
        assertTrue(payAndWait(screen).startsWith("false 9002"));
        Intent toQq = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", toQq.getPackage());
        assertTrue(toQq.getDataString().startsWith("mqqapi://"));
    }

    @Test
    public void smsSendsTheOrderTextToTheServersNumberAndTimesOutWithoutASentReport() throws Exception {
        // SEND_SMS is granted in advance so no permission screen comes between the click and the
        // message.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        String result = payAndWait(open(79));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("106580079", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("PAY"));
        // No sent report is ever delivered for the message, so the payment ends with "false 5" and
        // the message "短信发送超时" (SMS send timed out).
        assertEquals("false 5 短信发送超时", result);
    }

    @Test
    public void smsTheSystemCouldNotSendEndsAsASendError() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The last message before the click is kept so the wait can tell when the payment has sent
        // a new one.
        ShadowSmsManager.TextSmsParams earlier = sms.getLastSentTextMessageParams();
        open(79).findViewById(R.id.pay_button).performClick();
        await(() -> sms.getLastSentTextMessageParams() != earlier);
        // Firing the message's sent PendingIntent with RESULT_ERROR_NO_SERVICE as its result code
        // reports a failed send, which the listener receives as "false 4 短信发送失败" (SMS send
        // failed).
        sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        await(() -> !results.isEmpty());
        assertEquals("false 4 短信发送失败", results.remove(0));
    }

    @Test
    public void smsRefusedOnThePermissionScreenCreatesNoOrder() throws Exception {
        RechargeActivity screen = open(79);
        screen.findViewById(R.id.pay_button).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        // SEND_SMS is not granted in this test, so pressing pay starts AuthActivity to ask for it.
        assertEquals(AuthActivity.class.getName(), ask.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        // The player takes a while to refuse (a refusal within 500 ms counts as the system's).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Adds 600 ms of real time on top of the looper clock moved above, before the refusal is
        // delivered.
        Thread.sleep(600);
        auth.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal ends with the no-SMS-permission toast; no order request is sent and the
        // listener is not called.
        assertEquals("没有短信权限，无法使用短信支付", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders());
        assertTrue(results.isEmpty());
    }

    @Test
    public void hpayEndsCancelledByDefaultAndPaidOnceTheStandInsSayPaid() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // With the HPay status reset in tearDown, the first payment ends "false 6001" like the
        // Alipay default.
        assertTrue(payAndWait(open(116)).startsWith("false 6001"));

        HPaySdkAPI.setPayStatus(1);
        ChannelEndpoints.setPaid(server, 116);
        assertTrue(payAndWait(open(116)).startsWith("true 9000"));
    }

    /** The pay page the web view shows sends it on to its callback URL (meta refresh). */
    private static String callbackOf(String page) throws Exception {
        // The shadow web view only records the URLs it is asked to load, so the pay page is
        // fetched directly to read its redirect.
        try (InputStream in = new URL(page).openStream()) {
            // Takes the text after "url=" up to the next double quote; for example,
            // content="0;url=X" in the page gives X.
            Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /** Pays on the web page; without withMsg the page's callback URL leaves out its msg. */
    private String payOnWebPage(RechargeActivity screen, boolean withMsg) throws Exception {
        screen.findViewById(R.id.pay_button).performClick();
        // The pay page is a dialog fragment tagged "PayWebDialog", added once the order request
        // has been answered.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null);
        DialogFragment page = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
        WebView web = payPage = (WebView) page.getDialog().findViewById(R.id.pay_webview);
        String callback = callbackOf(shadowOf(web).getLastLoadedUrl());
        // Starting a page load on the callback URL is how the web view client notices the
        // callback. Without withMsg the regex removes "&msg=" and its value up to the next "&".
        shadowOf(web).getWebViewClient().onPageStarted(web,
                withMsg ? callback : callback.replaceAll("&msg=[^&]*", ""), null);
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void webPayReportsTheServersOrderStateAtThePagesCallback() throws Exception {
        // The order is unpaid, and the listener receives the callback's msg "订单未支付" (order not
        // paid). The pay web view must have mixed content set to never allowed.
        assertEquals("false 7001 订单未支付", payOnWebPage(open(126), true));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, payPage.getSettings().getMixedContentMode());
        ChannelEndpoints.setPaid(server, 126);
        assertTrue(payOnWebPage(open(126), true).startsWith("true 9000"));
    }

    @Test
    public void webPayWithNoMsgAtTheCallbackOfAnUnpaidOrderEndsFailed() throws Exception {
        // Without a msg in the callback, an unpaid order on either web channel, 126 or 149, ends
        // with "false 7001 支付失败" (payment failed).
        assertEquals("false 7001 支付失败", payOnWebPage(open(126), false));
        assertEquals("false 7001 支付失败", payOnWebPage(open(149), false));
    }

    @Test
    public void cardChannelShowsTheCardFieldsAndPaysWithTheTypedCard() throws Exception {
        RechargeActivity screen = open(161);
        EditText serial = screen.findViewById(R.id.card_serial);
        EditText password = screen.findViewById(R.id.card_password);
        // The card fields show for channel 161 and hide once another channel (77) is checked, so
        // the test checks 161 again before typing.
        assertEquals(View.VISIBLE, serial.getVisibility());
        screen.<RadioGroup>findViewById(R.id.channel_list).check(77 + 1);
        assertEquals(View.GONE, password.getVisibility());
        screen.<RadioGroup>findViewById(R.id.channel_list).check(161 + 1);
        // Each case gives a serial, a password and the expected toast: both empty, then a 16-digit
        // serial, then a 4-character password. The messages state the card needs a 17-digit serial
        // and an 18-digit password.
        String[][] cases = {{"", "", "请输入充值卡卡号和密码"},
                {"1234567890123456", "123456789012345678", "神州行卡卡号应为17位（密码18位），请检查卡号"},
                {"12345678901234567", "1234", "神州行卡密码应为18位（卡号17位），请检查密码"}};
        for (String[] c : cases) {
            serial.setText(c[0]);
            password.setText(c[1]);
            screen.findViewById(R.id.pay_button).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused inputs sent an order request.
        assertEquals(0, orders());
        serial.setText("12345678901234567");
        password.setText("123456789012345678");
        // A valid card goes through the web page and fails at its callback with the card message,
        // and the order request carries the typed serial as kastr and the password as kapwd.
        assertEquals("false 7001 充值卡支付失败，请检查卡号、密码和面额", payOnWebPage(screen, true));
        assertEquals("12345678901234567", server.received("/openapiv2/pay-order.html").get(0).param("kastr"));
        assertEquals("123456789012345678", server.received("/openapiv2/pay-order.html").get(0).param("kapwd"));
    }
}
