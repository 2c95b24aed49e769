/*
 * Sends a blocking UTF-8 form POST through HttpURLConnection and parses the reply as a JSON
 * object. Every failure, from encoding the body to parsing the reply, is logged at debug level and
 * comes back as null. The one shared instance keeps no per-request state, and each call opens and
 * disconnects its own connection.
 */
package cn.m4399.recharge.utils.helper.net;

import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking form POST that answers the response body as JSON. Call it off the main thread.
 */
public class ApiClient {
    /**
     * Used for both connecting and reading, so a stalled server can hold the caller for up to 30
     * seconds in each phase.
     */
    private static final int TIMEOUT_MS = 30 * 1000;
    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the params UTF-8 form-encoded; returns the body as JSON, or null on a network error,
     * an HTTP status other than 200 or a body that isn't a JSON object.
     */
    public JSONObject request(String url, Map<String, String> params) {
        // Declared outside the try so the finally block can disconnect it on every path, whether
        // the call succeeds, returns early or throws.
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Puts '&' only between pairs, so {a=1, b=null} gives a=1&b=, with a null
                    // value encoded as empty. Pair order follows the map's iteration order.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            // Needed before getOutputStream, because the form body is sent as the request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as failure, including other 2xx codes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.debug("ApiClient %s: HTTP %d", url, conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole body is buffered before it is decoded, so a UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // JSON that is not an object, such as an array, throws JSONException and ends in null.
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.debug("ApiClient %s failed: %s", url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
