/*
 * Actions a popup button can trigger, chosen by string key.
 */
package cn.m4399.operate.control.anti;

public enum PopupAction {
    /* 退出游戏 */
    EXIT_GAME,
    /* 完善信息 */
    IMPROVE_INFO,
    /* 切换账号 */
    SWITCH_ACCOUNT,
    /* 关闭当前弹窗 */
    CLOSE_POPUP,
    /* 弹出新弹窗 */
    NEW_POPUPS;

    /**
     * Unknown keys fall back to CLOSE_POPUP; a null key throws NullPointerException, because a
     * switch on a String dereferences it.
     */
    public static PopupAction fromKey(String key) {
        switch (key) {
            case "new_popups":
                return NEW_POPUPS;
            case "wssfxx":
                return IMPROVE_INFO;
            case "switch_account":
                return SWITCH_ACCOUNT;
            case "exit_game":
                return EXIT_GAME;
            default:
                return CLOSE_POPUP;
        }
    }
}
