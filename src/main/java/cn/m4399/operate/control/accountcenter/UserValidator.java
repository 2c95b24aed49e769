/*
 * Checks the current account against the server and reports through a ValidateCallback. login
 * answers at once from local data when the SDK is already logged in, fails at once when silent
 * with no session, and otherwise calls requestValidation. validate always asks the server and
 * shows no popups on success. requestValidation posts the device, state and known usernames, then
 * routes the reply through handleResponse, reportFailure or onValidateError. The fields hold the
 * settings of the latest call, so overlapping calls on one instance share them.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.account.core.ActivityUtils;
import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.EventLogger;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.net.SuidStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号校验。
 */
public class UserValidator {
    public interface ValidateCallback {
        void onValidateSuccess(final User user);

        void onValidateFailed(final int what, final String loginUrl,
                              final String backupUrl);
    }

    /**
     * Set by login only: true when there is no session data and the call is not silent, false when
     * session data exists. validate keeps whatever value was set before.
     */
    private boolean showProgress;
    private boolean silent;
    /**
     * True after validate; onUserLoaded shows the greeting and dialogs only while it is false.
     */
    private boolean fromCache;
    private Activity activity;
    private FtnnProgressDialog progressDialog;
    /**
     * A no-op default, so callbacks can be invoked without null checks when a caller passes null.
     */
    private ValidateCallback callback = new ValidateCallback() {
        @Override
        public void onValidateSuccess(User user) {
        }

        @Override
        public void onValidateFailed(int what, String loginUrl, String backupUrl) {
        }
    };

    /**
     * 查看账号信息。
     */
    public void validate(final Activity context, final boolean silent, final ValidateCallback callback) {
        this.activity = context;
        this.silent = silent;
        // Marks this call as a lookup, so a successful reply shows no greeting or dialogs.
        fromCache = true;
        if (callback != null) {
            this.callback = callback;
        }
        requestValidation();
    }

    /**
     * 登录校验。
     */
    public void login(final Activity context, final boolean silent, final ValidateCallback callback) {
        this.activity = context;
        this.silent = silent;
        if (callback != null) {
            this.callback = callback;
        }
        AccountData info = SdkContext.getInstance().getAccount();
        // Both uid and state must be non-empty to count as session data; if either is missing, the
        // call takes the no-session branch.
        if (!SpanFormatter.isEmpty(info.getUid()) && !SpanFormatter.isEmpty(info.getState())) {
            if (OperateCenter.getInstance().isLogin()) {
                // Already logged in: success is reported from local data with no request sent.
                this.callback.onValidateSuccess(info.toUser());
            } else {
                showProgress = false;
                requestValidation();
            }
        } else {
            if (silent) {
                // Silent with no session fails at once with code -1, a null login URL and an empty
                // backup URL.
                this.callback.onValidateFailed(-1, null, "");
            } else {
                showProgress = true;
                requestValidation();
            }
        }
    }

    private void requestValidation() {
        AsyncHttpClient ahc = new AsyncHttpClientImpl();
        AccountData data = SdkContext.getInstance().getAccount();
        final RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDeviceInfo());
        params.put("state", data.getState());
        params.put("usernames", AccountManager.getInstance().getUsernames());
        SuidStore suidStore = new SuidStore();
        // The suid is sent only when the store returns something other than "-1".
        if(!"-1".equals(suidStore.getSuid())){
            params.put("suid", suidStore.getSuid());
        }
        // 用于告知服务器请求的是悬浮窗。
        params.put("top_bar", 1);
        Logger.debug("validateOnServer: {" + silent + ", " + ApiUrls.validateUrl + "}");

        // 1000 * 30 is 30000 ms, so a server that does not answer within 30 seconds ends in
        // onFailure.
        ahc.setTimeout(1000 * 30);
        ahc.post(ApiUrls.validateUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Each failure path records the request parameters and status in the event log
                // before handing the status to onValidateError.
                JSONObject json = new JSONObject();
                try {
                    json.put("params", params.toString());
                    RequestParams param = new RequestParams();
                    param.put("statusCode", statusCode);
                    if (errorResponse != null)
                        param.put("errorResponse", errorResponse.toString());
                    if (throwable != null)
                        param.put("throwable", throwable.toString());
                    json.put("response", param.toString());
                    EventLogger.report("login.web.request_url", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.debug("validateOnServer, onFailure: [ statusCode="
                        + statusCode + ", response=" + errorResponse + "]");

                onValidateError(statusCode);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Dismissal is skipped when the activity is no longer active.
                if (ActivityUtils.isActive(activity)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // A dialog is shown only when login asked for progress, none is already showing
                // and the activity is active, so repeated requests reuse a visible dialog.
                if (showProgress
                        && (progressDialog == null || !progressDialog
                        .isShowing())
                        && ActivityUtils.isActive(activity)) {
                    progressDialog = FtnnProgressDialog.show(activity,
                            ResUtil.getString("m4399_ope_fetching_login_url"));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("validateOnServer, onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");

                // A success without a JSON object is logged and treated as error code -2.
                if (response != null) {
                    handleResponse(response);
                } else {

                    JSONObject json = new JSONObject();
                    try {
                        json.put("params", params.toString());
                        RequestParams param = new RequestParams();
                        param.put("statusCode", statusCode);
                        json.put("response", param.toString());
                        EventLogger.report("login.web.request_url", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    onValidateError(-2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                JSONObject json = new JSONObject();
                try {
                    json.put("params", params.toString());
                    RequestParams param = new RequestParams();
                    param.put("statusCode", statusCode);
                    if (throwable != null)
                        param.put("throwable", throwable.toString());
                    json.put("response", param.toString());
                    EventLogger.report("login.web.request_url", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.debug("validateOnServer, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString
                        + "]");
                onValidateError(statusCode);
            }

        });
    }

    /*
     * 根据返回的内容处理用户信息：200 为校验成功，607、608 为需要重新登录。
     */
    private void handleResponse(final JSONObject response) {
        // The code arrives as a string, with 0 passed as the fallback; for example, "abc" becomes
        // 0 and ends in onValidateError(0).
        int code = SpanFormatter.parseInt(response.optString("code"), 0);
        JSONObject result = response.optJSONObject("result");
        if (code == 200 && result != null) {
            // 解析返回的json数据
            onUserLoaded(SdkContext.getInstance().getAccount().fromJson(result));
        } else if (code == 607 || code == 608) {
            // Codes 607 and 608 without a result report empty login URLs. The phone login URLs are
            // stored after the failure callback has already run.
            if (result == null) {
                result = new JSONObject();
            }
            reportFailure(code, result.optString("login_url"),
                    result.optString("login_url_backup"));
            SdkContext.getInstance().setPhoneLoginUrl(result.optString("login_url_phone"));
            SdkContext.getInstance().setPhoneBackupLoginUrl(result.optString("login_url_backup_phone"));
        } else {
            // Any other code, or 200 without a result, fails the validation.
            onValidateError(code);
        }
    }

    private void onUserLoaded(AccountData user) {
        ValidateState.setValidated(true);
        // The callback gets a clone, so later changes to the shared account do not reach it. The
        // greeting and dialogs follow the callback.
        callback.onValidateSuccess(user.clone());

        // 仅在非查看校验时弹出窗口。
        if (!fromCache) {
            LoginController.showGreeting(user.getGreeting());

            if (!user.isAccountActivated()) {
                AccountDialogs.showActivateDialog(activity);
            } else if (user.getAccountVipState() == 2) {
                AccountDialogs.showVipDialog(activity);
            }
        }
    }

    private void reportFailure(int code, String loginUrl, String backUrl) {
        Logger.warn("Validate user info failed...");
        // The validated flag is cleared and the state reset before the callback, so a listener
        // that starts a new login sees no leftover validation.
        ValidateState.setValidated(false);
        ValidateState.reset();
        callback.onValidateFailed(code, loginUrl, backUrl);
    }

    /**
     * 登录校验失败。
     */
    private void onValidateError(int what) {
        // 静默校验失败后使用本地账号。
        if (silent) {
            // A silent check that fails keeps the user signed in from local data when state and
            // name are both present. When either one is empty, no callback is made at all.
            AccountData data = SdkContext.getInstance().getAccount();
            if (!SpanFormatter.isEmpty(data.getState())
                    && !SpanFormatter.isEmpty(data.getName())) {
                onUserLoaded(data);
            }
        } else {
            // A non-silent failure passes null URLs, so LoginValidateCallback reports code 25. For
            // example, a 500 reply ends as onValidateFailed(500, null, null).
            ValidateState.setValidated(false);
            callback.onValidateFailed(what, null, null);
        }
    }
}
