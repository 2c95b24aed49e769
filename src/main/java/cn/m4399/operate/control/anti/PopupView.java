package cn.m4399.operate.control.anti;

import java.util.Map;

/** Shows what the anti-addiction rules ask for. */
interface PopupView {
    void showBubble(AntiModels.BubbleInfo bubble);

    void showDialog(AntiModels.DialogInfo dialog);

    void showPopup(AntiModels.PopupInfo popup, Map<String, Object> popups);

    /**
     * Closes every dialog and popup this view still has open.
     */
    void dismissAll();
}
