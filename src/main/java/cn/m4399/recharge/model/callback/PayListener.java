package cn.m4399.recharge.model.callback;

/**
 * What a pay web page reports: the callback URL it reached, a result of its own, or the player
 * leaving it.
 */
public interface PayListener {
    void onUrl(String url);

    /**
     * A result the page reports itself rather than through a URL.
     */
    void onResult(int code, String msg);

    void onCancel();
}
