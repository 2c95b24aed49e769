package cn.m4399.operate.control.onekey.wo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Unicom SDK's login-token answer, in the shape of the Telecom one: "result" (0 is success)
 * and "data" with the access token. An answer without a code, or not JSON, keeps code 80101.
 */
class WoLoginResult {
    long code = 80101L;
    String accessToken = "";

    static WoLoginResult parse(String data) {
        WoLoginResult result = new WoLoginResult();
        try {
            JSONObject json = new JSONObject(data);
            // A JSON answer without "result" also keeps 80101. Any result that is present replaces
            // it.
            result.code = json.optLong("result", 80101L);
            JSONObject detail = json.optJSONObject("data");
            if (detail != null) {
                // A missing data object or accessToken leaves the token empty, never null.
                result.accessToken = detail.optString("accessToken", "");
            }
        } catch (JSONException e) {
            // The defaults stand, so callers see code 80101 and an empty token.
            e.printStackTrace();
        }
        return result;
    }
}
