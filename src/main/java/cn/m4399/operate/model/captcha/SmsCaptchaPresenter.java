/*
 * Fetches a captcha image for this device and sends the typed answer back to the server for
 * checking, reporting each outcome through one Callback. Both requests go through one shared
 * client and read the callback field when the answer arrives, not when the request is sent.
 * release() clears that field and cancels the client's requests, so it belongs where the screen
 * that owns the presenter goes away.
 */
package cn.m4399.operate.model.captcha;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.ResUtil;
import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The image captcha asked before an SMS code: loads the image the server draws for this device and
 * has the server check the code typed for it.
 */
public class SmsCaptchaPresenter {

    /**
     * A load failure, a wrong answer and a failed verify request arrive through separate methods,
     * so the screen can tell a bad code from a network problem.
     */
    public interface Callback {
        void onCaptchaLoaded(Bitmap bitmap);

        void onCaptchaLoadFailed(String message);

        void onVerifySuccess();

        void onVerifyFailed(String message);

        void onRequestFailed(String message);
    }

    /**
     * One client for every request lets release() cancel all of them at once.
     */
    private final AsyncHttpClient client = new AsyncHttpClientImpl();
    /**
     * Not final because release() sets it to null; each response handler checks it before use.
     */
    private Callback callback;

    public SmsCaptchaPresenter(Callback callback) {
        this.callback = callback;
    }

    public void loadCaptcha() {
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        client.get(ApiUrls.CAPTCHA_IMAGE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // Both a null body and bytes that BitmapFactory cannot decode give a null bitmap.
                Bitmap bitmap = body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
                if (callback == null) {
                    return;
                }
                // An undecodable image is reported with the same message as an HTTP failure.
                if (bitmap == null) {
                    callback.onCaptchaLoadFailed(ResUtil.getString("m4399_ope_verify_loading_fail_text"));
                } else {
                    callback.onCaptchaLoaded(bitmap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                if (callback != null) {
                    callback.onCaptchaLoadFailed(ResUtil.getString("m4399_ope_verify_loading_fail_text"));
                }
            }
        });
    }

    /** Code 200 passes; another code is a wrong captcha, with the server's message. */
    public void verify(String code, String phone) {
        RequestParams params = new RequestParams();
        // The device id must match the one sent by loadCaptcha, since the server drew the image
        // for that device.
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("captcha", code);
        params.put("phone", phone);
        client.post(ApiUrls.CAPTCHA_VERIFY, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback == null) {
                    return;
                }
                if (response.optInt("code") == 200) {
                    callback.onVerifySuccess();
                } else {
                    // optString gives "" when the server sends no message.
                    callback.onVerifyFailed(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                // Both failure overloads end in failed(), whichever form the error body takes.
                failed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                failed();
            }
        });
    }

    private void failed() {
        if (callback != null) {
            callback.onRequestFailed(ResUtil.getString("m4399_ope_verify_request_failed"));
        }
    }

    /** Drops the pending requests; their answers reach no one. */
    public void release() {
        // The callback is cleared before cancelling, so an answer delivered during cancellation
        // finds no callback and is dropped.
        callback = null;
        client.cancelAllRequests(true);
    }
}
