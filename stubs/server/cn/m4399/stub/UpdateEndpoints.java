package cn.m4399.stub;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The stand-in server's endpoints for this area (see StubServer): the update check and the package
 * it offers. The server holds one published release in its state ("update.versionCode",
 * "update.versionName", "update.package"); a check from an older version is told of it, others get
 * 10501 (no update).
 */
final class UpdateEndpoints {
    static final String UPDATE_PATH = "/openapiv2/game-upgrade.html";
    static final String PACKAGE_PATH = "/download/game-upgrade.apk";

    private UpdateEndpoints() {
    }

    static void register(final StubServer server) {
        server.state.put("update.versionCode", 2);
        server.state.put("update.versionName", "1.1.0");
        server.state.put("update.package", "stand-in game package, release 1.1.0\n".repeat(2000)
                .getBytes(StandardCharsets.UTF_8));

        server.on(UPDATE_PATH, request -> {
            int latest = (Integer) server.state.get("update.versionCode");
            int current = Integer.parseInt(request.param("versioncode"));
            if (current >= latest) {
                return StubServer.answer(10501, "已是最新版本", null);
            }
            byte[] pkg = (byte[]) server.state.get("update.package");
            JSONObject release = new JSONObject()
                    .put("id", "1")
                    .put("packag", "cn.m4399.operate")
                    .put("version", server.state.get("update.versionName"))
                    .put("versioncode", latest)
                    .put("dateline", System.currentTimeMillis() / 1000)
                    .put("is_compel", 0)
                    .put("update_info", "新版本 " + server.state.get("update.versionName"))
                    .put("md5_file", md5(pkg))
                    .put("size", (pkg.length / 1024) + "KB")
                    .put("size_byte", pkg.length)
                    .put("downurl", server.baseUrl() + PACKAGE_PATH.substring(1));
            return StubServer.answer(200, "有新版本", release);
        });
        server.on(PACKAGE_PATH, request -> server.state.get("update.package"));
    }

    private static String md5(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        return String.format("%032x", new BigInteger(1, digest));
    }
}
