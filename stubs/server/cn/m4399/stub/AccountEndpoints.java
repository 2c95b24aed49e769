package cn.m4399.stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's account endpoints: users, sessions by token ("state"), the web login page
 * (authorize.do), validation, logout, page links and the phone binding state. The users a test
 * or the example can sign in with are seeded below; sessions come only from a sign-in on the page.
 */
final class AccountEndpoints {
    static final String USERS = "account.users";
    static final String SESSIONS = "account.sessions";

    private AccountEndpoints() {
    }

    static void register(final StubServer server) {
        Map<String, JSONObject> users = new LinkedHashMap<>();
        try {
            users.put("demo", user("10001", "demo", "123456", "Demo Player", true, 0));
            users.put("player2", user("10002", "player2", "654321", "Second Player", true, 2));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.state.put(USERS, users);
        server.state.put(SESSIONS, new HashMap<String, String>());

        server.on("/openapiv2/oauth-validate.html", new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                JSONObject user = userOf(server, r.param("state"));
                if (user == null) {
                    String back = URLEncoder.encode(server.baseUrl() + "oauth2/callback.html", "UTF-8");
                    return StubServer.answer(607, "请登录", new JSONObject()
                            .put("login_url", server.baseUrl() + "oauth2/authorize.do?redirect_uri=" + back)
                            .put("login_url_backup", server.baseUrl() + "oauth2-backup/authorize.do?redirect_uri=" + back)
                            .put("login_url_phone", server.baseUrl() + "oauth2/authorize.do?type=phone&redirect_uri=" + back)
                            .put("login_url_backup_phone", server.baseUrl() + "oauth2-backup/authorize.do?type=phone&redirect_uri=" + back));
                }
                if (user.optBoolean("banned")) {
                    // A banned account is refused outright (HTTP 500).
                    throw new IllegalStateException("account banned: " + user.optString("username"));
                }
                JSONObject account = new JSONObject(user.toString());
                account.remove("password");
                account.remove("phone");
                account.remove("banned");
                account.put("state", r.param("state"));
                account.put("access_token", "at-" + r.param("state"));
                account.put("greeting", "欢迎回来，" + user.optString("name"));
                return StubServer.answer(200, "ok", account);
            }
        });

        StubServer.Endpoint authorize = new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                String redirect = r.param("redirect_uri");
                if (!"POST".equals(r.method)) {
                    return loginForm(r.path, redirect, "");
                }
                JSONObject user = users(server).get(r.param("username"));
                if (user == null || !user.optString("password").equals(r.param("password"))) {
                    return loginForm(r.path, redirect, "用户名或密码错误");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions(server).put(token, user.optString("username"));
                String target = redirect + (redirect.contains("?") ? "&" : "?") + "state=" + token;
                return "<html><body><script>location.replace('" + target + "');</script>"
                        + "<a id=\"done\" href=\"" + target + "\">继续</a></body></html>";
            }
        };
        server.on("/oauth2/authorize.do", authorize);
        server.on("/oauth2-backup/authorize.do", authorize);
        server.on("/oauth2/callback.html", new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) {
                return "<html><body>登录完成</body></html>";
            }
        });

        server.on("/openapiv2/oauth-logout.html", new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                String name = sessions(server).remove(r.param("state"));
                return StubServer.answer(name == null ? 404 : 200, name == null ? "no session" : "ok", null);
            }
        });

        server.on("/openapiv2/user-link.html", new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                JSONObject user = userOf(server, r.param("state"));
                if (user == null) {
                    return StubServer.answer(403, "未登录", null);
                }
                String url = server.baseUrl() + "pages/" + r.param("type") + ".html?uid=" + user.optString("uid")
                        + (r.param("content_id") == null ? "" : "&content_id=" + r.param("content_id"));
                return StubServer.answer(200, "ok", new JSONObject().put("url", url).put("url_backup", ""));
            }
        });
        StubServer.Endpoint page = new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) {
                return "<html><body><h1>" + r.path + "</h1></body></html>";
            }
        };
        server.on("/pages/forum.html", page);
        server.on("/pages/comment.html", page);
        server.on("/pages/circle_detail.html", page);
        // The binding page: a POST with the session and a phone number binds it.
        server.on("/pages/bind_phone.html", new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                JSONObject user = userOf(server, r.param("state"));
                if ("POST".equals(r.method) && user != null && r.param("phone") != null) {
                    user.put("phone", r.param("phone"));
                    return "<html><body>绑定成功</body></html>";
                }
                return "<html><body><form method=\"post\"><input name=\"phone\"/></form></body></html>";
            }
        });

        server.on("/openapiv2/user-bindPhoneState.html", new StubServer.Endpoint() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                JSONObject user = userOf(server, r.param("state"));
                if (user == null) {
                    return StubServer.answer(403, "未登录", null);
                }
                String phone = user.optString("phone");
                boolean bound = phone.length() >= 7;
                String masked = bound ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : "";
                return StubServer.answer(200, bound ? "已绑定" : "未绑定",
                        new JSONObject().put("is_bind", bound ? 1 : 0).put("phone", masked));
            }
        });
    }

    private static JSONObject user(String uid, String username, String password, String name,
                                   boolean activated, int vipState) throws Exception {
        return new JSONObject().put("uid", uid).put("username", username).put("password", password)
                .put("name", name).put("activated", activated).put("vip_state", vipState).put("phone", "");
    }

    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> users(StubServer server) {
        return (Map<String, JSONObject>) server.state.get(USERS);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> sessions(StubServer server) {
        return (Map<String, String>) server.state.get(SESSIONS);
    }

    /** The user whose session the token is, or null. */
    static JSONObject userOf(StubServer server, String token) {
        String name = token == null ? null : sessions(server).get(token);
        return name == null ? null : users(server).get(name);
    }

    private static String loginForm(String action, String redirect, String error) {
        return "<html><body><p>" + error + "</p><form method=\"post\" action=\"" + action + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\"/>"
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">登录</button></form></body></html>";
    }
}
