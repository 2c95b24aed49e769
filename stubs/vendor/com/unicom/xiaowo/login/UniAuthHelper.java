/*
 * Stand-in for the Unicom one-key login SDK, which UniAccountHelper loads at run time through its
 * DexClassLoader (this class is found through the loader's parent). The real SDK asks the carrier's
 * network for the SIM's number; this one answers from the device: the SIM operator must be a
 * Unicom one (46001, 46006, 46009) and the line number is the device's. Answers are JSON:
 * {"result": code, "msg": text, "data": {...}}, 0 for success. Its own error codes: 101 not
 * initialised, 102 not a Unicom SIM, 103 no line number readable, 104 access code unknown or
 * expired. Each access code is good for one token and two minutes.
 */
package com.unicom.xiaowo.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class UniAuthHelper {
    private static final long CODE_LIFETIME_MS = 120000;
    private static final UniAuthHelper INSTANCE = new UniAuthHelper();

    private String appId;
    private String accessCode;
    private long accessCodeExpiry;

    public static UniAuthHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, int storedSdk) {
        this.appId = TextUtils.isEmpty(appSecret) ? null : appId;
    }

    /** Network timeouts; this stand-in makes no network call. */
    public void setTimeout(int connect, int read, int total) {
    }

    public void getLoginPhone(Context context, ResultListener listener) {
        answer(listener, preLogin(context, true));
    }

    public void getAccessCode(Context context, ResultListener listener) {
        answer(listener, preLogin(context, false));
    }

    public void getLoginToken(Context context, String code, ResultListener listener) {
        answer(listener, token(code));
    }

    /** Pre-login and token in one, as if the user confirmed at once. */
    public void login(Context context, ResultListener listener) {
        String pre = preLogin(context, false);
        answer(listener, accessCode != null ? token(accessCode) : pre);
    }

    private String preLogin(Context context, boolean withPhone) {
        if (appId == null) {
            return reply(101, "sdk not initialised", null);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        if (operator == null || operator.length() != 5 || !"46001,46006,46009".contains(operator)) {
            return reply(102, "not a China Unicom SIM", null);
        }
        String number;
        try {
            number = tm.getLine1Number();
        } catch (SecurityException e) {
            number = null;
        }
        if (TextUtils.isEmpty(number) || number.length() < 7) {
            return reply(103, "line number not readable", null);
        }
        accessCode = UUID.randomUUID().toString().replace("-", "");
        accessCodeExpiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
        try {
            JSONObject data = new JSONObject().put("accessCode", accessCode)
                    .put("operatorType", "CU").put("expiredTime", accessCodeExpiry);
            if (withPhone) {
                data.put("mobile", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            }
            return reply(0, "success", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(String code) {
        if (code == null || !code.equals(accessCode) || System.currentTimeMillis() >= accessCodeExpiry) {
            return reply(104, "access code unknown or expired", null);
        }
        accessCode = null;
        try {
            return reply(0, "success", new JSONObject().put("accessToken", "cu" + UUID.randomUUID().toString().replace("-", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reply(int code, String msg, JSONObject data) {
        try {
            JSONObject json = new JSONObject().put("result", code).put("msg", msg);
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
