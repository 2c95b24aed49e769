/*
 * Stand-in for the China Telecom one-key login SDK (the real SDK can't be had). The real SDK asks
 * the carrier's network for an access code for the SIM and shows its own login page; this one
 * answers from the device: the SIM operator must be a Telecom one (46003, 46005, 46011). Its login
 * page is not drawn: openAuthActivity binds the page's views from the layout it was given and
 * answers as if the user confirmed. Answers are JSON: {"result": code, "msg": text, "data": {...},
 * "reqId": id}, 0 for success. Its own error codes: 201 not initialised, 202 not a Telecom SIM,
 * 203 no valid pre-login, 204 a page view missing from the layout. Each access code lasts two
 * minutes and serves one login.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {
    private static final long CODE_LIFETIME_MS = 120000;
    private static final CtAuth INSTANCE = new CtAuth();

    private Context context;
    private boolean initialised;
    private String accessCode;
    private long accessCodeExpiry;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
        this.context = context;
        this.initialised = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret);
    }

    /** settings: the request's timeouts, null for the defaults. */
    public void requestPreLogin(Object settings, ResultListener listener) {
        String json;
        if (!initialised) {
            json = reply(201, "sdk not initialised", null);
        } else if (!isTelecomSim()) {
            json = reply(202, "not a China Telecom SIM", null);
        } else {
            accessCode = newId();
            accessCodeExpiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
            json = reply(0, "success", data("accessCode", accessCode, "expiredTime", accessCodeExpiry,
                    "operatorType", "CT"));
        }
        answer(listener, json);
    }

    public void openAuthActivity(Activity activity, AuthPageConfig page, AuthViewConfig view, ResultListener listener) {
        String json;
        if (!initialised || accessCode == null || System.currentTimeMillis() >= accessCodeExpiry) {
            json = reply(203, "no valid pre-login", null);
        } else if (!bindsPage(activity, page)) {
            json = reply(204, "login page view missing", null);
        } else {
            json = reply(0, "success", data("accessCode", "ct" + newId(), "authCode", newId(),
                    "expiredTime", System.currentTimeMillis() + CODE_LIFETIME_MS, "operatorType", "CT"));
            accessCode = null;
        }
        answer(listener, json);
    }

    /** Closes the login page; this stand-in has none open. */
    public void finishAuthActivity() {
    }

    private static boolean bindsPage(Activity activity, AuthPageConfig page) {
        if (page.layoutId == 0) {
            return false;
        }
        View root = activity.getLayoutInflater().inflate(page.layoutId, null);
        for (int id : page.viewIds) {
            if (root.findViewById(id) == null) {
                return false;
            }
        }
        return true;
    }

    private boolean isTelecomSim() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        return operator != null && operator.length() == 5 && "46003,46005,46011".contains(operator);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject data(Object... pairs) {
        try {
            JSONObject data = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                data.put((String) pairs[i], pairs[i + 1]);
            }
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reply(int code, String msg, JSONObject data) {
        try {
            JSONObject json = new JSONObject().put("result", code).put("msg", msg).put("reqId", newId());
            if (data != null) {
                json.put("data", data);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(final ResultListener listener, final String json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }
}
