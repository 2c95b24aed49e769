package cn.m4399.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's endpoints for this area (see StubServer): the one-key login's client
 * config. A request whose sign is the MD5 of clientId + packageName gets the carrier keys the
 * server issued to that client (issued on its first request and kept in "onekey.apps"), as code
 * 100 with the config in "config"; anything else is refused with 403. The real server seals the
 * config with a DES key that the SDK hides on purpose (ClientConfig): this stand-in holds no such
 * key, so it sends the config only Base64-encoded, and the SDK's decryption stops there. The token
 * exchange addresses named in the config are not served here, as nothing gets past that point.
 */
final class OnekeyEndpoints {
    static final String CONFIG_PATH = "/user/sdk/android/v1.0/oneKey-config.html";

    private OnekeyEndpoints() {
    }

    static void register(final StubServer server) {
        final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
        server.state.put("onekey.apps", apps);

        server.on(CONFIG_PATH, request -> {
            String clientId = request.param("clientId");
            String packageName = request.param("packageName");
            if (clientId == null || clientId.isEmpty() || packageName == null
                    || !md5(clientId + packageName).equals(request.param("sign"))) {
                return StubServer.answer(403, "client or sign invalid", null);
            }
            JSONObject config = apps.computeIfAbsent(clientId, id -> issue(server));
            String sealed = Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
            return StubServer.answer(100, "success", new JSONObject().put("config", sealed));
        });
    }

    /** New carrier keys for a client: Telecom's ("tianyi") and the default carrier's (""). */
    private static JSONObject issue(StubServer server) {
        try {
            String api = server.baseUrl() + "user/sdk/android/v1.0/oneKey-login.html?carrier=";
            return new JSONObject()
                    .put("app", new JSONObject()
                            .put("tianyi", new JSONObject().put("appId", newId()).put("secret", newId()))
                            .put("", new JSONObject().put("appId", newId()).put("secret", newId())))
                    .put("api", new JSONObject().put("tianyi", api + "tianyi").put("", api + "default"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
