package cn.m4399.common.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * Tells the user how to grant a permission that the system no longer prompts for, and offers the
 * app's settings page. Shown over AuthActivity's deny dialog, which stays open behind it.
 */
public class AuthInstruction {

    private final Activity activity;

    public AuthInstruction(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // Cancelable, so back or a tap outside returns to the deny dialog without opening
        // settings.
        new CommonAlertDialog.Builder(activity).setCancelable(true)
                .setTitle(ResUtil.getString("m4399_rationale_auth_instruction"))
                .setSureButton(ResUtil.getString("m4399_rationale_goto_settings"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissed first so it is already gone when the user comes back
                                // from the settings page.
                                dialog.dismiss();
                                // A "package:" URI with this app's name opens its own details
                                // page, where its permissions can be switched on.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                            }
                        })
                .create().show();
    }
}
