/*
 * Keeps the metadata of the running game: package name, version name and version code read from
 * the app's package info at construction, plus identifiers, feature flags, ping settings, contact
 * details and action links delivered by the server. Several setters also write their value into
 * SdkContext string storage, and loadFromPreferences reads those same keys back, so the key
 * strings in each setter and in the loader have to stay identical. update applies a server config
 * object by sending the persisted keys through those setters and assigning the rest directly.
 * reset clears in-memory state without touching storage.
 */
package cn.m4399.operate.model;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PackageUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metadata info of the current game.
 */
public class GameInfo {

    private String gameName;
    /**
     * Absence is signalled by "-1" here and by "0" when the value is loaded from storage.
     * hasForumsId treats both as no forum, because it requires a number above zero.
     */
    private String forumsId = "-1";
    private String clientId;
    private String gameCircleId;
    /**
     * The "-1" default is also the storage fallback in loadFromPreferences and the value reset
     * restores.
     */
    private String gameBoxId = "-1";
    private String gameUnion;
    private String channel;

    private String pkgName;        // 游戏包名
    private String versionName;    // 版本号
    private int versionCode;    // 版本号的数字代号
    private String gameKey;
    private int switchGameDetail = -1;
    private int switchGameGift = -1;
    private int switchGameStrategy = -1;
    private int switchGamePromote = -1;
    /**
     * Null until parseAssistList runs; afterwards it is a list that may be empty.
     */
    private List<AssistItem> assistList;
    private boolean switchGameboxAuthLogin;
    private boolean autoupdateEnabled;
    /**
     * assistantEnabled and customerServiceEnabled start true while the other boolean flags start
     * false; reset keeps that split.
     */
    private boolean assistantEnabled = true;
    private String gzClientKey;
    private String gzClientId;
    private int pingNumOne;
    private int pingNumTwo;
    /**
     * "0" acts as the no-address marker and is the same value reset restores; hasPingAddress
     * reports false for it.
     */
    private String pingAddress = "0";
    private boolean isShowDynamic = false;

    private String circleAction;
    private String circleWap;
    private String raidersAction;
    private String raidersWap;
    private String giftAction;
    private String giftWap;

    private String clientPhone;
    private String clientQq;
    private String clientQqUrl;
    private boolean customerServiceEnabled = true;

    /**
     * SdkContext must already hold an application context, since the package info is fetched from
     * it here. gid becomes gameKey and is not written to storage.
     */
    public GameInfo(String gid) {
        gameKey = gid;
        PackageInfo info = PackageUtil.getPackageInfo(SdkContext.getInstance().getAppContext());
        pkgName = info.packageName;
        versionName = info.versionName;
        versionCode = info.versionCode;
    }

    public boolean isAssistantEnabled() {
        return this.assistantEnabled;
    }

    public boolean isAutoupdateEnabled() {
        return this.autoupdateEnabled;
    }

    public boolean isCustomerServiceEnabled() {
        return this.customerServiceEnabled;
    }

    public boolean hasPingAddress() {
        // Null, empty and "0" all give false; any other non-empty string gives true.
        return !TextUtils.isEmpty(pingAddress) && !pingAddress.equals("0");
    }

    public boolean isShowDynamic() {
        return isShowDynamic;
    }

    /**
     * Always replaces assistList with a fresh list, so a null or empty array leaves an empty list
     * rather than the previous entries. Elements for which AssistItem.parse returns null are
     * dropped, and a non-object element reaches parse as null.
     */
    public void parseAssistList(JSONArray array) {
        assistList = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                AssistItem assist =
                        AssistItem.parse(array.optJSONObject(i));
                if (assist != null) {
                    assistList.add(assist);
                }
            }
        }
    }

    public List<AssistItem> getAssistList() {
        return assistList;
    }

    public void setChannel(String channel) {
        this.channel = channel;
        // Stored under CANAL_IDENTIFIER, the same key loadFromPreferences reads channel from.
        SdkContext.getInstance().putString("CANAL_IDENTIFIER", channel);
    }

    public String getChannel() {
        return channel;
    }

    public String getCircleAction() {
        return circleAction;
    }

    public String getCircleWap() {
        return circleWap;
    }

    public String getClientId() {
        return clientId;
    }

    public void setForumsId(String id) {
        this.forumsId = id;
        SdkContext.getInstance().putString("game_forums_id", id);
    }

    public void setGameBoxId(String gameBoxId) {
        this.gameBoxId = gameBoxId;
        SdkContext.getInstance().putString("game_box_id", gameBoxId);
    }

    public String getForumsId() {
        return forumsId;
    }

    public String getGameBoxId() {
        return gameBoxId;
    }

    public void setGameUnion(String union) {
        gameUnion = union;
        SdkContext.getInstance().putString("game_union", gameUnion);
    }

    public String getGameKey() {
        return this.gameKey;
    }

    public String getGameName() {
        return this.gameName;
    }

    public String getGameUnion() {
        return this.gameUnion;
    }

    public String getGiftAction() {
        return giftAction;
    }

    public String getGiftWap() {
        return giftWap;
    }

    public String getPingAddress() {
        return this.pingAddress;
    }

    public int getPingNumOne() {
        return this.pingNumOne;
    }

    public int getPingNumTwo() {
        return this.pingNumTwo;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    @Override
    public String toString() {
        return "GameInfo{" +
                "gameName='" + gameName + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", version='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", gameKey='" + gameKey + '\'' +
                ", gameUnion='" + gameUnion + '\'' +
                ", channel='" + channel + '\'' +
                ", forumsID='" + forumsId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", gameCircleId='" + gameCircleId + '\'' +
                ", gameBoxId='" + gameBoxId + '\'' +
                ", switchGameDetail=" + switchGameDetail +
                ", switchGameGift=" + switchGameGift +
                ", switchGameStrategy=" + switchGameStrategy +
                ", switchGamePromote=" + switchGamePromote +
                ", mAssistList=" + assistList +
                ", switchGameboxAuthLogin=" + switchGameboxAuthLogin +
                ", autoupdateEnabled=" + autoupdateEnabled +
                ", assistantEnabled=" + assistantEnabled +
                ", gzClientKey='" + gzClientKey + '\'' +
                ", gzClientId='" + gzClientId + '\'' +
                ", pingNumOne=" + pingNumOne +
                ", pingNumTwo=" + pingNumTwo +
                ", pingAddress='" + pingAddress + '\'' +
                ", isShowDynamic=" + isShowDynamic +
                ", circleAction='" + circleAction + '\'' +
                ", circleWap='" + circleWap + '\'' +
                ", raidersAction='" + raidersAction + '\'' +
                ", raidersWap='" + raidersWap + '\'' +
                ", giftAction='" + giftAction + '\'' +
                ", giftWap='" + giftWap + '\'' +
                ", clientPhone='" + clientPhone + '\'' +
                ", clientQq='" + clientQq + '\'' +
                ", clientQqUrl='" + clientQqUrl + '\'' +
                ", customerServiceEnabled=" + customerServiceEnabled +
                '}';
    }

    public String getRaidersAction() {
        return raidersAction;
    }

    public String getRaidersWap() {
        return raidersWap;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean hasForumsId() {
        // Parses forumsId as a long, with 0 passed as the fallback, and requires a positive
        // result: "-1" and "0" give false, and "123" gives true.
        return SpanFormatter.toLong(forumsId, 0L) > 0L;
    }

    /**
     * Restores only the values the setters persist, plus game_circle_id, which no setter in this
     * class writes. Ping settings, flags, contact details and actions keep their current values.
     * gameUnion falls back to null rather than empty, and forumsId falls back to "0", unlike its
     * field default "-1".
     */
    public void loadFromPreferences() {
        SdkContext shared = SdkContext.getInstance();
        gameName = shared.getString("game_name", "");
        clientId = shared.getString("client_id", "");
        gameCircleId = shared.getString("game_circle_id", "");
        channel = shared.getString("CANAL_IDENTIFIER", "");
        gameUnion = shared.getString("game_union", null);
        try {
            forumsId = shared.getString("game_forums_id", "0");
            gameBoxId = shared.getString("game_box_id", "-1");
            gzClientKey = shared.getString("guangzhou_client_key", "");
            gzClientId = shared.getString("guangzhou_client_id", "");
        } catch (NumberFormatException e) {
            Logger.error(e.getMessage());
        }
    }

    public void setClientId(String id) {
        clientId = id;
        SdkContext.getInstance().putString("client_id", id);
    }

    public void setShowDynamic(boolean isShowDynamic) {
        this.isShowDynamic = isShowDynamic;
    }

    public void setSwitchGameboxAuthLogin(boolean isSwitch) {
        switchGameboxAuthLogin = isSwitch;
    }

    public void setClientQqUrl(String clientQqUrl) {
        this.clientQqUrl = clientQqUrl;
    }

    public void setGameCircleId(String id) {
        gameCircleId = id;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
        SdkContext.getInstance().putString("game_name", gameName);
    }

    public void setGuangzhouClientId(String gzClientId) {
        this.gzClientId = gzClientId;
        SdkContext.getInstance().putString("guangzhou_client_id", gzClientId);
    }

    public void setGuangzhouClientKey(String gzClientKey) {
        this.gzClientKey = gzClientKey;
        SdkContext.getInstance().putString("guangzhou_client_key", gzClientKey);
    }

    public void setPingAddress(String addr) {
        pingAddress = addr;
    }

    public void setAutoupdateEnabled(boolean switchUpdate) {
        autoupdateEnabled = switchUpdate;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public void setClientQq(String qq) {
        clientQq = qq;
    }

    public String getClientQq() {
        return clientQq;
    }

    public String getClientQqUrl() {
        return clientQqUrl;
    }

    public String getGameCircleId() {
        return gameCircleId;
    }

    public boolean hasGuangzhouCredentials() {
        // Both the key and the id must be non-empty; one alone counts as no credentials.
        return !SpanFormatter.isEmpty(gzClientKey)
                && !SpanFormatter.isEmpty(gzClientId);
    }

    public void setCustomerServiceEnabled(boolean enabled) {
        customerServiceEnabled = enabled;
    }

    public void setPingNumTwo(int pingNumTwo) {
        this.pingNumTwo = pingNumTwo;
    }

    /**
     * optString without a fallback gives an empty string for a missing key, so every action field
     * is overwritten and absent ones become empty. actions must not be null; update checks this
     * before calling.
     */
    public void parseActions(JSONObject actions) {
        circleAction = actions.optString("game_circle_action");
        circleWap = actions.optString("game_circle_wap");
        raidersAction = actions.optString("raiders_action");
        raidersWap = actions.optString("raiders_wap");
        giftAction = actions.optString("gift_action");
        giftWap = actions.optString("gift_wap");
    }

    public boolean isSwitchGameboxAuthLogin() {
        return switchGameboxAuthLogin;
    }

    public void setAssistantEnabled(boolean enabled) {
        assistantEnabled = enabled;
    }

    public void setPingNumOne(int pingNumOne) {
        this.pingNumOne = pingNumOne;
    }

    /**
     * Applies the server's operate_config; absent keys keep their values and a null config
     * changes nothing. The persisted values go through their setters.
     */
    public void update(JSONObject config) {
        if (config == null) {
            return;
        }
        // has() guards each setter, so storage is written only for keys present in the config. A
        // key that is present with an empty string still overwrites the stored value.
        if (config.has("game_name")) {
            setGameName(config.optString("game_name"));
        }
        if (config.has("client_id")) {
            setClientId(config.optString("client_id"));
        }
        if (config.has("game_forums_id")) {
            setForumsId(config.optString("game_forums_id"));
        }
        if (config.has("game_box_id")) {
            setGameBoxId(config.optString("game_box_id"));
        }
        if (config.has("game_union")) {
            setGameUnion(config.optString("game_union"));
        }
        if (config.has("guangzhou_client_key")) {
            setGuangzhouClientKey(config.optString("guangzhou_client_key"));
        }
        if (config.has("guangzhou_client_id")) {
            setGuangzhouClientId(config.optString("guangzhou_client_id"));
        }
        // The remaining fields take their current value as the opt fallback. For example,
        // {"ping_num_one":3} sets pingNumOne to 3 and leaves pingNumTwo and the flags as they
        // were.
        gameCircleId = config.optString("game_circle_id", gameCircleId);
        autoupdateEnabled = config.optBoolean("autoupdate_enabled", autoupdateEnabled);
        assistantEnabled = config.optBoolean("assistant_enabled", assistantEnabled);
        customerServiceEnabled = config.optBoolean("customer_service_enabled", customerServiceEnabled);
        // The config key gamebox_auth_login maps to switchGameboxAuthLogin, and show_dynamic maps
        // to isShowDynamic.
        switchGameboxAuthLogin = config.optBoolean("gamebox_auth_login", switchGameboxAuthLogin);
        isShowDynamic = config.optBoolean("show_dynamic", isShowDynamic);
        // The config can set pingAddress back to "0", which makes hasPingAddress false again.
        pingAddress = config.optString("ping_address", pingAddress);
        pingNumOne = config.optInt("ping_num_one", pingNumOne);
        pingNumTwo = config.optInt("ping_num_two", pingNumTwo);
        clientQq = config.optString("client_qq", clientQq);
        clientQqUrl = config.optString("client_qq_url", clientQqUrl);
        clientPhone = config.optString("client_phone", clientPhone);
        // A non-object actions value is ignored, so the old action links are kept.
        if (config.optJSONObject("actions") != null) {
            parseActions(config.optJSONObject("actions"));
        }
        // The key only has to be present: a value that is not an array reaches parseAssistList as
        // null and empties the list.
        if (config.has("assist_list")) {
            parseAssistList(config.optJSONArray("assist_list"));
        }
    }

    /**
     * Back to the values a fresh instance has; the persisted values stay in preferences.
     */
    public void reset() {
        // Only in-memory fields change. pkgName, the version values, gameKey, gzClientKey,
        // gzClientId and the action links are left as they are, and no storage key is written, so
        // loadFromPreferences can bring the persisted values back.
        gameName = null;
        forumsId = "-1";
        clientId = null;
        gameCircleId = null;
        gameBoxId = "-1";
        gameUnion = null;
        channel = null;
        assistList = null;
        switchGameboxAuthLogin = false;
        autoupdateEnabled = false;
        assistantEnabled = true;
        customerServiceEnabled = true;
        isShowDynamic = false;
        pingAddress = "0";
        pingNumOne = 0;
        pingNumTwo = 0;
        clientQq = null;
        clientQqUrl = null;
        clientPhone = null;
    }

    public void handleNotice(String s) {
    }

    public void handleSupport(String s) {
    }

    public void handleFeedback(String s) {
    }

    public void handleUpdate(String s) {
    }

    public void handlePrompt(String s) {
    }

    public void handleSwitch(String s) {
    }

    public void handleRegion(String s) {
    }

}
