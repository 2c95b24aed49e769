package cn.m4399.operate.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行者
 */
public final class MainThreadExecutor {

    private Handler handler;

    public MainThreadExecutor() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Repeats the runnable every interval, up to Integer.MAX_VALUE times, until it is removed.
     */
    public void postRepeating(Runnable runnable, long interval) {
        repeat(runnable, interval, Integer.MAX_VALUE);
    }

    /**
     * Only the first delayed post uses the caller's runnable; later runs are wrapped, so this
     * stops repeat and postRepeating just until the first run.
     */
    public void remove(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public void repeat(final Runnable runnable, final long interval, final int times) {
        if (times <= 0) return;

        // With no positive interval, the runnable runs once on the main thread and is not
        // repeated.
        if (interval <= 0) {
            handler.post(runnable);
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();

                repeat(runnable, interval, times - 1);
            }
        }, interval);
    }

    public void removeAll() {
        handler.removeCallbacksAndMessages(null);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
