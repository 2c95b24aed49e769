/*
 * Drives login. login drops repeat calls through the loggingIn flag, checks the package, refreshes
 * the SDK config and hands validation to UserValidator with a LoginValidateCallback, which clears
 * loggingIn when it reports back. The static loginListener is shared by every controller and by
 * LoginValidateCallback, so the latest non-null callback passed to login receives every result.
 * handleLoginResult reports an external login outcome and shows the popup, greeting, activation or
 * VIP dialogs. openLoginPage probes a login URL before opening LoginActivity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.net.ConfigLoader;
import cn.m4399.operate.net.EventLogger;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.DialogGreeting;
import cn.m4399.operate.util.PageChecker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PackageUtil;
import cn.m4399.recharge.utils.common.ResUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录、校验等流程的控制器。
 */
public class LoginController {
    // 登录结果监听器。
    static OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean isSuccess, int what, User user) {
            System.out.print(111);
        }
    };

    // 登录结果处理。
    public static void handleLoginResult(boolean isSuccess, int what, AccountData data, Context activity) {
        // 返回登录结果，并报告登录成功。
        if (isSuccess) {
            // On success the username is remembered, the session is marked validated and both
            // listeners are told before any UI is shown. Code 16 is the same success code
            // LoginValidateCallback uses, and the listener gets a clone of the data rather than
            // the shared object.
            AccountManager.getInstance().addUsername(data.getUsername());
            ValidateState.setValidated(true);
            SdkContext.getInstance().getAccountListener().onLoginSuccess();
            loginListener.onLoginFinished(isSuccess, 16, data.clone());

            // When configuration is missing, the success is still reported but no popup, greeting
            // or dialog appears.
            if (PageChecker.isConfigMissing()) {
                return;
            }

            int id = data.getPopupId();
            // A popup id of 0 or more takes the place of the greeting and the activation or VIP
            // dialogs. Setting it to -1 afterwards keeps the same data from showing the popup
            // twice: for example, id 3 shows once and then reads -1.
            if (id >= 0) {
                // 弹出窗口后重置。
                AccountDialogs.showPopup(activity, id, data.getPopupContent());
                data.setPopupId(-1);
            } else {
                // 问候语窗口。
                showGreeting(data.getGreeting());

                if (!data.isAccountActivated()) {
                    AccountDialogs.showActivateDialog(activity);
                } else if (data.getAccountVipState() == 2) {
                    AccountDialogs.showVipDialog(activity);
                }
            }
        } else {
            loginListener.onLoginFinished(isSuccess, what, new User());
        }
    }

    public static void showGreeting(String greeting) {
        // 问候语窗口。
        if (!TextUtils.isEmpty(greeting)) {
            Activity a = SdkContext.getInstance().getCurrentActivity();
            // Falls back to the application context when no activity is current or the current one
            // is finishing, so the greeting can still be built.
            DialogGreeting dialog = a != null && !a.isFinishing() ? new DialogGreeting(a) : new DialogGreeting(SdkContext.getInstance().getAppContext());
            dialog.showGreeting(greeting);
        }
    }


    public LoginController(Context activity) {
        sdkConfigLoader = new ConfigLoader(activity);
        mAccountValidator = new UserValidator();
    }

    public void login(Activity activity, OperateCenter.OnLoginFinishedListener callback) {
        // A null callback keeps whatever listener was set before, including one set through
        // another controller, because the field is static.
        if (callback != null) {
            loginListener = callback;
        }

        // 去重复。
        if (loggingIn) {
            return;
        }

        // Set before the package check, so a second call during any later step returns at once. It
        // is cleared either here on a package failure or by LoginValidateCallback once validation
        // reports.
        loggingIn = true;

        // 包校验未通过时直接返回失败。
        if (PackageUtil.check(activity).equals(
                PackageUtil.FAILED)) {
            // -2 is the result code for a failed package check, sent with an empty User.
            loginListener.onLoginFinished(false, -2, new User());
            loggingIn = false;
            return;
        }

        // 刷新配置。
        sdkConfigLoader.load(true, new ConfigLoader.LoadCallback() {
            @Override
            public void onLoaded(JSONObject data) {
                // The config refresh runs alongside validation and is not awaited; a failed load
                // changes nothing.
                SdkContext.getInstance().getConfig().update(data.optJSONObject("operate_config"));
            }

            @Override
            public void onFailed() {
            }
        });

        // Validation is not silent here, so an account without session data goes to the server
        // with a progress dialog shown.
        mAccountValidator.login(activity, false, new LoginValidateCallback(this, activity));
    }

    // 打开登录页面。
    final void openLoginPage(final Context context, final String loginUrl,
                             final String backupUrl) {
        Logger.debugf("loginUrl=%s\n, backup=%s", loginUrl, backupUrl);

        // 用于取消。
        final FtnnProgressDialog dialog = FtnnProgressDialog.show(context,
                ResUtil.getString("m4399_ope_loading_page"));

        // A HEAD request checks that the main login URL answers before the login page opens. The
        // progress dialog stays up until onFinish, which runs after either outcome.
        new AsyncHttpClient(true, 80, 443).head(loginUrl,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] response) {
                        Logger.debug("oauth2Login: " + loginUrl);
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("login_url", loginUrl);
                        intent.putExtra("backup_url", backupUrl);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] response, Throwable throwable) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("url", loginUrl);
                            RequestParams param = new RequestParams();
                            param.put("statusCode", status);
                            if (backupUrl != null) {
                                param.put("errorResponse", backupUrl);
                            }
                            json.put("response", param.toString());
                            EventLogger.report("login.web.validate_main", json);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Logger.debug("oauth2Login: " + loginUrl);
                        Intent intent = new Intent(context, LoginActivity.class);
                        // On failure the backup URL is put under both "login_url" and "backup_url".
                        intent.putExtra("login_url", backupUrl);
                        intent.putExtra("backup_url", backupUrl);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    private ConfigLoader sdkConfigLoader;
    private UserValidator mAccountValidator;
    /**
     * Package-private so that LoginValidateCallback can clear it when validation ends.
     */
    boolean loggingIn;
}
