/*
 * Shows a privacy agreement page in a WebView, using the string resource id from the intent and
 * falling back to the Unicom agreement. The WebView is hidden while a page loads and shown when it
 * finishes. A progress bar follows loading and hides 400 ms after reaching 100. onDestroy clears
 * the WebView's history, form data and cache, then destroys it and removes cookies.
 */
package cn.m4399.operate.control.onekey.wo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResUtil;

public class WoPrivacyContentActivity extends FragmentActivity {
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        bindClickListener(ResUtil.getId("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return button acts exactly like the back key.
                onBackPressed();
            }
        });

        final WebView webView = findViewById(ResUtil.getId("ct_account_webview"));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Looks up the bar on every progress callback.
                final ProgressBar bar = findViewById(ResUtil.getId("ct_account_progressbar_gradient"));

                if (progress == 100) {
                    bar.setProgress(progress);
                    // At 100 the bar shows full and hides 400 ms later; any lower value shows it
                    // again.
                    bar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(progress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                // The page stays invisible from start to finish, so partial renders are never
                // shown.
                webView.setVisibility(View.INVISIBLE);
            }
        });

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowContentAccess(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setUseWideViewPort(true);

        // The page url comes from a string resource id passed in the intent.
        final Intent intent = getIntent();
        // The Unicom agreement id is used when the intent carries no extra.
        final int privacyUrl = intent.getIntExtra("WoPrivacyContentActivity.KEY_PRIVACY_URL",
                ResUtil.getStringId("m4399_login_privacy_protocol_unicom"));
        // The extra must be a string resource id, since getString resolves it into the URL.
        webView.loadUrl(getString(privacyUrl));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(OperateCenter.getInstance().getConfig().getLoginOrientation());

        setContentView(ResUtil.getLayout("ct_account_privacy_webview_activity"));
        setupWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Looks up the WebView again after super.onDestroy, clears its data, then destroys it.
        WebView webView = findViewById(ResUtil.getId("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.destroy();
        // Let's remove all cookies and session cookie copies including cookies in memory.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        // CookieManager is process-wide, so this removes session and persistent cookies for every
        // WebView in the app, not just this one.
        cookieManager.removeAllCookie();
    }

    private void bindClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }
}
