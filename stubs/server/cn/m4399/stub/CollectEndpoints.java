package cn.m4399.stub;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stand-in server's endpoints for this area (see StubServer): the game-state and heartbeat
 * actions, the signed statistics events and the exchange of an older SDK's token for a session.
 * It records each action and event in its state ("collect.actions", "statistics.events"); a token
 * is exchanged only when the state's "legacy.tokens" (old token -> username) knows it, and the
 * session it makes is one the account endpoints accept. Statistics are checked against the
 * signing key setting ("cn.m4399.operate.sign_key", as the SDK signs them).
 */
final class CollectEndpoints {
    static final String COLLECT_PATH = "/openapiv2/collect-action.html";
    static final String STATISTICS_PATH = "/openapiv2/statistics-event.html";
    static final String EXCHANGE_PATH = "/openapiv2/oauth-exchangeToken.html";

    private CollectEndpoints() {
    }

    static void register(final StubServer server) {
        final List<String> actions = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        server.state.put("collect.actions", actions);
        server.state.put("statistics.events", events);
        server.state.put("legacy.tokens", new HashMap<String, String>());

        server.on(COLLECT_PATH, request -> {
            String action = request.param("action");
            if (action == null || request.param("device") == null) {
                return StubServer.answer(400, "action and device required", null);
            }
            synchronized (actions) {
                actions.add(action);
                return StubServer.answer(200, "ok", new JSONObject().put("action", action)
                        .put("count", actions.stream().filter(action::equals).count()));
            }
        });

        server.on(STATISTICS_PATH, request -> {
            Map<String, String> signed = new TreeMap<>(request.params);
            String time = signed.remove("time");
            String sign = signed.remove("sign");
            StringBuilder text = new StringBuilder(STATISTICS_PATH.substring(STATISTICS_PATH.lastIndexOf('/')))
                    .append('&').append(time).append('&')
                    .append(System.getProperty("cn.m4399.operate.sign_key", "")).append('&');
            for (Map.Entry<String, String> e : signed.entrySet()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            text.setLength(text.length() - 1);
            if (sign == null || !md5(text.toString()).substring(10, 20).equals(sign)) {
                return StubServer.answer(403, "bad sign", null);
            }
            events.add(request.param("event_id"));
            return StubServer.answer(200, "ok", null);
        });

        server.on(EXCHANGE_PATH, request -> {
            @SuppressWarnings("unchecked")
            Map<String, String> tokens = (Map<String, String>) server.state.get("legacy.tokens");
            String username = tokens.remove(String.valueOf(request.param("accessToken")));
            JSONObject user = username == null ? null : AccountEndpoints.users(server).get(username);
            if (user == null) {
                return StubServer.answer(404, "unknown token", null);
            }
            String state = md5(request.param("accessToken") + System.nanoTime());
            AccountEndpoints.sessions(server).put(state, username);
            return StubServer.answer(200, "ok", new JSONObject().put("state", state).put("uid", user.optString("uid")));
        });
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
