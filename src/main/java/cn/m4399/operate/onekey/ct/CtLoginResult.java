/*
 * Parses the JSON string the CtAuth auth page returns into a code, a message, a request id and,
 * when a "data" object is present, the access code, auth code, expiry and operator type. Only code
 * 0 counts as success; a missing "result" and unparsable input both give 80101.
 */
package cn.m4399.operate.onekey.ct;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {
    private long code;
    private String message;
    /**
     * Package-visible because CtLoginProvider reads both tokens to build the exchange parameters;
     * they stay null when "data" is absent.
     */
    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    /**
     * For example, {"result":0,"data":{"accessCode":"a","authCode":"b"}} gives a successful result
     * holding a and b.
     */
    static CtLoginResult parse(String data) {
        CtLoginResult ctLoginResult = new CtLoginResult();
        try {
            JSONObject json = new JSONObject(data);
            ctLoginResult.code = json.optLong("result", 80101L);
            ctLoginResult.message = json.optString("msg", "");
            ctLoginResult.reqId = json.optString("reqId");
            JSONObject jsonData = json.optJSONObject("data");
            if (jsonData != null) {
                ctLoginResult.accessToken = jsonData.optString("accessCode", "");
                ctLoginResult.authCode = jsonData.optString("authCode", "");
                ctLoginResult.expiredTime = jsonData.optString("expiredTime", "");
                ctLoginResult.operatorType = jsonData.optString("operatorType", "");
            }
        } catch (JSONException e) {
            // Unparsable input is returned with the same code 80101, so it never counts as success.
            e.printStackTrace();
            ctLoginResult.code = 80101L;
        }
        return ctLoginResult;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return this.code == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }

    long getCode() {
        return code;
    }
}
