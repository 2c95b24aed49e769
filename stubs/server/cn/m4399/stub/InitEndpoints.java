package cn.m4399.stub;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in server's endpoints for this area (see StubServer): the SDK's init config. The server
 * knows the games in its state ("init.games": game key -> game name); a registered game from a
 * device it can read gets its operate_config, the pay side's "pay.config" and the collect
 * intervals ("collect.heartbeat", "collect.watcher", seconds); anything else is refused.
 */
final class InitEndpoints {
    static final String INIT_PATH = "/openapiv2/sdk-init.html";
    /** The game key the example and the tests register with. */
    static final String GAME_KEY = "115716";

    private InitEndpoints() {
    }

    static void register(final StubServer server) {
        Map<String, String> games = new LinkedHashMap<>();
        games.put(GAME_KEY, "Stand-in Game");
        server.state.put("init.games", games);
        server.state.put("collect.heartbeat", 1);
        server.state.put("collect.watcher", 1);

        server.on(INIT_PATH, request -> {
            @SuppressWarnings("unchecked")
            Map<String, String> known = (Map<String, String>) server.state.get("init.games");
            String gameKey = request.param("game_key");
            try {
                new JSONObject(String.valueOf(request.param("device")));
            } catch (Exception e) {
                return StubServer.answer(400, "device unreadable", null);
            }
            if (gameKey == null || !known.containsKey(gameKey)) {
                return StubServer.answer(403, "game " + gameKey + " not registered", null);
            }
            JSONObject operate = new JSONObject()
                    .put("game_name", known.get(gameKey))
                    .put("client_id", "client-" + gameKey)
                    .put("game_forums_id", String.valueOf(Math.abs(gameKey.hashCode()) % 100000))
                    .put("autoupdate_enabled", false)
                    .put("assistant_enabled", true)
                    .put("client_qq", "10000")
                    .put("assist_list", server.state.get("ui.assist_list"));
            Object pay = server.state.get("pay.config");
            JSONObject result = new JSONObject()
                    .put("operate_config", operate)
                    .put("pay_config", pay != null ? pay : new JSONObject())
                    .put("heartbeat_time_interval", server.state.get("collect.heartbeat"))
                    .put("gamewatcher_time_interval", server.state.get("collect.watcher"));
            return StubServer.answer(200, "ok", result);
        });
    }
}
