package cn.m4399.operate.module.init;

import android.app.Activity;

import cn.m4399.operate.User;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.net.ConfigLoader;
import cn.m4399.operate.net.SdkContext;

import org.json.JSONObject;

/**
 * The init flow after the SDK's environment is set: loads the server's config, hands it to the
 * modules and reports the outcome.
 */
public class InitProcessor {

    public interface Callback {
        void onConfigLoaded(JSONObject jo);

        void onFinished(boolean success, User user);
    }

    private final Activity activity;
    /**
     * Volatile because isReady() may be read on another thread than the one the config callback
     * sets it on.
     */
    private volatile boolean ready;
    /** Only the first collector in the process starts, so a later init keeps that one for stop. */
    private static DataCollector collector;

    public InitProcessor(Activity activity) {
        this.activity = activity;
    }

    /** True once the server's config has been loaded and applied. */
    public boolean isReady() {
        return ready;
    }

    /** Stops the data collection that a loaded config started. */
    public void stop() {
        if (collector != null) {
            collector.stop();
        }
    }

    /**
     * Each call builds a new ConfigLoader, whose cache is empty, so every start asks the server.
     */
    public void start(final Callback callback) {
        new ConfigLoader(activity).load(false, new ConfigLoader.LoadCallback() {
            @Override
            public void onLoaded(JSONObject data) {
                // The game's callback applies the config before ready turns true, so isReady()
                // never reports a half-applied config.
                callback.onConfigLoaded(data);
                ready = true;
                // The config carries the heartbeat and watcher intervals.
                if (collector == null) {
                    collector = new DataCollector(activity);
                    collector.start(data);
                }
                // The user is a snapshot of the account as it is when init finishes.
                callback.onFinished(true, SdkContext.getInstance().getAccount().toUser());
            }

            @Override
            public void onFailed() {
                // On failure ready stays false, no collector starts and the game gets an empty
                // User.
                callback.onFinished(false, new User());
            }
        });
    }
}
