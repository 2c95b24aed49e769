/*
 * Holds every server endpoint as a public static string built from one base address, plus a map of
 * signing keys for the endpoints that need one. The static initializer sets the base from a system
 * property when the class loads. setBaseUrl can re-point everything later by overwriting each
 * field and rebuilding the map.
 */
package cn.m4399.operate.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Every URL of the SDK's server, built from one base address. The base is a setting: the system
 * property "cn.m4399.operate.base_url", or {@link #setBaseUrl(String)} before the SDK is used.
 */
public final class ApiUrls {

    public static String BASE_URL;
    public static String INIT_URL;
    public static String validateUrl;
    public static String logoutUrl;
    public static String LINK_URL;
    public static String BIND_STATE_URL;
    public static String personalInfoUrl;
    public static String submitPersonalInfoUrl;
    public static String EXCHANGE_TOKEN;
    public static String CLOSE_ALERT;
    public static String NAME_AUTH_URL;
    public static String ANTI_RULES;
    public static String COLLECT_URL;
    public static String UPDATE_URL;
    public static String STATISTICS;
    public static String REC_CONFIG_URL;
    public static String COUPON_QUERY;
    public static String COUPON_LOCK;
    public static String COUPON_UNLOCK;
    public static String PAY_ORDER;
    public static String PAY_ORDER_STATE;
    public static String YOUBI_BALANCE;
    public static String CAPTCHA_IMAGE;
    public static String CAPTCHA_VERIFY;
    /** The signing key of each signed URL, keyed by the full URL (RequestSigner). */
    public static final Map<String, String> SIGN_KEYS = new HashMap<>();

    static {
        // Runs once, when the class is first used, so every field is set before any caller reads
        // it.
        setBaseUrl(System.getProperty("cn.m4399.operate.base_url", "http://127.0.0.1/"));
    }

    private ApiUrls() {
    }

    /** Points every URL at a base address ending with "/". */
    public static void setBaseUrl(String base) {
        BASE_URL = base.endsWith("/") ? base : base + "/";
        // The fields are reassigned rather than changed in place, so a URL string that a caller
        // copied before a later call keeps the old base.
        INIT_URL = BASE_URL + "openapiv2/sdk-init.html";
        validateUrl = BASE_URL + "openapiv2/oauth-validate.html";
        logoutUrl = BASE_URL + "openapiv2/oauth-logout.html";
        LINK_URL = BASE_URL + "openapiv2/user-link.html";
        BIND_STATE_URL = BASE_URL + "openapiv2/user-bindPhoneState.html";
        personalInfoUrl = BASE_URL + "openapiv2/user-personalInfo.html";
        submitPersonalInfoUrl = BASE_URL + "openapiv2/user-submitPersonalInfo.html";
        EXCHANGE_TOKEN = BASE_URL + "openapiv2/oauth-exchangeToken.html";
        CLOSE_ALERT = BASE_URL + "openapiv2/service-closeAlert.html";
        NAME_AUTH_URL = BASE_URL + "openapiv2/user-nameAuth.html";
        ANTI_RULES = BASE_URL + "openapiv2/anti-rules.html";
        COLLECT_URL = BASE_URL + "openapiv2/collect-action.html";
        UPDATE_URL = BASE_URL + "openapiv2/game-upgrade.html";
        STATISTICS = BASE_URL + "openapiv2/statistics-event.html";
        REC_CONFIG_URL = BASE_URL + "openapiv2/recharge-config.html";
        COUPON_QUERY = BASE_URL + "openapiv2/coupon-query.html";
        COUPON_LOCK = BASE_URL + "openapiv2/coupon-lock.html";
        COUPON_UNLOCK = BASE_URL + "openapiv2/coupon-unlock.html";
        PAY_ORDER = BASE_URL + "openapiv2/pay-order.html";
        PAY_ORDER_STATE = BASE_URL + "openapiv2/pay-orderState.html";
        YOUBI_BALANCE = BASE_URL + "openapiv2/youbi-balance.html";
        CAPTCHA_IMAGE = BASE_URL + "openapiv2/captcha-image.html";
        CAPTCHA_VERIFY = BASE_URL + "openapiv2/captcha-verify.html";
        // The property is read again on every call, so a value set after the class has loaded
        // takes effect at the next setBaseUrl.
        String key = System.getProperty("cn.m4399.operate.sign_key", "");
        // The map is keyed by full URL, so without clearing it, entries for an earlier base would
        // stay beside the new ones.
        SIGN_KEYS.clear();
        // Only these three endpoints get a signing key, and all three share the same key.
        SIGN_KEYS.put(STATISTICS, key);
        SIGN_KEYS.put(COUPON_LOCK, key);
        SIGN_KEYS.put(COUPON_UNLOCK, key);
    }
}
