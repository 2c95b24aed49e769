package app.pay.notify;

import app.pay.config.RequestTask;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * A request to the app's pay server whose answer carries the URL to pay at; subclasses read it
 * (parseNotifyUrl) and hear when the payment is done (onNotifyDone).
 */
public abstract class NotifyRequest<T> implements RequestTask.Request<T> {
    private final String url;
    private final RequestParams params;

    public NotifyRequest(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public RequestParams getParams() {
        return params;
    }

    @Override
    public T parse(JSONObject result) {
        // The result may be null, so parseNotifyUrl must accept null.
        return parseNotifyUrl(result);
    }

    public abstract T parseNotifyUrl(JSONObject data);

    /**
     * RequestTask never calls this; whoever sees the payment finish must call it.
     */
    public abstract void onNotifyDone(boolean ok, int payStatus);
}
