/*
 * Fetches a page link by posting to a given URL and hands it to a UrlCallback, and also offers
 * helpers for intent lookup and fragment navigation. requestLink shows a loading dialog held in
 * the static loadingDialog field and posts the type, device and user state. When the reply carries
 * a backup URL, it sends a HEAD request to the main URL to decide which address to hand back.
 * showFragment and popFragment work as a pair on the activity's support back stack: each show adds
 * one entry, and popping the last entry finishes the activity instead.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import lib.core.net.http.AsyncHttpClientImpl;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class AccountCenterHelper {

    /**
     * One dialog shared by every requestLink call; showLoading overwrites it and dismissLoading
     * sets it back to null.
     */
    private static FtnnProgressDialog loadingDialog;

    public interface UrlCallback {

        /**
         * Receives the URL to open first and a fallback; the fallback is an empty string when the
         * reply had no backup.
         */
        void onLinkResolved(String url, String backupUrl);
    }

    private static void dismissLoading(Activity activity) {
        // A null or finishing activity skips the dismiss and leaves the field set.
        if (!isActivityValid(activity)) {
            Logger.debug("activity is invalid:" + activity);
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    private static void showLoading(Activity activity) {
        if (!isActivityValid(activity)) {
            Logger.debug("activity is invalid:" + activity);
            return;
        }
        loadingDialog = new FtnnProgressDialog(activity, ResUtil.getString("m4399_ope_loading_page"));
        loadingDialog.show();
    }


    /**
     * Precondition: the SDK user must already be set, since its state is read at once. The
     * callback runs only for a 200 code with a parseable result object; any other code, a missing
     * result or a network failure ends without calling it, the last with a toast.
     */
    public static void requestLink(final Activity activity, final String url, String type, final UrlCallback callback) {
        showLoading(activity);
        AsyncHttpClient http = new AsyncHttpClientImpl();
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().getState());
        params.put("top_bar", 1);
        http.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                Logger.debugf("rquest link success: %s", response);
                // The first loading dialog is closed before parsing, so the HEAD probe below shows
                // a progress dialog of its own.
                dismissLoading(activity);
                try {
                    if (response.optInt("code") == 200) {
                        // getJSONObject throws when result is missing, which lands in the catch
                        // with no callback; optString gives an empty string for an absent url.
                        final String mainUrl = response.getJSONObject("result").optString("url");
                        final String backupUrl = response.getJSONObject("result").optString("url_backup");
                        // Example: result {url: A, url_backup: B} probes A and delivers (A, B) if
                        // A answers or (B, B) if not; result {url: A} alone delivers (A, "")
                        // without a probe.
                        if (!TextUtils.isEmpty(backupUrl)) {

                            final Dialog dialog = FtnnProgressDialog.showProgress(activity, ResUtil.getString("m4399_ope_loading_page"));
                            AsyncHttpClient availableTester = new AsyncHttpClient(true, 80, 443);
                            availableTester.head(mainUrl, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int rspCode, Header[] headers, byte[] rspBody) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (callback != null) {
                                        // The main URL answered, so it stays first and the backup
                                        // remains the fallback.
                                        callback.onLinkResolved(mainUrl, backupUrl);
                                    }
                                }

                                @Override
                                public void onFailure(int rspCode, Header[] headers,
                                                      byte[] rspBody, Throwable error) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (callback != null) {
                                        // Any HEAD failure, an error status included, makes the
                                        // backup both the first choice and the fallback.
                                        callback.onLinkResolved(backupUrl, backupUrl);
                                    }
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onLinkResolved(mainUrl, "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject errorResponse) {
                // Both failure overloads behave alike: they close the loading dialog and toast a
                // generic error, and the callback is not called.
                dismissLoading(activity);
                ToastUtil.show(activity, ResUtil.getString("m4399_ope_error_known"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable e) {
                dismissLoading(activity);
                ToastUtil.show(activity, ResUtil.getString("m4399_ope_error_known"));
            }

        });
    }

    /**
     * 检查主机是否能处理指定的 Intent
     */
    public static boolean canResolveAction(String action) {
        Context hostContext = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent();
        intent.setAction(action);
        // An intent with only an action set matches any activity that declares that action in its
        // filter; a single match is enough to return true.
        List<ResolveInfo> list = hostContext.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 显示 fragment
     */
    public static void showFragment(FragmentActivity activity, Fragment targetFrg) {
        FragmentManager supportFm = activity.getSupportFragmentManager();
        FragmentTransaction supportTr = supportFm.beginTransaction();
        // Replace the current Fragment to screen.
        supportTr.replace(ResUtil.getId("framelayout"), targetFrg);
        // The back stack entry is named after the fragment class, and each call adds one entry,
        // which popFragment counts.
        supportTr.addToBackStack(targetFrg.getClass().getName());
        // commitAllowingStateLoss does not throw when the activity has already saved its state;
        // the change may then be lost on restore.
        supportTr.commitAllowingStateLoss();
    }

    /**
     * Pops current fragment from the container which holds the fragment manager.
     * If only one fragment is left, the activity finishes.
     */
    public static void popFragment(FragmentActivity activity) {
        FragmentManager supportFm = activity.getSupportFragmentManager();
        // Example: with entries [A, B], the first call pops B; the next call sees one entry and
        // finishes the activity rather than leaving an empty container.
        if (supportFm.getBackStackEntryCount() == 1) {
            activity.finish();
        } else {
            supportFm.popBackStack();
        }
    }
}
