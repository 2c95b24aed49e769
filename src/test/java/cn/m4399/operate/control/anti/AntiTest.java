/*
 * Runs the anti-addiction flow that login starts, with the StubServer's state deciding the day's
 * limit ("anti.limit"), a posted notice ("anti.notice") and the user's identity state. Tests
 * advance time by idling the main looper with idleFor, then read the latest toast or alert dialog.
 * One test drives AntiTimer directly, with play time written through AntiStorage and a listener
 * that records what would be shown. PersonalInfoApi and the personal-info form are also checked,
 * including how server failures are reported. Each test gets its own server, stopped in tearDown.
 */
package cn.m4399.operate.control.anti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.stub.StubServer;

import static cn.m4399.example.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Anti-addiction: started by login, it picks from the stand-in's rules what the play time calls for. */
@RunWith(RobolectricTestRunner.class)
public class AntiTest {
    private StubServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        SdkContext.getInstance().setAccount(null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // An installed, signed app, as the login's package check needs.
        Host.signPackage(game);
        Host.initAndAwait(game);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void limitedUserIsRemindedThenStoppedAfterLoginAndMayExit() throws Exception {
        // With this limit, fifteen seconds of looper time bring a reminder toast and no dialog
        // yet, and sixty more bring the stopping alert dialog.
        server.state.put("anti.limit", 70);
        login("demo", "123456");

        idleFor(15);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("今日游戏时间还剩 1 分钟", ShadowToast.getTextOfLatestToast());
        idleFor(60);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("游戏时间已用完", shadowOf(dialog).getTitle().toString());

        // The negative button of the stop dialog exits the game; idleFor(0) runs the posted work
        // before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void improveInfoReadsAndSubmitsPersonalInfo() throws Exception {
        // With a limit of 1 the alert is up within six seconds, and its positive button leads to
        // the personal-info form.
        server.state.put("anti.limit", 1);
        login("demo", "123456");
        idleFor(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polled until the latest alert's positive button reads "Submit", since the form replaces
        // the earlier alert asynchronously.
        AlertDialog form = await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .getText().toString().equals("Submit") ? ShadowAlertDialog.getLatestAlertDialog() : null);
        List<CommonEditView> rows = new ArrayList<>();
        // The form's children are CommonEditView rows, used here in order as display name, real
        // name, QQ and phone.
        android.view.ViewGroup group = (android.view.ViewGroup) shadowOf(form).getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            rows.add((CommonEditView) group.getChildAt(i));
        }
        assertEquals("Demo Player", rows.get(0).getContent());
        // A pasted real name is checked for length after its other characters are stripped.
        ((TextView) rows.get(1).findViewById(id("content_edit_second"))).setText("张" + "1234567890".repeat(4));
        // For example, "张" followed by forty digits leaves only "张" as the content.
        assertEquals("张", rows.get(1).getContent());
        ((TextView) rows.get(2).findViewById(id("content_edit"))).setText("12345678");
        ((TextView) rows.get(3).findViewById(id("content_edit"))).setText("13800138000");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Submitted".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.Request sent = server.received("/openapiv2/user-submitPersonalInfo.html").get(0);
        assertEquals("12345678", sent.param("qq"));
        assertEquals("13800138000", sent.param("phone"));

        // A failing server is reported once, as a failure.
        List<String> results = new ArrayList<>();
        // Called directly against a throwing route to check that each callback fires once, with
        // false.
        cn.m4399.operate.control.accountcenter.PersonalInfoApi api = new cn.m4399.operate.control.accountcenter.PersonalInfoApi();
        server.on("/openapiv2/user-submitPersonalInfo.html", r -> {
            throw new IllegalStateException("down");
        });
        api.submitPersonalInfo(new com.loopj.android.http.RequestParams(), (ok, desc) -> results.add("submit " + ok));
        // Switching the base URL to https against this plain-http server is expected to make the
        // info request fail as well.
        ApiUrls.setBaseUrl(server.baseUrl().replace("http:", "https:"));
        api.getPersonalInfo(game, (ok, desc, info) -> results.add("info " + ok));
        await(() -> results.size() == 2);
        // One more second of idling after both answers, then the recount shows neither callback
        // fired a second time.
        idleFor(1);
        assertEquals(2, results.size());
        assertTrue(results.toString(), results.contains("submit false") && results.contains("info false"));
    }

    @Test
    public void personalInfoWithoutAnObjectResultIsAFailure() throws Exception {
        // A result that is the string "none" rather than a JSON object must be reported as a
        // failure.
        server.on("/openapiv2/user-personalInfo.html", r -> StubServer.answer(200, "ok", "none"));
        List<String> results = new ArrayList<>();
        new cn.m4399.operate.control.accountcenter.PersonalInfoApi().getPersonalInfo(game, (ok, desc, info) -> results.add("info " + ok));

        assertEquals("[info false]", await(() -> results.isEmpty() ? null : results.toString()));
    }

    /** The rule that picks what to show from the rules and the play time stored today. */
    @Test
    public void ruleDependsOnPlayTimeAndIdentity() throws Exception {
        // A limit of 100 with a stored play time of 40 leaves 100 - 40 = 60, the remaining value
        // the scheduled dialog must carry.
        server.state.put("anti.limit", 100);
        // The uid is stored with the session so currentKey can name today's play-time entry
        // without a login.
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, "demo", "123456")).put("uid", "10001"));
        final List<String> seen = new ArrayList<>();
        AntiTimer timer = new AntiTimer(recorder(seen));
        String key = timer.currentKey();

        AntiStorage.put(key, 40);
        timer.check(1);
        await(() -> !seen.isEmpty());
        assertEquals("[schedule 60]", seen.toString());
        // A remaining time of 60 matching the point 60 returns 60, while 66 matches no point and
        // returns -1, and a negative remaining time returns 0.
        assertEquals(60, AntiUtils.reminderTime(60, new int[]{60}));
        assertEquals(-1, AntiUtils.reminderTime(66, new int[]{60}));
        assertEquals(0, AntiUtils.reminderTime(-3, new int[]{60}));

        // Stored play time equal to the limit makes checkWatch show the stop dialog at once.
        AntiStorage.put(key, 100);
        timer.checkWatch();
        assertEquals("dialog 游戏时间已用完", seen.get(1));

        // A posted notice comes first; an adult has no limit.
        server.state.put("anti.notice", "N");
        // Stopping before each new check makes the timer read the changed server state, and the
        // notice "N" is shown as a popup.
        timer.stop();
        timer.check(1);
        await(() -> seen.size() == 3);
        assertEquals("popup N", seen.get(2));
        // With the identity state set to 1 the check is awaited by its third rules request, after
        // which checkWatch must add nothing, so seen stays at three entries.
        users().get("demo").put("idcard_state", 1);
        timer.stop();
        timer.check(1);
        await(() -> server.received("/openapiv2/anti-rules.html").size() == 3);
        idleFor(1);
        timer.checkWatch();
        assertEquals(3, seen.size());
    }

    /**
     * Records only popups, dialogs and scheduled dialogs as text; the other callbacks are left
     * empty because no test asserts on them.
     */
    private static AntiListener recorder(final List<String> seen) {
        return new AntiListener() {
            public void onPopupShow(AntiModels.PopupInfo popup, Map<String, Object> bubbles) {
                seen.add("popup " + popup.content);
            }

            public void onDialogShow(AntiModels.DialogInfo dialog) {
                seen.add("dialog " + dialog.title);
            }

            public void scheduleDialog(AntiModels.DialogInfo dialog, AntiModels.DialogRule rule, int remaining) {
                seen.add("schedule " + remaining);
            }

            public void onBubbleShow(AntiModels.BubbleInfo bubble) {
            }

            public void pause() {
            }

            public void resetTime() {
            }

            public void addDirtyTime(int time) {
            }

            public void checkWatch() {
            }

            public void release() {
            }

            public void onForegroundChanged(boolean inBackground) {
            }
        };
    }

    private void login(String username, String password) throws Exception {
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, username, password)));
        List<String> logins = new ArrayList<>();
        // Login must answer "true 16", and then the rules must be requested exactly once before
        // idleFor(0) runs the anti work posted after them.
        OperateCenter.getInstance().login(game, (ok, code, user) -> logins.add(ok + " " + code));
        await(() -> !logins.isEmpty());
        assertEquals("[true 16]", logins.toString());
        await(() -> server.received("/openapiv2/anti-rules.html").size() == 1);
        idleFor(0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, JSONObject> users() {
        return (Map<String, JSONObject>) server.state.get("account.users");
    }

    private int id(String name) {
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    /** Plays on for the given seconds of the main looper's clock. */
    private static void idleFor(int seconds) throws Exception {
        // The short real-time sleep gives background requests time to post their results before
        // the looper clock is advanced.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
