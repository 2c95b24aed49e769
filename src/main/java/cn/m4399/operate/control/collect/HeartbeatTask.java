/*
 * Posts an APP_HEARTBEAT action with the device info to the collect URL on each scheduled run. It
 * only does so while the static state, written by GameStateWatcher's reports, is the launch or
 * active action. Because state starts at launch, heartbeats are sent before the watcher's first
 * report.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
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
 * Sends a heartbeat while the game is launching or active.
 **/
public class HeartbeatTask implements Runnable {

    /**
     * Public and static so GameStateWatcher can set it; once a resign action is reported,
     * heartbeats pause until an active or launch report.
     */
    public static String state = GameStateWatcher.GAME_STATE_APP_DID_FINISH_LAUNCHING;

    public HeartbeatTask(Context context) {
    }

    private void sendHeartbeat() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ApiUrls.COLLECT_URL);

        try {
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            pairs.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
            pairs.add(new BasicNameValuePair("device", SdkContext.getInstance().getDeviceInfo()));
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            HttpResponse response = httpclient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.debug(result + " at: " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            // Catching every exception keeps the fixed-rate schedule going, since an exception
            // escaping run would cancel all later runs.
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    @Override
    public void run() {
        if (state.equals(GameStateWatcher.GAME_STATE_APP_DID_FINISH_LAUNCHING)
                || state.equals(GameStateWatcher.GAME_STATE_APP_DID_BECOME_ACTIVE)) {
            sendHeartbeat();
        }
    }
}
