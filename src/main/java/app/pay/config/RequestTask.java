/*
 * Wraps one Request in a single asynchronous POST and turns the JSON envelope into exactly one
 * onResponse call. start may show a progress dialog, then send issues the call. The same dialog is
 * passed through send and any retry, so whichever path ends the request dismisses it. With
 * FLAG_RETRY set, a transport failure sends the request once more with that bit cleared, so there
 * is at most one retry.
 */
package app.pay.config;

import android.content.Context;

import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * POSTs one pay request and answers its callback once: success when the server's code is 200,
 * with the request's reading of "result"; otherwise the server's code and message (4002: the
 * order was refused), or the HTTP status and a network message when no answer came.
 */
public class RequestTask<T> {
    /** Shows a loading dialog while the request runs. */
    public static final int FLAG_LOADING = 1;
    /** Sends the request once more when no answer came. */
    public static final int FLAG_RETRY = 2;

    public interface RequestResponseCallback<T> {
        void onResponse(boolean success, int code, String message, T data);
    }

    /** What one request sends and how it reads the server's "result". */
    public interface Request<T> {
        String getUrl();

        RequestParams getParams();

        T parse(JSONObject result);
    }

    private final Context context;
    private final Request<T> request;
    private final RequestResponseCallback<T> callback;

    public RequestTask(Context context, Request<T> request, RequestResponseCallback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public void start(String message) {
        start(FLAG_LOADING, message);
    }

    /**
     * Same as start(String): both use FLAG_LOADING, so a dialog is always shown and no retry is
     * made.
     */
    public void execute(String message) {
        start(FLAG_LOADING, message);
    }

    public void start(int flags, String message) {
        FtnnProgressDialog dialog = null;
        if ((flags & FLAG_LOADING) != 0) {
            dialog = new FtnnProgressDialog(context, message);
            dialog.show();
        }
        send(flags, dialog);
    }

    private void send(final int flags, final FtnnProgressDialog dialog) {
        Logger.debug("request: " + request.getUrl() + ", " + request.getParams());
        new AsyncHttpClientImpl().post(request.getUrl(), request.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismiss(dialog);
                // A missing code reads as -1, which takes the failure branch and reports that
                // code.
                int code = response.optInt("code", -1);
                String message = response.optString("message", "");
                JSONObject result = response.optJSONObject("result");
                if (code == 200) {
                    // parse receives result even when it is null, which happens when the answer
                    // has no "result" object.
                    callback.onResponse(true, code, message, request.parse(result));
                } else {
                    callback.onResponse(false, code, message, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                failed(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                failed(statusCode, throwable);
            }

            private void failed(int statusCode, Throwable throwable) {
                Logger.debug("request failed: " + statusCode + ", " + throwable);
                if ((flags & FLAG_RETRY) != 0) {
                    // Example: flags 3 (loading and retry) becomes 3 & ~2 = 1. A second failure
                    // then falls through to the callback while the same dialog stays up.
                    send(flags & ~FLAG_RETRY, dialog);
                    return;
                }
                dismiss(dialog);
                // On a transport failure, code carries the HTTP status rather than a server code,
                // and the message is the localized network-error string.
                callback.onResponse(false, statusCode, ResUtil.getString("m4399_rec_network_error"), null);
            }
        });
    }

    /**
     * dialog is null when FLAG_LOADING was not set. The isShowing check skips a dialog that is
     * already closed.
     */
    private static void dismiss(FtnnProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
