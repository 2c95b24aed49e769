/*
 * Sends an event id to the statistics endpoint no more than once per calendar day, as long as
 * earlier sends succeed. A per-day flag is stored through SdkContext under a key built from the
 * current year, month, day and event id. reportEvent checks the flag and sets it before sending.
 * It clears the flag if the reply is missing, lacks code 200 or the request fails, so a later call
 * that day retries. The request parameters are signed by RequestSigner for the statistics URL.
 */
package cn.m4399.operate.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Statistics tool.
 */
public class StatisticsReporter {
    public static void reportEvent(final int eventId) {
        // It has been reported today, do nothing.
        if (isEventReportedToday(eventId)) return;
        // Setting the flag before the asynchronous post stops repeat calls made while the request
        // is in flight from sending again.
        saveEventState(eventId, true);

        // Request statistics
        AsyncHttpClient httpClient = new AsyncHttpClientImpl();
        RequestParams params = buildEventParams(eventId);
        httpClient.post(ApiUrls.STATISTICS, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("requestStatistics, onSuccess: [ statusCode=" + statusCode +
                        ", response=" + response + "]");

                // A reply counts only with a JSON "code" of 200. optInt gives 0 when the field is
                // missing, which also clears the flag.
                if (response == null || response.optInt("code") != 200) {
                    saveEventState(eventId, false);
                } else {
                    saveEventState(eventId, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("requestStatistics, onFailure: event_id=" + eventId);

                saveEventState(eventId, false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("requestStatistics, onFailure: event_id=" + eventId);

                saveEventState(eventId, false);
            }
        });
    }

    private static void saveEventState(int eventId, boolean flag) {
        Calendar ca = Calendar.getInstance();
        // Calendar.MONTH is zero-based. isEventReportedToday builds the same key, so the two must
        // change together. For event 7 the key ends in "-7".
        String todayTag = ca.get(Calendar.YEAR) + "-" + ca.get(Calendar.MONTH)
                + "-" + ca.get(Calendar.DAY_OF_MONTH);
        // year-month-day, event id
        StringBuilder builder = new StringBuilder();
        builder.append(todayTag).append("-").append(eventId);

        // Save the report state
        SdkContext.getInstance().saveValue(builder.toString(), "" + flag);

    }

    private static RequestParams buildEventParams(int eventId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("event_id", "" + eventId);
        params.put("device", SdkContext.getInstance().getDeviceInfo());

        return RequestSigner.buildParams(params, ApiUrls.STATISTICS);
    }

    /**
     * Verify whether the {@code eventId} was reported today
     */
    public static boolean isEventReportedToday(int eventId) {
        Calendar ca = Calendar.getInstance();
        String todayTag = ca.get(Calendar.YEAR) + "-" + ca.get(Calendar.MONTH)
                + "-" + ca.get(Calendar.DAY_OF_MONTH);
        StringBuilder builder = new StringBuilder();
        // year-month-day, event id
        builder.append(todayTag).append("-").append(eventId);

        // A missing key and any stored text other than "true" (ignoring case) both read as false.
        return Boolean.parseBoolean(SdkContext.getInstance().getValue(builder.toString(), "false"));
    }
}
