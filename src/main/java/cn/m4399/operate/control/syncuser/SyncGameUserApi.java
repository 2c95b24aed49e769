/*
 * Posts a sync request for a target uid and routes the outcome. On a reply with code 200 and a
 * result object, it closes the given dialog and either hands the result to a listener or feeds it
 * into the login flow; any other reply or failure shows a toast. SyncGameUserDialog calls this
 * from a click handler and passes itself, so a successful reply can dismiss it.
 */
package cn.m4399.operate.control.syncuser;

import android.app.Activity;

import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.control.accountcenter.LoginController;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

public class SyncGameUserApi {

    /**
     * Resolved once, when the class is initialized.
     */
    private static final String syncUrl = ApiUrls.BASE_URL + "openapiv2/oauth-syncGameUser.html";

    /**
     * The state is sent as given, and targetUid is used only to build the device string.
     * userDialog may be null, and is then skipped. A null syncResultListener switches success
     * handling to LoginController.
     */
    static void syncGameUser(final Activity activity, final String targetUid, String state, final SyncGameUserDialog userDialog, final SyncResultListener syncResultListener) {

        AsyncHttpClient client = new AsyncHttpClientImpl();
        RequestParams requestParams = new RequestParams();
        requestParams.add("state", state);
        // The device value is derived by SdkContext from the target uid, not from the current
        // account.
        requestParams.add("device", SdkContext.getInstance().getDeviceWithUid(targetUid));

        client.post(syncUrl, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // This variant fires when the error body parses as JSON; it shows the same generic
                // fetch-failure toast as the string-body variant.
                super.onFailure(statusCode, headers, e, errorResponse);
                ToastUtil.show(SdkContext.getInstance().getAppContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.info("SyncUserModel SUCCESS RESULT: " + response);
                final int code = response.optInt("code");
                final JSONObject result = response.optJSONObject("result");
                // Both conditions must hold: a reply of {"code":200} without "result" goes to the
                // else branch and shows "message", or an empty toast if that key is absent.
                if (code == 200 && result != null) {
                    if (userDialog != null && userDialog.isShowing()) {
                        userDialog.dismiss();
                    }
                    if (syncResultListener == null) {
                        // The current account is reused when one exists; otherwise a fresh
                        // AccountData is created. The result is parsed into it before the login
                        // result is reported.
                        final AccountData data = SdkContext.getInstance().getAccount() == null ?
                                new AccountData() : SdkContext.getInstance().getAccount();

                        LoginController.handleLoginResult(true, 16, data.parse(result), activity);
                    } else {
                        syncResultListener.onSynced(result);
                    }
                } else {
                    ToastUtil.show(SdkContext.getInstance().getAppContext(), response.optString("message", ""));
                }
            }

            // This variant fires for non-JSON failure bodies; unlike the JSON variant, it does not
            // call super.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtil.show(SdkContext.getInstance().getAppContext(), ResUtil.getString("m4399_rec_result_faile_fetch_online_date"));
            }
        });
    }

    /**
     * Receives the "result" object of a successful sync reply, in place of the default login
     * handling.
     */
    public interface SyncResultListener {
        void onSynced(JSONObject syncData);
    }
}
