package lib.core.net.http;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The SDK's HTTP client: android-async-http's client with its defaults. Requests run on the
 * client's pool threads; each response handler reports on the Looper of the thread that created
 * it (the main thread for the SDK's calls), or directly on the pool thread when that thread had
 * no Looper.
 */
public class AsyncHttpClientImpl extends AsyncHttpClient {

    /**
     * Changes nothing in the library's client, so its default pool and handler threading apply
     * unchanged.
     */
    public AsyncHttpClientImpl() {
        super();
    }
}
