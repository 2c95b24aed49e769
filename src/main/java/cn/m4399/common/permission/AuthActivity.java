/*
 * Runs as a near-invisible host activity that either starts a screen capture or asks the user for
 * one runtime permission, then reports the outcome to the listener held by the SDK's permission
 * checker. The intent extras pick the branch. A screenshot request makes the window see-through
 * and hands the capture result to ScreenshotHelper in onActivityResult. Otherwise onCreate reads
 * the rationale, the permission name and the requisite flag once and keeps them in fields.
 * handleRequisitePermission and handleOptionalPermission either show a rationale dialog or call
 * requestPermission, which stamps requestTime. onRequestPermissionsResult uses that stamp to tell
 * a fast refusal from a slow one, then finishes, loops back into the flow, or shows the deny
 * dialog.
 */
package cn.m4399.common.permission;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.screenshot.ScreenshotHelper;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import java.util.Arrays;
import java.util.Locale;

public class AuthActivity extends FragmentActivity {

    /**
     * Dialog title built from the localized app-name sentence followed by the caller's rationale
     * text. It is set only on the permission branch.
     */
    private String rationale;

    /**
     * The single permission name used by every request and every rationale check in this activity.
     */
    private String permission;

    /**
     * Defaults to true when the extra is absent. When true, a refusal leads back into the request
     * flow or ends in onRejected. When false, a refusal ends in onDenied.
     */
    private boolean requisite;

    /**
     * Wall-clock millis stamped just before each system request. onRequestPermissionsResult
     * subtracts it from the current time to measure how long the answer took.
     */
    private long requestTime;

    /**
     * Created only on the screenshot branch, and onActivityResult uses it on that path.
     */
    private ScreenshotHelper screenshotHelper;

    private boolean screenshotRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A hidden TextView gives the activity an empty content view, so it draws nothing of its
        // own behind the dialogs or the capture prompt.
        TextView v = new TextView(this);
        v.setVisibility(View.GONE);
        setContentView(v);

        screenshotRequest = getIntent().getBooleanExtra("screenshot_request", false);
        if (screenshotRequest) {
            SdkContext.getInstance().getAssistant().onScreenshotStart();
            screenshotHelper = new ScreenshotHelper(this);

            // 全透明
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0;
            // A zero dimAmount keeps the screen beneath from being darkened, in addition to the
            // zero alpha.
            params.dimAmount = 0;
            getWindow().setAttributes(params);

            // The capture result comes back through onActivityResult, which handles only request
            // code 10086.
            screenshotHelper.getCapture().start(this);
            screenshotRequest = false;
        } else {
            // The rationale text is appended directly to the app-name sentence. If the extra is
            // missing, Java string concatenation appends the text "null".
            rationale = getAppRationale() + getIntent().getStringExtra("permission_rationale");
            permission = getIntent().getStringExtra("permission_request");
            requisite = getIntent().getBooleanExtra("permission_requisite", true);
            Logger.logf("%s", getIntent().getExtras().toString());

            // a. 先检测权限的状态，决定是弹框还是直接申请
            // b. 再申请权限后处理权限被拒绝的状态，拒绝则进入请求流程，不拒绝则结束
            if (requisite) {
                handleRequisitePermission();
            } else {
                handleOptionalPermission();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes straight to the superclass without touching the helper.
        if (requestCode == 10086) {  // 只接收截屏的结果
            SdkContext.getInstance().getAssistant().onScreenshotEnd();

            Logger.debug("screenshot resultCode=" + resultCode + ",data=" + data);

            // With no data intent there is nothing to hand on, so the transparent host just
            // closes. The helper only ever receives non-null data.
            if (data == null) {
                finish();
            } else {
                screenshotHelper.onResult(resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logf("%s, %s", Arrays.toString(permissions), Arrays.toString(grantResults));
        // Traced through checkPermissionResult: all grants give 16 at any delay. A denial 300 ms
        // after the request gives 18, and a denial after 2000 ms gives 17.
        int check = checkPermissionResult(grantResults, System.currentTimeMillis() - requestTime);
        switch (check) {
            case 16: // 全部授予
                getSdkCallback().onGranted();
                finish();
                break;
            case 18: // 500ms 内即被拒绝
                showDenyDialog();
                break;
            // A slow refusal, or any other value, reruns the requisite flow, which may show the
            // rationale or request again. For an optional permission it reports onDenied and
            // closes instead.
            case 17:
            default:
                if (requisite) {
                    handleRequisitePermission();
                } else {
                    getSdkCallback().onDenied();
                    finish();
                }
                break;
        }
    }

    /*
     * Get application rationale. Present with application name.
     */
    private String getAppRationale() {
        ApplicationInfo info = null;
        PackageManager pm = null;
        try {
            pm = getApplicationContext().getPackageManager();
            info = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String label = (String) pm.getApplicationLabel(info);

        // The localized format string receives the application label as its single argument,
        // formatted in the default locale.
        return String.format(Locale.getDefault(), localize("m4399_rationale_app_name"), label);
    }

    private String localize(String key) {
        return ResUtil.getString(key);
    }

    /**
     * Returns whatever listener PermissionChecker stored on its last request. This activity keeps
     * no listener of its own.
     */
    private PermissionListener getSdkCallback() {
        return SdkContext.getInstance().getPermissionChecker().getCallback();
    }

    private void showDenyDialog() {
        // The cancel label depends on the mode, but in both modes cancel finishes the activity and
        // reports onRejected. The sure button opens AuthInstruction without finishing the
        // activity. The dialog is non-cancelable, so the user must pick a button.
        String tip = requisite ? localize("m4399_rationale_deny_and_quit_game")
                : localize("m4399_rationale_deny_anyway");
        new CommonAlertDialog.Builder(this).setCancelable(false).setTitle(rationale).setCancelButton(tip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AuthActivity.this.finish();
                        getSdkCallback().onRejected();
                    }
                }).setSureButton(localize("m4399_rationale_refer_auth_instruction"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AuthInstruction(AuthActivity.this).show();
                    }
                }).create().show();
    }

    private void requestPermission() {
        // The stamp is taken right before the system prompt, so the measured delay covers only the
        // user's or the system's answer. Request code 0 is not checked when the result arrives.
        requestTime = System.currentTimeMillis();
        ActivityCompat.requestPermissions(this, new String[] { permission }, 0);
    }

    private void handleRequisitePermission() {
        // shouldShowRequestPermissionRationale is true after an earlier refusal without "don't ask
        // again". In that case an explanation dialog comes first; otherwise the system prompt
        // appears at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // 弹框解释，关闭后，退出游戏。
            showRationaleDialog(localize("m4399_rationale_deny_and_quit_game"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AuthActivity.this.finish();
                            getSdkCallback().onRejected();
                        }
                    });
        } else {
            requestPermission();
        }
    }

    private void handleOptionalPermission() {
        // Same decision as the requisite path. Here the cancel button reports onDenied rather than
        // onRejected.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // 弹框解释，拒绝则退出 activity 后返回失败结果
            showRationaleDialog(localize("m4399_rationale_deny_anyway"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AuthActivity.this.finish();
                    getSdkCallback().onDenied();
                }
            });
        } else {
            requestPermission();
        }
    }

    /**
     * Shared by both modes; only the cancel label and its action differ. The sure button always
     * dismisses and issues a fresh system request, whose answer returns through
     * onRequestPermissionsResult.
     */
    private void showRationaleDialog(String tip, DialogInterface.OnClickListener deny) {
        new CommonAlertDialog.Builder(this).setCancelable(false).setTitle(rationale).setCancelButton(tip, deny)
                .setSureButton(localize("m4399_rationale_goto_request"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermission();
                            }
                        })
                .create().show();
    }

    /**
     * Maps a result to an outcome code: 16 when all are granted, 17 for a refusal after more than
     * 500 ms, 18 otherwise. A tick of exactly 500 therefore gives 18.
     */
    private static int checkPermissionResult(int[] grantResults, long tick) {
        if (allGranted(grantResults)) {
            return 16;
        } else if (tick > 500) {
            // 被拒绝，且耗时超过 500ms
            return 17;
        } else {
            return 18;
        }
    }

    private static boolean allGranted(int[] results) {
        // An empty array, as delivered when a request is interrupted, counts as not granted and
        // falls through to the timing check.
        if (results.length < 1) return false;
        for (int r : results) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
