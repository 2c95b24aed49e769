/*
 * Tests the floating assistant ball's state machine on a Robolectric Activity. Setup configures a
 * game key and the left docking side, initializes SdkContext, attaches a fresh FloatAssistant and
 * idles the main looper. Timeouts are driven with idleFor on the looper's virtual clock, and each
 * touch is dispatched straight to the ball's view, then idled. The tests cover hiding and locking
 * on timeouts, unlocking and relocking by long press, docking after a drag, and the menu a click
 * opens.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.operate.ui.widget.ball.state.DragState;
import cn.m4399.operate.ui.widget.ball.state.IdleState;
import cn.m4399.operate.ui.widget.ball.state.LockedState;
import cn.m4399.operate.ui.widget.ball.state.LogoHideState;
import cn.m4399.operate.ui.widget.ball.state.UnlockPromptState;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatAssistantTest {

    private Activity activity;
    private FloatAssistant assistant;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // POS_LEFT is the starting side; the drag test expects POS_RIGHT after a drop near the
        // right edge.
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity).setGameKey("115716")
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT).build());
        // The init result is ignored; the ball needs only the context state.
        SdkContext.getInstance().init(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
        assistant = new FloatAssistant();
        assistant.attach(activity);
        // Runs work that attach posted to the main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        assistant.destroy();
    }

    private void idleFor(long ms) {
        // Advances the looper's clock and runs whatever falls due, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One MotionEvent, with down time and event time both set to now and metaState 0.
        assistant.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress() {
        touch(MotionEvent.ACTION_DOWN, 10, 200);
        // Holding past the long-press timeout, with a 50 ms margin, makes this a long press rather
        // than a click.
        idleFor(ViewConfiguration.getLongPressTimeout() + 50);
        touch(MotionEvent.ACTION_UP, 10, 200);
    }

    @Test
    public void hidesAndLocksOnItsTimeoutsAndUnlocksOnLongPress() {
        assertTrue(assistant.state instanceof IdleState);
        assertEquals("m4399_ope_pop_logo_one", assistant.getView().getIcon());

        // 3100 ms, just past a 3 s timeout, moves the idle ball to the hidden state.
        idleFor(3100);
        assertTrue(assistant.state instanceof LogoHideState);
        // About a minute more while hidden locks it, which the lock icon shows.
        idleFor(60100);
        assertTrue(assistant.state instanceof LockedState);
        assertEquals("m4399_ope_pop_logo_lock", assistant.getView().getIcon());

        // A long press on the locked ball returns it to idle.
        longPress();
        assertTrue(assistant.state instanceof IdleState);

        // A long press on the shown ball asks to lock; without another one it locks after 3 s.
        longPress();
        assertTrue(assistant.state instanceof UnlockPromptState);
        idleFor(3100);
        assertTrue(assistant.state instanceof LockedState);
    }

    @Test
    public void dragAndDropDocksToTheNearestSide() {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Down near the left edge at mid height, then a move to almost the right edge, well past
        // any touch slop.
        touch(MotionEvent.ACTION_DOWN, 10, height / 2);
        touch(MotionEvent.ACTION_MOVE, width - 20, height / 2 + 10);
        assertTrue(assistant.state instanceof DragState);
        // Dropping near the right edge docks the ball on that side.
        touch(MotionEvent.ACTION_UP, width - 20, height / 2 + 10);

        assertTrue(assistant.state instanceof IdleState);
        assertEquals(OperateCenterConfig.PopWinPosition.POS_RIGHT, assistant.getView().getPosition().getSide());
        // toString includes x; docked right, x equals the screen width minus the ball size.
        assertTrue(assistant.toString(), assistant.toString().contains("x=" + (width - assistant.getView().getSize())));
        // The side is kept for the next attach.
        assertEquals(OperateCenterConfig.PopWinPosition.POS_RIGHT, new AssistPosition(activity).getPosition());
    }

    @Test
    public void clickOpensTheMenuAndAnItemItsPage() throws Exception {
        // Two entries are configured and the menu counts one, so the entry with key unknown gets
        // no item.
        SdkContext.getInstance().getGameConfig().update(new JSONObject().put("assist_list", new JSONArray()
                .put(new JSONObject().put("key", "gift").put("url", "http://127.0.0.1:1/gift.html"))
                .put(new JSONObject().put("key", "unknown"))));
        // Down and up with no wait in between is a click.
        touch(MotionEvent.ACTION_DOWN, 10, 200);
        touch(MotionEvent.ACTION_UP, 10, 200);
        assertNotNull(assistant.getMenu());
        assertEquals(1, assistant.getMenu().getCount());

        // The ball stays shown while its menu is open.
        idleFor(3100);
        assertTrue(assistant.state instanceof IdleState);

        // Clicking the first item closes the menu and opens the gift page in a showing WapDialog.
        assistant.getMenu().performItemClick(null, 0, 0);
        assertNull(assistant.getMenu());
        assertTrue(ShadowDialog.getLatestDialog() instanceof WapDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
