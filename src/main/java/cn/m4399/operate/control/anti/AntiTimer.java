package cn.m4399.operate.control.anti;

import android.text.TextUtils;

import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Loads the current user's anti-addiction rules from the server, then at each check picks what the
 * play time stored today calls for: the time-up dialog once the limit is used up, else a countdown
 * to it with its reminder bubbles.
 */
class AntiTimer {

    private final AntiListener listener;
    /** Seconds of play between two checks; the rules may change it. */
    int interval = 60;
    private boolean active;
    private boolean loading;
    /**
     * stop() bumps this value. A rules answer whose request started under an older value is
     * dropped, so a late reply cannot bring back a watch that was stopped.
     */
    private int generation;
    private AntiModels.Rules rules;

    AntiTimer(AntiListener listener) {
        this.listener = listener;
    }

    /** Only a logged-in user is watched. */
    boolean canWatch() {
        AccountData account = SdkContext.getInstance().getAccount();
        return account != null && !TextUtils.isEmpty(account.getState());
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** The storage key of the current user's play time today. */
    String currentKey() {
        // This needs a non-null account, which canWatch() checks.
        return "time_" + SdkContext.getInstance().getAccount().getUid();
    }

    void stop() {
        active = false;
        // With the rules cleared, the next check loads them again.
        rules = null;
        generation++;
    }

    void check(int timeLast) {
        AntiLogger.log("check timeLast=%s, rules=%s, active=%s", timeLast, rules != null, active);
        // Without rules, a check only starts a load. The play-time rule begins once the rules
        // arrive.
        if (rules == null) {
            load();
        } else if (active) {
            pick();
        }
    }

    /** Goes on with the play-time rule, e.g. after a popup was closed or skipped. */
    void checkWatch() {
        if (rules != null && active) {
            pick();
        }
    }

    private void load() {
        // Only one rules request runs at a time, and checks made during it do nothing.
        if (loading) {
            return;
        }
        loading = true;
        final int started = generation;
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().getState());
        // The server is told how many seconds this user has already played according to storage.
        params.put("played", String.valueOf(AntiStorage.get(currentKey())));
        new AsyncHttpClientImpl().post(ApiUrls.ANTI_RULES, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                if (started == generation && response.optInt("code") == 200 && result != null) {
                    apply(new AntiModels.Rules(result));
                } else {
                    AntiLogger.log("rules not applied: %s", response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AntiLogger.log("rules failed: %s", statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AntiLogger.log("rules failed: %s", statusCode);
            }

            @Override
            public void onFinish() {
                // onFinish runs after both success and failure, so a failed load is tried again at
                // the next check.
                loading = false;
            }
        });
    }

    private void apply(AntiModels.Rules rules) {
        this.rules = rules;
        interval = rules.interval;
        active = true;
        // When there is a popup, pick is not run here. It is left to checkWatch or to later
        // checks.
        if (rules.popup != null) {
            listener.onPopupShow(rules.popup, rules.popups);
        } else {
            pick();
        }
    }

    private void pick() {
        // Unless both a rule and its dialog are present, no limit is watched.
        if (rules.rule == null || rules.dialog == null) {
            return;
        }
        // For example, a limit of 3600 with 3500 stored leaves 100 seconds to count down. With
        // 3600 or more stored, the result is 0 or less and the time-up dialog shows.
        int remaining = rules.rule.limit - AntiStorage.get(currentKey());
        AntiLogger.log("pick remaining=%s", remaining);
        if (remaining <= 0) {
            listener.onDialogShow(rules.dialog);
        } else {
            listener.scheduleDialog(rules.dialog, rules.rule, remaining);
        }
    }
}
