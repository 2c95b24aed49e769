/*
 * Checks OperateCenter init against a StubServer. init() sets a config with the given game key, or
 * none, calls init and returns the onInitFinished values, success flag then user. loginCode()
 * reports the code of a login attempt. tearDown destroys the OperateCenter before stopping the
 * server, so each test starts from a fresh init.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterInitTest {

    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        OperateCenter.getInstance().destroy();
        server.stop();
    }

    /** Sets the config with the game key (none for null), calls init and waits for the listener's answer. */
    private List<Object> init(String gameKey) throws Exception {
        final List<Object> answer = new ArrayList<>();
        // A null key leaves OperateCenter with no config at all rather than a config without a
        // key.
        OperateCenter.getInstance().setConfig(gameKey == null ? null : new OperateCenterConfig.Builder(activity).setGameKey(gameKey).build());
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isSucc, User user) {
                answer.add(isSucc);
                answer.add(user);
            }

            @Override
            public void onUserAccountLogout(boolean isSucc) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isSucc, User user) {
            }
        });
        // Up to 500 rounds of looper work and 10 ms sleeps; the list stays empty if the listener
        // never answers, and get(0) on it would then throw.
        for (int i = 0; i < 500 && answer.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    private int loginCode() {
        // The code is read right after login returns, so only a listener called during the login
        // call is seen; otherwise the result stays 0.
        final int[] code = {0};
        OperateCenter.getInstance().login(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isSuccess, int c, User user) {
                code[0] = c;
            }
        });
        return code[0];
    }

    @Test
    public void initAppliesTheServersConfigAndSucceeds() throws Exception {
        List<Object> answer = init("115716");

        // Init succeeds and applies the game name from the server's config; the init request
        // carries the key as game_key.
        assertEquals(true, answer.get(0));
        assertEquals("Stand-in Game", SdkContext.getInstance().getGameInfo().getGameName());
        assertEquals("115716", server.received("/openapiv2/sdk-init.html").get(0).param("game_key"));
    }

    @Test
    public void refusedInitFailsAndLoginWaitsForTheConfig() throws Exception {
        List<Object> answer = init("999");

        // The server refuses key "999", init reports failure and a later login gets code 21.
        assertEquals(false, answer.get(0));
        assertEquals(21, loginCode());
    }

    @Test
    public void callsBeforeInitAnswerNotInitialised() throws Exception {
        OperateCenter.getInstance().setConfig(null);

        // Before any init, login answers -153 and no user counts as logged in.
        assertEquals(-153, loginCode());
        assertFalse(OperateCenter.getInstance().isLogin());
        // Init without a config answers its listener with a failure.
        assertEquals(false, init(null).get(0));
    }

    @Test
    public void resultMessages() {
        // The result messages come from resources, so the SDK needs a context. -153 maps to
        // "SDK未初始化或进程被杀" (SDK not initialised or process killed) and an unknown code to "未知情况"
        // (unknown situation).
        SdkContext.getInstance().setContext(activity);

        assertEquals("SDK未初始化或进程被杀", OperateCenter.getResultMsg(-153));
        assertEquals("未知情况", OperateCenter.getResultMsg(12345));
    }
}
