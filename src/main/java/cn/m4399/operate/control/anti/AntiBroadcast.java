/*
 * Feeds the anti-addiction timer with a background flag every five seconds. A repeating heartbeat
 * reads screenOff, which the screen broadcast receiver keeps current, asks ActivityManager whether
 * the app's process is in the foreground, and passes the result to
 * AntiListener.onForegroundChanged. start must run for heartbeats to flow, and registerReceiver is
 * needed for screen state to count; without it screenOff stays false.
 */
package cn.m4399.operate.control.anti;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.MainThreadExecutor;

import java.util.List;

/**
 * <p>防沉迷广播管理。
 */
class AntiBroadcast {

    /**
     * Set by a screen-off broadcast and cleared only by user-present, so a lit but still locked
     * screen still counts as off.
     */
    private boolean   screenOff       = false;
    /**
     * Prevents a second receiver from being registered; it is set only once a context exists.
     */
    private boolean   receiverRegistered = false;
    private final AntiListener    listener;
    private MainThreadExecutor scheduler     = new MainThreadExecutor();

    AntiBroadcast(AntiListener listener) {
        this.listener = listener;
    }

    /**
     * 启动心跳。
     */
    void start() {
        // The first heartbeat runs 5000 ms after start, and the executor repeats it at that interval.
        scheduler.postRepeating(heartbeatTask, 5000);
    }

    /**
     * 判断用户主机应用是否不在前台
     *
     * @param context 上下文
     * @return true 为不在前台
     */
    private static boolean isAppInBackground(Context context) {
        // Defaults to foreground: a null ActivityManager, no process named after the package, or
        // any thrown error all return false.
        boolean background = false;
        try {
            ActivityManager activityManager
                    = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
                // Matches the process whose name equals the package name; any importance other
                // than foreground, visible included, counts as background.
                if (appProcess.processName.equals(context.getPackageName())) {
                    /*
                     * BACKGROUND=400, EMPTY=500, FOREGROUND=100, GONE=1000,
                     * PERCEPTIBLE=130, SERVICE=300, VISIBLE=200
                     */
                    background = appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    break;
                }
            }
        } catch (Throwable e) {
        }
        return background;
    }

    /**
     * 注册广播接收器。
     */
    void registerReceiver() {
        if (receiverRegistered) {
            return;
        }
        Context context = SdkContext.getInstance().getContext();
        // With no SDK context yet, the call returns with the flag unset, so a later call can try
        // again.
        if (context == null) {
            return;
        }
        receiverRegistered = true;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_USER_PRESENT);
        AntiBroadcastReceiver receiver = new AntiBroadcastReceiver();
        // Registered on the application context so it is not tied to any one activity.
        context.getApplicationContext().registerReceiver(receiver, iFilter);
    }

    private Runnable heartbeatTask = new Runnable() {

                                       @Override
                                       public void run() {
                                           final Context context = SdkContext.getInstance().getContext();
                                           // Screen off alone makes it background, even when no
                                           // context is available for the process check.
                                           boolean background = screenOff;
                                           // 判断主机应用是否在后台
                                           if (context != null
                                               && (screenOff || isAppInBackground(context))) {
                                               background = true;
                                           }
                                           AntiLogger.log("send heart background = %s", background);

                                           listener.onForegroundChanged(background);
                                       }
                                   };

    public class AntiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOff = false;
            }
        }
    }
}
