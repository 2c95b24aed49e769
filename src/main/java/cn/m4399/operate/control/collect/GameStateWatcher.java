/*
 * Polls the app process's ActivityManager importance on each scheduled run. It combines that with
 * screen states posted by DataCollector's receiver to produce lifecycle actions, which it posts to
 * the collect URL. A static state string drives this: the receiver writes screen states into it,
 * and run consumes them and replaces them with an active or resign state. Each report also copies
 * its action into HeartbeatTask.state, which decides whether heartbeats are sent. A change into
 * background importance also triggers BackgroundTracker.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.track.BackgroundTracker;
import cn.m4399.recharge.utils.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Watches the game's foreground/background state and reports its changes.
 */
public class GameStateWatcher implements Runnable {

    /**
     * Receives the backgrounded flag computed at the end of every run.
     */
    public static interface StateListener {
        void onStateChanged(boolean backgrounded);
    }

    /**
     * Static and starting at the launch state, so the first run in the process reports launch.
     */
    private static String state = GameStateWatcher.GAME_STATE_APP_DID_FINISH_LAUNCHING;

    public static final String GAME_STATE_APP_WILL_RESIGN_ACTIVE = "APP_WILL_RESIGN_ACTIVE";
    public static final String GAME_STATE_APP_DID_BECOME_ACTIVE = "APP_DID_BECOME_ACTIVE";
    public static final String GAME_STATE_APP_DID_FINISH_LAUNCHING = "APP_DID_FINISH_LAUNCHING";
    public static final String GAME_STATE_SCREEN_OFF = "SCREEN_OFF";
    public static final String GAME_STATE_SCREEN_UNLOCK = "SCREEN_UNLOCK";

    private Context context;
    private ActivityManager activityManager;
    /**
     * Set by a screen-off state and cleared by an unlock; while set, currentState returns resign
     * and run reports the app as backgrounded.
     */
    private boolean screenLocked;
    private StateListener listener;
    /**
     * Starts at 0, so a first run that already sees background importance still fires
     * onBackground.
     */
    private int lastImportance;

    public GameStateWatcher(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Returns 0 when the process list is null or no entry matches the package name. Since 0 is
     * none of the importances currentState accepts, that case reads as resign.
     */
    private int getImportance() {
        int importance = 0;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                .getRunningAppProcesses();

        if (null == processes) {
            return importance;
        }

        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(context.getPackageName())) {
                importance = p.importance;
                break;
            }
        }

        return importance;
    }

    private void resignActive() {
        report(GAME_STATE_APP_WILL_RESIGN_ACTIVE);
        state = GAME_STATE_APP_WILL_RESIGN_ACTIVE;
    }

    private void launchFinished() {
        report(GAME_STATE_APP_DID_FINISH_LAUNCHING);
        // Reports launch but stores the active state, so later runs compare the live state against
        // active.
        state = GAME_STATE_APP_DID_BECOME_ACTIVE;
    }

    private void becomeActive() {
        report(GAME_STATE_APP_DID_BECOME_ACTIVE);
        state = GAME_STATE_APP_DID_BECOME_ACTIVE;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void run() {
        int importance = getImportance();
        boolean backgrounded = importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

        // Fires only on the edge into background: two runs in a row at IMPORTANCE_BACKGROUND call
        // onBackground once.
        if (lastImportance != importance && backgrounded) {
            new BackgroundTracker().onBackground();
        }
        lastImportance = importance;

        // Screen states are one-shot: each branch below overwrites state, so the next run falls
        // through to the final comparison branch.
        if (state.equals(GAME_STATE_APP_DID_FINISH_LAUNCHING)) {
            launchFinished();
        } else if (state.equals(GAME_STATE_SCREEN_OFF)) {
            screenLocked = true;
            resignActive();
        } else if (state.equals(GAME_STATE_SCREEN_UNLOCK)) {
            screenLocked = false;
            String cur = currentState();
            // After an unlock, an action is reported only if the app is foreground. Otherwise
            // state becomes resign without a report, leaving HeartbeatTask.state at its last
            // reported action.
            if (cur.equals(GAME_STATE_APP_DID_BECOME_ACTIVE)) {
                becomeActive();
            } else {
                state = GAME_STATE_APP_WILL_RESIGN_ACTIVE;
            }
        } else {
            String cur = currentState();
            // Reports only on change: if state is active and importance becomes
            // IMPORTANCE_BACKGROUND, resign is reported once; a later return to
            // IMPORTANCE_FOREGROUND reports active once.
            if (!state.equals(cur)) {
                report(cur);
                state = cur;
            }
        }

        // While the screen is locked the listener always gets true, even at foreground importance.
        backgrounded = screenLocked ? true : backgrounded;
        notifyListener(backgrounded);
    }

    private final String currentState() {
        if (screenLocked) {
            return GAME_STATE_APP_WILL_RESIGN_ACTIVE;
        } else {
            int importance = getImportance();
            // 130 is the pre-API 26 value of IMPORTANCE_PERCEPTIBLE
            if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && importance != 130
                    && importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                return GAME_STATE_APP_WILL_RESIGN_ACTIVE;
            }
        }
        return GAME_STATE_APP_DID_BECOME_ACTIVE;
    }

    private void report(String action) {
        // The heartbeat state changes before the request, so it is updated even if the post fails.
        // Every exception is caught below, which keeps the scheduled run from ending with an
        // error.
        setHeartbeatState(action);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ApiUrls.COLLECT_URL);
        try {
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            pairs.add(new BasicNameValuePair("action", action));
            pairs.add(new BasicNameValuePair("device", SdkContext.getInstance().getDeviceInfo()));
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            HttpResponse response = httpclient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity());
                // Only HTTP 200 is logged. Here state still holds the previous value, because
                // callers assign it after report returns.
                Logger.debug(state + "====>" + action + ": " + result + " at "
                        + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down this call's connection manager releases its connections whether or not
            // the post succeeded.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private void notifyListener(boolean backgrounded) {
        if (listener != null) {
            listener.onStateChanged(backgrounded);
        }
    }

    private void setHeartbeatState(String action) {
        HeartbeatTask.state = action;
    }
}
