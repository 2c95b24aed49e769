/*
 * Tests SMSCaptchaDialog against a local StubServer. Setup initializes SdkContext, builds the
 * dialog for a fixed phone number, and records its callbacks in results. The server keeps the code
 * it last issued under the device id, so askedCode can read the right answer. Views are found by
 * resource name through ResUtil. The test submits a wrong code and expects an error and a fresh
 * image, then submits the right one and expects success and a closed dialog.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.example.Host;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSCaptchaDialogTest {

    private StubServer server;
    private SMSCaptchaDialog dialog;
    /**
     * Callback log in order, holding "cancel" or "success".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.configure(activity);
        SdkContext.getInstance().init(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
        dialog = new SMSCaptchaDialog(activity);
        dialog.setPhoneNumber("13800000000");
        dialog.setCallback(new SMSCaptchaDialog.CaptchaCallback() {
            @Override
            public void onCancel() {
                results.add("cancel");
            }

            @Override
            public void onSuccess() {
                results.add("success");
            }
        });
    }

    @After
    public void tearDown() {
        dialog.release();
        server.stop();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, idling the looper each time, then asserts, so a
        // timeout fails here.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private View find(String id) {
        return dialog.findViewById(ResUtil.getId(id));
    }

    private String askedCode() {
        // The server keys each issued code by the device id from SdkContext.
        return (String) server.state.get("ui.captcha." + SdkContext.getInstance().getDevice());
    }

    private void submit(String code) {
        ((EditText) find("m4399_ope_sms_verify_dialog_editor")).setText(code);
        find("m4399_ope_sms_verify_dialog_confirm_btn").performClick();
    }

    @Test
    public void wrongCodeIsRefusedAndReloadsRightCodePasses() throws Exception {
        dialog.show();
        await(() -> find("m4399_ope_sms_verify_pic_view").getVisibility() == View.VISIBLE);
        final String first = askedCode();
        assertEquals(4, first.length());

        // Picks a four-digit code that surely differs from the issued one.
        submit(first.equals("0000") ? "1111" : "0000");
        await(() -> find("m4399_ope_sms_verify_err_text").getVisibility() == View.VISIBLE
                && find("m4399_ope_sms_verify_pic_view").getVisibility() == View.VISIBLE);
        assertTrue(results.isEmpty());
        assertTrue(dialog.isShowing());
        // Two image requests: the first load and the reload after the wrong code.
        assertEquals(2, server.received("/openapiv2/captcha-image.html").size());

        // askedCode now returns the code of the reloaded image.
        submit(askedCode());
        await(() -> !results.isEmpty());
        assertEquals("[success]", results.toString());
        assertFalse(dialog.isShowing());
        // Index 1 is the second verify request; it carries the phone number set in setUp.
        assertEquals("13800000000", server.received("/openapiv2/captcha-verify.html").get(1).param("phone"));
    }
}
