package cn.m4399.operate.track;

import cn.m4399.operate.net.StatisticsReporter;
import cn.m4399.operate.util.MainThreadExecutor;

/**
 * Reports the game going to the background as a statistics event (at most once a day, as
 * StatisticsReporter sends events).
 */
public class BackgroundTracker {

    /** The statistics event id of the game going to the background. */
    public static final int EVENT_BACKGROUND = 1;

    /**
     * Called on the watcher's thread; the report is sent from the main thread, whose Looper the
     * HTTP client's answer needs.
     */
    public void onBackground() {
        // Each call posts its own report; the once-a-day limit is left to StatisticsReporter.
        new MainThreadExecutor().post(new Runnable() {
            @Override
            public void run() {
                StatisticsReporter.reportEvent(EVENT_BACKGROUND);
            }
        });
    }

    /**
     * Nothing is left to stop: the reports come only from GameStateWatcher, whose ticks end
     * with the data collection that calls this.
     */
    public void stop() {
    }
}
