/*
 * Tests the per-process data collection against a local StubServer. Before and after each test,
 * two static fields are reset by reflection so collection starts again as in a new process. Setup
 * also points the API base URL at the server and builds an Activity that init uses through Host.
 * Assertions count the collect-action requests the server logged by their action parameter, and
 * poll the main looper whenever a result arrives asynchronously. The tests cover the heartbeat
 * interval, stopping it on destroy after a double init, foreground and background reports, daily
 * signed statistics events, and turning a stored legacy token into the session.
 */
package cn.m4399.operate.control.collect;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.module.init.InitProcessor;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.net.StatisticsReporter;
import cn.m4399.stub.StubServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    /**
     * Path that collection requests are sent to; count filters the server's log of this path.
     */
    private static final String COLLECT = "/openapiv2/collect-action.html";
    private StubServer server;
    private Activity activity;

    /** As in a new process: the collection starts once per process. */
    private static void freshProcess() throws Exception {
        // Resetting DataCollector.started lets the next init start collection again, instead of
        // carrying over the state left by an earlier test in the same JVM.
        Field started = DataCollector.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        // InitProcessor also keeps the collector in a static field; clearing it drops the previous
        // test's instance.
        Field collector = InitProcessor.class.getDeclaredField("collector");
        collector.setAccessible(true);
        collector.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Reset before starting anything, so state left by an earlier failed test does not leak
        // in.
        freshProcess();
        server = StubServer.start();
        // All SDK requests go to the stub server from here on.
        ApiUrls.setBaseUrl(server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Destroy runs before the static fields are cleared and the server stops, so the heartbeat
        // ends first.
        OperateCenter.getInstance().destroy();
        freshProcess();
        // Clears the mismatched signing key set in statisticsEventIsSignedOncePerDay so later
        // tests do not inherit it.
        System.clearProperty("cn.m4399.operate.sign_key");
        server.stop();
    }

    private void init() throws Exception {
        Host.initAndAwait(activity);
    }

    /** Runs the main looper until the condition holds, at most 6 s. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 20 ms sleeps give the 6 s bound. The looper is idled before each check, so
        // callbacks it posted run first, and a condition that is already true returns at once.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private long count(String action) {
        // Only exact matches count. A request without an action parameter yields null, equals
        // returns false, and it is not counted.
        return server.received(COLLECT).stream().filter(r -> action.equals(r.param("action"))).count();
    }

    @Test
    public void heartbeatFollowsTheConfiguredInterval() throws Exception {
        init();
        // Heartbeats sent during init are subtracted, so only those in the 3.5 s window count; at
        // one per second, at least three fit.
        long start = count("APP_HEARTBEAT");
        Thread.sleep(3500);

        // The stand-in's config says one second (without it, 20 s).
        long sent = count("APP_HEARTBEAT") - start;
        assertTrue("heartbeats: " + sent, sent >= 3);
        // The first collected request carries the device JSON, which must include the configured
        // game key.
        assertTrue(server.received(COLLECT).get(0).param("device").contains("\"gameKey\":\"115716\""));
    }

    @Test
    public void destroyAfterASecondInitStopsTheHeartbeat() throws Exception {
        init();
        // Init runs twice before destroy, so the test checks that destroy still stops the
        // heartbeat after a repeated init.
        init();
        OperateCenter.getInstance().destroy();
        // A heartbeat already in flight may still land within 300 ms, so the baseline is taken
        // after this pause.
        Thread.sleep(300);
        long stopped = count("APP_HEARTBEAT");
        Thread.sleep(2500);
        // At a one-second interval, 2.5 s would bring at least two more heartbeats if any were
        // still scheduled.
        assertEquals(stopped, count("APP_HEARTBEAT"));
    }

    @Test
    public void stateChangesAreReportedAndBackgroundIsCounted() throws Exception {
        init();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The watcher is run by hand, so each run is one sample of the process importance.
        GameStateWatcher watcher = new GameStateWatcher(activity);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[]{activity.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // The ActivityManager shadow now reports this package's single process as backgrounded.
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // Two runs while backgrounded. The resign-active action goes to collect-action, and the
        // background report arrives asynchronously as statistics event 1, hence the wait.
        watcher.run();
        watcher.run();
        assertTrue(count("APP_WILL_RESIGN_ACTIVE") > 0);
        assertTrue(waitFor(() -> ((List<?>) server.state.get("statistics.events")).contains("1")));

        // Back in the foreground, one more run must send the become-active action.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        watcher.run();
        assertTrue(count("APP_DID_BECOME_ACTIVE") > 0);
    }

    @Test
    public void statisticsEventIsSignedOncePerDay() throws Exception {
        init();
        // reportEvent sends in the background; the wait ends only when the event is marked as
        // reported today and the server has recorded it.
        StatisticsReporter.reportEvent(7);
        assertTrue(waitFor(() -> StatisticsReporter.isEventReportedToday(7)
                && ((List<?>) server.state.get("statistics.events")).contains("7")));

        // A request the server can't verify leaves the event to send again.
        System.setProperty("cn.m4399.operate.sign_key", "another key");
        // Event 8 is signed with the overriding key, which the server rejects.
        StatisticsReporter.reportEvent(8);
        // Two requests in all: event 7, then the rejected event 8.
        assertTrue(waitFor(() -> server.received("/openapiv2/statistics-event.html").size() == 2));
        // After the rejection, event 8 stays unmarked, so a later call would send it again.
        assertTrue(waitFor(() -> !StatisticsReporter.isEventReportedToday(8)));
    }

    @Test
    public void storedLegacyTokenBecomesTheSession() throws Exception {
        String token = "0123456789abcdef0123456789abcdef";
        // userinfo holds URL-safe Base64 of "user:42|" followed by the 32-character token.
        activity.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).edit()
                .putString("userinfo", Base64.encodeToString(("user:42|" + token).getBytes(), Base64.URL_SAFE)).commit();
        @SuppressWarnings("unchecked")
        Map<String, String> tokens = (Map<String, String>) server.state.get("legacy.tokens");
        // Registers the token with the server as belonging to the user demo.
        tokens.put(token, "demo");

        init();
        // Init exchanges the stored token; the wait ends when the session's uid reads 10001.
        assertTrue(waitFor(() -> "10001".equals(SdkContext.getInstance().getUser().getUid())));
        // The new session state maps back to demo in the server's session table.
        assertEquals("demo", ((Map<?, ?>) server.state.get("account.sessions"))
                .get(SdkContext.getInstance().getUser().getState()));
        // After the exchange, the legacy entry is removed from the preferences.
        assertFalse(activity.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).contains("userinfo"));
    }
}
