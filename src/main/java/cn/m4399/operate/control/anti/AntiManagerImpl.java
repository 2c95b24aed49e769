/*
 * Runs the anti-addiction play timer. The AntiBroadcast heartbeat calls onForegroundChanged every
 * five seconds; in the foreground each beat adds timeOffset seconds to timeLast and, while
 * watching, to AntiStorage under the timer's current key, and once per timer.interval it posts
 * checkTask, which passes timeLast to AntiTimer.check. The listener callbacks show UI through
 * popupView unless timeUp is set, and scheduleDialog runs a single CountdownTask that ends in a
 * dialog and markTimeOut. startWatch resets this state and destroy stops it, so restart calls them
 * in that order.
 */
package cn.m4399.operate.control.anti;

import android.app.Dialog;
import android.text.TextUtils;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.MainThreadExecutor;

import java.util.HashMap;
import java.util.Map;

public class AntiManagerImpl extends AntiManager implements AntiListener {

    private final     MainThreadExecutor scheduler = new MainThreadExecutor();
    private final     PopupView popupView;
    private final     AntiTimer timer;
    private CountdownTask pendingTask;

    /**
     * 已经使用掉的时间
     */
    private int timeLast = 1;
    /**
     * Last value given by the heartbeat; while true, CountdownTask skips its runs and foreground
     * time is not added.
     */
    private boolean   inBackground;
    /**
     * Starts true, and heartbeats begin in the constructor, so beats that arrive before startWatch
     * already count toward storage.
     */
    private boolean   watching = true;
    /**
     * Once set, dialogs, popups and bubbles from the listener callbacks are dropped; only
     * startWatch clears it.
     */
    private boolean   timeUp;
    /**
     * Matches the 5000 ms heartbeat period, so each foreground beat counts as five seconds.
     */
    private int       timeOffset = 5;
    private final AntiBroadcast broadcast;
    private volatile Map<String, Dialog>     dialogs;

    AntiManagerImpl() {
        this.popupView = new DefaultPopupView(this);
        this.timer = new AntiTimer(this);
        this.broadcast = new AntiBroadcast(this);
        this.broadcast.start();
        dialogs = new HashMap<>();
    }

    @Override
    public Map<String, Dialog> getDialogs() {
        return dialogs;
    }

    @Override
    public void restart() {
        // destroy must come first: it sets timeUp and clears watching, which startWatch then
        // resets.
        destroy();
        startWatch();
    }

    @Override
    public void startWatch() {
        // When AntiTimer allows no watch, nothing is reset and the earlier state stays.
        if (!timer.canWatch()) {
            return;
        }

        AntiLogger.log("start watch");
        broadcast.registerReceiver();

        // 重置弹窗信息
        scheduler.removeAll();
        popupView.dismissAll();
        timeLast = 1;
        timeUp = false;
        watching = true;

        timer.setActive(false);

        scheduler.post(checkTask);
    }

    @Override
    public void registerDialog(String dialogType, Dialog dialog) {
        dialogs.put(dialogType, dialog);
    }

    // 重置防沉迷计时器
    @Override
    public void resetTime() {
        timeLast = 1;
    }

    @Override
    public void checkWatch() {
        timer.checkWatch();
    }


    @Override
    public void release() {
        destroy();
    }

    @Override
    public void destroy() {
        AntiLogger.log("anti destroy");
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pause();
        timeUp = true;
        // -1 marks the timer as stopped; a later foreground beat still adds to it but triggers no
        // check while watching is false.
        timeLast = -1;
        timer.stop();
    }

    @Override
    public void dismissAll() {
        popupView.dismissAll();
    }

    @Override
    public void onForegroundChanged(boolean background) {
        inBackground = background;
        if (background) {
            return;
        }
        // Foreground time is added to timeLast even while not watching; only storage and checks
        // wait for watching.
        timeLast += timeOffset;

        if (!watching) {
            return;
        }

        AntiStorage.add(timer.currentKey(), timeOffset);

        AntiLogger.log("timeLast=%s,interval=%s,offset=%s", timeLast, timer.interval, timeOffset);
        // 每过一个检查间隔检查一次
        if (timeLast % timer.interval < timeOffset) {
            scheduler.post(checkTask);
        }
    }

    private void markTimeOut() {
        // timeUp is set before the check, so any dialog or popup that check triggers through the
        // callbacks is dropped.
        timeUp = true;
        scheduler.post(checkTask);
    }

    private final Runnable checkTask = new Runnable() {
                                         @Override
                                         public void run() {
                                             timer.check(timeLast);
                                         }
                                     };

    @Override
    public void pause() {
        timer.setActive(false);
        watching = false;
    }

    @Override
    public void addDirtyTime(int dirtyTime) {
        // Adds time spent elsewhere and checks at once instead of waiting for the next interval.
        timeLast += dirtyTime;
        // 立即检查
        scheduler.post(checkTask);
        AntiLogger.log("dirtyTime=%s,timeLast=%s", dirtyTime, timeLast);
    }

    @Override
    public void onBubbleShow(AntiModels.BubbleInfo bubble) {
        AntiLogger.log("onBubbleShow->isTimeOut=%s,%s", bubble, timeUp);
        if (!TextUtils.isEmpty(bubble.getMessage()) && !timeUp) {
            popupView.showBubble(bubble);
        }
    }

    @Override
    public void onDialogShow(AntiModels.DialogInfo dialog) {
        if (timeUp) {
            AntiLogger.log("onDialogShow->dialog show but timeout is true");
            watching = false;
            return;
        }
        final boolean show;
        // A first-install-only dialog shows once per uid: the flag is read and then always set,
        // and onPopupShow uses the same key, so the first of either uses it up.
        if (dialog.isFirstInstallOnly()) {
            final SdkContext context = SdkContext.getInstance();
            final String flag = context.getUser().getUid() + "_FIRST_INSTALL";
            show = !context.getBoolean(flag, false);
            context.putBoolean(flag, true);
        } else {
            show = true;
        }
        AntiLogger.log("onDialogShow->show=%s,dialog=%s", show, dialog);

        if (show) {
            popupView.showDialog(dialog);
        } else {
            timer.checkWatch();
        }
    }

    @Override
    public void onPopupShow(AntiModels.PopupInfo popup, Map<String, Object> popups) {
        if (timeUp) {
            AntiLogger.log("onDialogShow->dialog show but timeout is true");
            watching = false;
            return;
        }

        final boolean show;
        if (popup.isFirstInstallOnly()) {
            final SdkContext context = SdkContext.getInstance();
            final String flag = context.getUser().getUid() + "_FIRST_INSTALL";
            show = !context.getBoolean(flag, false);
            context.putBoolean(flag, true);
        } else {
            show = true;
        }

        AntiLogger.log("onDialogShow->show=%s,dialog=%s", show, popup);

        if (show) {
            popupView.showPopup(popup, popups);
        } else {
            timer.checkWatch();
        }
    }

    /**
     * Counts down 5 per run; scheduleDialog's postRepeating runs it again every 5 seconds.
     */
    private class CountdownTask implements Runnable {
        private final AntiModels.DialogInfo dialog;
        private final AntiModels.DialogRule rule;
        private boolean cancelled;
        private int remaining;

        CountdownTask(AntiModels.DialogInfo dialog, AntiModels.DialogRule rule, int remaining) {
            this.rule = rule;
            this.dialog = dialog;
            this.remaining = remaining;
        }

        /**
         * Sets remaining to 0 and removes the task, so a cancelled countdown neither runs again
         * nor reports time.
         */
        void cancel() {
            cancelled = true;
            remaining = 0;
            scheduler.remove(this);
        }

        @Override
        public void run() {
            // 取消或者进入后台不提醒
            if (cancelled || inBackground) {
                // The task stays scheduled while in background; runs there return before counting,
                // so background time does not reduce remaining.
                return;
            }
            remaining -= AntiUtils.STEP;
            AntiLogger.log("count down remain =%s", remaining);
            // A positive result looks up a bubble for that time in the rule, 0 means time is up,
            // and a negative one does nothing.
            int time = AntiUtils.reminderTime(remaining, rule.times());
            if (time > 0) {
                // 判断弹窗提示
                AntiModels.BubbleInfo bubble = rule.bubbleAt(time);
                if (bubble != null) {
                    popupView.showBubble(bubble);
                }
            } else if (time == 0) {
                // 时间到达，显示弹窗
                popupView.showDialog(dialog);
                cancelled = true;
                markTimeOut();
            }
        }
    }

    @Override
    public void scheduleDialog(AntiModels.DialogInfo dialog, AntiModels.DialogRule rule, int remaining) {
        // Only one countdown runs at a time: a new schedule cancels the previous one.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new CountdownTask(dialog, rule, remaining);
        scheduler.postRepeating(pendingTask, 5000);
    }
}
