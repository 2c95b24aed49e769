/*
 * Every public method goes through show, which puts the text in a one-button alert dialog whose
 * button only dismisses it. The dialog needs an Activity: the given context if it is one,
 * otherwise the SDK's current Activity. When neither is usable, nothing is shown.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The dialogs a login answer asks for: the server's popup, the activation prompt and the VIP notice.
 */
public class AccountDialogs {

    /**
     * Shows the server's popup content (HTML) for the given popup id.
     */
    public static void showPopup(Context context, int id, String content) {
        // A null content is shown as an empty dialog instead of passing null to Html.fromHtml.
        show(context, Html.fromHtml(content == null ? "" : content));
    }

    public static void showActivateDialog(Context context) {
        show(context, ResUtil.getString("m4399_ope_account_not_activated"));
    }

    public static void showVipDialog(Context context) {
        show(context, ResUtil.getString("m4399_ope_account_vip"));
    }

    private static void show(Context context, CharSequence text) {
        Activity activity = context instanceof Activity ? (Activity) context
                : SdkContext.getInstance().getCurrentActivity();
        // A missing or finishing Activity gets no dialog, and the call returns quietly.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new CommonAlertDialog.Builder(activity)
                .setTitle(text)
                .setSureButton(ResUtil.getString("m4399_ope_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
