package cn.m4399.operate.control.onekey.wo;

import cn.m4399.operate.account.login.ErrorCodes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Unicom SDK's pre-login answer, in the shape of the Telecom one: "result" (0 is success),
 * "msg" and "data" with the masked phone number, the access code, the operator and the expiry in
 * epoch milliseconds. An answer that is not JSON (such as "sdk load fail") keeps code 80104 and
 * becomes the message.
 */
class WoPreLoginResult {
    long code = ErrorCodes.NOT_PRE_LOGGED_IN;
    String message;
    String operator;
    String phoneNo;
    String accessCode;
    private long expiredTime;

    static WoPreLoginResult parse(String data) {
        WoPreLoginResult result = new WoPreLoginResult();
        try {
            JSONObject json = new JSONObject(data);
            result.code = json.optLong("result", ErrorCodes.NOT_PRE_LOGGED_IN);
            result.message = json.optString("msg", "");
            JSONObject detail = json.optJSONObject("data");
            if (detail != null) {
                // optString gives "" for absent keys. These fields stay null only when data itself
                // is missing.
                result.phoneNo = detail.optString("mobile");
                result.accessCode = detail.optString("accessCode");
                result.operator = detail.optString("operatorType");
                result.expiredTime = detail.optLong("expiredTime");
            }
        } catch (JSONException e) {
            result.message = data;
        }
        return result;
    }

    boolean isValid() {
        // A missing expiredTime reads as 0, which is always in the past, so such an answer is
        // never valid. A non-zero code or an empty access code also makes it invalid.
        return code == 0L && accessCode != null && !accessCode.isEmpty()
                && System.currentTimeMillis() < expiredTime;
    }
}
