/*
 * Stand-in for the SDK's own server (sign-in, config, billing, statistics). The real server can't be
 * had, so this is a small local HTTP server on 127.0.0.1 for the example and the tests: each area's
 * *Endpoints class registers the paths its code calls, and every answer is computed from what the
 * request carries and what the server was told before (users by token, orders, coupons, balances).
 * Billing answers unpaid unless a test's own call sets it.
 */
package cn.m4399.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** Answers one request: a JSONObject or String is sent as text, a byte[] as it is. */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
            parse(query);
            parse(new String(body, StandardCharsets.UTF_8));
        }

        private void parse(String form) {
            if (form == null || form.isEmpty() || form.startsWith("{")) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String param(String key) {
            return params.get(key);
        }
    }

    private final HttpServer server;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** What the server holds between requests (users, orders, balances...), by each area's keys. */
    public final Map<String, Object> state = Collections.synchronizedMap(new HashMap<String, Object>());

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1 and a free port with every area's endpoints. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        InitEndpoints.register(s);
        AccountEndpoints.register(s);
        OnekeyEndpoints.register(s);
        AntiEndpoints.register(s);
        UpdateEndpoints.register(s);
        PayEndpoints.register(s);
        ChannelEndpoints.register(s);
        UiEndpoints.register(s);
        CollectEndpoints.register(s);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        PayEndpoints.release(this);
    }

    /** The base address the SDK's URLs are built from, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Registers an endpoint for a path (no query), e.g. "/openapiv2/label-index.html". */
    public void on(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** The requests received so far on a path, oldest first. */
    public List<Request> received(String path) {
        List<Request> out = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.path.equals(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    public static JSONObject answer(int code, String message, Object result) throws Exception {
        JSONObject jo = new JSONObject().put("code", code).put("message", message);
        if (result != null) {
            jo.put("result", result);
        }
        return jo;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), readAll(ex.getRequestBody()));
            received.add(request);
            Endpoint endpoint = routes.get(request.path);
            if (endpoint == null) {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object out = endpoint.handle(request);
            byte[] bytes = out instanceof byte[] ? (byte[]) out
                    : String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, "HEAD".equals(request.method) ? null : bytes);
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
