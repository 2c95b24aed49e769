package cn.m4399.operate.model;

import cn.m4399.operate.User;

import org.json.JSONObject;

/**
 * The current account, held by SdkContext (getAccount/getUser/getUserInfo). Empty until a login
 * or a token exchange fills it.
 */
public class AccountData {

    /**
     * Strings start as "" and update() passes the old value as fallback, so these getters never
     * return null.
     */
    private String uid = "";
    private String state = "";
    private String name = "";
    private boolean activated;
    private int vipState;
    private String username = "";
    private String accessToken = "";
    private String greeting = "";
    private int popupId = -1;
    private String popupContent = "";
    private int idcardState;
    /**
     * Allowed until the server's can_name_auth says otherwise.
     */
    private boolean nameAuthAllowed = true;
    private String serviceQq = "";
    private String vipInfo = "";
    private int alertStatus;

    public String getUid() {
        return uid;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getGreeting() {
        return greeting;
    }

    /** The id of the popup the server asks to show after this login; -1 for none. */
    public int getPopupId() {
        return popupId;
    }

    public void setPopupId(int popupId) {
        this.popupId = popupId;
    }

    public String getPopupContent() {
        return popupContent;
    }

    public boolean isAccountActivated() {
        return activated;
    }

    public int getAccountVipState() {
        return vipState;
    }

    /** The real-name state the server gives the account; the real-name listener receives it. */
    public int getIdcardState() {
        return idcardState;
    }

    public boolean canNameAuth() {
        return nameAuthAllowed;
    }

    public String getServiceQq() {
        return serviceQq;
    }

    public String getVipInfo() {
        return vipInfo;
    }

    public void setAlertStatus(int alertStatus) {
        this.alertStatus = alertStatus;
    }

    /**
     * Takes the values the server's account JSON carries; absent keys keep their values.
     */
    public void update(JSONObject jo) {
        if (jo == null) {
            return;
        }
        uid = jo.optString("uid", uid);
        state = jo.optString("state", state);
        name = jo.optString("name", name);
        activated = jo.optBoolean("activated", activated);
        vipState = jo.optInt("vip_state", vipState);
        username = jo.optString("username", username);
        accessToken = jo.optString("access_token", accessToken);
        greeting = jo.optString("greeting", greeting);
        popupId = jo.optInt("popup_id", popupId);
        popupContent = jo.optString("popup_content", popupContent);
        idcardState = jo.optInt("idcard_state", idcardState);
        nameAuthAllowed = jo.optBoolean("can_name_auth", nameAuthAllowed);
        serviceQq = jo.optString("service_qq", serviceQq);
        vipInfo = jo.optString("vip_info", vipInfo);
        alertStatus = jo.optInt("alert_status", alertStatus);
    }

    /** Takes the server's account JSON (as update) and returns this account. */
    public AccountData fromJson(JSONObject jo) {
        update(jo);
        return this;
    }

    /**
     * Same as fromJson: fills this account in place and returns it.
     */
    public AccountData parse(JSONObject jo) {
        return fromJson(jo);
    }

    /** A snapshot for the game's listeners, which later changes to this account do not reach. */
    @Override
    public User clone() {
        return toUser();
    }

    /**
     * Only uid, name, activated and vipState go to the game. Tokens, state and the other fields
     * stay here.
     */
    public User toUser() {
        return new User(uid, name, activated, vipState);
    }

    @Override
    public String toString() {
        // Lists only uid, name and state.
        return "AccountData{uid='" + uid + "', name='" + name + "', state='" + state + "'}";
    }
}
