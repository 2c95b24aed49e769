/*
 * Callbacks implemented by AntiManagerImpl; AntiBroadcast reports through onForegroundChanged,
 * while the others show popups, dialogs and bubbles or adjust the watched time.
 */
package cn.m4399.operate.control.anti;

import java.util.Map;

interface AntiListener {
    void onPopupShow(AntiModels.PopupInfo popup, Map<String, Object> popups);

    void onDialogShow(AntiModels.DialogInfo dialog);

    void scheduleDialog(AntiModels.DialogInfo dialog, AntiModels.DialogRule rule, int remaining);

    void onBubbleShow(AntiModels.BubbleInfo bubble);

    void pause();

    void resetTime();

    void addDirtyTime(int time);

    void checkWatch();

    void release();

    void onForegroundChanged(boolean inBackground);
}
