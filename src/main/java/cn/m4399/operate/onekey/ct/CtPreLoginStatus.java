/*
 * Parses a pre-login answer and decides whether it can still be used: valid means code 0 and an
 * expiry still in the future. The default code is NOT_PRE_LOGGED_IN, so a fresh object or
 * unparsable input is never valid.
 */
package cn.m4399.operate.onekey.ct;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.account.login.ErrorCodes;
import cn.m4399.recharge.utils.common.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

class CtPreLoginStatus {
    private String message;
    private String accessCode;
    long code = ErrorCodes.NOT_PRE_LOGGED_IN;
    String operatorType;
    private long expiredTime;

    static CtPreLoginStatus parse(String result) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        try {
            JSONObject json = new JSONObject(result);
            status.code = json.optLong("result", ErrorCodes.NOT_PRE_LOGGED_IN);
            status.message = json.optString("msg", "");
            // For CARRIER_NOT_SUPPORTED, the SDK's message is replaced by a local string.
            if (status.code == ErrorCodes.CARRIER_NOT_SUPPORTED) {
                status.message = ResUtil.getString("m4399_login_error_over_limit");
            }
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                // Compared with System.currentTimeMillis in isValid, so it is read as epoch
                // milliseconds; a missing value gives 0, and the status is then never valid.
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Prefers the parsed message, then a local text for the not-pre-logged-in code, then a fixed
     * English fallback.
     */
    String getMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        if (code == ErrorCodes.NOT_PRE_LOGGED_IN) {
            return ResUtil.getString("ct_account_error_not_pre_login");
        }
        return "Unknown error";
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }

    boolean isValid() {
        // For example, code 0 with expiredTime one minute ahead is valid; after that minute
        // passes, the same object is invalid.
        return code == 0L && System.currentTimeMillis() < expiredTime;
    }
}
