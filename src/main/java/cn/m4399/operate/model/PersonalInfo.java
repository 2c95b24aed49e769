/*
 * Four profile strings read once from the server's JSON; all fields are final, so a changed
 * profile needs a new instance.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * The user's personal info as the server reports it; absent fields are "".
 */
public class PersonalInfo {
    private final String nickname;
    private final String realname;
    private final String qq;
    private final String phone;

    public PersonalInfo(JSONObject jo) {
        // jo must not be null, since optString is called on it directly.
        nickname = jo.optString("nickname");
        realname = jo.optString("realname");
        qq = jo.optString("qq");
        phone = jo.optString("phone");
    }

    public String getNickname() {
        return nickname;
    }

    public String getRealname() {
        return realname;
    }

    public String getQq() {
        return qq;
    }

    public String getPhone() {
        return phone;
    }
}
