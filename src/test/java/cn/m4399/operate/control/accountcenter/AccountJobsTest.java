/*
 * Drives OperateCenter's account operations under Robolectric against a StubServer started fresh
 * for each test: login, re-init, logout, account switch, quit prompt, phone binding and forum
 * links. Each test checks both the listener answers and the requests the server recorded. setUp
 * points ApiUrls at the server, clears ValidateState and the SdkContext account, and signs the
 * activity's package. It then initialises OperateCenter, whose global callbacks are recorded as
 * text in events, while login answers go into logins. The work is asynchronous, so each check that
 * follows a request first awaits a condition through Host.await.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.stub.StubServer;

import static cn.m4399.example.Host.await;
import static cn.m4399.example.Host.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through OperateCenter against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Started in setUp and stopped in tearDown, so routes replaced with server.on and recorded
     * requests never carry over into another test.
     */
    private StubServer server;
    private Activity game;
    private OperateCenter center;
    /**
     * Global callbacks in the order they arrive, as "init <ok>", "logout <ok>" or "switch <ok>
     * <uid>".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The base URL is set before initAndAwait so the init and every later request of the test
        // reach this server.
        ApiUrls.setBaseUrl(server.baseUrl());
        // ValidateState and the SdkContext singleton are static holders shared across tests, so a
        // previous test's session is cleared here.
        ValidateState.reset();
        SdkContext.getInstance().setAccount(null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's package is installed signed, as on a device (the login checks it).
        Host.signPackage(game);
        center = OperateCenter.getInstance();
        Host.initAndAwait(game, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isSucc, User user) {
                events.add("init " + isSucc);
            }

            @Override
            public void onUserAccountLogout(boolean isSucc) {
                events.add("logout " + isSucc);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isSucc, User user) {
                events.add("switch " + isSucc + " " + user.getUid());
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The login listener's answers, as "ok code uid name". */
    private final List<String> logins = new ArrayList<>();
    /**
     * Formats each answer as "ok code" plus " uid name" when a user is given; for example ok true,
     * code 16 and user 10001 "Demo Player" give "true 16 10001 Demo Player", while a failure
     * without a user gives only "false 25".
     */
    private final OperateCenter.OnLoginFinishedListener loginListener = (ok, code, user) ->
            logins.add(ok + " " + code + (user == null ? "" : " " + user.getUid() + " " + user.getName()));

    @Test
    public void loginWithoutSessionGoesThroughWebLogin() throws Exception {
        // With no stored session, login opens LoginActivity; the answer only arrives after signing
        // in on that page.
        center.login(game, loginListener);
        signInOnPage("demo", "123456");

        assertEquals(Arrays.asList("true 16 10001 Demo Player"), logins);
        assertTrue(center.isLogin());
        assertEquals("10001", center.getCurrentAccount().getUid());
        // A successful page login caches its username, which getCacheAccounts then lists.
        assertArrayEquals(new String[]{"demo"}, center.getCacheAccounts());
        // The validation carried no session before the page gave one.
        assertEquals("", server.received("/openapiv2/oauth-validate.html").get(0).param("state"));
    }

    @Test
    public void aSecondInitKeepsTheSignedInAccount() throws Exception {
        center.login(game, loginListener);
        signInOnPage("demo", "123456");
        // Initialising again after a login must leave the current account in place.
        Host.initAndAwait(game);

        assertTrue(center.isLogin());
        assertEquals("10001", center.getCurrentAccount().getUid());
    }

    @Test
    public void loginWithKnownSessionIsValidatedDirectly() throws Exception {
        // A session stored before login lets login validate it without opening the page, so one
        // answer arrives with only a wait and exactly one validation request is sent.
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, "player2", "654321")));
        center.login(game, loginListener);
        await(() -> !logins.isEmpty());

        assertEquals(Arrays.asList("true 16 10002 Second Player"), logins);
        assertTrue(center.isLogin());
        assertEquals(1, server.received("/openapiv2/oauth-validate.html").size());
    }

    @Test
    public void refusedValidationFailsWith25() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, "demo", "123456")));
        // Flagging the user as banned in the server's user table makes it refuse an otherwise good
        // session, so login fails with code 25 and nobody is logged in.
        users().get("demo").put("banned", true);
        center.login(game, loginListener);
        await(() -> !logins.isEmpty());

        assertTrue(logins.get(0), logins.get(0).startsWith("false 25"));
        assertFalse(center.isLogin());
    }

    @Test
    public void validationWithoutAUsableResultFailsWith25() throws Exception {
        // The first answer carries code 607 and no result, the second code 200 and still no
        // result; both must end as the same code-25 failure.
        server.on("/openapiv2/oauth-validate.html", r -> StubServer.answer(607, "请登录", null));
        center.login(game, loginListener);
        // Waiting for exactly one answer before replacing the route keeps the two logins from
        // overlapping.
        await(() -> logins.size() == 1);
        server.on("/openapiv2/oauth-validate.html", r -> StubServer.answer(200, "ok", null));
        center.login(game, loginListener);
        await(() -> logins.size() == 2);

        assertTrue(logins.toString(), logins.get(0).startsWith("false 25") && logins.get(1).startsWith("false 25"));
    }

    @Test
    public void closingTheLoginPageCancelsWith19() throws Exception {
        center.login(game, loginListener);
        LoginActivity page = openedLoginPage();
        // Pressing back stands for the user closing the page, which must cancel the login with
        // code 19.
        page.onBackPressed();
        await(() -> !logins.isEmpty());

        assertTrue(logins.get(0), logins.get(0).startsWith("false 19"));
        assertFalse(center.isLogin());
    }

    @Test
    public void logoutEndsSessionAndKeepsCachedUsername() throws Exception {
        center.login(game, loginListener);
        signInOnPage("demo", "123456");
        // Captured before logout so the logout request can be checked to carry the session that
        // was active.
        String state = SdkContext.getInstance().getAccount().getState();

        center.logout();
        // Logout answers through the global listener given at init, not the login listener, hence
        // the wait on events.
        await(() -> events.contains("logout true"));

        assertFalse(center.isLogin());
        // After logout getCurrentAccount still returns an account, now with an empty uid.
        assertEquals("", center.getCurrentAccount().getUid());
        assertEquals(state, server.received("/openapiv2/oauth-logout.html").get(0).param("state"));
        // The server keeps open sessions in its state map under "account.sessions"; an empty map
        // shows the logout closed the session on the server side.
        assertTrue(((Map<?, ?>) server.state.get("account.sessions")).isEmpty());
        assertArrayEquals(new String[]{"demo"}, center.getCacheAccounts());
        // removeCacheAccount returns true only while the name is cached, so the repeated call
        // returns false and the cache ends empty.
        assertTrue(center.removeCacheAccount("demo"));
        assertFalse(center.removeCacheAccount("demo"));
        assertEquals(0, center.getCacheAccounts().length);
    }

    @Test
    public void switchAccountLogsInTheOtherUser() throws Exception {
        center.login(game, loginListener);
        signInOnPage("demo", "123456");

        // Switching opens the login page again; the helper waits for a second answer because
        // logins already holds the first.
        center.switchAccount(game, loginListener);
        signInOnPage("player2", "654321");

        assertEquals("true 16 10002 Second Player", logins.get(1));
        assertTrue(events.contains("switch true 10002"));
        // The newest username is listed before the older one.
        assertArrayEquals(new String[]{"player2", "demo"}, center.getCacheAccounts());
        // The switch's validation (after the first login's two) sent the cached usernames.
        assertEquals("demo", server.received("/openapiv2/oauth-validate.html").get(2).param("usernames"));
    }

    @Test
    public void quitPromptAnswersTheChoice() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        // shouldQuitGame shows a dialog; idling the main looper lets it appear before the
        // alert_sure view is clicked, which must answer true exactly once.
        center.shouldQuitGame(game, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(game.getResources().getIdentifier("alert_sure", "id", game.getPackageName())).performClick();

        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void phoneBindingPageAndState() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, "demo", "123456")));
        final List<String> states = new ArrayList<>();
        // The first state check for the stored session must report not bound with an empty phone,
        // giving "0 ".
        center.checkBindPhoneState((isBind, phone) -> states.add(isBind + " " + phone));
        await(() -> states.size() == 1);

        center.bindPhone(game, (code, msg) -> states.add(code + " " + msg));
        WapDialog page = await(() -> ShadowDialog.getLatestDialog() instanceof WapDialog
                ? (WapDialog) ShadowDialog.getLatestDialog() : null);
        // The user binds a phone on the page, then closes it.
        post(Host.loadedUrl(page), "state=" + SdkContext.getInstance().getAccount().getState() + "&phone=13800138000");
        // The bindPhone listener is awaited only after the page is dismissed, and its answer "1
        // ..." reflects the binding posted just before.
        page.dismiss();
        await(() -> states.size() == 2);

        assertEquals(Arrays.asList("0 ", "1 已绑定"), states);
    }

    @Test
    public void forumPagesOpenTheirLinks() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, "demo", "123456")));
        center.showGameForum(game);
        WapDialog forum = await(() -> ShadowDialog.getLatestDialog() instanceof WapDialog
                ? (WapDialog) ShadowDialog.getLatestDialog() : null);
        // The forum page is loaded from the server's base URL with the uid 10001 of the stored
        // session.
        assertEquals(server.baseUrl() + "pages/forum.html?uid=10001", Host.loadedUrl(forum));
        forum.dismiss();

        center.showGameCircleDetail(game, 42);
        WapDialog detail = await(() -> ShadowDialog.getLatestDialog() instanceof WapDialog
                && ShadowDialog.getLatestDialog() != forum ? (WapDialog) ShadowDialog.getLatestDialog() : null);
        // content_id carries the 42 passed to showGameCircleDetail.
        assertEquals(server.baseUrl() + "pages/circle_detail.html?uid=10001&content_id=42", Host.loadedUrl(detail));
    }

    @Test
    public void failedLinkRequestClosesTheLoadingAndSaysSo() throws Exception {
        // A throwing route handler makes the link request fail, which must raise the
        // m4399_ope_error_known toast.
        server.on("/openapiv2/user-link.html", r -> {
            throw new IllegalStateException("down");
        });
        center.showGameForum(game);
        await(() -> ResUtil.getString("m4399_ope_error_known").equals(ShadowToast.getTextOfLatestToast()));

        // The latest dialog here is the loading dialog shown while the link was requested; it must
        // no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // --- the user's part and waiting ---

    private LoginActivity openedLoginPage() throws Exception {
        // Polled until login has started an activity; the intent must name LoginActivity before
        // Host turns it into a live page.
        Intent intent = await(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Host.openLoginPage(intent);
    }

    /** Waits for the login page, signs in on it as the user would, and waits for the answer. */
    private void signInOnPage(String username, String password) throws Exception {
        // Counting answers first lets this helper serve a second login, as in the switch test,
        // where logins is already non-empty.
        int before = logins.size();
        assertEquals(Boolean.TRUE, Host.signInOnPage(openedLoginPage(), username, password));
        await(() -> logins.size() > before);
    }

    @SuppressWarnings("unchecked")
    private Map<String, JSONObject> users() {
        // The server's user table, keyed by username; changing a returned JSONObject changes what
        // the server answers, as the banned test relies on.
        return (Map<String, JSONObject>) server.state.get("account.users");
    }
}
