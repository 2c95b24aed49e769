package cn.m4399.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in server's endpoints for the real-name check, anti-addiction, customer service and
 * personal info (see StubServer). The label texts it serves are its content; everything else is
 * computed from the session's user: a submitted identity gives the user's real-name state
 * ("idcard_state": 0 none, 1 adult, 2 minor), which picks the anti-addiction rules. Minors and
 * users without a verified identity may play "anti.limit" seconds a day (a setting, default 3600).
 */
final class AntiEndpoints {
    static final String LIMIT = "anti.limit";
    static final String PROFILES = "anti.profiles";
    /** A notice the operator posts to limited users when their watch starts (none by default). */
    static final String NOTICE = "anti.notice";

    private AntiEndpoints() {
    }

    static void register(final StubServer server) {
        server.state.put(LIMIT, 3600);
        server.state.put(PROFILES, new HashMap<String, JSONObject>());

        server.on("/openapiv2/label-index.html", r -> {
            JSONObject user = AccountEndpoints.userOf(server, r.param("state"));
            if (user == null) {
                return StubServer.answer(403, "未登录", null);
            }
            String key = String.valueOf(r.param("key"));
            switch (key) {
                case "sdk_smrz_window":
                    return StubServer.answer(200, "ok", nameAuthTexts());
                case "sdk_customer_window":
                    return StubServer.answer(200, "ok", contactCard());
                case "under-age":
                    return StubServer.answer(200, "ok", new JSONObject().put(key, new JSONObject()
                            .put("title", "未成年人提示")
                            .put("content", "该身份证号显示您未满18周岁，游戏时长将受到限制。")
                            .put("btn_cancel", button("确认提交"))
                            .put("btn_ok", button("返回修改"))));
                default:
                    return StubServer.answer(404, "没有标签 " + key, null);
            }
        });

        server.on("/openapiv2/user-nameAuth.html", r -> {
            JSONObject user = AccountEndpoints.userOf(server, r.param("state"));
            if (user == null) {
                return StubServer.answer(403, "未登录", null);
            }
            if (!user.optBoolean("can_name_auth", true)) {
                return StubServer.answer(409, "实名信息已认证，不能修改", null);
            }
            String name = String.valueOf(r.param("realname")).trim();
            LocalDate birth = birthOf(String.valueOf(r.param("idcard")));
            if (name.length() < 2 || birth == null) {
                return StubServer.answer(400, "姓名或身份证号不正确", null);
            }
            int state = Period.between(birth, LocalDate.now()).getYears() >= 18 ? 1 : 2;
            user.put("idcard_state", state).put("can_name_auth", state != 1);
            profile(server, user).put("realname", name);
            return StubServer.answer(200, "认证成功", new JSONObject()
                    .put("idcard_state", state).put("can_name_auth", state != 1));
        });

        server.on("/openapiv2/anti-rules.html", r -> {
            JSONObject user = AccountEndpoints.userOf(server, r.param("state"));
            if (user == null) {
                return StubServer.answer(403, "未登录", null);
            }
            JSONObject rules = new JSONObject().put("interval", 60);
            int state = user.optInt("idcard_state");
            if (state == 1) {
                return StubServer.answer(200, "ok", rules);
            }
            int limit = ((Number) server.state.get(LIMIT)).intValue();
            JSONArray reminders = new JSONArray();
            for (int time : new int[]{600, 300, 60}) {
                if (time < limit) {
                    reminders.put(new JSONObject().put("time", time)
                            .put("message", "今日游戏时间还剩 " + time / 60 + " 分钟"));
                }
            }
            rules.put("rule", new JSONObject().put("limit", limit).put("reminders", reminders));
            JSONArray buttons = new JSONArray();
            if (state == 0) {
                buttons.put(action("完善信息", "wssfxx"));
            } else {
                buttons.put(action("切换账号", "switch_account"));
            }
            rules.put("dialog", new JSONObject().put("title", "游戏时间已用完")
                    .put("content", "今日可游戏 " + limit + " 秒，已经用完，请注意休息。")
                    .put("buttons", buttons.put(action("退出游戏", "exit_game"))));
            rules.put("popups", new JSONObject().put("rules", new JSONObject().put("title", "防沉迷规则")
                    .put("content", "未实名及未成年用户每日游戏时长受限。")
                    .put("buttons", new JSONArray().put(action("知道了", "close")))));
            Object notice = server.state.get(NOTICE);
            if (notice != null) {
                rules.put("popup", new JSONObject().put("title", "防沉迷提示").put("content", notice)
                        .put("buttons", new JSONArray().put(action("知道了", "close"))
                                .put(action("防沉迷规则", "new_popups").put("target", "rules"))));
            }
            return StubServer.answer(200, "ok", rules);
        });

        server.on("/openapiv2/user-personalInfo.html", r -> {
            JSONObject user = AccountEndpoints.userOf(server, r.param("state"));
            if (user == null) {
                return StubServer.answer(403, "未登录", null);
            }
            return StubServer.answer(200, "ok", profile(server, user));
        });

        server.on("/openapiv2/user-submitPersonalInfo.html", r -> {
            JSONObject user = AccountEndpoints.userOf(server, r.param("state"));
            if (user == null) {
                return StubServer.answer(403, "未登录", null);
            }
            String qq = String.valueOf(r.param("qq"));
            String phone = String.valueOf(r.param("phone"));
            if (!qq.isEmpty() && !qq.matches("[1-9]\\d{4,10}")) {
                return StubServer.answer(400, "QQ号码不正确", null);
            }
            if (!phone.isEmpty() && !phone.matches("1\\d{10}")) {
                return StubServer.answer(400, "手机号码不正确", null);
            }
            JSONObject profile = profile(server, user);
            profile.put("qq", qq).put("phone", phone);
            if (r.param("realname") != null && !r.param("realname").isEmpty()) {
                profile.put("realname", r.param("realname"));
            }
            return StubServer.answer(200, "ok", null);
        });

        server.on("/openapiv2/service-closeAlert.html", r -> {
            JSONObject user = AccountEndpoints.userOf(server, r.param("state"));
            if (user == null) {
                return StubServer.answer(403, "未登录", null);
            }
            user.put("alert_status", 1);
            return StubServer.answer(200, "ok", null);
        });
    }

    /** The birth date an 18-digit id number carries, or null when its form or check digit is wrong. */
    static LocalDate birthOf(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return birth.isAfter(LocalDate.now()) ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject profile(StubServer server, JSONObject user) throws Exception {
        Map<String, JSONObject> profiles = (Map<String, JSONObject>) server.state.get(PROFILES);
        JSONObject profile = profiles.get(user.optString("uid"));
        if (profile == null) {
            profile = new JSONObject().put("nickname", user.optString("name"))
                    .put("realname", "").put("qq", "").put("phone", user.optString("phone"));
            profiles.put(user.optString("uid"), profile);
        }
        return profile;
    }

    private static JSONObject nameAuthTexts() throws Exception {
        return new JSONObject().put("title", "实名认证")
                .put("law_content", "根据国家规定，网络游戏用户需要进行实名认证。")
                .put("label_name", "真实姓名").put("label_idcard", "身份证号")
                .put("demo_tips", new JSONObject().put("add", "请填写本人的真实信息").put("update", "修改后的信息需重新认证"))
                .put("input_name_placeholder", new JSONObject().put("add", "请输入真实姓名").put("update", "请输入新的姓名"))
                .put("input_idcard_placeholder", new JSONObject().put("add", "请输入身份证号").put("update", "请输入新的身份证号"))
                .put("btn_ok", button("提交")).put("btn_cancel", button("取消"));
    }

    private static JSONObject contactCard() throws Exception {
        return new JSONObject().put("title", "服务时间 9:00-21:00").put("tips", "遇到问题请联系客服")
                .put("label_customer_qq", new JSONObject().put("normal_txt", "客服QQ：").put("vip_txt", "VIP客服QQ："))
                .put("customer_qq", new JSONObject().put("normal_qq", "800000001").put("vip_qq", "800000002"))
                .put("label_customer_tel", "客服电话：").put("customer_tel", "400-000-0000")
                .put("btn_copy", button("复制")).put("btn_call", button("拨打"));
    }

    private static JSONObject button(String name) throws Exception {
        return new JSONObject().put("name", name);
    }

    private static JSONObject action(String name, String action) throws Exception {
        return new JSONObject().put("name", name).put("action", action);
    }
}
