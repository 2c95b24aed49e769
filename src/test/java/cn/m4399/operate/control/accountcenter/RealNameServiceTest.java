/*
 * Exercises the real-name check and the customer-service contacts for a user logged in through a
 * stored session. One StubServer serves every test of the class and is never stopped, so its
 * recorded requests accumulate from test to test. setUp re-points ApiUrls at it, clears
 * ValidateState and the account, and initialises OperateCenter on a fresh signed activity. Dialogs
 * are filled and clicked through their views by resource name, and NameAuthSuccessListener results
 * land in events as text that the tests compare.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.ContactServiceDialog;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.UnderAgeDialog;
import cn.m4399.stub.StubServer;

import static cn.m4399.example.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The real-name check and customer service for a logged-in user of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealNameServiceTest {
    /** One stand-in for the class: the label-index URL is fixed when its holder is first loaded. */
    private static StubServer server;
    private Activity game;
    private final List<String> events = new ArrayList<>();
    /**
     * Turns each result into text such as "success 1" or "cancel"; login results pass through the
     * same list only briefly, because login() removes its entry.
     */
    private final OperateCenter.NameAuthSuccessListener listener = new OperateCenter.NameAuthSuccessListener() {
        public void onAuthSuccess(int code) {
            events.add("success " + code);
        }

        public void onCancel() {
            events.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Started only on the first setUp and reused by the later tests.
        if (server == null) {
            server = StubServer.start();
        }
        ApiUrls.setBaseUrl(server.baseUrl());
        ValidateState.reset();
        SdkContext.getInstance().setAccount(null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // An installed, signed app, as the login's package check needs.
        Host.signPackage(game);
        Host.initAndAwait(game);
    }

    @Test
    public void realNameIsSubmittedAndReported() throws Exception {
        OperateCenter.getInstance().nameAuthentication(game, listener);
        // Before any login, nameAuthentication only shows the not-logged-in toast.
        assertEquals(str("m4399_ope_error_unlogin"), ShadowToast.getTextOfLatestToast());

        login("demo", "123456");
        OperateCenter.getInstance().nameAuthentication(game, listener);
        NameAuthenticationDialog dialog = awaitDialog(NameAuthenticationDialog.class);
        assertEquals("实名认证", text(dialog, "m4399_ope_id_tv_name_auth_title"));
        // Host.idNumber builds an ID number for a birth date thirty years back, so the submission
        // is an adult's.
        submit(dialog, "张三", Host.idNumber(LocalDate.now().minusYears(30)));
        await(() -> !events.isEmpty());

        // An adult's submission reports code 1 and closes the dialog.
        assertEquals("[success 1]", events.toString());
        assertFalse(dialog.isShowing());
        // Requests from earlier tests stay on the shared server, so the last one recorded is this
        // submission.
        List<StubServer.Request> sent = server.received("/openapiv2/user-nameAuth.html");
        assertEquals("张三", sent.get(sent.size() - 1).param("realname"));
        // An adult's identity is final: the next call only warns.
        OperateCenter.getInstance().nameAuthentication(game, listener);
        assertEquals(str("m4399_ope_name_auth_warn"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void underAgeIdIsConfirmedBeforeSubmitting() throws Exception {
        login("player2", "654321");
        OperateCenter.getInstance().nameAuthentication(game, listener);
        NameAuthenticationDialog dialog = awaitDialog(NameAuthenticationDialog.class);
        // Counted first because the shared server still holds requests from earlier tests.
        int submitted = server.received("/openapiv2/user-nameAuth.html").size();
        submit(dialog, "李四", Host.idNumber(LocalDate.now().minusYears(12)));

        // A twelve-year-old's ID number brings up an UnderAgeDialog instead of submitting; the
        // unchanged count proves nothing was sent yet.
        UnderAgeDialog underAge = awaitDialog(UnderAgeDialog.class);
        assertEquals(submitted, server.received("/openapiv2/user-nameAuth.html").size());
        // On this dialog the view with id id_bind_cancel carries the confirm label, and clicking
        // it submits; the under-age case reports code 2.
        TextView confirm = underAge.findViewById(id("id_bind_cancel"));
        assertEquals("确认提交", confirm.getText().toString());
        confirm.performClick();
        await(() -> !events.isEmpty());
        assertEquals("[success 2]", events.toString());
        // Only the confirmation submitted the identity.
        assertEquals(submitted + 1, server.received("/openapiv2/user-nameAuth.html").size());
    }

    @Test
    public void customerServiceDialogShowsTheServersContacts() throws Exception {
        login("demo", "123456");
        // fetchCustomerWindow hands the server's contact info to the callback, which shows the
        // dialog under test.
        CustomerWindowApi.fetchCustomerWindow(info -> new ContactServiceDialog(game, info).show());
        ContactServiceDialog dialog = awaitDialog(ContactServiceDialog.class);

        assertEquals("客服QQ：800000001", text(dialog, "contact_qq_label"));
        assertEquals("客服电话：400-000-0000", text(dialog, "contact_phone_label"));
        // Clicking the QQ row copies only the number to the clipboard; clicking the phone row
        // starts a dial intent with a tel: URI of the number.
        dialog.findViewById(id("contact_qq")).performClick();
        ClipboardManager clip = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800000001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(id("contact_phone")).performClick();
        Intent dial = shadowOf(game).getNextStartedActivity();
        assertEquals("tel:400-000-0000", dial.getDataString());
        // A number with a comma but no extension after it is shown as it came.
        new ContactServiceDialog(game, new cn.m4399.operate.model.ContactInfo(new JSONObject().put("customer_tel", "400-000-0000,"))).show();
        assertEquals("400-000-0000,", text(awaitDialog(ContactServiceDialog.class), "contact_phone_label"));

        // Without QQ installed, opening the chat tells the user so.
        new QqChatOpener().open(game);
        // Three seconds of main-looper time are run so the opener's posted work completes before
        // the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(str("m4399_ope_warn_install_qq"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the name and ID number fields and clicks the OK button, as the user would.
     */
    private void submit(NameAuthenticationDialog dialog, String name, String idNo) {
        ((TextView) dialog.findViewById(id("m4399_ope_id_et_name"))).setText(name);
        ((TextView) dialog.findViewById(id("m4399_ope_id_et_idcard"))).setText(idNo);
        dialog.findViewById(id("m4399_ope_id_btn_name_auth_ok")).performClick();
    }

    private void login(String username, String password) throws Exception {
        // The session is stored before login so login validates it without opening the login page.
        SdkContext.getInstance().getAccount().update(new JSONObject().put("state", Host.sessionOf(server, username, password)));
        OperateCenter.getInstance().login(game, (ok, code, user) -> events.add("login " + ok));
        // remove both detects and drops the "login true" entry, leaving events holding only
        // name-check results; a failed login keeps the wait going.
        await(() -> events.remove("login true"));
    }

    private int id(String name) {
        // Resources.getIdentifier returns 0 for a name with no such id in the app's package.
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    private String str(String name) {
        // Resolves the string by name, so toasts are compared with the text of the current
        // resources.
        return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
    }

    private String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    private static <T> T awaitDialog(Class<T> type) throws Exception {
        // The dialog must also be showing, so a dismissed dialog of the same class from an earlier
        // step is not returned.
        return await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()
                ? type.cast(ShadowDialog.getLatestDialog()) : null);
    }
}
