/*
 * Runs a web login in a WebView and checks each navigation against the redirect_uri of the active
 * login URL. A load error switches to the backup URL once, and from then on the backup's
 * redirect_uri is the one matched. A matching redirect stores its state in the current account,
 * validates it, and reports success (16) or failure (25). Pressing back with no page history, or
 * the activity being destroyed, reports a cancel (19). finishLogin's done flag makes sure the
 * controller hears only the first result.
 */
package cn.m4399.operate.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginController;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web login: shows the server's login page (extras "login_url" and "backup_url"; the backup
 * when the main one fails). The page ends by loading the login URL's redirect_uri with the new
 * session's "state"; that session is validated and the login ends in
 * {@link LoginController#handleLoginResult}.
 */
public class LoginActivity extends Activity {
    private WebView webView;
    private String loginUrl;
    private String backupUrl;
    /**
     * Set once and never reset, so the backup is tried at most one time.
     */
    private boolean usingBackup;
    private boolean done;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginUrl = getIntent().getStringExtra("login_url");
        backupUrl = getIntent().getStringExtra("backup_url");

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPageRedirect(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Skips the switch when the backup itself failed, so the same page is not reloaded
                // again and again.
                if (!usingBackup && !TextUtils.isEmpty(backupUrl) && !backupUrl.equals(failingUrl)) {
                    usingBackup = true;
                    view.loadUrl(backupUrl);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(loginUrl);
    }

    /**
     * True when the URL is the login's redirect, which then carries the session to validate.
     */
    boolean onPageRedirect(String url) {
        String current = usingBackup ? backupUrl : loginUrl;
        String redirect = current == null ? null : Uri.parse(current).getQueryParameter("redirect_uri");
        if (TextUtils.isEmpty(redirect) || url == null || !url.startsWith(redirect)) {
            // Returning false lets the WebView load ordinary pages itself.
            return false;
        }
        String state = Uri.parse(url).getQueryParameter("state");
        Logger.debug("web login redirect, state: " + state);
        // A redirect without a state fails the login with code 25.
        if (TextUtils.isEmpty(state)) {
            finishLogin(false, 25);
            return true;
        }
        try {
            // The state goes into the shared account before validation starts.
            SdkContext.getInstance().getAccount().update(new JSONObject().put("state", state));
        } catch (JSONException e) {
            finishLogin(false, 25);
            return true;
        }
        new UserValidator().validate(this, false, new UserValidator.ValidateCallback() {
            @Override
            public void onValidateSuccess(User user) {
                finishLogin(true, 16);
            }

            @Override
            public void onValidateFailed(int what, String loginUrl, String backupUrl) {
                finishLogin(false, 25);
            }
        });
        // Returning true stops the WebView from loading the redirect page.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // 19: the login was cancelled.
            finishLogin(false, 19);
        }
    }

    private void finishLogin(boolean success, int code) {
        // finish leads to onDestroy, which calls this method again. Without the flag, a cancel
        // would be reported after the real result.
        if (done) {
            return;
        }
        done = true;
        finish();
        Activity game = SdkContext.getInstance().getCurrentActivity();
        // The result is handed to the game's activity when one is known, because this activity is
        // already finishing.
        Context host = game != null && game != this ? game : this;
        LoginController.handleLoginResult(success, code,
                success ? SdkContext.getInstance().getAccount() : null, host);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        // Closing the page any other way also ends the login, as cancelled.
        finishLogin(false, 19);
        super.onDestroy();
    }
}
