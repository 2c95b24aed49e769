/*
 * Runs recharges through OperateCenter against a StubServer whose PayEndpoints keep balances per
 * uid and coupons per id. Each test checks the "ok code" line given to the listener, the last
 * record in SdkContext's order store and the server's state. requestRecharge starts the job and
 * returns the started screen's intent. open() also waits until YoubiChannel's tag is no longer
 * "UninquiryYoubi" before it builds RechargeActivity. The last two tests call RechargeController
 * and PayChannelRegistry directly to check channel status and which channel opens.
 */
package app.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.pay.config.PayChannelRegistry;
import app.pay.config.PayHistory;
import app.recharge.channel.YoubiChannel;
import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.PayEndpoints;
import cn.m4399.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recharge job through OperateCenter against the stand-in, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * The game key the coupon is registered for, and the uid whose balance the server holds; UID
     * matches the account signed in during setUp.
     */
    private static final String GAME_KEY = "115716";
    private static final String UID = "10001";

    private StubServer server;
    private Activity game;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Host.initAndAwait(game);
        // The signed-in account, as the login leaves it.
        SdkContext.getInstance().getAccount().update(new JSONObject()
                .put("uid", UID).put("state", "session-1").put("name", "demo"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(Callable<Boolean> until) throws Exception {
        boolean done = false;
        // Runs queued main-looper work without moving its clock and sleeps 10 ms a round, giving
        // up after 500 rounds, about 5 s.
        for (int i = 0; i < 500 && !(done = until.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done);
    }

    /** Asks for a recharge and returns the screen it opens, once the balance pre-query is in. */
    private Intent requestRecharge(int money) throws Exception {
        OperateCenter.getInstance().recharge(game, money, "S1", "Hero",
                (ok, code, msg) -> results.add(ok + " " + code));
        final Intent[] started = new Intent[1];
        // Stops on either a started activity or a listener result, so a recharge that ends before
        // any screen opens returns null instead of timing out.
        await(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null || !results.isEmpty());
        return started[0];
    }

    private RechargeActivity open(int money) throws Exception {
        Intent intent = requestRecharge(money);
        // The screen is built only once the balance query is done, so it is created with the
        // queried balance in place.
        await(() -> !"UninquiryYoubi".equals(YoubiChannel.getYoubiTag()));
        return Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
    }

    private String payAndWait(RechargeActivity screen) throws Exception {
        screen.findViewById(R.id.pay_button).performClick();
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private RechargeOrder lastRecord() {
        List<RechargeOrder> orders = SdkContext.getInstance().getOrderStore().getOrders();
        // The newest record is the last one in the list; an empty store would throw here.
        return orders.get(orders.size() - 1);
    }

    @Test
    public void rechargeWithYoubiIsRefusedAtZeroBalanceAndPaysOnceABalanceIsSet() throws Exception {
        RechargeActivity screen = open(10);
        RadioGroup channels = screen.findViewById(R.id.channel_list);
        // The screen lists four channels, and Youbi is the one checked when it opens.
        assertEquals(4, channels.getChildCount());
        assertEquals("游币", ((RadioButton) screen.findViewById(channels.getCheckedRadioButtonId())).getText());

        // Balance 0: the screen refuses and nothing reaches the exchange; leaving reports not paid.
        screen.findViewById(R.id.pay_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a balance of 0, pay only shows "游币余额不足" (Youbi balance too low) and the listener is
        // not called until the screen is closed.
        assertEquals("游币余额不足", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        screen.findViewById(R.id.close).performClick();
        assertEquals("false 6001", results.remove(0));

        PayEndpoints.setBalance(server, UID, 100);
        // With 100 set on the server, paying 10 leaves 90 and the last record is SUCCESS.
        assertEquals("true 9000", payAndWait(open(10)));
        assertEquals(90.0, PayEndpoints.balanceOf(server, UID), 0.001);
        assertEquals(PayState.SUCCESS, lastRecord().getState());
    }

    @Test
    public void couponIsLockedForThePaymentThenUsedOnSuccessOrReleasedOnFailure() throws Exception {
        PayEndpoints.addCoupon(server, "c1", GAME_KEY, 5, 10);
        PayEndpoints.setBalance(server, UID, 100);
        RechargeActivity screen = open(20);
        ListView coupons = screen.findViewById(R.id.coupon_list);
        // Selecting the first coupon on a recharge of 20 changes the shown amount to one that
        // contains 15.
        coupons.performItemClick(null, 0, 0);
        assertTrue(((TextView) screen.findViewById(R.id.amount)).getText().toString().contains("15"));
        // The balance is spent before the exchange: the server refuses and the coupon is released.
        PayEndpoints.setBalance(server, UID, 0);
        assertEquals("false 7002", payAndWait(screen));
        assertEquals(PayState.FAILED, lastRecord().getState());
        // optBoolean falls back to true, so the wait also continues while the flag is missing; it
        // ends only when the server reports the coupon unlocked. Exactly one lock request was sent
        // for the failed payment.
        await(() -> !PayEndpoints.couponOf(server, "c1").optBoolean("coupon_locked", true));
        assertEquals(1, server.received("/openapiv2/coupon-lock.html").size());

        PayEndpoints.setBalance(server, UID, 100);
        screen = open(20);
        ((ListView) screen.findViewById(R.id.coupon_list)).performItemClick(null, 0, 0);
        // The same coupon on a recharge of 20 now succeeds and leaves 85 of the 100. The server
        // then removes the coupon, so couponOf returns null.
        assertEquals("true 9000", payAndWait(screen));
        assertEquals(85.0, PayEndpoints.balanceOf(server, UID), 0.001);
        await(() -> PayEndpoints.couponOf(server, "c1") == null);
    }

    @Test
    public void channelStatusFollowsTheAmountAndMaintenance() throws Exception {
        // Seconds since the epoch, the unit used by the config's starttime and endtime.
        long now = System.currentTimeMillis() / 1000;
        JSONObject config = new JSONObject((String.valueOf(server.state.get("pay.config"))));
        // Channel 39 gets state 0, a shutdown text and a window from one minute before to one
        // minute after now, so it is under maintenance during the test.
        config.getJSONObject("pay_channels").getJSONObject("39").put("state", 0)
                .put("starttime", now - 60).put("endtime", now + 60).put("shutdown", "维护");
        new RechargeController(game).loadConfig(config);

        // For an amount of 1000, channels 0 and 77 get sort index 0, channel 39 gets -2 and
        // channel 160 gets -1; four channels are returned.
        SparseArray<PayIco> channels = PayChannelRegistry.refreshChannelStatus(1000);
        assertEquals(0, PayChannelRegistry.findChannel(0).getSortIndex());
        assertEquals(0, PayChannelRegistry.findChannel(77).getSortIndex());
        assertEquals(-2, PayChannelRegistry.findChannel(39).getSortIndex());
        assertEquals(-1, PayChannelRegistry.findChannel(160).getSortIndex());
        assertEquals(4, channels.size());
        PayChannelRegistry.refreshChannelStatus(3000);
        // Raising the amount to 3000 moves channel 77 to -1, so its status depends on the amount.
        assertEquals(-1, PayChannelRegistry.findChannel(77).getSortIndex());
    }

    @Test
    public void supportExcessDecidesWhetherTheLastChannelOpensForAnUnlistedAmount() throws Exception {
        // One past payment by channel 77 makes 77 the channel the screen opens with when the
        // amount allows it.
        PayHistory.incrementTimes();
        PayHistory.setType(77);
        OperateCenter.getInstance().setSupportExcess(true);
        // With supportExcess on, the unlisted amount 60 still opens channel 77. With it off, 60
        // opens 67 while the amount 50 still opens 77.
        assertEquals(77, requestRecharge(60).getIntExtra("dId", -1));
        OperateCenter.getInstance().setSupportExcess(false);
        assertEquals(67, requestRecharge(60).getIntExtra("dId", -1));
        assertEquals(77, requestRecharge(50).getIntExtra("dId", -1));
    }
}
