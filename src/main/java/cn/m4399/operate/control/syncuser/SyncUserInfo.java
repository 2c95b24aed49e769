/*
 * Holds the sync prompt texts read from a JSON object. fromJson fills each string, using "" when a
 * key is missing, parses "btn_ok" into a NamedItem, and returns this for chaining.
 */
package cn.m4399.operate.control.syncuser;

import cn.m4399.operate.nameauth.NamedItem;

import org.json.JSONObject;

public class SyncUserInfo {

    private String title;
    private String content;
    private String account;
    private String nickname;

    private NamedItem okButton;

    /**
     * json must not be null. Each call overwrites all fields.
     */
    public SyncUserInfo fromJson(JSONObject json) {

        title = json.optString("title","");
        content = json.optString("content","");
        account = json.optString("account","");
        nickname = json.optString("nickname","");

        // When "btn_ok" is absent, optJSONObject passes null to parse.
        okButton = new NamedItem().parse(json.optJSONObject("btn_ok"));

        return this;
    }

    public NamedItem getOkButton() {
        return okButton;
    }

    public String getContent() {
        return content;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTitle() {
        return title;
    }

    public String getAccount() {
        return account;
    }
}
