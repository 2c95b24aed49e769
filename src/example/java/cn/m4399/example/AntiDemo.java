package cn.m4399.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.UnderAgeDialog;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The real-name check for the logged-in user (a minor's id number, so the under-age notice comes
 * first), then play time running out under the stand-in's anti-addiction rules, and the personal
 * info form that the time-up prompt's "complete info" button opens. The player's part (typing,
 * tapping) is done here as a player would.
 */
class AntiDemo {

    static void run(Activity activity, StubServer server) throws Exception {
        final String[] answer = new String[1];
        // The stand-in lets a limited user play 11 minutes a day; a login with the current session
        // starts the anti-addiction watch under that rule.
        server.state.put("anti.limit", 660);
        OperateCenter.getInstance().login(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isSuccess, int code, User user) {
                answer[0] = "onLoginFinished(" + isSuccess + ", " + code + ", " + user + ")";
            }
        });
        System.out.println(Host.await(() -> answer[0]));
        answer[0] = null;
        System.out.println("nameAuthentication as " + OperateCenter.getInstance().getCurrentAccount().getName() + "...");
        OperateCenter.getInstance().nameAuthentication(activity, new OperateCenter.NameAuthSuccessListener() {
            @Override
            public void onAuthSuccess(int code) {
                answer[0] = "onAuthSuccess(" + code + ")";
            }

            @Override
            public void onCancel() {
                answer[0] = "onCancel()";
            }
        });
        Dialog dialog = awaitDialog(NameAuthenticationDialog.class);
        String idNo = Host.idNumber(LocalDate.now().minusYears(12));
        System.out.println("real-name dialog: " + text(dialog, "m4399_ope_id_tv_name_auth_title") + "; entering 李四, " + idNo);
        ((TextView) dialog.findViewById(id(dialog, "m4399_ope_id_et_name"))).setText("李四");
        ((TextView) dialog.findViewById(id(dialog, "m4399_ope_id_et_idcard"))).setText(idNo);
        dialog.findViewById(id(dialog, "m4399_ope_id_btn_name_auth_ok")).performClick();
        dialog = awaitDialog(UnderAgeDialog.class);
        TextView submit = dialog.findViewById(id(dialog, "id_bind_cancel"));
        System.out.println("under-age notice; tapping " + submit.getText());
        submit.performClick();
        System.out.println(Host.await(() -> answer[0]));

        System.out.println("playing on (main looper clock), anti-addiction limit " + server.state.get("anti.limit") + " s...");
        String toast = ShadowToast.getTextOfLatestToast();
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog prompt = null;
        for (int s = 0; s < 1000 && prompt == null; s += 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("bubble after ~" + s + " s: " + toast);
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            prompt = latest != before && latest.isShowing() ? latest : null;
        }
        if (prompt == null) {
            System.out.println("no anti-addiction prompt");
            return;
        }
        System.out.println("anti-addiction prompt: " + shadowOf(prompt).getTitle() + " / " + shadowOf(prompt).getMessage());
        System.out.println("tapping " + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final AlertDialog first = prompt;
        AlertDialog form = Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first ? ShadowAlertDialog.getLatestAlertDialog() : null);
        ViewGroup rows = (ViewGroup) shadowOf(form).getView();
        if (!(rows.getChildAt(0) instanceof CommonEditView)) {
            System.out.println("opened: " + shadowOf(form).getTitle());
            return;
        }
        System.out.println("personal info: nickname=" + ((CommonEditView) rows.getChildAt(0)).getContent()
                + ", realname=" + ((CommonEditView) rows.getChildAt(1)).getContent() + "; entering QQ 12345678");
        ((TextView) rows.getChildAt(2).findViewById(id(form, "content_edit"))).setText("12345678");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String lastToast = ShadowToast.getTextOfLatestToast();
        System.out.println("submit: " + Host.await(() -> ShadowToast.getTextOfLatestToast() != lastToast ? ShadowToast.getTextOfLatestToast() : null));
    }

    private static int id(Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(dialog, name))).getText().toString();
    }

    private static Dialog awaitDialog(final Class<? extends Dialog> type) throws Exception {
        return Host.await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
    }
}
