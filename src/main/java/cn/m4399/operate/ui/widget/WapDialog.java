/*
 * Full-screen dialog that loads one address in a WebView with JavaScript on, a progress bar, and a
 * nav bar whose left button acts like back. Page scripts can call operateSDK.getUser to get the
 * account's uid, access token and client id as JSON, but only while the page last started matches
 * the opening address in scheme, host and port. Downloads go to DownloadHelper, and a page with
 * the known error title is left. On detach the WebView is destroyed, after its data is wiped if a
 * dismiss listener was set.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.DownloadHelper;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.ResUtil;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Dialog style to load url in webview.
 */
public class WapDialog extends Dialog {
    /**
     * The address given at construction; getUser uses it as the origin reference.
     */
    private String url;
    private WebView webView;
    private SmoothProgressBar progressBar;
    private String leftText;
    /**
     * Written in onPageStarted and read by getUser, which the WebView calls on its own background
     * thread, hence volatile.
     */
    private volatile String currentPageUrl;
    /**
     * Becomes true once any dismiss listener is assigned, even a null one, and decides whether web
     * data is wiped on detach.
     */
    private boolean clearOnDismiss;

    public WapDialog(@NonNull Context context, String url) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.url = url;
    }

    /**
     * leftText replaces the default back label in the nav bar; null or empty keeps the default.
     */
    public WapDialog(@NonNull Context context, String url, String leftText) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.url = url;
        this.leftText = leftText;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history first and closes the dialog only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    /**
     * Exposed to page scripts as operateSDK; only methods annotated with JavascriptInterface are
     * callable from JavaScript.
     */
    public class UserBridge {
        // 供网页前端获取用户信息
        @JavascriptInterface
        public String getUser() {
            String userJson = "";
            // Returns an empty string instead of JSON when either address is unknown or the
            // current page's origin differs from the opening address.
            if (!isSameOrigin(url, currentPageUrl)) {
                return userJson;
            }
            AccountData account = SdkContext.getInstance().getAccount();
            try {
                // Builds an object with uid, accessToken and clientId keys; if building throws,
                // the empty string is returned.
                userJson = new JSONStringer()
                        .object()
                        .key("uid").value(account.getUid())
                        .key("accessToken").value(account.getAccessToken())
                        .key("clientId").value(SdkContext.getInstance().getGameConfig().getClientId())
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return userJson;
        }
    }

    /**
     * Origins match only when host and scheme agree ignoring case and the parsed ports are equal.
     * A missing port parses as -1, so an address with no port and the same address with an
     * explicit :443 do not match.
     */
    private static boolean isSameOrigin(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        Uri a = Uri.parse(expected);
        Uri b = Uri.parse(actual);
        return a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getPort() == b.getPort();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below can find anything.
        setContentView(ResUtil.getLayoutId("m4399_ope_fragment_webview"));
        progressBar = findViewById(ResUtil.getId("smooth_progressbar"));
        webView = findViewById(ResUtil.getId("webview_browser"));

        final CommonNavView nav = findViewById(ResUtil.getId("webview_nav"));
        nav.initStyle();
        nav.setLeftText(TextUtils.isEmpty(leftText) ? ResUtil.getString("m4399_ope_back") : leftText);
        nav.setINavListener(new CommonNavView.INavListener() {
            @Override
            public void onLeftClick() {
                WapDialog.this.onBackPressed();
            }

            @Override
            public void onRightClick() {
            }
        });
        // The layout's own back button is hidden, so navigation goes through the nav bar.
        findViewById(ResUtil.getId("webview_back_btn")).setVisibility(View.GONE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The bridge is added before the loadUrl at the end, so it is available from the first
        // page.
        webView.addJavascriptInterface(new UserBridge(), "operateSDK");
        // UserAgent 结尾添加自定义标记
        String customTag = " 4399android 4399OperateSDK";
        // Appends the tags to the WebView's default agent instead of replacing it, so pages can
        // recognise the SDK by them.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + customTag);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // Pages are always fetched from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // 开启硬件加速
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Android 5.0 及以上允许加载混合内容
        if (Build.VERSION.SDK_INT > 20) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Only the download address is used; the user agent, MIME type and length are
                // ignored.
                DownloadHelper.download(SdkContext.getInstance().getAppContext(), url);
            }
        });

        // 实现对话框内的网页控制
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 the bar is hidden.
                if (newProgress > 99) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            public void onReceivedTitle(WebView view, final String title) {
                String errorTitle = SdkContext.getInstance().getAppContext().getResources()
                        .getString(ResUtil.getStringId("m4399_ope_web_error_title"));
                // Error pages are recognised only by a title equal to this resource string. On a
                // match a toast is shown, and the dialog steps back in history or closes.
                if (errorTitle.equals(title)) {
                    String message = ResUtil.getString("m4399_ope_error_known");
                    ToastUtil.show(SdkContext.getInstance().getAppContext(), message);

                    if (webView.canGoBack()) {
                        webView.stopLoading();
                        webView.goBack();
                    } else {
                        dismiss();
                    }
                }
            }
        });

        // 恢复默认行为，阻止启动第三方应用
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Records every page start, so getUser checks the page now loading against the
                // opening address.
                currentPageUrl = pageUrl;
                super.onPageStarted(view, pageUrl, favicon);
            }
        });
        // A null address leaves the WebView blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detached on dismiss: the web data goes before the view is destroyed.
        if (clearOnDismiss) {
            clearWebData();
        }
        // Stopping first halts any load in progress before destroy releases the WebView.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        // A caller that sets any listener also turns on the wipe at detach.
        clearOnDismiss = true;
    }

    private void clearWebData() {
        if (webView != null) {
            // Passing true to clearCache also removes the cached files on disk.
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
        }

        // CookieManager is shared by the whole app, so this removes cookies for every WebView in
        // the process, not just this one.
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        instance.removeSessionCookie();
        instance.removeAllCookie();
    }
}
