/*
 * Lets ApiRequest judge a reply's success and fill a response from JSON.
 */
package cn.m4399.operate.api.request;

import org.json.JSONObject;

public interface ApiResponse {
    void parseResponse(JSONObject result);

    boolean isSuccess(int statusCode, JSONObject data);
}
