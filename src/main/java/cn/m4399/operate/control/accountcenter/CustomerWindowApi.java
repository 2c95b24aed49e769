/*
 * Posts the current account state, the device and the fixed key sdk_customer_window to the label
 * index URL. When the JSON reply holds a result object, it builds a ContactInfo from that object
 * and hands it to the caller's callback. The callback is the only way a result comes out: failures
 * and replies without a result produce no call at all.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.nameauth.OperateUrls;
import cn.m4399.operate.model.ContactInfo;
import cn.m4399.operate.net.SdkContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

public class CustomerWindowApi {
    public interface CustomerWindowCallback {
        void onCustomerWindow(ContactInfo contactInfo);
    }

    public static void fetchCustomerWindow(final CustomerWindowCallback customerWindowCallback) {
        AsyncHttpClient client = new AsyncHttpClientImpl();
        final RequestParams params = new RequestParams();
        params.add("state", SdkContext.getInstance().getAccount().getState());
        params.add("device", SdkContext.getInstance().getDevice());
        params.add("key", "sdk_customer_window");
        // Both failure overrides end quietly, and so does a success reply without a result, so a
        // caller waiting on the callback may never hear back.
        client.post(OperateUrls.labelIndexUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // A null callback is allowed; the request is still sent and its reply is dropped.
                if (response.optJSONObject("result") != null && customerWindowCallback != null) {
                    customerWindowCallback
                            .onCustomerWindow(new ContactInfo(response.optJSONObject("result")));
                }

            }
        });
    }

}
