/*
 * Sends one GET or POST request through a shared asynchronous HTTP client and hands a Result to a
 * Callback. The constructor used decides the method, and the response object is created
 * reflectively from its class. send registers a handler whose success path decodes the body as
 * UTF-8 JSON and asks the response object whether the reply succeeded; if it did, the response
 * object is filled from the "result" object. Transport failures and unreadable bodies both become
 * unsuccessful Results with a code and a message. Delivery to the callback is serialized on a
 * per-request lock.
 */
package cn.m4399.operate.api.request;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http request with callbacks.
 */
public class ApiRequest<T extends ApiResponse> {
    /**
     * Per-request monitor around callback delivery, so the failure and success paths of one
     * request never run the callback at the same time.
     */
    private final Object lock = new Object();
    /**
     * Created on the first send and then shared by every ApiRequest in the process.
     */
    private static AsyncHttpClient httpClient;
    private Callback<T> callback;
    /**
     * One instance per request, created in the constructor; each successful parse fills this same
     * instance and returns it inside the Result.
     */
    private final T response;
    private int method;
    private String url;
    private Map<String, String> params;

    private ApiRequest(int method, String url, Map<String, String> params,
                       Class<T> responseClass, Callback<T> callback) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.callback = callback;
        response = createInstance(responseClass);
    }

    public ApiRequest(String url, Map<String, String> params, Class<T> responseClass,
                      Callback<T> callback) {
        // POST form: send posts params as form fields.
        this(Method.POST, url, params, responseClass, callback);
    }

    public ApiRequest(String url, Class<T> responseClass, Callback<T> callback) {
        // GET form: params stay null and send requests the url as given, since GET ignores params.
        this(Method.GET, url, null, responseClass, callback);
    }

    /**
     * A missing "code" gives -1 and a missing "message" gives an empty string, and the JSON code
     * is kept in the Result on both success and failure. On success, parseResponse receives the
     * "result" object, which optJSONObject returns as null when it is absent.
     */
    private Result<T> parseHttpResponse(int statusCode, Header[] headers, byte[] response) {
        Result<T> result;
        try {
            String s = new String(response, "utf-8");
            Logger.wtfIfEnabled("%s, %s, %s", url, params, s);

            JSONObject data = new JSONObject(s);
            int code = data.optInt("code", -1);
            String message = data.optString("message", "");

            if (this.response.isSuccess(statusCode, data)) {
                this.response.parseResponse(data.optJSONObject("result"));
                return new Result<T>(code, true, message, this.response);
            } else {
                result = new Result<T>(code, false, message);
            }
        } catch (UnsupportedEncodingException e) {
            // Decoding errors and JSON errors map to the same code and the same localized
            // parse-error text.
            result = new Result<T>(
                    ApiRequest.Errors.ERROR_INVALID_DATA,
                    false,
                    ResUtil.loadString("m4399_login_volley_parse_error")
            );
        } catch (JSONException e) {
            result = new Result<T>(
                    ApiRequest.Errors.ERROR_INVALID_DATA,
                    false,
                    ResUtil.loadString("m4399_login_volley_parse_error")
            );
        }
        return result;
    }

    /**
     * Needs a no-argument constructor reachable from here; on either reflection error the stack
     * trace is printed and null is returned.
     */
    private T createInstance(Class<T> responseClass) {
        T response = null;
        try {
            response = responseClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void send() {
        if (null == httpClient) {
            httpClient = new AsyncHttpClient();
        }
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                synchronized (lock) {
                    if (null != callback) {
                        // Failures carry the HTTP status code as the Result code, together with
                        // the throwable's message; with no callback the outcome is dropped.
                        callback.onResult(new Result<T>(statusCode, false, throwable.getMessage()));
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                synchronized (lock) {
                    if (null != callback) {
                        callback.onResult(parseHttpResponse(statusCode, headers, bytes));
                    }
                }
            }
        };
        switch (method) {
            case Method.GET:
                httpClient.get(url, handler);
                break;
            case Method.POST:
                httpClient.post(url, new RequestParams(params), handler);
                break;
            default:
                // The two public constructors only set GET or POST, so this branch sends nothing
                // and the callback is never called.
                Logger.wtfIfEnabled("Not support method: %d", method);
                break;
        }
    }

    public static class Method {
        private static final int GET = 0;
        private static final int POST = 1;
    }

    private static class Errors {
        private static final long ERROR_INVALID_DATA = 185;
    }
}
