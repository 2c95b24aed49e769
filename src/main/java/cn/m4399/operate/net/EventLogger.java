package cn.m4399.operate.net;

import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * Logs the SDK's named events (init, login, pay steps) with their data.
 */
public final class EventLogger {

    private EventLogger() {
    }

    /**
     * Only writes a debug log line; logEvent and log pass straight to this.
     */
    public static void report(String event, JSONObject data) {
        Logger.debug("event " + event + ": " + data);
    }

    public static void logEvent(String event, JSONObject data) {
        report(event, data);
    }

    public static void log(String event, JSONObject data) {
        report(event, data);
    }
}
