package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through OperateCenter against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StubServer server;
    private Activity game;
    private OperateCenter center;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        ValidateState.reset();
        SdkContext.getInstance().setAccount(null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's package is installed signed, as on a device (the login checks it).
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
        center = OperateCenter.getInstance();
        center.setConfig(new OperateCenterConfig.Builder(game).setGameKey("115716").build());
        center.init(game, new OperateCenter.OnInitGloabListener() {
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
        await(() -> events.contains("init true"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The login listener's answers, as "ok code uid name". */
    private final List<String> logins = new ArrayList<>();
    private final OperateCenter.OnLoginFinishedListener loginListener = (ok, code, user) ->
            logins.add(ok + " " + code + (user == null ? "" : " " + user.getUid() + " " + user.getName()));

    @Test
    public void loginWithoutSessionGoesThroughWebLogin() throws Exception {
        center.login(game, loginListener);
        signInOnPage("demo", "123456");

        assertEquals(Arrays.asList("true 16 10001 Demo Player"), logins);
        assertTrue(center.isLogin());
        assertEquals("10001", center.getCurrentAccount().getUid());
        assertArrayEquals(new String[]{"demo"}, center.getCacheAccounts());
        // The validation carried no session before the page gave one.
        assertEquals("", server.received("/openapiv2/oauth-validate.html").get(0).param("state"));
    }

    @Test
    public void loginWithKnownSessionIsValidatedDirectly() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", sessionOf("player2", "654321")));
        center.login(game, loginListener);
        await(() -> !logins.isEmpty());

        assertEquals(Arrays.asList("true 16 10002 Second Player"), logins);
        assertTrue(center.isLogin());
        assertEquals(1, server.received("/openapiv2/oauth-validate.html").size());
    }

    @Test
    public void refusedValidationFailsWith25() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", sessionOf("demo", "123456")));
        users().get("demo").put("banned", true);
        center.login(game, loginListener);
        await(() -> !logins.isEmpty());

        assertTrue(logins.get(0), logins.get(0).startsWith("false 25"));
        assertFalse(center.isLogin());
    }

    @Test
    public void closingTheLoginPageCancelsWith19() throws Exception {
        center.login(game, loginListener);
        LoginActivity page = openedLoginPage();
        page.onBackPressed();
        await(() -> !logins.isEmpty());

        assertTrue(logins.get(0), logins.get(0).startsWith("false 19"));
        assertFalse(center.isLogin());
    }

    @Test
    public void logoutEndsSessionAndKeepsCachedUsername() throws Exception {
        center.login(game, loginListener);
        signInOnPage("demo", "123456");
        String state = SdkContext.getInstance().getAccount().getState();

        center.logout();
        await(() -> events.contains("logout true"));

        assertFalse(center.isLogin());
        assertEquals("", center.getCurrentAccount().getUid());
        assertEquals(state, server.received("/openapiv2/oauth-logout.html").get(0).param("state"));
        assertTrue(((Map<?, ?>) server.state.get("account.sessions")).isEmpty());
        assertArrayEquals(new String[]{"demo"}, center.getCacheAccounts());
        assertTrue(center.removeCacheAccount("demo"));
        assertFalse(center.removeCacheAccount("demo"));
        assertEquals(0, center.getCacheAccounts().length);
    }

    @Test
    public void switchAccountLogsInTheOtherUser() throws Exception {
        center.login(game, loginListener);
        signInOnPage("demo", "123456");

        center.switchAccount(game, loginListener);
        signInOnPage("player2", "654321");

        assertEquals("true 16 10002 Second Player", logins.get(1));
        assertTrue(events.contains("switch true 10002"));
        assertArrayEquals(new String[]{"player2", "demo"}, center.getCacheAccounts());
        // The switch's validation (after the first login's two) sent the cached usernames.
        assertEquals("demo", server.received("/openapiv2/oauth-validate.html").get(2).param("usernames"));
    }

    @Test
    public void quitPromptAnswersTheChoice() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        center.shouldQuitGame(game, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(game.getResources().getIdentifier("alert_sure", "id", game.getPackageName())).performClick();

        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void phoneBindingPageAndState() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", sessionOf("demo", "123456")));
        final List<String> states = new ArrayList<>();
        center.checkBindPhoneState((isBind, phone) -> states.add(isBind + " " + phone));
        await(() -> states.size() == 1);

        center.bindPhone(game, (code, msg) -> states.add(code + " " + msg));
        WapDialog page = await(() -> ShadowDialog.getLatestDialog() instanceof WapDialog
                ? (WapDialog) ShadowDialog.getLatestDialog() : null);
        // The user binds a phone on the page, then closes it.
        post(loadedUrl(page), "state=" + SdkContext.getInstance().getAccount().getState() + "&phone=13800138000");
        page.dismiss();
        await(() -> states.size() == 2);

        assertEquals(Arrays.asList("0 ", "1 已绑定"), states);
    }

    @Test
    public void forumPagesOpenTheirLinks() throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", sessionOf("demo", "123456")));
        center.showGameForum(game);
        WapDialog forum = await(() -> ShadowDialog.getLatestDialog() instanceof WapDialog
                ? (WapDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(server.baseUrl() + "pages/forum.html?uid=10001", loadedUrl(forum));
        forum.dismiss();

        center.showGameCircleDetail(game, 42);
        WapDialog detail = await(() -> ShadowDialog.getLatestDialog() instanceof WapDialog
                && ShadowDialog.getLatestDialog() != forum ? (WapDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(server.baseUrl() + "pages/circle_detail.html?uid=10001&content_id=42", loadedUrl(detail));
    }

    // --- the user's part and waiting ---

    private LoginActivity openedLoginPage() throws Exception {
        Intent intent = await(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Waits for the login page, signs in on it as the user would, and waits for the answer. */
    private void signInOnPage(String username, String password) throws Exception {
        int before = logins.size();
        LoginActivity page = openedLoginPage();
        String body = post(page.getIntent().getStringExtra("login_url"),
                "username=" + username + "&password=" + password);
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(body);
        assertTrue(body, m.find());
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
        await(() -> logins.size() > before);
    }

    private String sessionOf(String username, String password) throws Exception {
        String back = URLEncoder.encode(server.baseUrl() + "oauth2/callback.html", "UTF-8");
        String body = post(server.baseUrl() + "oauth2/authorize.do?redirect_uri=" + back,
                "username=" + username + "&password=" + password);
        Matcher m = Pattern.compile("state=(\\w+)").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    private static String loadedUrl(WapDialog dialog) {
        WebView web = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("webview_browser", "id", dialog.getContext().getPackageName()));
        return shadowOf(web).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private Map<String, JSONObject> users() {
        return (Map<String, JSONObject>) server.state.get("account.users");
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the supplier gives a value (true for Booleans), at most 10 s. */
    private static <T> T await(Callable<T> until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = until.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
