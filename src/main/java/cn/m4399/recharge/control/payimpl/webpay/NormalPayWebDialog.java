/*
 * Full-screen dialog that loads a payment URL in a WebView and reports the outcome to a
 * PayListener. newInstance stores the URL, a card flag and the pay type as arguments. onCreateView
 * inflates the layout, creates a progress dialog, starts the WebView and guards the back key.
 * PayWebClient watches page starts for result URLs and load or SSL errors, and closes the dialog
 * through finishPay. The closed flag is shared by all of these paths and keeps later cancels, back
 * presses and page starts from reporting again. setCallback must be called before the dialog
 * shows, because the listener is used without a null check.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.net.EventLogger;
import cn.m4399.operate.util.PageChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalPayWebDialog extends DialogFragment {
    private View rootView;
    private FtnnProgressDialog progressDialog;
    private PayListener listener;
    /**
     * Set by finishPay and by the confirmed back press; once true, no further cancel or result is
     * reported.
     */
    private boolean closed = false;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports a cancel only while the payment is still open.
        if (!closed) {
            listener.onCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives a translucent full-screen window with no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An expired page returns the default view without building the WebView, progress dialog
        // or back-key handler.
        if (PageChecker.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(ResUtil.layout("m4399_rec_page_pay_web"), container, false);

        // progressDialog stays null when the fragment has no activity, so every later use checks
        // it first.
        if (getActivity() != null) {
            progressDialog = new FtnnProgressDialog(getActivity(),
                    ResUtil.string("m4399_rec_on_opening_web"));
        }
        initWebView();

        getDialog().setOnKeyListener(new Dialog.OnKeyListener() { // 返回键先弹出确认框
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the first release of the back key; held-key repeats and presses
                // after closing pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==
                        KeyEvent.ACTION_UP && event.getRepeatCount() == 0 && !closed) {
                    BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
                    builder.setTitle(ResUtil.string("m4399_rec_pay_web_promot")).setCancelable(false).setMessage(ResUtil.string("m4399_rec_pay_web_message"))
                            .setNegativeButton(ResUtil.string("m4399_rec_pay_web_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // Dismisses only the confirmation dialog, so the
                                            // payment page stays open.
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(ResUtil.string("m4399_rec_pay_web_ok"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface alertDialog,
                                                            int id) {
                                            // Leaves the payment: closes the confirmation, cancels
                                            // this dialog, reports the cancel and marks the
                                            // payment closed.
                                            alertDialog.dismiss();
                                            dialog.cancel();
                                            listener.onCancel();
                                            closed = true;
                                        }
                                    });
                    builder.create().show();
                    // Consuming the key stops the back press from cancelling the dialog directly.
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the progress dialog could stay on screen after the payment view is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The "url" argument is loaded by initWebView, and "id" is read back as the pay type to name
     * logged events.
     */
    public static NormalPayWebDialog newInstance(boolean payByCard, String url, int payType) {
        Bundle extras = new Bundle();
        extras.putBoolean("card_type", payByCard);
        extras.putString("url", url);
        extras.putInt("id", payType);
        NormalPayWebDialog webDialog = new NormalPayWebDialog();
        webDialog.setArguments(extras);
        return webDialog;
    }

    public void setCallback(PayListener listener) {
        this.listener = listener;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebView webView = rootView.findViewById(ResUtil.id("pay_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true); // LocalStorage
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // SDK 21 added setMixedContentMode. HTTPS pages may not load HTTP resources.
        if (Build.VERSION.SDK_INT > 20) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new PayWebClient());
        // Stays hidden until onPageFinished, so the user never sees a half-loaded page.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(getArguments().getString("url"));
    }

    private boolean urlContains(String url, String key) {
        return SpanFormatter.contains(url, key);
    }

    private class PayWebClient extends WebViewClient {

        /**
         * Stops loading, drops the progress dialog and nulls it so later callbacks skip it, then
         * dismisses and marks closed.
         */
        private void finishPay(WebView view) {
            view.stopLoading();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismiss();
            closed = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Show webview after the page has been loaded.
            view.setVisibility(View.VISIBLE);
            if (progressDialog != null) {
                // hide rather than dismiss, so onPageStarted can show the same progress dialog for
                // the next navigation.
                progressDialog.hide();
            }
            view.requestFocus();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("onPageStarted: " + url);
            // After closing, any further navigation is stopped again without reporting.
            if (closed) {
                finishPay(view);
            } else {
                // Checks are ordered: a URL containing "pay_info_display.php" reports 4000 even if
                // it also contains "ac=display".
                if (urlContains(url, "pay_info_display.php")) {
                    // result page
                    listener.onResult(4000, PayResult
                            .messageOf(4000));
                    finishPay(view);
                } else if (urlContains(url, "ac=display")) {
                    // Show Callback Urls in result page
                    listener.onUrl(url);
                    finishPay(view);
                } else {
                    // Every other page shows the spinner, and onPageFinished hides it.
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Logs an event named from the pay type, e.g. id 5 gives "pay.third.5.load_url", with
            // the failing URL and the status code and description as a parameter string.
            JSONObject extras = new JSONObject();
            try {
                extras.put("url", failingUrl);
                RequestParams response = new RequestParams();
                if (description != null) {
                    response.put("errorResponse", description);
                }
                response.put("statusCode", errorCode);
                extras.put("response", response.toString());

                EventLogger.log(String.format("pay.third.%s.load_url",
                        getArguments().getInt("id") + ""), extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every load error, after logging, reports 7001 and closes the dialog.
            listener.onResult(7001, ResUtil.string("m4399_rec_result_error_load_wap"));
            finishPay(view);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            JSONObject extras = new JSONObject();
            try {
                extras.put("url", view.getUrl());
                RequestParams response = new RequestParams();
                if (error != null) {
                    response.put("errorResponse", error.toString());
                }
                // Unlike load errors, no status code is logged; only the SSL error text is
                // included when present.
                extras.put("response", response.toString());

                EventLogger.log(String.format("pay.third.%s.load_url",
                        getArguments().getInt("id") + ""), extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Refuses to continue past the SSL error, then reports the same 7001 as a load error.
            handler.cancel(); // handle the error
            listener.onResult(7001, ResUtil.string("m4399_rec_result_error_load_wap"));
            finishPay(view);
        }
    }
}
