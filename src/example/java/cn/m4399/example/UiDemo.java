package cn.m4399.example;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.ball.FloatAssistant;
import cn.m4399.operate.ui.widget.captcha.SMSCaptchaDialog;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.stub.StubServer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The floating assistant after the login demo (its states on touches and timeouts, its menu
 * opening a page) and the SMS image captcha against the stand-in (a wrong code, then the right one).
 */
final class UiDemo {
    private UiDemo() {
    }

    static void run(Activity activity, StubServer server) throws Exception {
        FloatAssistant ball = SdkContext.getInstance().getAssistant();
        idle(0);
        System.out.println("assistant after login: " + ball);
        if (!ball.toString().contains("not shown")) {
            runBall(activity, ball);
        }
        runCaptcha(activity, server);
    }

    private static void runBall(Activity activity, FloatAssistant ball) {
        idle(3100);
        System.out.println("assistant after 3 s: " + ball);
        idle(60100);
        System.out.println("assistant after 1 min: " + ball);
        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(ball, MotionEvent.ACTION_UP, 10, 300);
        System.out.println("assistant after a long press: " + ball);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 300);
        touch(ball, MotionEvent.ACTION_MOVE, width - 20, 280);
        System.out.println("assistant while dragged: " + ball);
        touch(ball, MotionEvent.ACTION_UP, width - 20, 280);
        System.out.println("assistant dropped: " + ball);
        touch(ball, MotionEvent.ACTION_DOWN, width - 20, 280);
        touch(ball, MotionEvent.ACTION_UP, width - 20, 280);
        System.out.println("assistant clicked: " + ball);
        if (ball.getMenu() != null && ball.getMenu().getCount() > 0) {
            ball.getMenu().performItemClick(null, 0, 0);
            Dialog page = ShadowDialog.getLatestDialog();
            System.out.println("menu item 0 opened: " + (page == null ? null : page.getClass().getSimpleName()));
            if (page != null) {
                page.dismiss();
            }
        }
    }

    private static void runCaptcha(Activity activity, StubServer server) throws Exception {
        final SMSCaptchaDialog captcha = new SMSCaptchaDialog(activity);
        captcha.setPhoneNumber("13800000000");
        captcha.setCallback(new SMSCaptchaDialog.CaptchaCallback() {
            @Override
            public void onCancel() {
                System.out.println("captcha: onCancel");
            }

            @Override
            public void onSuccess() {
                System.out.println("captcha: onSuccess");
            }
        });
        captcha.show();
        String key = "ui.captcha." + SdkContext.getInstance().getDevice();
        await(captcha, "m4399_ope_sms_verify_pic_view", View.VISIBLE);
        System.out.println("captcha image loaded, the server asks for " + server.state.get(key));
        submit(captcha, "0");
        await(captcha, "m4399_ope_sms_verify_err_text", View.VISIBLE);
        await(captcha, "m4399_ope_sms_verify_pic_view", View.VISIBLE);
        System.out.println("captcha: a wrong code shows the error and a new image, asking for " + server.state.get(key));
        submit(captcha, (String) server.state.get(key));
        for (int i = 0; i < 300 && captcha.isShowing(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        System.out.println("captcha dialog showing after the right code: " + captcha.isShowing());
        captcha.release();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(FloatAssistant ball, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        ball.onTouch(null, MotionEvent.obtain(now, now, action, x, y, 0));
        idle(0);
    }

    private static void submit(SMSCaptchaDialog dialog, String code) {
        ((EditText) dialog.findViewById(ResUtil.getId("m4399_ope_sms_verify_dialog_editor"))).setText(code);
        dialog.findViewById(ResUtil.getId("m4399_ope_sms_verify_dialog_confirm_btn")).performClick();
    }

    private static void await(SMSCaptchaDialog dialog, String id, int visibility) throws InterruptedException {
        for (int i = 0; i < 300 && dialog.findViewById(ResUtil.getId(id)).getVisibility() != visibility; i++) {
            idle(0);
            Thread.sleep(10);
        }
    }
}
