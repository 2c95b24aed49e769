/*
 * Runs two fixed-rate jobs, a heartbeat sender and a foreground/background watcher, each on its
 * own single-thread scheduler. It also turns screen-off and unlock broadcasts into states for the
 * watcher. start reads both intervals from a JSON config and sets everything running. stop
 * unregisters the receiver, stops the tracker and shuts down both schedulers.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Collects the game state: a periodic heartbeat plus foreground/background and screen changes.
 */
public class DataCollector {

    /**
     * Static, so the guard in start spans every DataCollector instance in the process, not just
     * this one.
     */
    private static boolean started;

    private GameStateBroadcastReceiver receiver;
    private Context context;
    private ScheduledExecutorService heartbeatExecutor;
    private HeartbeatTask heartbeat;
    private GameStateWatcher watcher;
    private ScheduledExecutorService watcherExecutor;

    public DataCollector(Context context) {
        this.context = context;
        // The watcher and heartbeat are built here but only scheduled once start runs.
        watcher = new GameStateWatcher(context); 
        heartbeat = new HeartbeatTask(context);
    }

    /**
     * Only posts a pending state into the watcher; the watcher acts on it on its next scheduled
     * run, not inside this callback.
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                watcher.setState(GameStateWatcher.GAME_STATE_SCREEN_OFF);
                Logger.debug("Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // USER_PRESENT arrives once the keyguard is dismissed, so it marks an unlock
                // rather than the screen turning on.
                watcher.setState(GameStateWatcher.GAME_STATE_SCREEN_UNLOCK);
                Logger.debug("Unlock keyguard...");
            }
        }
    }

    private void registerScreenReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new GameStateBroadcastReceiver();
        // Registered on the application context so the registration is not tied to an activity's
        // lifetime.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public void start(JSONObject data) {
        if (started) {
            return;
        }
        started = true;

        // Both intervals are in seconds: with neither key present the heartbeat runs every 20 s
        // and the watcher every 5 s.
        int hbInterval = data.optInt("heartbeat_time_interval", 20);
        int scInterval = data.optInt("gamewatcher_time_interval", 5); 

        Logger.debug("hbInterval : " + hbInterval + ", scInterval: " + scInterval);
        Logger.error(SdkContext.getInstance().getConfig().toString());

        watcherExecutor = Executors.newScheduledThreadPool(1);
        heartbeatExecutor = Executors.newScheduledThreadPool(1);
        // An initial delay of 0 runs both tasks at once. Each scheduler has one thread, so a slow
        // HTTP call only delays later runs of its own task.
        heartbeatExecutor.scheduleAtFixedRate(heartbeat, 0, hbInterval, TimeUnit.SECONDS);
        watcherExecutor.scheduleAtFixedRate(watcher, 0, scInterval, TimeUnit.SECONDS);

        registerScreenReceiver();
    }

    public void stop() {
        try {
            if (receiver != null) {
                // Unregisters on the application context, where it was registered.
                context.getApplicationContext().unregisterReceiver(receiver);
            }
            SdkContext.getInstance().getTracker().stop();
        } catch (IllegalArgumentException e) {
            Logger.debug("This broadcaster already unregisted.");
        } finally {
            receiver = null;
            if (heartbeatExecutor != null) {
                // shutdown lets a run already in progress finish, and by default no further
                // periodic runs are started.
                heartbeatExecutor.shutdown();
            }
            if (watcherExecutor != null) {
                watcherExecutor.shutdown();
            }
        }
    }
}
