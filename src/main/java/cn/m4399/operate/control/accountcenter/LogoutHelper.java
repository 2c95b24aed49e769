/*
 * Logs the current account out. logout tells the account listener before logout unless switching,
 * and lets logoutLocal clear validation, pending orders and the local session. It then posts the
 * device and state to the logout URL. The game-wide listener's onUserAccountLogout(success) is
 * called either by logoutLocal when there is no session or by the response handler whatever the
 * server replies, and is skipped while switching accounts.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.SpanFormatter;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登出流程。
 */
public class LogoutHelper {

    /**
     * 登出，清除数据。
     */
    public static void logout(final boolean success, final boolean switching) {
        final SdkContext sdk = SdkContext.getInstance();
        // Read before logoutLocal runs, so the request carries the state held when logout was
        // called.
        final String state = sdk.getAccount().getState();

        if (!switching) {
            SdkContext.getInstance().getAccountListener().onBeforeLogout();
        }
        // Returns at once when there is no session state, because logoutLocal has already handled
        // the logout notice.
        if (logoutLocal(success, switching)) return;

        AsyncHttpClient asyncHttpClient = new AsyncHttpClientImpl();
        RequestParams p = new RequestParams();
        p.put("device", sdk.getDevice());
        p.put("state", state);
        Logger.debug("logout");
        // The request goes out only after local data is cleared, so the local logout does not wait
        // on the network.
        asyncHttpClient.post(ApiUrls.logoutUrl, p,
                new JsonHttpResponseHandler() {
                    // success is the caller's flag, not the server's answer, so a failed request
                    // still reports it unchanged.
                    private void notifyListener() {
                        if (!switching) {
                            // 通知用户已退出当前帐号
                            OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(success);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.debug("onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");

                        notifyListener();
                    }

                    // Both failure overloads notify just as onSuccess does, so the listener hears
                    // back on any HTTP outcome.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.debug("onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");

                        notifyListener();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        Logger.debug("onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");

                        notifyListener();
                    }
                });
    }

    /**
     * Returns true when there is no session to end, in which case it has already notified the
     * listener (unless switching is set, as on the server path). Otherwise it clears the validation state
     * and orders, runs the local logout, and returns false so the caller sends the server request.
     */
    private static boolean logoutLocal(boolean success, boolean switching) {
        // 未登录时直接通知退出。
        SdkContext sdk = SdkContext.getInstance();
        AccountData accountData = sdk.getAccount();
        // An empty state means there is no session; then nothing is cleared and no request is
        // sent.
        if (SpanFormatter.isEmpty(accountData
                .getState())) {
            Logger.debug("logout, not logging: " + sdk.getAccount());
            if (!switching) {
                // 通知用户已退出当前帐号
                OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(success);
            }
            return true;
        }

        // The validation state is reset and the validated flag cleared before the account
        // listener's onLogout, so anything that call triggers already sees an unvalidated session.
        ValidateState.reset();
        // 重置账号校验标志。
        ValidateState.setValidated(false);
        // Pending orders are dropped together with the session.
        SdkContext.getInstance().getOrderStore().clear();
        // 退出本地登录。
        SdkContext.getInstance().getAccountListener().onLogout();
        return false;
    }
}
