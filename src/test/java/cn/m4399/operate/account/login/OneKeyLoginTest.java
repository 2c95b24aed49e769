/*
 * Tests the one-key login module. setUp reuses one StubServer for the class, routes /token to
 * exchange and runs LoginNonPassword.init, keeping its first reported line in initResult. sim()
 * sets the phone permissions, SIM operator and number that CarrierType.detect reads to pick a
 * provider. startLogin initialises that provider through LoginManager's holder and hands its impl
 * to ImplCallback as a successful config would. exchange acts as the token server, and every
 * callback writes into the shared results list that Host.await polls.
 */
package cn.m4399.operate.account.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.example.Host;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.control.onekey.api.AccountCandidate;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.Client;
import cn.m4399.operate.control.onekey.api.LoginNonPassword;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.Options;
import cn.m4399.operate.control.onekey.wo.WoLoginActivity;
import cn.m4399.operate.control.onekey.wo.WoLoginProvider;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.onekey.ct.CtLoginProvider;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.stub.StubServer;

import static cn.m4399.example.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-key module: init against the server stand-in, the carrier choice, both providers' logins. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    /**
     * The client id given at init, which the config request must carry.
     */
    private static final String CLIENT = "client-115716";
    /** One server for the class: the module keeps the config address it built first. */
    private static StubServer server;
    private Activity game;
    private final List<String> results = new ArrayList<>();
    private String initResult;

    @Before
    public void setUp() throws Exception {
        // @Before runs for each test, so the null check keeps one server for the whole class;
        // stopServer stops it and clears the field after the last test.
        if (server == null) {
            server = StubServer.start();
            server.on("/token", OneKeyLoginTest::exchange);
        }
        ApiUrls.setBaseUrl(server.baseUrl());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkContext.getInstance().setContext(game);
        Host.configure(game);
        // As the main login hands on to the module (QuickLoginCallback).
        LoginNonPassword.init(new Options().debuggable(false).appContext(game.getApplicationContext()),
                new Client().withId(CLIENT), (code, message) -> results.add(code + " " + message));
        // Host.await returns the first non-null value, here the first line the init callback
        // added, taken off the list.
        initResult = await(() -> results.isEmpty() ? null : results.remove(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** The test's own token exchange: the accounts of the carrier token it is given. */
    private static Object exchange(StubServer.Request r) throws Exception {
        String username = r.param("username");
        // A telecom request is told apart by its authCode. Its token comes from accessCode; other
        // requests send accessToken.
        boolean telecom = r.param("authCode") != null;
        String token = telecom ? r.param("accessCode") : r.param("accessToken");
        // The sign is recomputed with ApiUtils.sign over the same values, with authCode only for
        // telecom; a mismatch answers 403 "sign invalid".
        String sign = telecom
                ? ApiUtils.sign(token, r.param("authCode"), r.param("clientId"), r.param("packageName"), username)
                : ApiUtils.sign(token, r.param("clientId"), r.param("packageName"), username);
        if (!sign.equals(r.param("sign"))) {
            return StubServer.answer(403, "sign invalid", null);
        }
        // Every request has alice, and a telecom request also has bob. Only an empty username with
        // more than one account gets "choose" with the list, so a non-telecom login goes straight
        // to alice.
        JSONArray accounts = new JSONArray().put(new JSONObject().put("uid", "1").put("username", "alice"));
        if (telecom) {
            accounts.put(new JSONObject().put("uid", "2").put("username", "bob"));
        }
        if (username.isEmpty() && accounts.length() > 1) {
            return StubServer.answer(100, "choose", new JSONObject().put("accounts", accounts));
        }
        // "bob" selects the second account and any other username the first. The tokens are "at-"
        // and "rt-" plus the carrier token, so a test can tie its result to the token it sent.
        JSONObject user = accounts.getJSONObject(username.equals("bob") ? 1 : 0);
        return StubServer.answer(100, "ok", new JSONObject().put("uid", user.get("uid"))
                .put("accessToken", "at-" + token).put("refreshToken", "rt-" + token));
    }

    private void sim(String operator) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the phone-state and phone-number permissions, then sets the SIM operator and line
        // number; 13812345678 appears masked as 138****5678 in the pre-login status.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number("13812345678");
    }

    private ClientConfig config() {
        // Both carrier API addresses point at the server's /token route, so either provider's
        // exchange reaches exchange().
        return new ClientConfig() {
            @Override
            public String getKeyTelecom() {
                return "ct-app";
            }

            @Override
            public String getSecretTelecom() {
                return "ct-secret";
            }

            @Override
            public String getApiTelecom() {
                return server.baseUrl() + "token";
            }

            @Override
            public String getKeyDefault() {
                return "cu-app";
            }

            @Override
            public String getSecretDefault() {
                return "cu-secret";
            }

            @Override
            public String getApiDefault() {
                return server.baseUrl() + "token";
            }
        };
    }

    /**
     * Formats a finished login as "login code message", with uid and access token added when a
     * user is returned.
     */
    private final OnLoginFinishedListener finish = (code, message, user) ->
            results.add("login " + code + " " + message + (user == null ? "" : " " + user.uid() + " " + user.accessToken()));

    /** Starts a login on the provider the SIM gives, as LoginManager.startLogin does once the config is in. */
    private void startLogin(AccountNegotiation negotiation) throws Exception {
        // The impl is captured from the init callback, and status 0 is asserted before it is used.
        // It then goes to ImplCallback with a successful Result carrying the same config.
        final LoginImpl[] impl = new LoginImpl[1];
        LoginManager.getInstance().holder.initImpl(config(), (status, msg, i) -> {
            results.add("impl " + status);
            impl[0] = i;
        });
        assertEquals("impl 0", await(() -> results.isEmpty() ? null : results.remove(0)));
        new ImplCallback(new LoginConfigCallback(LoginManager.getInstance(), finish, game, new LoginUiModel(), negotiation),
                new Result<>(0, true, "", config())).onImplResult(0, "", impl[0]);
    }

    private static StubServer.Request lastExchange() {
        // The newest exchange request; it throws if none has been received.
        List<StubServer.Request> all = server.received("/token");
        return all.get(all.size() - 1);
    }

    @Test
    public void initReportsTheCodeOfTheSealedConfig() {
        // The config can't be opened with the blanked key: the module reports it missing.
        assertEquals("180 " + ResUtil.getString("m4399_login_error_config_miss"), initResult);
        // Init counts as done even though it reported code 180.
        assertTrue(LoginNonPassword.isInited());
        // The config request carries the client id and a sign made over the client id and the
        // package name.
        StubServer.Request request = server.received("/user/sdk/android/v1.0/oneKey-config.html").get(0);
        assertEquals(CLIENT, request.param("clientId"));
        assertEquals(ApiUtils.sign(CLIENT, game.getPackageName()), request.param("sign"));
    }

    @Test
    public void carrierIsChosenBySimOperator() {
        // The test asserts 46001 gives Unicom with WoLoginProvider, 46011 gives CtLoginProvider
        // and 46000 gives Other.
        sim("46001");
        assertEquals(CarrierType.Unicom, CarrierType.detect());
        assertTrue(CarrierType.detect().getAuthenticator() instanceof WoLoginProvider);
        sim("46011");
        assertTrue(CarrierType.detect().getAuthenticator() instanceof CtLoginProvider);
        sim("46000");
        assertEquals(CarrierType.Other, CarrierType.detect());

        // With the Other carrier, a fresh holder answers -10008 with the over-limit message and no
        // impl; the result is read at once, so this answer arrives during the call.
        new LoginHolder().initImpl(config(), (status, msg, impl) -> results.add(status + " " + msg + " " + impl));
        assertEquals("-10008 " + ResUtil.getString("m4399_login_error_over_limit") + " null", results.get(0));
    }

    @Test
    public void aFailedCarrierInitIsRunAgainOnTheNextTry() throws Exception {
        sim("46001");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // An empty line number makes the provider's init answer 103.
        shadowOf(tm).setLine1Number("");
        LoginHolder holder = new LoginHolder();
        holder.initImpl(config(), (status, msg, impl) -> results.add("impl " + status));
        assertEquals("impl 103", await(() -> results.isEmpty() ? null : results.remove(0)));

        // The same holder is tried again with the number set and now answers 0 with the masked
        // number, so a failed init is not kept.
        shadowOf(tm).setLine1Number("13812345678");
        holder.initImpl(config(), (status, msg, impl) -> results.add("impl " + status));
        assertEquals("impl 0", await(() -> results.isEmpty() ? null : results.remove(0)));
        assertEquals("138****5678", holder.getImpl().getPreLoginStatus().phoneNo());
    }

    @Test
    public void telecomLoginParsesTheSdkAnswersAndNegotiatesTheAccount() throws Exception {
        sim("46003");
        final List<AccountCandidate> offered = new ArrayList<>();
        startLogin(offered::addAll);
        // The telecom SIM gives operator "CT" in the pre-login status.
        assertEquals("CT", LoginManager.getInstance().preLoginStatus().operator());

        // Telecom's exchange returns two accounts for an empty username, so the negotiation
        // receives both; choosing bob sends a second exchange with his name.
        await(() -> offered.isEmpty() ? null : offered);
        assertEquals("bob", offered.get(1).username());
        offered.get(1).onSelected();

        String done = await(() -> results.isEmpty() ? null : results.remove(0));
        StubServer.Request exchange = lastExchange();
        // The last exchange names bob and carries a token starting "ct". The login ends with bob's
        // uid 2 and that token behind "at-".
        assertEquals("bob", exchange.param("username"));
        assertTrue(exchange.param("accessCode").startsWith("ct"));
        assertEquals("login 0 ok 2 at-" + exchange.param("accessCode"), done);
    }

    @Test
    public void unicomLoginRunsTheLoadedSdkThroughItsPage() throws Exception {
        sim("46001");
        startLogin(candidates -> results.add("negotiation"));
        // The Unicom pre-login status holds the masked number from sim().
        assertEquals("138****5678", LoginManager.getInstance().preLoginStatus().phoneNo());

        // The page offers another way first: the module reports 80201 with its message.
        Intent intent = await(() -> shadowOf(game).getNextStartedActivity());
        // The page started by the login shows the masked number; its other-way button ends the
        // login with 80201 and that code's message.
        Activity page = Robolectric.buildActivity(WoLoginActivity.class, intent).setup().get();
        assertEquals("138****5678", ((TextView) page.findViewById(ResUtil.getId("ct_account_insensitive_phone"))).getText().toString());
        page.findViewById(ResUtil.getId("ct_account_other_login_way")).performClick();
        assertEquals("login 80201 " + ResUtil.getString("unicom_message_80201"), results.remove(0));

        // Again, logging in: without consent the privacy dialog asks first.
        new ImplCallback(new LoginConfigCallback(LoginManager.getInstance(), finish, game, null, c -> { }),
                new Result<>(0, true, "", config())).onImplResult(0, "", LoginManager.getInstance().getCurrentImpl());
        // The second start reuses LoginManager's current impl, passes a null UI model and a
        // negotiation that does nothing.
        intent = await(() -> shadowOf(game).getNextStartedActivity());
        page = Robolectric.buildActivity(WoLoginActivity.class, intent).setup().get();
        page.findViewById(ResUtil.getId("ct_account_login_btn")).performClick();
        // The login button without consent shows the privacy dialog, and confirming it lets the
        // login go on.
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(ResUtil.getId("ct_account_dialog_confirm")).performClick();

        String done = await(() -> results.isEmpty() ? null : results.remove(0));
        // The Unicom exchange sends accessToken starting "cu". The login ends with alice's uid 1
        // and that token behind "at-", and the page is finishing.
        String token = lastExchange().param("accessToken");
        assertTrue(token.startsWith("cu"));
        assertEquals("login 0 ok 1 at-" + token, done);
        assertTrue(page.isFinishing());
    }
}
